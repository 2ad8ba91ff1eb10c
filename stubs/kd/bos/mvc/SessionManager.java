// Stand-in for the host platform's SessionManager, written from its callers.
package kd.bos.mvc;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.mvc.list.AbstractListView;

/**
 * The open pages of the session: rows of t_form_page (page id, form id, app number, list flag),
 * each with its page cache in t_form_pagecache (page id, key, value).
 */
public class SessionManager {

    private static final DBRoute ROUTE = DBRoute.of("meta");

    private static final SessionManager CURRENT = new SessionManager();

    public static SessionManager getCurrent() {
        return CURRENT;
    }

    /** The open page with this id; null when there is none. A list page is an AbstractListView. */
    public IFormView getViewNoPlugin(String pageId) {
        return DB.query(ROUTE, "select fformid, fappid, flist from t_form_page where fpageid = ?",
                new Object[]{pageId}, rs -> {
                    if (!rs.next()) {
                        return null;
                    }
                    IPageCache cache = new PageCache(pageId);
                    FormShowParameter parameter = new FormShowParameter(rs.getString(2));
                    if (rs.getBoolean(3)) {
                        return new AbstractListView(cache, parameter, rs.getString(1)) { };
                    }
                    return new FormView(cache, parameter);
                });
    }

    /** An open page; a list page is an AbstractListView, which extends it. */
    public static class FormView implements IFormView {

        private final IPageCache pageCache;

        private final FormShowParameter formShowParameter;

        protected FormView(IPageCache pageCache, FormShowParameter formShowParameter) {
            this.pageCache = pageCache;
            this.formShowParameter = formShowParameter;
        }

        @Override
        public IPageCache getPageCache() {
            return pageCache;
        }

        @Override
        public FormShowParameter getFormShowParameter() {
            return formShowParameter;
        }
    }

    private static class PageCache implements IPageCache {

        private final String pageId;

        PageCache(String pageId) {
            this.pageId = pageId;
        }

        @Override
        public String get(String key) {
            return DB.query(ROUTE, "select fvalue from t_form_pagecache where fpageid = ? and fkey = ?",
                    new Object[]{pageId, key}, rs -> rs.next() ? rs.getString(1) : null);
        }

        @Override
        public String getBigObject(String key) {
            return get(key);
        }
    }
}
