// Stand-in for the host platform, written from this project's calls.
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
