/*
 * Runs a two-tab measurement desk. The scheme tab shows a tree of org, project, scheme and
 * version, with a list of desk bill records for the chosen version. The project tab shows a tree
 * of org and project, with a list of project desk rows. Both trees are rebuilt from schemes with
 * status "C", enable "1" and a version code, whenever the form opens, a refresh button is pressed,
 * a tab is chosen or certain child forms close. Listeners share state through the page cache:
 * CURRENT_NODE holds the last clicked scheme-tree node, and separate search keys serve each tree.
 * Operations are vetted in beforeDoOperation, carried out through DeskService in afterDoOperation,
 * and deletions wait for a confirm dialog answered in confirmCallBack.
 */
package kd.taxc.tcept.formplugin.statistics;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiPredicate;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.form.operate.AbstractOperate;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.taxc.bdtaxr.common.tctb.common.util.PermissionUtils;
import kd.taxc.bdtaxr.common.tctb.common.util.TreeUtils;
import kd.taxc.bdtaxr.common.util.OperatorDialogUtils;
import kd.taxc.bdtaxr.common.util.string.StringUtil;
import kd.taxc.bdtaxr.common.util.tree.SearchUtil;
import kd.taxc.tcept.business.basedata.TaxProjectDataService;
import kd.taxc.tcept.business.extpoint.IDeskMeasureService;
import kd.taxc.tcept.business.statistics.DeskService;

/**
 * One plugin object serves both tabs. Each listener tells the two trees or two lists apart by
 * control key ("treeviewap" or "pro_treeviewap", "billlistap" or "pro_billlistap") and then takes
 * the matching branch.
 */
public class SchemeMeasureDeskFormPlugin extends AbstractFormPlugin implements TreeNodeClickListener, SearchEnterListener, TabSelectListener, HyperLinkClickListener {
    private static final String SCHE_ADD = "sche_add";
    private static final String SCHE_DELETE = "sche_delete";
    private static final String SCHE_EDIT = "sche_edit";
    public static final String PRO_COPY = "pro_copy";
    public static final String PRO_SUBMIT = "pro_submit";
    public static final String PRO_UNSUBMIT = "pro_unsubmit";
    public static final String PRO_AUDIT = "pro_audit";
    public static final String PRO_UNAUDIT = "pro_unaudit";
    private static final String RECALCS = "recalcs";
    public static final String BTNDEL = "btndel";
    public static final String BTNADD = "btnadd";
    public static final String TCEPT_SCHEME = "tcept_scheme";
    /**
     * A single service instance per plugin object. It backs every pre-check (existNeedCalc,
     * existNoEdit) and every suite action (copy, submit, audit, recalculation, delete) used below.
     */
    private DeskService deskService=new DeskService();
    /**
     * Serves both as the control key of the scheme tree and as a prefix of page-cache keys such as
     * "treeviewap_focus".
     */
    private static String TREE_AP = "treeviewap";
    private static String PRO_TREE_AP = "pro_treeviewap";
    /**
     * Page-cache key for the id of the last clicked scheme-tree node. treeNodeClick writes it with
     * the same literal text. setFilter, refreshSchemeRecordList and the delete button read it
     * back.
     */
    private static final String CURRENT_NODE = "CURRENT_NODE";
    private static final String CURRENT_TEMP_NODE = "CURRENT_TEMP_NODE";
    private static final String SEARCH_TEXT = "searchtext";

    @Override
    public void initialize() {
        // Both trees send clicks to treeNodeClick, which checks the source's key to pick the
        // scheme or project branch.
        TreeView tree = getView().getControl(TREE_AP);
        TreeView proTree= getView().getControl(PRO_TREE_AP);
        tree.addTreeNodeClickListener(this);
        proTree.addTreeNodeClickListener(this);
        Tab tab = this.getControl("tabap");
        tab.addTabSelectListener(this);
        // The add and delete scheme buttons reach click, where the button key selects the action.
        this.addClickListeners(new String[]{BTNADD, BTNDEL});
    }

