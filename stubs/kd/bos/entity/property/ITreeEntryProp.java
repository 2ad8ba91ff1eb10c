// Stand-in for the host platform's ITreeEntryProp, written from its callers.
package kd.bos.entity.property;

/** Marks entries whose rows form a tree. */
public interface ITreeEntryProp {
}
