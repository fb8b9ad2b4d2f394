// Stand-in for the host platform, written from this project's calls.
package kd.bos.form.field;

import kd.bos.form.control.Control;

/** The editor of a header or entry field; its key is the field key. */
public class FieldEdit extends Control {
}
