// Stand-in for the host platform's AbstractListView, written from its callers.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IPageCache;
import kd.bos.mvc.SessionManager;

/**
 * An open list page: it lists the records of a bill form.
 */
public abstract class AbstractListView extends SessionManager.FormView {

    private final String billFormId;

    protected AbstractListView(IPageCache pageCache, FormShowParameter formShowParameter, String billFormId) {
        super(pageCache, formShowParameter);
        this.billFormId = billFormId;
    }

    public String getBillFormId() {
        return billFormId;
    }
}
