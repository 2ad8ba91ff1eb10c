// Stand-in for the host platform's IMetadata, written from its callers.
package kd.bos.dataentity.metadata;

public interface IMetadata {

    String getName();
}
