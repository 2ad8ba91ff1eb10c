// Stand-in for the host platform's AbstractListView, written from its callers.
package kd.bos.mvc.list;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;

/**
 * An open list page: it lists the records of a bill form.
 */
public abstract class AbstractListView implements IFormView {

    private final IPageCache pageCache;

    private final FormShowParameter formShowParameter;

    private final String billFormId;

    protected AbstractListView(IPageCache pageCache, FormShowParameter formShowParameter, String billFormId) {
        this.pageCache = pageCache;
        this.formShowParameter = formShowParameter;
        this.billFormId = billFormId;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return formShowParameter;
    }

    public String getBillFormId() {
        return billFormId;
    }
}
