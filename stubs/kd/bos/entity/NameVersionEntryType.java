// Stand-in for the host platform's NameVersionEntryType, written from its callers.
package kd.bos.entity;

public class NameVersionEntryType extends EntryType {

    public NameVersionEntryType(String name) {
        super(name);
    }
}
