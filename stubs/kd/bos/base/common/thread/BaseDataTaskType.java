// Stand-in for the host platform's BaseDataTaskType, written from its callers.
package kd.bos.base.common.thread;

public enum BaseDataTaskType {
    CTRL_OPLOG_WRITE_TASK
}
