// Stand-in for the shared tax module, written from this project's calls.
package kd.taxc.bdtaxr.common.util.metadata;

import kd.bos.form.control.EntryGrid;

public class MetadataUtil {
    public static void setCellColor(EntryGrid grid, int rowIndex, String fieldKey, String color) {
        grid.setCellColor(rowIndex, fieldKey, color);
    }
}
