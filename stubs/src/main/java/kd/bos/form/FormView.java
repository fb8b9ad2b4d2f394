// Stand-in for the host platform, written from this project's calls.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityProperty;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.DataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.container.Tab;
import kd.bos.exception.KDBizException;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.operate.EntityOperate;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.formop.DeleteEntry;
import kd.bos.form.operate.formop.NewEntry;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/**
 * An open form: its model, controls and plug-ins, built from the form's metadata. open(..) fires the
 * opening events; the public "user action" methods act as a user does; notifications, messages and
 * the state pushed to controls are recorded for reading back.
 */
public class FormView implements IFormView {
    private final FormShowParameter formShowParameter;
    private final MainEntityType type;
    private final boolean list;
    private final DataModel model;
    private final FormView parentView;
    private final PageCache pageCache = new PageCache();
    private final Map<String, FormView> children = new LinkedHashMap<>();
    private final Map<String, Control> controls = new HashMap<>();
    private final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final List<String> notifications = new ArrayList<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final Map<String, Boolean> enable = new HashMap<>();
    private ConfirmCallBackListener confirmListener;
    private Object returnData;
    private Object dataToParent;
    private boolean closed;
    private boolean copied;
    /** The close callback as it was when the page was shown; setting one on the parameter later has no effect. */
    private final CloseCallBack closeCallBack;

    private FormView(FormShowParameter formShowParameter, MainEntityType type, boolean list, FormView parentView) {
        this.formShowParameter = formShowParameter;
        this.type = type;
        this.list = list;
        this.parentView = parentView;
        this.model = new DataModel(type);
        this.closeCallBack = formShowParameter.getCloseCallBack();
    }

