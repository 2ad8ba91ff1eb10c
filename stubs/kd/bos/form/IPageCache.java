// Stand-in for the host platform's IPageCache, written from its callers.
package kd.bos.form;

/**
 * Values an open page keeps by key; null for a missing key.
 */
public interface IPageCache {

    String get(String key);

    /** A large value (e.g. a JSON text) kept by key. */
    String getBigObject(String key);
}
