// Stand-in for the host platform's BillStatus, written from its callers.
package kd.bos.entity.validate;

/** Bill states; C is audited. */
public enum BillStatus {
    C
}
