/* Stand-in for the host platform: an operation of kind donothing run from a page. */
package kd.bos.entity.operate;

import kd.bos.form.operate.FormOperate;

public class Donothing extends FormOperate {
}
