// Stand-in for the host platform's LinkEntryType, written from its callers.
package kd.bos.entity;

public class LinkEntryType extends EntryType {

    public LinkEntryType(String name) {
        super(name);
    }
}