    /** Opens a form (or bill) of that key as a new top-level page. */
    public static FormView open(String formKey) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(formKey);
        return open(parameter);
    }

    /** Opens the list of an entity (its "listPlugins", BillList "billlistap"). */
    public static FormView openList(String entityKey) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId(entityKey);
        parameter.setBillFormId(entityKey);
        return open(parameter);
    }

    /** Opens a top-level page: a list for a ListShowParameter, else the form or bill (loaded by pk when one is set). */
    public static FormView open(FormShowParameter parameter) {
        return open(parameter, null);
    }

    private static FormView open(FormShowParameter p, FormView parent) {
        Map<String, Object> params = p.getCustomParams() == null ? null : JSON.parseObject(JSON.toJSONString(p.getCustomParams()));
        p.setCustomParams(params == null ? new HashMap<String, Object>() : params);
        boolean list = p instanceof ListShowParameter;
        String entity = list && ((ListShowParameter) p).getBillFormId() != null ? ((ListShowParameter) p).getBillFormId() : p.getFormId();
        Object pk = p instanceof BillShowParameter ? ((BillShowParameter) p).getPkId() : null;
        boolean hasPk = pk != null && !"0".equals(String.valueOf(pk));
        if (p.getStatus() == null) {
            p.setStatus(hasPk ? OperationStatus.EDIT : OperationStatus.ADDNEW);
        }
        FormView view = new FormView(p, EntityMetadataCache.getDataEntityType(entity), list, parent);
        if (parent != null) {
            parent.children.put(p.getPageId(), view);
        }
        view.start(hasPk && p.getStatus() != OperationStatus.ADDNEW ? pk : null);
        return view;
    }

    private void start(Object pk) {
        createControls();
        JSONArray names = type.getMeta().getJSONArray(list ? "listPlugins" : "plugins");
        if (names != null) {
            for (Object name : names) {
                AbstractFormPlugin plugin = (AbstractFormPlugin) OperationServiceHelper.newInstance((String) name);
                plugin.setView(this);
                plugins.add(plugin);
                if (list && plugin instanceof AbstractListPlugin) {
                    ((BillList) controls.get("billlistap")).addSetFilterListener(((AbstractListPlugin) plugin)::setFilter);
                }
            }
        }
        model.setChangeListener(this::firePropertyChanged);
        EventObject e = new EventObject(this);
        for (AbstractFormPlugin p : plugins()) {
            p.initialize();
        }
        for (AbstractFormPlugin p : plugins()) {
            p.registerListener(e);
        }
        boolean loaded = pk != null && model.load(pk);
        if (pk != null && !loaded) {
            notifications.add("error: no record " + pk + " of " + type.getName());
        }
        bind(!loaded);
        for (Control c : controls.values()) {
            if (c instanceof BillList) {
                try {
                    ((BillList) c).refresh();
                } catch (RuntimeException ex) {
                    notifications.add("error: " + ex);
                }
            }
        }
    }

    private void bind(boolean isNew) {
        EventObject e = new EventObject(this);
        if (isNew && copied) {
            for (AbstractFormPlugin p : plugins()) {
                p.afterCopyData(e);
            }
        } else if (isNew) {
            model.beginInit();
            try {
                for (AbstractFormPlugin p : plugins()) {
                    p.afterCreateNewData(e);
                }
            } finally {
                model.endInit();
            }
        }
        for (AbstractFormPlugin p : plugins()) {
            p.beforeBindData(e);
        }
        for (AbstractFormPlugin p : plugins()) {
            p.afterBindData(e);
        }
    }

    private void createControls() {
        for (IDataEntityProperty ip : type.getProperties()) {
            DataEntityProperty p = (DataEntityProperty) ip;
            if ("entry".equals(p.getType())) {
                addControl(p.getName(), new EntryGrid());
                for (IDataEntityProperty f : p.getItemType().getProperties()) {
                    addControl(f.getName(), fieldEdit((DataEntityProperty) f));
                }
            } else {
                addControl(p.getName(), fieldEdit(p));
            }
        }
        JSONObject declared = type.getMeta().getJSONObject("controls");
        if (declared != null) {
            for (String key : declared.keySet()) {
                String kind = declared.getString(key);
                String entity = kind.contains(":") ? kind.substring(kind.indexOf(':') + 1) : type.getName();
                kind = kind.contains(":") ? kind.substring(0, kind.indexOf(':')) : kind;
                addControl(key, control(kind, entity));
            }
        }
        if (list && !controls.containsKey("billlistap")) {
            addControl("billlistap", control("BillList", type.getName()));
        }
    }

    private static Control fieldEdit(DataEntityProperty p) {
        if ("basedata".equals(p.getType()) || "mulbasedata".equals(p.getType())) {
            return "bos_org".equals(p.getRefEntity()) ? new OrgEdit() : new BasedataEdit();
        }
        return "combo".equals(p.getType()) ? new ComboEdit() : new FieldEdit();
    }

    private static Control control(String kind, String entity) {
        switch (kind) {
            case "BillList":
                BillList billList = new BillList();
                billList.setEntityId(entity);
                return billList;
            case "TreeView":
                return new TreeView();
            case "Tab":
                return new Tab();
            case "Search":
                return new Search();
            case "Button":
                return new Button();
            default:
                return new Control();
        }
    }

    private void addControl(String key, Control control) {
        control.setKey(key);
        control.setView(this);
        controls.put(key, control);
    }

    private List<AbstractFormPlugin> plugins() {
        return new ArrayList<>(plugins);
    }

    private void firePropertyChanged(PropertyChangedArgs args) {
        for (AbstractFormPlugin p : plugins()) {
            p.propertyChanged(args);
        }
    }

    // ---- IFormView ----

    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    public IDataModel getModel() {
        return model;
    }

    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public IPageCache getPageCache() {
        return pageCache;
    }

    public IFormView getParentView() {
        return parentView;
    }

    public IFormView getView(String pageId) {
        return children.get(pageId);
    }

    public String getEntityId() {
        return type.getName();
    }

    public void setVisible(Boolean value, String... keys) {
        for (String key : keys) {
            visible.put(key, value);
        }
    }

    public void setEnable(Boolean value, String... keys) {
        for (String key : keys) {
            enable.put(key, value);
        }
    }

    public void setEnable(Boolean value, int row, String... keys) {
        for (String key : keys) {
            enable.put(key + "#" + row, value);
        }
    }

    /**
     * Empty here, while the platform pushes the model's current values to the client's controls.
     */
    public void updateView() {
    }

    /**
     * Empty here, while the platform refreshes that one control on the client.
     */
    public void updateView(String key) {
    }

    /**
     * The metadata is dropped here, while the platform sends it to the client so that the control
     * changes.
     */
    public void updateControlMetadata(String key, Map<String, Object> metadata) {
    }

    /** Opens the child page at once (whatever the show type); a page id already open is kept as it is. */
    public void showForm(FormShowParameter parameter) {
        // The child's opening events run inside this call, before showForm returns, unlike the
        // platform, which opens the page on the client after the current request.
        if (!children.containsKey(parameter.getPageId())) {
            open(parameter, this);
        }
    }

    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    /**
     * detail and messageType are ignored and no box is shown; only the message text is recorded.
     */
    public void showMessage(String message, String detail, MessageTypes messageType) {
        notifications.add("message: " + message);
    }

    /**
     * Only the message and the listener are kept, and options, confirmType, button captions and
     * customValue are ignored; the answer comes only from answerConfirm, not from a user.
     */
    public void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes confirmType,
                            ConfirmCallBackListener listener, Map<Integer, String> buttonCaptions, String customValue) {
        notifications.add("confirm: " + message);
        confirmListener = listener;
    }

    public void showOperationResult(OperationResult result) {
        notifications.add((result.isSuccess() ? "success: " : "error: ") + result.getMessage());
    }

    /** Runs an operation of the form: beforeDoOperation (cancellable), the operation, afterDoOperation. Null when cancelled. */
    public OperationResult invokeOperation(String opKey) {
        String opType = OperationServiceHelper.operationType(type, opKey);
        FormOperate operate = operate(opKey, opType);
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate);
        for (AbstractFormPlugin p : plugins()) {
            p.beforeDoOperation(before);
        }
        if (before.isCancel()) {
            return null;
        }
        OperationResult result = doOperate(opKey, opType);
        AfterDoOperationEventArgs after = new AfterDoOperationEventArgs(operate, opKey, result);
        for (AbstractFormPlugin p : plugins()) {
            p.afterDoOperation(after);
        }
        return result;
    }

    private FormOperate operate(String opKey, String opType) {
        FormOperate operate;
        switch (opType) {
            case "save":
                operate = new Save();
                break;
            case "delete":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                operate = new EntityOperate();
                break;
            case "newentry":
                operate = new NewEntry();
                break;
            case "deleteentry":
                operate = new DeleteEntry();
                break;
            default:
                operate = new FormOperate();
        }
        operate.setOperateKey(opKey);
        if (operate instanceof EntityOperate) {
            JSONObject op = OperationServiceHelper.operation(type, opKey);
            String name = op == null ? null : op.getString("name");
            ((EntityOperate) operate).setOperateName(new LocaleString(name == null ? opKey : name));
        }
        return operate;
    }

    private OperationResult doOperate(String opKey, String opType) {
        OperationResult result = new OperationResult();
        String kind = type.getMeta().getString("kind");
        switch (opType) {
            case "newentry":
                model.createNewEntryRow(entryOf(opKey));
                return result;
            case "copyentryrow":
                DynamicObjectCollection copyRows = model.getEntryEntity(entryOf(opKey));
                for (int row : ((EntryGrid) getControl(entryOf(opKey))).getSelectRows()) {
                    DynamicObject copy = (DynamicObject) new CloneUtils(false, true).clone(copyRows.get(row));
                    copy.set("seq", copyRows.size() + 1);
                    copyRows.add(copy);
                }
                return result;
            case "deleteentry":
                String entry = entryOf(opKey);
                EntryGrid grid = getControl(entry);
                int[] rows = grid.getSelectRows();
                if (rows.length > 0) {
                    model.deleteEntryRows(entry, rows);
                    grid.selectRows();
                    AfterDeleteRowEventArgs args = new AfterDeleteRowEventArgs(type.findField(entry));
                    for (AbstractFormPlugin p : plugins()) {
                        p.afterDeleteRow(args);
                    }
                }
                return result;
            case "refresh":
                long id = model.getDataEntity().getLong("id");
                if (list) {
                    ((BillList) controls.get("billlistap")).refresh();
                } else if (id != 0L && model.load(id)) {
                    bind(false);
                } else {
                    model.createNewData();
                    bind(true);
                }
                return result;
            case "save":
            case "delete":
            case "submit":
            case "unsubmit":
            case "audit":
            case "unaudit":
                DynamicObject[] objs;
                if (list) {
                    Object[] pks = ((BillList) controls.get("billlistap")).getSelectedRows().getPrimaryKeyValues();
                    objs = BusinessDataServiceHelper.load(pks, type);
                } else if ("bill".equals(kind) || "basedata".equals(kind)) {
                    objs = new DynamicObject[]{model.getDataEntity()};
                } else {
                    return result;
                }
                result = OperationServiceHelper.executeOperate(opKey, type.getName(), objs, OperateOption.create());
                if (!result.isSuccess()) {
                    showOperationResult(result);
                } else if (!list && !"delete".equals(opType) && formShowParameter.getStatus() == OperationStatus.ADDNEW) {
                    formShowParameter.setStatus(OperationStatus.EDIT);
                }
                return result;
            default:
                return result;
        }
    }

    /** The entry of a newentry/deleteentry operation: its metadata "entry", else the form's first entry. */
    private String entryOf(String opKey) {
        JSONObject op = OperationServiceHelper.operation(type, opKey);
        if (op != null && op.getString("entry") != null) {
            return op.getString("entry");
        }
        for (IDataEntityProperty p : type.getProperties()) {
            if ("entry".equals(((DataEntityProperty) p).getType())) {
                return p.getName();
            }
        }
        throw new IllegalStateException("Form " + type.getName() + " has no entry");
    }

    /**
     * Empty here, while the platform sends the given view's pending actions to the client.
     */
    public void sendFormAction(IFormView view) {
    }

    public void returnDataToParent(Object data) {
        dataToParent = data;
    }

    /** Closes the page: beforeClosed, pageRelease, then the opener's closedCallBack with the returned data. */
    public void close() {
        if (closed) {
            return;
        }
        for (AbstractFormPlugin p : plugins()) {
            p.beforeClosed(new BeforeClosedEvent(this));
        }
        closed = true;
        for (AbstractFormPlugin p : plugins()) {
            p.pageRelease(new EventObject(this));
        }
        if (parentView != null) {
            parentView.children.remove(formShowParameter.getPageId());
            CloseCallBack callBack = closeCallBack;
            if (callBack != null) {
                callBack.getPlugin().closedCallBack(new ClosedCallBackEvent(parentView, callBack.getActionId(), dataToParent));
            }
        }
    }

    public void setReturnData(Object data) {
        returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    // ---- user actions and read-back ----

    /** Sets a field as the user does (fires propertyChanged). */
    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    public void setValue(String key, Object value, int row) {
        model.setValue(key, value, row);
    }

    /** Clicks a button (a KDBizException a plug-in throws is shown as an error, as the host does): click() on the plug-ins that listen to it, then the operation of that key if the form declares one. */
    public void clickButton(String key) {
        try {
            click(key);
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
        }
    }

    private void click(String key) {
        Control button = controls.get(key);
        if (button == null) {
            button = new Button();
            button.setKey(key);
            button.setView(this);
        }
        EventObject e = new EventObject(button);
        for (AbstractFormPlugin p : plugins()) {
            if (p.listensToClick(key)) {
                p.click(e);
            }
        }
        if (OperationServiceHelper.operation(type, key) != null) {
            invokeOperation(key);
        }
    }

    /** Clicks a toolbar item (a thrown KDBizException is shown as an error): beforeItemClick (cancellable), itemClick, then the operation of that key if the form declares one. */
    public void clickToolbarItem(String itemKey) {
        try {
            itemClick(itemKey);
        } catch (KDBizException e) {
            showErrorNotification(e.getMessage());
        }
    }

    private void itemClick(String itemKey) {
        List<AbstractFormPlugin> listening = new ArrayList<>();
        for (AbstractFormPlugin p : plugins()) {
            if (p.listensToItemClicks() || p instanceof kd.bos.bill.AbstractBillPlugIn) {
                listening.add(p);
            }
        }
        BeforeItemClickEvent before = new BeforeItemClickEvent(this, itemKey);
        for (AbstractFormPlugin p : listening) {
            p.beforeItemClick(before);
        }
        if (before.isCancel()) {
            return;
        }
        for (AbstractFormPlugin p : listening) {
            p.itemClick(new ItemClickEvent(this, itemKey));
        }
        if (OperationServiceHelper.operation(type, itemKey) != null) {
            invokeOperation(itemKey);
        }
    }

    /** Clicks the hyperlink of a cell in an entry grid or a bill list. */
    public void clickHyperlink(String controlKey, String fieldName, int row) {
        Control c = controls.get(controlKey);
        if (c instanceof BillList) {
            ((BillList) c).clickHyperlink(fieldName, row);
        } else {
            ((EntryGrid) c).clickHyperlink(fieldName, row);
        }
    }

    /** Opens the picker of a base-data field: the parameter carries the filters the plug-ins set and the rows that pass (null when cancelled). */
    public ListShowParameter openF7(String fieldKey) {
        return openF7(fieldKey, 0);
    }

    public ListShowParameter openF7(String fieldKey, int row) {
        return ((BasedataEdit) getControl(fieldKey)).openF7(row);
    }

    /** Picks a record through the field's picker, as the user does: beforeF7Select, the pick (must be listed), afterF7Select. */
    public void selectF7(String fieldKey, Object pk) {
        selectF7(fieldKey, pk, 0);
    }

    public void selectF7(String fieldKey, Object pk, int row) {
        BasedataEdit edit = getControl(fieldKey);
        ListShowParameter picker = edit.openF7(row);
        if (picker != null) {
            edit.select(picker, pk, row);
        }
    }

    /** Copies the bill as the user does: a new page of the same form on a copy of this data, where afterCopyData fires in place of afterCreateNewData. */
    public FormView copyBill() {
        BillShowParameter p = new BillShowParameter();
        p.setFormId(type.getName());
        p.setStatus(OperationStatus.ADDNEW);
        p.setCustomParams(new HashMap<String, Object>());
        FormView view = new FormView(p, type, false, null);
        view.model.copyFrom(model.getDataEntity());
        view.copied = true;
        view.start(null);
        return view;
    }

    public void selectTab(String tabKey, String tabPageKey) {
        ((Tab) getControl(tabKey)).selectTab(tabPageKey);
    }

    /** Clicks a tree node (by id) as the user does. */
    public void clickTreeNode(String treeKey, String nodeId) {
        TreeView tree = getControl(treeKey);
        String parentId = null;
        for (TreeNode node : tree.getNodes()) {
            if (nodeId.equals(node.getId())) {
                parentId = node.getParentid();
                break;
            }
        }
        tree.treeNodeClick(parentId, nodeId);
    }

    /** Enters text in a search box and presses Enter. */
    public void search(String searchKey, String text) {
        ((Search) getControl(searchKey)).search(text);
    }

    /** Answers the open confirm box: the listener's plug-in gets confirmCallBack. */
    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = confirmListener;
        confirmListener = null;
        if (listener != null) {
            listener.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, listener.getCallBackId(), result));
        }
    }

    /** Returns data to the opener and closes this page. */
    public void closeWithData(Object data) {
        returnDataToParent(data);
        close();
    }

    /** Renders an entry grid's rows (cell texts after the package-data listeners). */
    public List<Map<String, Object>> packageData(String entryKey) {
        return ((EntryGrid) getControl(entryKey)).packageData();
    }

    /** Notifications in order, as "tip: ..", "success: ..", "error: ..", "message: .." or "confirm: ..". */
    public List<String> getNotifications() {
        return notifications;
    }

    /** The pages opened from this one and still open. */
    public List<FormView> getChildViews() {
        return new ArrayList<>(children.values());
    }

    public boolean isClosed() {
        return closed;
    }

    /** What setVisible last set for that key (null if never). */
    public Boolean isVisible(String key) {
        return visible.get(key);
    }

    /** What setEnable last set for that key (null if never). */
    public Boolean isEnable(String key) {
        return enable.get(key);
    }

    public Boolean isEnable(String key, int row) {
        return enable.get(key + "#" + row);
    }
}
