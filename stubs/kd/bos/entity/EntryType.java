// Stand-in for the host platform's EntryType, written from its callers.
package kd.bos.entity;

/** The row type of an entry; its name is the entry's, its alias the entry table. */
public class EntryType extends EntityType {

    public EntryType(String name) {
        super(name);
    }
}
