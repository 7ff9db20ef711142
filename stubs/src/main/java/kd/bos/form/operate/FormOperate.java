/* Stand-in for the host platform: an operation run from a page. */
package kd.bos.form.operate;

public class FormOperate extends AbstractOperate {
}
