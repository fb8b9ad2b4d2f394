// Stand-in for the host platform, written from this project's calls.
package kd.bos.form.control;

public class Button extends Control {
}