    @Override
    public void registerListener(EventObject e) {
        Search sl = this.getControl("entitysearchap");
        Search proSearchap = this.getControl("pro_entitysearchap");
        IFormView view = this.getView();
        IPageCache pageCache = this.getPageCache();
        TreeView treeView  =this. getControl(TREE_AP);
        TreeView proTreeView  =this. getControl(PRO_TREE_AP);
        // Search on the scheme tree. A new text resets the search state. The first Enter on a text
        // runs a full search, and later Enters on the same text step to the next hit. For example,
        // "abc" then Enter sets last_searched to "abc", marks first_searched_abc and searches. A
        // second Enter finds the mark and calls getLeftOrRight with "searchnext". Typing "abd"
        // removes first_searched_abc and the focus key, so "abd" is searched afresh.
        sl.addEnterListener(event -> {
            if(event.getText() != null && !"".equals(event.getText())) {
                String last_searched = this.getPageCache().get("last_searched");
                if(!event.getText().equals(last_searched)) {
                    this.getPageCache().put("last_searched", event.getText());
                    // Dropping the old marker means that going back to an earlier text runs a
                    // fresh search instead of stepping through stale hits. On the first search
                    // last_searched is null, so the removed key ends in "null".
                    this.getPageCache().remove("first_searched_" + last_searched);
                    this.getPageCache().remove(TREE_AP + "_focus");
                }

                String cachekey = "first_searched_" + event.getText();
                if(!"true".equals(this.getPageCache().get(cachekey))) {
                    this.getPageCache().put(cachekey, "true");
                    // Matching uses the lower-cased, trimmed text, while the cache marker key
                    // keeps the text exactly as typed.
                    SearchUtil.searchMember(event.getText().toLowerCase().trim(), false, view, pageCache,treeView , TREE_AP);
                } else {
                    String[] btns = new String[]{"searchbefore", "searchnext"};
                    SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), "searchnext", (TreeView)this.getControl(TREE_AP), btns, TREE_AP);
                }
            } else {
                // An empty or null text clears the shared "_resultlist" entry and prompts the user
                // to enter a code or name.
                this.getPageCache().put("_resultlist", null);
                this.getView().showTipNotification(ResManager.loadKDString("请输入“编码”或“名称”后按回车键。", "SchemeMeasureDeskFormPlugin_0", "taxc-tcept", new Object[0]));
            }

        });
        // Same flow for the project tree. Its cache keys carry a "pro_" prefix and its step
        // buttons are "searchbefore1" and "searchnext1", so each tree keeps its own search
        // position. Both branches clear the same "_resultlist" key on empty input.
        proSearchap.addEnterListener(event -> {
            if(event.getText() != null && !"".equals(event.getText())) {
                String last_searched = this.getPageCache().get("pro_last_searched");
                if(!event.getText().equals(last_searched)) {
                    this.getPageCache().put("pro_last_searched", event.getText());
                    this.getPageCache().remove("pro_first_searched_" + last_searched);
                    this.getPageCache().remove(PRO_TREE_AP + "_focus");
                }

                String cachekey = "pro_first_searched_" + event.getText();
                if(!"true".equals(this.getPageCache().get(cachekey))) {
                    this.getPageCache().put(cachekey, "true");
                    SearchUtil.searchMember(event.getText().toLowerCase().trim(), false, view, pageCache, proTreeView , PRO_TREE_AP);
                } else {
                    String[] btns = new String[]{"searchbefore1", "searchnext1"};
                    SearchUtil.getLeftOrRight(this.getPageCache(), this.getView(), "searchnext1", (TreeView)this.getControl(PRO_TREE_AP), btns, PRO_TREE_AP);
                }
            } else {
                this.getPageCache().put("_resultlist", null);
                this.getView().showTipNotification(ResManager.loadKDString("请输入“编码”或“名称”后按回车键。", "SchemeMeasureDeskFormPlugin_0", "taxc-tcept", new Object[0]));
            }

        });
        // Both toolbars report to itemClick, which reacts only to the two refresh items.
        this.addItemClickListeners(new String[]{"toolbarap"});
        this.addItemClickListeners(new String[]{"pro_toolbarap"});
        BillList billlistap = (BillList) this.getView().getControl("billlistap");
        BillList proBilllistap = (BillList) this.getView().getControl("pro_billlistap");
        billlistap.addHyperClickListener(this);
        proBilllistap.addHyperClickListener(this);
        // Both lists share setFilter, which adds conditions each time a list loads, including
        // after refresh().
        billlistap.addSetFilterListener(this::setFilter);
        proBilllistap.addSetFilterListener(this::setFilter);



    }

    @Override
    public void afterCreateNewData(EventObject e) {
        // Fills both trees when the form opens. Each build then checks its own default node: the
        // first version node on the scheme tree, the first project node on the project tree.
        refreshSchemeData(TREE_AP);
        refreshSchemeData(PRO_TREE_AP);
    }

    /**
     * Adds query conditions while a list loads. For the record list, the cached scheme node must
     * be a version node, and its long number is split on dots into org, project, scheme and
     * version. For example, "101.202.303.V1" gives org 101, project 202, scheme 303 and version
     * "V1". Any other node, or no node, adds "1 != 1", so the list is empty. For the project list,
     * rows must match the focused project-tree node as org or as project.
     */
    public void setFilter(SetFilterEvent e){
        BillList billList= (BillList)e.getSource();
        String listKey = billList.getKey();
        List<QFilter> qFilters = e.getQFilters();
        if (("billlistap").equals(listKey)){
            String current = getPageCache().get(CURRENT_NODE);
            TreeView treeView = getControl(TREE_AP);
            TreeNode treeNode = TreeUtils.getTreeNode(this.getPageCache(), treeView, current);
            if (treeNode != null && "version".equals(treeNode.getType())){
                String longNumber = treeNode.getLongNumber();
                String[] split = longNumber.split("\\.");
                // With fewer than four segments no condition is added here, and the list keeps
                // only its other filters.
                if (split.length>3){
                    String orgid = split[0];
                    String projectid = split[1];
                    String schemeid = split[2];
                    String version = split[3];
                    // Empty segments become 0, so they match no real id. Non-numeric segments make
                    // parseLong throw. Version stays a string because version node ids are version
                    // codes.
                    Long org = StringUtil.isNotEmpty(orgid)? Long.parseLong(orgid) : 0;
                    Long project = StringUtil.isNotEmpty(projectid)? Long.parseLong(projectid):0;
                    Long scheme = StringUtil.isNotEmpty(schemeid)? Long.parseLong(schemeid):0;
                    QFilter orgFilter = new QFilter("org", "=", org);
                    QFilter projectFilter = new QFilter("project", "=", project);
                    QFilter schemeFilter = new QFilter("scheme", "=", scheme);
                    QFilter versionFilter = new QFilter("version", "=", version);
                    qFilters.add(orgFilter);
                    qFilters.add(projectFilter);
                    qFilters.add(schemeFilter);
                    qFilters.add(versionFilter);
                }
            }else {
                QFilter of = QFilter.of("1 != 1");
                qFilters.add(of);

            }

            // Record rows are always listed by controlseq ascending, whatever node is chosen.
            e.setOrderBy("controlseq asc");

        }else if(("pro_billlistap").equals(listKey)){
            TreeView treeView = getControl(PRO_TREE_AP);
            Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
            // A project-tree node may be an org or a project, so rows match when either column
            // equals the focused node id. With no node (an empty tree) id 0 matches no row.
            String focusId = focusNode == null ? "0" : focusNode.get("id").toString();
            QFilter orgOrProjectFilter=new QFilter("org","=",Long.parseLong(focusId))
                    .or(new QFilter("project", "=", Long.parseLong(focusId)));
            qFilters.add(orgOrProjectFilter);
        }




    }
    /**
     * Each refresh item rebuilds only its own tree. The rebuild re-checks the default node but
     * does not rewrite CURRENT_NODE.
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        if ("refresh".equals(itemKey)) {
            refreshSchemeData(TREE_AP);
        }
        if ("pro_refresh".equals(itemKey)) {
            refreshSchemeData(PRO_TREE_AP);
        }
    }

    /**
     * Any search event sent to this listener method rebuilds the scheme tree and ignores the typed
     * text.
     */
    @Override
    public void search(SearchEnterEvent evt) {
        refreshSchemeData(TREE_AP);
    }

    /**
     * Clears the given tree, rebuilds it from the query and checks the default node returned by
     * buildOrgTree. When the query yields no rows the tree stays empty and nothing is checked.
     */
    private void refreshSchemeData(String treeType) {
        TreeView treeView = getView().getControl(treeType);
        treeView.deleteAllNodes();
        IFormView view = this.getView();
        IPageCache cache = this.getPageCache();
        TreeNode treeNode = buildOrgTree(view, treeView, cache,treeType);
        if (treeNode != null) {
            checkNode(treeView, cache, treeNode.getId());
        }

    }

    /**
     * Returns the node to check after the build. On the scheme tree this is the first "version"
     * node in list order, on the project tree the first "project" node. Any other key gives null.
     * An empty node list returns null without calling TreeUtils.build.
     */
    public TreeNode buildOrgTree(IFormView view, TreeView treeView, IPageCache pageCache,String treeType) {
        List<TreeNode> nodeList = getTreeNodeList(treeType);
        if (!nodeList.isEmpty()) {
            TreeNode defaultNode=null;
            if (TREE_AP.equals(treeType)){
                // Rows come sorted by version code across all schemes, so the default is the
                // version with the lowest code in the whole query, not the first version of the
                // first scheme.
                Optional<TreeNode> first = nodeList.stream().filter(a -> "version".equals(a.getType())).findFirst();
                defaultNode = first.isPresent() ? first.get() : null;
            }else if (PRO_TREE_AP.equals(treeType)){
                Optional<TreeNode> first = nodeList.stream().filter(a -> "project".equals(a.getType())).findFirst();
                defaultNode = first.isPresent() ? first.get() : null;
            }
            TreeUtils.build(treeView, nodeList, pageCache, false);
            return defaultNode;
        }

        return null;
    }

    /**
     * Builds the flat node list that TreeUtils.build turns into a tree. The rows are schemes with
     * status "C", enable "1" and a non-null version code, limited to orgs the user has permission
     * for and to the projects of those orgs. Each row is one scheme version entry. Parent links
     * are: org under "0", project under its org, scheme under its project, version under its
     * scheme.
     */
    private List<TreeNode> getTreeNodeList(String treeType) {
        List<TreeNode> nodeList=new ArrayList<>();
        DynamicObjectCollection col = TreeUtils.queryOrgListHasPermission(PermissionUtils.getAllPermOrgs(getView()),true);
        List<Long> orgids = col.stream().map(p->p.getLong("id")).collect(Collectors.toList());
        List<Long> projectIds = TaxProjectDataService.queryProjectByOrg(orgids);
        DynamicObjectCollection collection = QueryServiceHelper.query(TCEPT_SCHEME,
                "id,name,org.id orgid,org.name orgname,project.id projectid,project.name projectname,entryentity.versioncode versioncode, entryentity.versionname versionname",
                new QFilter("status","=","C")
                        .and("enable","=","1")
                        .and(QFilter.isNotNull("entryentity.versioncode")).and("org","in",orgids).and("project","in",projectIds).toArray(),
                "entryentity.versioncode asc");
        // Localized prefixes make node text read as kind plus name, for example the org prefix
        // followed by the org name.
        String orgPrefix=ResManager.loadKDString("税务组织：","SchemeMeasureDeskFormPlugin_26","taxc-tcept",new Object[0]);
        String projectPrefix=ResManager.loadKDString("房地产项目：","SchemeMeasureDeskFormPlugin_24","taxc-tcept",new Object[0]);
        String schemePrefix=ResManager.loadKDString("方案：","SchemeMeasureDeskFormPlugin_25","taxc-tcept",new Object[0]);
        // The sets keep org, project and scheme nodes unique by id, because each one repeats on
        // every version row. A project met under a second org is not added again, so it stays
        // under the org of its first row.
        HashSet<Object> orgSet = new HashSet<>();
        HashSet<Object> projectSet = new HashSet<>();
        HashSet<Object> schemeSet = new HashSet<>();
        for (DynamicObject dynamicObject : collection) {
            String id =  dynamicObject.getString("id");
            String name = dynamicObject.getString("name");
            String orgid =  dynamicObject.getString("orgid");
            String orgname =  dynamicObject.getString("orgname");
            String projectid =  dynamicObject.getString("projectid");
            String projectname =  dynamicObject.getString("projectname");
            String versioncode =  dynamicObject.getString("versioncode");
            String versionname =  dynamicObject.getString("versionname");
            if (!orgSet.contains(orgid)) {
                orgSet.add(orgid);
                TreeNode orgNode = new TreeNode();
                orgNode.setParentid("0");
                orgNode.setId(orgid);
                orgNode.setText(orgPrefix + orgname);
                orgNode.setType("org");
                nodeList.add(orgNode);
            }

            if (!projectSet.contains(projectid)) {
                projectSet.add(projectid);
                TreeNode projectNode = new TreeNode();
                projectNode.setParentid(orgid);
                projectNode.setId(projectid);
                projectNode.setText(projectPrefix + projectname);
                projectNode.setType("project");
                nodeList.add(projectNode);
            }

            // The project tree stops at project level. Only the scheme tree gets scheme and
            // version nodes.
            if (TREE_AP.equals(treeType)){
                if (!schemeSet.contains(id)) {
                    schemeSet.add(id);
                    TreeNode schemeNode = new TreeNode();
                    schemeNode.setParentid(projectid);
                    schemeNode.setId(id);
                    schemeNode.setText(schemePrefix + name);
                    schemeNode.setType("scheme");
                    nodeList.add(schemeNode);
                }


                // Version nodes skip the set check, so one is added per row. Their id is the
                // version code, and their parent is the scheme id.
                TreeNode versionNode = new TreeNode();
                versionNode.setParentid(id);
                versionNode.setId(versioncode);
                versionNode.setText(versionname);
                versionNode.setType("version");
                nodeList.add(versionNode);
            }

        }
        return nodeList;
    }

    private void checkNode(TreeView treeView, IPageCache cache, String id) {
        TreeUtils.checkNode(cache, treeView, id);
    }

    /**
     * A scheme-tree click stores the node id and reloads the record list from it. A project-tree
     * click sets the project list's own filter by node type: an org id against org, a project id
     * against project. Any other type sets a null filter. setFilter then adds the org-or-project
     * condition from the focused node as the list refreshes.
     */
    public void treeNodeClick(TreeNodeEvent evt) {
        if(evt.getSource() instanceof TreeView) {
            String key = ((TreeView)evt.getSource()).getKey();
            if(TREE_AP.equals(key)) {
                String nodeId = evt.getNodeId().toString();
                IPageCache pageCache = this.getPageCache();
                pageCache.put("CURRENT_NODE", nodeId);
                refreshSchemeRecordList();
            }else if (PRO_TREE_AP.equals(key)){
                String nodeId = evt.getNodeId().toString();
                IPageCache pageCache = this.getPageCache();
                TreeView treeView  = getControl(PRO_TREE_AP);
                TreeNode treeNode = TreeUtils.getTreeNode(pageCache, treeView, nodeId);
                BillList proBilllistap = (BillList) this.getView().getControl("pro_billlistap");
                QFilter filter=null;
                String type = treeNode.getType();
                if ("org".equals(type)){
                    filter=new QFilter("org","=",Long.parseLong(nodeId));
                }
                if ("project".equals(type)){
                    filter=new QFilter("project","=",Long.parseLong(nodeId));
                }
                proBilllistap.getFilterParameter().setFilter(filter);
                proBilllistap.clearSelection();
                proBilllistap.refresh();
            }
        }


    }
    /**
     * Sets equality filters for org, project, scheme and version as the list's filter, replacing
     * the previous one, then reloads with the selection cleared. Empty ids become 0.
     */
    private void loadList(String orgid, String projectid, String schemeid,String version) {

        BillList billList = getControl("billlistap");
        Long org = StringUtil.isNotEmpty(orgid)? Long.parseLong(orgid) : 0;
        Long project = StringUtil.isNotEmpty(projectid)? Long.parseLong(projectid):0;
        Long scheme = StringUtil.isNotEmpty(schemeid)? Long.parseLong(schemeid):0;
        QFilter orgFilter = new QFilter("org", "=", org);
        QFilter projectFilter = new QFilter("project", "=", project);
        QFilter schemeFilter = new QFilter("scheme", "=", scheme);
        QFilter versionFilter = new QFilter("version", "=", version);
        // The four conditions are joined with AND. When setFilter runs during this refresh, it
        // adds the same conditions again from the cached node.
        billList.getFilterParameter().setFilter(orgFilter.and(projectFilter).and(schemeFilter).and(versionFilter));
        billList.clearSelection();
        billList.refresh();
    }

    /**
     * Only operations whose source is an AbstractOperate are vetted. Scheme-desk keys (sche_add,
     * sche_delete, recalcs) check the record list. pro_* keys check the project list. A failed
     * check cancels the operation, so afterDoOperation never sees it.
     */
    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        super.beforeDoOperation(args);
        if (args.getSource() instanceof AbstractOperate) {
            AbstractOperate operate = (AbstractOperate) args.getSource();
            String operateKey = operate.getOperateKey();
            switch (operateKey) {
                case SCHE_ADD:
                    if (!checkAddBillRecord()) {
                        args.setCancel(true);
                    }
                    break;
                case SCHE_DELETE:
                    if (!checkDelBillRecord()) {
                        args.setCancel(true);
                    }
                    break;
                case PRO_COPY:
                    checkbeforeDoOperation(args, PRO_COPY);
                    break;
                case PRO_SUBMIT:
                    checkbeforeDoOperation(args, PRO_SUBMIT);
                    break;
                case PRO_UNSUBMIT:
                    checkbeforeDoOperation(args, PRO_UNSUBMIT);
                    break;
                case PRO_AUDIT:
                    checkbeforeDoOperation(args, PRO_AUDIT);
                    break;
                case PRO_UNAUDIT:
                    checkbeforeDoOperation(args,PRO_UNAUDIT);
                    break;
                case RECALCS:
                    if (!checkbeforeDoRecalcs()) {
                        args.setCancel(true);
                    }
                    break;
                default:
                    break;
            }

        }
    }

    /**
     * Recalculation needs exactly one selected record. Zero rows or several rows show the same tip
     * and block it.
     */
    private boolean checkbeforeDoRecalcs() {
        ListSelectedRowCollection selectedRows = getSchemeRecordListSelectedRows();
        if (selectedRows.size()==0 || selectedRows.size() > 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条单据。","SchemeMeasureDeskFormPlugin_18","taxc-tcept",new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Cancels args on the first failed rule and shows only that message. Every type needs at least
     * one selected project row. Copy needs exactly one row whose bill has nothing still needing
     * calculation. Submit, unsubmit, audit and unaudit first reject the batch if any row has an
     * unedited working paper, then need every row in one status: submit needs "A", unsubmit and
     * audit need "B", unaudit needs "C".
     */
    public void checkbeforeDoOperation(BeforeDoOperationEventArgs args,String type){
        BillList proBilllist = (BillList)this.getView().getControl("pro_billlistap");
        ListSelectedRowCollection selectedRows = proBilllist.getSelectedRows();
       if (selectedRows.size()<1){
           getView().showTipNotification(ResManager.loadKDString("请至少勾选一条数据。","SchemeMeasureDeskFormPlugin_1","taxc-tcept",new Object[0]));
           args.setCancel(true);
           return;
       }
        if (PRO_COPY.equals(type)){
            if (selectedRows.size() > 1){
                getView().showTipNotification(ResManager.loadKDString("只能复制一条方案数据。","SchemeMeasureDeskFormPlugin_2","taxc-tcept",new Object[0]));
                args.setCancel(true);
                return;
            }
            boolean existNeedCalc = deskService.existNeedCalc(selectedRows.get(0).getBillNo());
            if (existNeedCalc){
                getView().showTipNotification(ResManager.loadKDString("只能复制单据的“计算状态”为无需计算的方案。","SchemeMeasureDeskFormPlugin_3","taxc-tcept",new Object[0]));
                args.setCancel(true);
                return;
            }
        }
        if (PRO_SUBMIT.equals(type) || PRO_UNSUBMIT.equals(type) || PRO_AUDIT.equals(type) || PRO_UNAUDIT.equals(type)){

            // anyMatch stops at the first row that reports an unedited paper, so the remaining
            // rows are not queried.
            boolean anyMatch = selectedRows.stream().anyMatch(s -> deskService.existNoEdit(s.getBillNo()));
            if (anyMatch){
                getView().showTipNotification(ResManager.loadKDString("存在未编制的底稿，请检查。","SchemeMeasureDeskFormPlugin_4","taxc-tcept",new Object[0]));
                args.setCancel(true);
                return;
            }
            // allMatch means one row in a different status blocks the whole batch. For example,
            // submitting rows in "A" and "B" is cancelled.
            BiPredicate<ListSelectedRowCollection, String> predicate = (rows, status) -> rows.stream().allMatch(s -> s.getBillStatus().equals(status));
            if (PRO_SUBMIT.equals(type) && !predicate.test(selectedRows,"A")){
                getView().showTipNotification(ResManager.loadKDString("只有“暂存”的数据才能提交。","SchemeMeasureDeskFormPlugin_5","taxc-tcept",new Object[0]));
                args.setCancel(true);
                return;
            }
            if (PRO_UNSUBMIT.equals(type) && !predicate.test(selectedRows,"B")){
                getView().showTipNotification(ResManager.loadKDString("只有“已提交”的数据才能撤销。","SchemeMeasureDeskFormPlugin_6","taxc-tcept",new Object[0]));
                args.setCancel(true);
                return;
            }
            if (PRO_AUDIT.equals(type) && !predicate.test(selectedRows,"B")){
                getView().showTipNotification(ResManager.loadKDString("只有“已提交”的数据才能审核。","SchemeMeasureDeskFormPlugin_7","taxc-tcept",new Object[0]));
                args.setCancel(true);
                return;
            }
            if (PRO_UNAUDIT.equals(type) && !predicate.test(selectedRows,"C")){
                getView().showTipNotification(ResManager.loadKDString("只有“已审核”的数据才能反审核。","SchemeMeasureDeskFormPlugin_8","taxc-tcept",new Object[0]));
                args.setCancel(true);
                return;
            }

        }
    }

    /**
     * Adding a bill needs exactly one selected record, reloaded from tcept_desk_bill_record, whose
     * cbillno is empty. A row that already has a bill number gets an error rather than a tip.
     */
    private boolean checkAddBillRecord() {
        ListSelectedRowCollection selectedRows = getSchemeRecordListSelectedRows();
        if (selectedRows.size() != 1) {
            getView().showTipNotification(ResManager.loadKDString("请选择一条数据为空的单据。","SchemeMeasureDeskFormPlugin_9","taxc-tcept",new Object[0]));
            return false;
        }
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "tcept_desk_bill_record");
        String cbillno = dynamicObject.getString("cbillno");
        if (StringUtil.isNotEmpty(cbillno)) {
            getView().showErrorNotification(ResManager.loadKDString("请选择“单据编号”为空的行次新增。","SchemeMeasureDeskFormPlugin_10","taxc-tcept",new Object[0]));
            return false;
        }
        return true;
    }

    /**
     * Deleting needs at least one selection. Only the first row is checked for a non-empty
     * cbillno. Then any selected record in billstate "B" or "C" blocks the delete. For example,
     * three rows with one in "B" are refused.
     */
    private boolean checkDelBillRecord() {
        ListSelectedRowCollection selectedRows = getSchemeRecordListSelectedRows();
        if (selectedRows.size() == 0) {
            getView().showTipNotification(ResManager.loadKDString("请重新选择一条单据。","SchemeMeasureDeskFormPlugin_11","taxc-tcept",new Object[0]));
            return false;
        }
        Object primaryKeyValue = selectedRows.get(0).getPrimaryKeyValue();
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "tcept_desk_bill_record");
        String cbillno = dynamicObject.getString("cbillno");
        if (StringUtil.isEmpty(cbillno)) {
            getView().showTipNotification(ResManager.loadKDString("请重新选择一条单据。","SchemeMeasureDeskFormPlugin_11","taxc-tcept",new Object[0]));
            return false;
        }
        // or() extends billStateFilter in place, so the query reads as (billstate B or C) and id
        // in the selection.
        QFilter billStateFilter = new QFilter("billstate", "=", "B");
        billStateFilter.or("billstate", "=", "C");
        QFilter idFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        boolean exists = QueryServiceHelper.exists("tcept_desk_bill_record", new QFilter[]{billStateFilter, idFilter});
        if (exists) {
            getView().showTipNotification(ResManager.loadKDString("只能删除“暂存”的单据。","SchemeMeasureDeskFormPlugin_12","taxc-tcept",new Object[0]));
            return false;
        }

        return true;
    }
    /**
     * Runs once an operation was not cancelled. It builds a log description from the first
     * selected project bill number and the operation's display name, then dispatches by key.
     * Project suite actions pass their result map to getMapConsumer. Recalculation handles its own
     * result. Delete only asks for confirmation here.
     */
    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        super.afterDoOperation(args);
        String operateKey = args.getOperateKey();
        List<String> projectBillNO = getProjectBillNO();
        Object source = args.getSource();
        String operateName=operateKey;
        // EntityOperate supplies the localized operation name. Otherwise the raw key is used in
        // messages and logs.
        if(source instanceof EntityOperate){
            operateName=((EntityOperate) source).getOperateName().getLocaleValue();
        }
        String formId = getView().getFormShowParameter().getFormId();
        // The description is built for every key but is used only by the project actions.
        // Recalculation rebuilds it with the record's own bill number.
        String description=String.format(ResManager.loadKDString("编号%1$s，%2$s成功","SchemeMeasureDeskFormPlugin_22","taxc-tcept", new Object[0]),
                projectBillNO.size()>0?projectBillNO.get(0):"", operateName);

        switch (operateKey) {
            case SCHE_ADD:
                addBill();
                break;
            case SCHE_DELETE:
                // The delete operation itself changes nothing. The records are removed in
                // confirmCallBack, and only when the user answers Yes.
                ListSelectedRowCollection selectedRows = getSchemeRecordListSelectedRows();
                showConfirmTips("sche_delete", String.format(ResManager.loadKDString("删除选中的%s条记录后将无法恢复，确定要删除该记录吗？","SchemeMeasureDeskFormPlugin_13","taxc-tcept",new Object[0]), selectedRows.size()), "");
                break;
            case PRO_COPY:
                // Copy works on the first selected id. checkbeforeDoOperation has already ensured
                // there is exactly one.
                getMapConsumer(PRO_COPY, formId, operateName, description).accept(deskService.copySuite(getProjectIds().get(0)));
                break;
            case PRO_SUBMIT:
                getMapConsumer(PRO_SUBMIT, formId, operateName, description).accept(deskService.submitSuite(getProjectIds()));
                break;
            case PRO_UNSUBMIT:
                getMapConsumer(PRO_UNSUBMIT, formId, operateName, description).accept(deskService.unsubmitSuite(getProjectIds()));
                break;
            case PRO_AUDIT:
                getMapConsumer(PRO_AUDIT, formId, operateName, description).accept(deskService.auditSuite(getProjectIds()));
                break;
            case PRO_UNAUDIT:
                getMapConsumer(PRO_UNAUDIT, formId, operateName, description).accept(deskService.unauditSuite(getProjectIds()));
                break;
            case RECALCS:
                ListSelectedRowCollection recalcRows = getSchemeRecordListSelectedRows();
                // checkbeforeDoRecalcs has ensured exactly one row, so the first row is the one to
                // recalculate.
                Object primaryKeyValue = recalcRows.get(0).getPrimaryKeyValue();
                Map<String, Object> objectMap = deskService.reCalcOne(primaryKeyValue,getView().getFormShowParameter().getFormId(),"recalcs");
                // A "success" of TRUE reports, logs and reloads the list. Code "-2" shows the
                // service message as a tip. Any other failure shows it as an error. Both fall back
                // to a generic failure text when the message is missing.
                if (Boolean.TRUE.equals(objectMap.getOrDefault("success", Boolean.FALSE))) {
                    getView().showSuccessNotification(ResManager.loadKDString("重新取数成功。","SchemeMeasureDeskFormPlugin_20","taxc-tcept",new Object[0]));

                    // The record is reloaded after recalculation so that the log line carries its
                    // cbillno.
                    DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "tcept_desk_bill_record");
                    String billno = dynamicObject.getString("cbillno");
                    description=String.format(ResManager.loadKDString("编号%1$s，%2$s成功","SchemeMeasureDeskFormPlugin_22","taxc-tcept", new Object[0]),billno, operateName);
                    OperatorDialogUtils.operateDialogByAppid("tcept",formId,operateName,description);
                    refreshSchemeRecordList();
                }else if("-2".equals(objectMap.get("code"))){
                    getView().showTipNotification((String) objectMap.getOrDefault("message",ResManager.loadKDString("重新取数失败。","SchemeMeasureDeskFormPlugin_21","taxc-tcept",new Object[0])));
                }else {
                    getView().showErrorNotification((String) objectMap.getOrDefault("message",ResManager.loadKDString("重新取数失败。","SchemeMeasureDeskFormPlugin_21","taxc-tcept",new Object[0])));
                }
                break;
        }

    }


    /**
     * Builds the handler for a suite action's result map. On success, copy also rebuilds the
     * project tree, then the project list is refreshed with its selection cleared, a success tip
     * is shown and the action is logged. On failure the list is refreshed and the map's "message"
     * is shown as an error.
     */
    public Consumer<Map<String, Object>> getMapConsumer(String type,String formId,String operateName,String description){

        Consumer<Map<String, Object>> consumer = map -> {
            if ((Boolean) map.get("success")){
                if (type.equals(PRO_COPY)){
                    refreshSchemeData(PRO_TREE_AP);
                }
                refreshProBillList();
                getView().showSuccessNotification(ResManager.loadKDString("操作成功。", "SchemeMeasureDeskFormPlugin_14", "taxc-tcept", new Object[0]));
                OperatorDialogUtils.operateDialogByAppid("tcept",formId,operateName,description);

            }else {

                refreshProBillList();
                getView().showErrorNotification((String) map.get("message"));

            }
        };
        return consumer;

    }

    /**
     * Selected project-list keys, cast to Long and kept in selection order. The suite services
     * receive them directly.
     */
    private List<Long> getProjectIds() {
        BillList proBillList = (BillList) this.getView().getControl("pro_billlistap");
        ListSelectedRowCollection listSelectedRows = proBillList.getSelectedRows();
        return listSelectedRows.stream().map(s -> (Long) s.getPrimaryKeyValue()).collect(Collectors.toList());
    }
    /**
     * Bill numbers of the selected project rows. afterDoOperation uses only the first one, or ""
     * when nothing is selected.
     */
    private List<String> getProjectBillNO() {
        BillList proBillList = (BillList) this.getView().getControl("pro_billlistap");
        ListSelectedRowCollection listSelectedRows = proBillList.getSelectedRows();
        return listSelectedRows.stream().map(s -> s.getBillNo()).collect(Collectors.toList());
    }


    private ListSelectedRowCollection getSchemeRecordListSelectedRows() {
        BillList billList = getControl("billlistap");
        return billList.getSelectedRows();
    }

    /**
     * checkAddBillRecord has ensured one selected record. Passing false makes getShowParameterById
     * open the bill in new mode.
     */
    private void addBill() {
        ListSelectedRowCollection selectedRows = getSchemeRecordListSelectedRows();
        getShowParameterById(selectedRows.get(0).getPrimaryKeyValue(), SCHE_ADD,false);
    }

    /**
     * Acts only on the sche_delete dialog answered with Yes. The selected records are deleted
     * together. On success each deleted bill number is logged and the list is reloaded. Without a
     * TRUE "success" nothing is shown or refreshed.
     */
    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        if (SCHE_DELETE.equals(event.getCallBackId())) {
            if (event.getResult() == MessageBoxResult.Yes){
                ListSelectedRowCollection selectedRows = getSchemeRecordListSelectedRows();
                // The bill numbers are read before deleteMulti so that they can still be named in
                // the log after the records are gone.
                DynamicObjectCollection query = QueryServiceHelper.query("tcept_desk_bill_record", "cbillno", new QFilter[]{
                        new QFilter("id", "in", selectedRows.getPrimaryKeyValues())});
                Map<String, Object> objectMap = deskService.deleteMulti(selectedRows.getPrimaryKeyValues());

                if (Boolean.TRUE.equals(objectMap.getOrDefault("success", Boolean.FALSE))) {
                    getView().showSuccessNotification(ResManager.loadKDString("操作成功。","SchemeMeasureDeskFormPlugin_14","taxc-tcept",new Object[0]));
                    String formId = getView().getFormShowParameter().getFormId();
                    String operateName= ResManager.loadKDString("删除","SchemeMeasureDeskFormPlugin_23","taxc-tcept",new Object[0]);
                    for(DynamicObject dynamicObject:query){
                        String description=String.format(ResManager.loadKDString("编号%1$s，%2$s成功","SchemeMeasureDeskFormPlugin_22","taxc-tcept", new Object[0]), dynamicObject.getString("cbillno"), operateName);

                        OperatorDialogUtils.operateDialogByAppid("tcept",formId,operateName,description);
                    }
                    refreshSchemeRecordList();
                }

            }

        }
    }
    /**
     * Clearing the selection before refresh ensures the next operation is not handed rows left
     * over from the old result.
     */
    public void refreshProBillList(){
        BillList proBilllistap = (BillList) this.getView().getControl("pro_billlistap");
        proBilllistap.clearSelection();
        proBilllistap.refresh();
    }
    /**
     * Shows a delete-style confirm whose callback id is key, so confirmCallBack can recognise it.
     * The Cancel and Yes buttons get localized labels.
     */
    private void showConfirmTips(String key, String msg, String customvalue) {
        ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(key, this);
        Map<Integer, String> btnNameMaps = new HashMap();
        btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "SchemeMeasureDeskFormPlugin_16", "taxc-tcept", new Object[0]));
        btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("确认", "SchemeMeasureDeskFormPlugin_17", "taxc-tcept", new Object[0]));
        MessageBoxOptions options = MessageBoxOptions.OKCancel;
        this.getView().showConfirm(msg, "", options, ConfirmTypes.Delete, confirmCallBacks, btnNameMaps, customvalue);
    }

    /**
     * Closing a record bill form (opened for add, delete or edit) reloads the record list for the
     * cached version. Closing the new-scheme form opened by the add button rebuilds the scheme
     * tree so that the new scheme appears.
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent closedCallBackEvent) {
        super.closedCallBack(closedCallBackEvent);
        String actionId = closedCallBackEvent.getActionId();
        if (actionId.equals(SCHE_ADD) || actionId.equals(SCHE_DELETE) || actionId.equals(SCHE_EDIT)) {
            refreshSchemeRecordList();
        }else if (actionId.equals(BTNADD)){
            refreshSchemeData(TREE_AP);
        }
    }

    /**
     * Parses the cached version node as setFilter does and calls loadList with its four parts. A
     * missing or non-version node forces "1 != 1", so the list shows nothing. A version node with
     * fewer than four segments leaves the list untouched.
     */
    private void refreshSchemeRecordList() {
        String current = getPageCache().get(CURRENT_NODE);
        TreeView treeView = getControl(TREE_AP);
        TreeNode treeNode = TreeUtils.getTreeNode(this.getPageCache(), treeView, current);
        BillList billList = getControl("billlistap");
        if (treeNode != null && "version".equals(treeNode.getType())){
            String longNumber = treeNode.getLongNumber();
            String[] split = longNumber.split("\\.");
            if (split.length>3){
                String orgid = split[0];
                String projectid = split[1];
                String schemeid = split[2];
                String version = split[3];
                loadList(orgid, projectid, schemeid,version);
            }
        }else {
            billList.getFilterParameter().setFilter(QFilter.of("1 != 1"));
            billList.clearSelection();
            billList.refresh();
        }


    }

    /**
     * Choosing a tab rebuilds that tab's tree, which also re-checks its default node.
     */
    public void tabSelected(TabSelectEvent tabSelectEvent) {
        Tab source = (Tab) tabSelectEvent.getSource();
        source.getKey();
        String tabPageKey = tabSelectEvent.getTabKey();
        if (tabPageKey.equals("schemedesk")){
            refreshSchemeData(TREE_AP);
        }
        if (tabPageKey.equals("projectdesk")){
            refreshSchemeData(PRO_TREE_AP);
        }
    }

    /**
     * A cbillno link on the record list opens the record's bill through getShowParameterById, in
     * view mode for states "B" or "C" and in edit mode otherwise. A billno link on the project
     * list loads the project desk row and opens its scheme read-only in a new tab.
     */
    public void hyperLinkClick(HyperLinkClickEvent args) {
        String fieldName = args.getFieldName();
        if (StringUtil.isNotEmpty(fieldName)) {
            if ("cbillno".equals(fieldName)) {
                BillList list = (BillList) args.getSource();
                ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
                Object primaryKeyValue = currentSelectedRowInfo.getPrimaryKeyValue();
                getShowParameterById(primaryKeyValue, SCHE_EDIT,true);
            }
            if ("billno".equals(fieldName)) {
                BillList list = (BillList) args.getSource();
                ListSelectedRow currentSelectedRowInfo = list.getCurrentSelectedRowInfo();
                Long primaryKeyValue = (Long) currentSelectedRowInfo.getPrimaryKeyValue();
                DynamicObject projectDesk = deskService.getProjectDesk(primaryKeyValue);
                // The scheme id comes from the desk row's scheme reference, not from the list row,
                // because the row key identifies the project desk.
                long schemeId = projectDesk.getDynamicObject("scheme").getLong("id");

                BillShowParameter billShowParameter = new BillShowParameter();
                billShowParameter.setCustomParams(new HashMap());
                billShowParameter.setPkId(schemeId);
                billShowParameter.setStatus(OperationStatus.VIEW);
                billShowParameter.setFormId(TCEPT_SCHEME);
                billShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
                this.getView().showForm(billShowParameter);

            }

        }
    }

    /**
     * The add button opens a blank scheme form with callback BTNADD, so closedCallBack can rebuild
     * the tree. The delete button removes the scheme behind the cached tree node through the
     * standard "del" operation.
     */
    @Override
    public void click(EventObject evt) {
        super.click(evt);
        Object source = evt.getSource();
        if (source instanceof Button) {
            String key = ((Button) source).getKey();
            if (BTNADD.equals(key)) {
                Map<String, Object> customParams = new HashMap<String, Object>();
                CloseCallBack closeCallBack = new CloseCallBack(this, BTNADD);
                showBill(ShowType.MainNewTabPage, TCEPT_SCHEME, null, getView(), customParams, OperationStatus.ADDNEW, closeCallBack);
            }else if (BTNDEL.equals(key)){
                String current = getPageCache().get(CURRENT_NODE);
                TreeView treeView = getControl(TREE_AP);
                TreeNode treeNode = TreeUtils.getTreeNode(this.getPageCache(), treeView, current);
                // With no clicked node cached, the button does nothing and shows no message.
                if (treeNode ==null){
                    return ;
                }
                if (!"scheme".equals(treeNode.getType())){
                    this.getView().showTipNotification(ResManager.loadKDString("只允许删除“方案”节点。", "SchemeMeasureDeskFormPlugin_27", "taxc-tcept", new Object[0]));
                    return ;
                }
                // The node id is parsed as the scheme id. This holds for scheme nodes because
                // getTreeNodeList gives them the scheme's id.
                DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(Long.parseLong(treeNode.getId()),TCEPT_SCHEME);
                OperationResult del = OperationServiceHelper.executeOperate("del", TCEPT_SCHEME, new DynamicObject[]{dynamicObject},
                        OperateOption.create());
                if (del.isSuccess()){
                    getView().showSuccessNotification(ResManager.loadKDString("操作成功。","SchemeMeasureDeskFormPlugin_14","taxc-tcept",new Object[0]));
                    refreshSchemeData(TREE_AP);
                }else {
                    // On failure the operation result is displayed, which lists the errors the
                    // delete operation returned.
                    getView().showOperationResult(del);
                }
            }
        }
    }


    /**
     * Builds the parameter for opening a record's bill. A non-zero billid is passed as
     * "mainbillpk". From a link, the mode is view for states "B" or "C" and edit otherwise. From
     * the add action the mode is always new. org, project, scheme, version and fromDesk are always
     * passed. The form is shown here, once, with its close callback.
     */
    public FormShowParameter getShowParameterById(Object primaryKeyValue, String closeActionID,boolean hyperLink) {
        DynamicObject dynamicObject = BusinessDataServiceHelper.loadSingle(primaryKeyValue, "tcept_desk_bill_record");
        String billmetanumber = dynamicObject.getString("billmetanumber");
        // The record's billmetanumber selects the measure service, and the service supplies the
        // form number to open.
        IDeskMeasureService service = deskService.getBillService(billmetanumber);
        String formNumber = service.getFormNumber();
        Map<String, Object> customParams = new HashMap();
        Long billid = dynamicObject.getLong("billid");
        FormShowParameter formShowParameter;
        String billstate = dynamicObject.getString("billstate");
        OperationStatus operationStatus;
        // A null or zero billid means the record has no bill yet, so no mainbillpk is passed.
        if (billid != null && billid != 0) {
            customParams.put("mainbillpk", billid);
        }
        if (hyperLink){
           if ("B".equals(billstate) || "C".equals(billstate)){
                operationStatus=OperationStatus.VIEW;
            }else {
                operationStatus= OperationStatus.EDIT;
            }

        }else {
            operationStatus=OperationStatus.ADDNEW;
        }
        customParams.put("org", dynamicObject.getString("org.id"));
        customParams.put("project", dynamicObject.getString("project.id"));
        customParams.put("scheme", dynamicObject.getString("scheme.id"));
        customParams.put("version", dynamicObject.getString("version"));

        customParams.put("fromDesk",Boolean.TRUE);
        // When the service's form is the record's own bill form, showBill opens it with billid and
        // returns the parameter. Otherwise a plain form parameter is built with the same custom
        // parameters and shown. Both get a close callback carrying closeActionID.
        if (Objects.equals(formNumber,billmetanumber)){
            return showBill(ShowType.MainNewTabPage, formNumber, billid, getView(), customParams, operationStatus, new CloseCallBack(this, closeActionID));

        }else {
            formShowParameter = createShowParameter(operationStatus, ShowType.MainNewTabPage, null, formNumber, customParams);
            CloseCallBack closeCallBack = new CloseCallBack(this, closeActionID);
            formShowParameter.setCloseCallBack(closeCallBack);
            getView().showForm(formShowParameter);
            return formShowParameter;

        }


    }

    /**
     * Fills a bill parameter and shows it at once in view. A null customParams becomes an empty
     * map. A null or zero pkId leaves no primary key, so nothing existing is loaded. A null
     * closeCallBack sets no callback. The shown parameter is returned.
     */
    public FormShowParameter showBill(ShowType showType, String formId, Long pkId, IFormView view, Map<String, Object> customParams, OperationStatus status, CloseCallBack closeCallBack) {
        BillShowParameter billShowParameter = new BillShowParameter();
        if (customParams == null) {
            billShowParameter.setCustomParams(new HashMap());
        } else {
            billShowParameter.setCustomParams(customParams);
        }

        if (pkId != null && pkId.longValue() != 0L) {
            billShowParameter.setPkId(pkId);
        }

        billShowParameter.setStatus(status);
        billShowParameter.setFormId(formId);
        billShowParameter.getOpenStyle().setShowType(showType);
        if (closeCallBack != null) {
            billShowParameter.setCloseCallBack(closeCallBack);
        }

        view.showForm(billShowParameter);
        return billShowParameter;
    }

    /**
     * Only builds a plain form parameter and does not show it. A "customCaption" entry in
     * customParams sets the caption. styleCss applies only to modal display, so the new-tab call
     * in this file passes no style.
     */
    private FormShowParameter createShowParameter(OperationStatus operationStatus, ShowType showType, StyleCss styleCss, String formid, Map<String, Object> customParams) {
        FormShowParameter param = new FormShowParameter();
        param.setFormId(formid);
        if (customParams == null) {
            param.setCustomParams(new HashMap());
        } else {
            param.setCustomParams(customParams);
        }

        if (customParams != null && customParams.get("customCaption") != null) {
            param.setCaption((String)customParams.get("customCaption"));
        }

        param.getOpenStyle().setShowType(showType);
        if (showType == ShowType.Modal && styleCss != null) {
            param.getOpenStyle().setInlineStyleCss(styleCss);
        }

        param.setStatus(operationStatus);
        return param;
    }

}
