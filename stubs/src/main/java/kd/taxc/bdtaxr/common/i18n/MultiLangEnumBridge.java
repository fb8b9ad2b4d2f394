// Stand-in for the shared tax module, written from this project's calls.
package kd.taxc.bdtaxr.common.i18n;

/** A text with its resource id; the text is returned as it is. */
public class MultiLangEnumBridge {
    private final String text;

    public MultiLangEnumBridge(String text, String resId, String project) {
        this.text = text;
    }

    public String loadKDString() {
        return text;
    }

    public String getDescription() {
        return text;
    }
}
