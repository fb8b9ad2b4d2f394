// Stand-in for the shared tax module, written from this project's calls.
package kd.taxc.bdtaxr.common.util.tree;

import java.util.ArrayList;
import java.util.List;

import com.alibaba.fastjson.JSON;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.control.TreeView;

/** Tree search: the matching node ids are kept under "_resultlist", the current match under "<treeKey>_focus". */
public class SearchUtil {
    public static void searchMember(String text, boolean unused, IFormView view, IPageCache pageCache, TreeView treeView, String treeKey) {
        List<String> matches = new ArrayList<>();
        for (TreeNode node : treeView.getNodes()) {
            if (node.getText() != null && node.getText().toLowerCase().contains(text)) {
                matches.add(node.getId());
            }
        }
        if (matches.isEmpty()) {
            pageCache.put("_resultlist", null);
            view.showTipNotification("未搜索到匹配的节点。");
            return;
        }
        pageCache.put("_resultlist", JSON.toJSONString(matches));
        focus(pageCache, treeView, treeKey, matches, 0);
    }

    public static void getLeftOrRight(IPageCache pageCache, IFormView view, String direction, TreeView treeView, String[] stepButtons, String treeKey) {
        String cached = pageCache.get("_resultlist");
        if (cached == null) {
            return;
        }
        List<String> matches = JSON.parseArray(cached, String.class);
        String current = pageCache.get(treeKey + "_focus");
        int index = current == null ? 0 : Integer.parseInt(current) + (direction.startsWith("searchnext") ? 1 : -1);
        focus(pageCache, treeView, treeKey, matches, (index % matches.size() + matches.size()) % matches.size());
    }

    private static void focus(IPageCache pageCache, TreeView treeView, String treeKey, List<String> matches, int index) {
        pageCache.put(treeKey + "_focus", String.valueOf(index));
        for (TreeNode node : treeView.getNodes()) {
            if (node.getId().equals(matches.get(index))) {
                treeView.focusNode(node);
            }
        }
    }
}
