// Stand-in for the host platform, written from this project's calls.
package kd.bos.form;

/** How a page opens on the screen; the stand-in has no screen, so the settings are accepted only. */
public class OpenStyle {
    public void setShowType(ShowType showType) {
    }

    public void setTargetKey(String targetKey) {
    }

    public void setInlineStyleCss(StyleCss inlineStyleCss) {
    }
}
