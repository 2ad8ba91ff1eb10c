// Stand-in for the host platform's FormConfig, written from its callers.
package kd.bos.form;

/**
 * A form's configuration; the stand-in keeps the entity the form edits or lists.
 */
public class FormConfig {

    private final String entityTypeId;

    public FormConfig(String entityTypeId) {
        this.entityTypeId = entityTypeId;
    }

    public String getEntityTypeId() {
        return entityTypeId;
    }
}
