/* Stand-in for the host platform: the save-and-new operation of a page. */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class SaveAndNew extends FormOperate {
}
