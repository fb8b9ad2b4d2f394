// Stand-in for the host platform, written from this project's calls.
package kd.bos.form.control.events;

public interface SearchEnterListener {
    void search(SearchEnterEvent e);
}
