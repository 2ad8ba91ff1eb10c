// Stand-in for the host platform's FormMetadataCache, written from its callers.
package kd.bos.form;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * Form metadata, read from t_meta_form (form id, entity id).
 */
public class FormMetadataCache {

    /** The form's configuration; null for an unknown form. */
    public static FormConfig getFormConfig(String formId) {
        return DB.query(DBRoute.of("meta"), "select fentityid from t_meta_form where fformid = ?",
                new Object[]{formId}, rs -> rs.next() ? new FormConfig(rs.getString(1)) : null);
    }
}
