// Stand-in for the host platform, written from this project's calls.
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;

public class Search extends Control {
    private final List<SearchEnterListener> listeners = new ArrayList<>();

    public void addEnterListener(SearchEnterListener listener) {
        listeners.add(listener);
    }

    /** Enters the text and presses Enter, as the user does. */
    public void search(String text) {
        for (SearchEnterListener l : new ArrayList<>(listeners)) {
            l.search(new SearchEnterEvent(this, text));
        }
    }
}
