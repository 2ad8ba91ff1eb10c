// Stand-in for the host platform's BaseDataCommon, written from its callers.
package kd.bos.basedata.common;

/** The same thing as kd.bos.bd.common.BaseDataCommon, under the name the adapters import. */
public class BaseDataCommon extends kd.bos.bd.common.BaseDataCommon {
}
