/* Stand-in for the host platform: how to open a bill, new or by its primary key. */
package kd.bos.bill;

import kd.bos.form.FormShowParameter;

public class BillShowParameter extends FormShowParameter {
    private static final long serialVersionUID = 1L;
    private Object pkId;

    /** Host side: the data a copied bill opens with ("copy" of a list). */
    private transient kd.bos.dataentity.entity.DynamicObject copyData;

    public kd.bos.dataentity.entity.DynamicObject getCopyData() {
        return copyData;
    }

    public void setCopyData(kd.bos.dataentity.entity.DynamicObject copyData) {
        this.copyData = copyData;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
        if (pkId != null && getStatus() == OperationStatus.ADDNEW) {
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
