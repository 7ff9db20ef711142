/* Stand-in for the host platform: how to open a bill, new or by its primary key. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private Object pkId;

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
        if (pkId != null) {
            setStatus(OperationStatus.EDIT);
        }
    }

    public BillOperationStatus getBillStatus() {
        OperationStatus status = getStatus();
        return status == OperationStatus.VIEW ? BillOperationStatus.VIEW
            : status == OperationStatus.ADDNEW ? BillOperationStatus.ADDNEW : BillOperationStatus.EDIT;
    }

    public void setBillStatus(BillOperationStatus status) {
        setStatus(status == BillOperationStatus.VIEW ? OperationStatus.VIEW
            : status == BillOperationStatus.ADDNEW ? OperationStatus.ADDNEW : OperationStatus.EDIT);
    }
}
