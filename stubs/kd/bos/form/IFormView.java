// Stand-in for the host platform's IFormView, written from its callers.
package kd.bos.form;

/**
 * An open page.
 */
public interface IFormView {

    IPageCache getPageCache();

    FormShowParameter getFormShowParameter();
}
