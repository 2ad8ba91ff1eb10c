// Stand-in for the host platform's BillEntityType, written from its callers.
package kd.bos.entity;

/** An entity with a number property and, optionally, a status property. */
public class BillEntityType extends MainEntityType {

    private String billNo;
    private String billStatus;

    public BillEntityType(String name) {
        super(name);
    }

    public String getBillNo() {
        return billNo;
    }

    public void setBillNo(String billNo) {
        this.billNo = billNo;
    }

    /** The name of the status property; blank when there is none. */
    public String getBillStatus() {
        return billStatus;
    }

    public void setBillStatus(String billStatus) {
        this.billStatus = billStatus;
    }
}
