// Stand-in for the host platform, written from this project's calls.
package kd.bos.entity.operate;

import kd.bos.form.operate.EntityOperate;

public class Save extends EntityOperate {
}
