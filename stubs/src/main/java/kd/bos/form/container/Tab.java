// Stand-in for the host platform, written from this project's calls.
package kd.bos.form.container;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.Control;
import kd.bos.form.control.events.TabSelectEvent;
import kd.bos.form.control.events.TabSelectListener;

public class Tab extends Control {
    private final List<TabSelectListener> listeners = new ArrayList<>();

    public void addTabSelectListener(TabSelectListener listener) {
        listeners.add(listener);
    }

    /** Selects a tab page as the user does and fires the listeners. */
    public void selectTab(String tabKey) {
        for (TabSelectListener l : new ArrayList<>(listeners)) {
            l.tabSelected(new TabSelectEvent(this, tabKey));
        }
    }
}
