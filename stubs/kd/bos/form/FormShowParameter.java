// Stand-in for the host platform's FormShowParameter, written from its callers.
package kd.bos.form;

/**
 * How a page was opened; the stand-in keeps the number of the app it was opened in.
 */
public class FormShowParameter {

    private final String appId;

    public FormShowParameter(String appId) {
        this.appId = appId;
    }

    /** The app number. */
    public String getAppId() {
        return appId;
    }
}
