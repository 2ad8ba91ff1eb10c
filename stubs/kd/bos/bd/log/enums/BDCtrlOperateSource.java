// Stand-in for the host platform's BDCtrlOperateSource, written from its callers.
package kd.bos.bd.log.enums;

public enum BDCtrlOperateSource {
    OTHER
}
