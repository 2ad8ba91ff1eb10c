/*
 * Checks the org lists that BaseDataCtrlAdapter gives for bd_material against the demo data, which
 * is reloaded before each test. A test may change rows through sql, switch the current user
 * through the kd.user system property, or open list pages by writing page and page-cache rows.
 * setUp undoes all three, so the tests run in any order. Results whose order the tests don't rely
 * on are compared as sets through set, while ids turns org rows into their id list.
 */
package kd.bos.basedata.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.example.BaseDataDemo;
import kd.bos.form.IFormView;
import kd.bos.mvc.SessionManager;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

/**
 * BaseDataCtrlAdapter's org and permission lookups on the demo data: view 16 with control units
 * 100, 101, 102 and the department 103 under 101; user 1 holds every permission, user 2 those of
 * 101 and 103; bd_material has strategy rows for 100 and 101 and the use-org function '01'
 * (isbizunit).
 */
class BaseDataCtrlAdapterOrgTest {

    private static final String MATERIAL = "bd_material";

    /** A control plugin that keeps the group org 100 out. */
    public static class NoGroupPlugin implements IBaseDataCtrlPlugin {

        /**
         * Once this plugin is named in bd_material's default strategy row, this filter drops org
         * 100 from the org lists (see theControlPluginNarrowsTheOrgs).
         */
        @Override
        public QFilter getExtendOrgQFilter() {
            return new QFilter("id", "!=", 100L);
        }

        /**
         * Does nothing: the tests need only the org filter.
         */
        @Override
        public void handleModify(DynamicObject data) {
        }
    }

    @BeforeEach
    void setUp() {
        BaseDataDemo.loadDemoData();
        // Clearing kd.user puts each test back on the default user. The assertions made before any
        // asUser call match user 1, who holds every permission.
        System.clearProperty("kd.user");
        // The plugin cache outlives a test: look the plugin up again.
        BaseDataCtrlCache.updateBaseDataCtrlPlugin(MATERIAL, "");
    }

    private static void sql(String sql, Object... params) {
        // Runs one statement on the basedata route. Whatever it changes is dropped by the reload
        // in the next setUp.
        DB.execute(DBRoute.basedata, sql, params);
    }

    private static void asUser(long userId) {
        // The adapter's lookups follow this property: right after the call, the tests get user 2's
        // narrower lists.
        System.setProperty("kd.user", String.valueOf(userId));
    }

    private static Set<Long> set(List<Long> ids) {
        return new HashSet<>(ids);
    }

    private static List<Long> ids(List<DynamicObject> rows) {
        // Keeps the row order, so a test that compares with a List also checks the order the
        // adapter returns the orgs in.
        return rows.stream().map(row -> row.getLong("id")).collect(Collectors.toList());
    }

    /** Opens a list page of bd_material whose page cache holds the key/value pairs. */
    private static void openListPage(String pageId, String... cache) {
        // flist true makes the page a list page of bd_material in app bd. The merge on t_meta_form
        // is keyed on fformid, so opening several pages in one test maps the form to its entity
        // only once.
        sql("insert into t_form_page (fpageid, fformid, fappid, flist) values (?, ?, ?, ?)", pageId, MATERIAL, "bd",
                true);
        sql("merge into t_meta_form (fformid, fentityid) key (fformid) values (?, ?)", MATERIAL, MATERIAL);
        // cache must come as key, value, key, value; each pair becomes one page-cache row.
        for (int i = 0; i < cache.length; i += 2) {
            sql("insert into t_form_pagecache (fpageid, fkey, fvalue) values (?, ?, ?)", pageId, cache[i],
                    cache[i + 1]);
        }
    }

    @Test
    void c1CreateOrgsAreConfiguredControlUnitsTheUserMayCreateIn() {
        // Only 100 and 101 have strategy rows, so control unit 102 is left out. Of those two, user
        // 2 may create only in 101.
        assertEquals(Set.of(100L, 101L), set(BaseDataCtrlAdapter.getCreateOrgList(MATERIAL, "bd")));
        asUser(2);
        assertEquals(List.of(101L), BaseDataCtrlAdapter.getCreateOrgList(MATERIAL, "bd"));
    }

    @Test
    void c11UseOrgsAreTheViewsOrgsOfTheUseFunction() {
        // Clearing 102's isbizunit takes it out of the use function '01'. What remains is 100, 101
        // and the department 103 in id order, so index 1 is 101, named Company A.
        sql("update t_org_org set fisbizunit = false where fid = 102");
        List<DynamicObject> orgs = BaseDataCtrlAdapter.getAllUseOrg(MATERIAL);
        assertEquals(List.of(100L, 101L, 103L), ids(orgs));
        assertEquals("Company A", orgs.get(1).getString("name"));
        // User 2 holds 101 and 103, and both are use orgs.
        asUser(2);
        assertEquals(List.of(101L, 103L), ids(BaseDataCtrlAdapter.getAllUseOrg(MATERIAL)));
    }

    @Test
    void c12QueryOrgsAreControlUnitsTheUserMayQuery() {
        // Query permission covers every control unit of the view, not only those with strategy
        // rows, so 102 is in user 1's list. The department 103 is not a control unit.
        assertEquals(Set.of(100L, 101L, 102L), set(BaseDataCtrlAdapter.getHasCtrlQueryPermOrgIds(1L, MATERIAL, "bd")));
        assertEquals(List.of(101L), BaseDataCtrlAdapter.getHasCtrlQueryPermOrgIds(2L, MATERIAL, "bd"));
    }

    @Test
    void c13OpAuthOrgsComeFromTheListPagesCache() {
        // A multi-org page keeps its orgs as a JSON array of id strings under multi_org, flagged
        // by bos_bd_ctrl_isMultiUseOrg. A single-org page keeps one id under verifyOrg.
        openListPage("multi", "bos_bd_ctrl_isMultiUseOrg", "true", "multi_org", "[\"101\",\"102\"]");
        openListPage("single", "verifyOrg", "102");
        assertEquals(List.of(101L, 102L), BaseDataCtrlAdapter.getOpAuthOrgIds("multi"));
        assertEquals(List.of(102L), BaseDataCtrlAdapter.getOpAuthOrgIds("single"));
        // A page id with no page rows gives an empty list, not an exception.
        assertEquals(List.of(), BaseDataCtrlAdapter.getOpAuthOrgIds("not-open"));
    }

    @Test
    void c14ViewOrgsAreEnabledControlUnitsTheUserMayQuery() {
        openListPage("page");
        // Adds the app row numbered bd, the app the page was opened under, before asking for view
        // orgs.
        sql("insert into t_meta_app (fid, fnumber) values ('bd-app', 'bd')");
        IFormView view = SessionManager.getCurrent().getViewNoPlugin("page");
        assertEquals(Set.of(100L, 101L, 102L), set(BaseDataCtrlAdapter.queryHasViewPermOrg(view, MATERIAL)));
        // Disabling 102 in the structure drops it, since only enabled control units count.
        sql("update t_org_structure set fenable = false where forgid = 102");
        assertEquals(Set.of(100L, 101L), set(BaseDataCtrlAdapter.queryHasViewPermOrg(view, MATERIAL)));
        asUser(2);
        assertEquals(List.of(101L), BaseDataCtrlAdapter.queryHasViewPermOrg(view, MATERIAL));
    }

    @Test
    void aUserWithoutPermissionGetsNoOrgs() {
        // User 3 holds no permission in the demo data, so each lookup below comes back empty.
        asUser(3);
        openListPage("page");
        assertTrue(BaseDataCtrlAdapter.getCreateOrgList(MATERIAL, "bd").isEmpty());
        assertTrue(BaseDataCtrlAdapter.getAllUseOrg(MATERIAL).isEmpty());
        assertTrue(BaseDataCtrlAdapter.getHasCtrlQueryPermOrgIds(3L, MATERIAL, "bd").isEmpty());
        IFormView view = SessionManager.getCurrent().getViewNoPlugin("page");
        assertTrue(BaseDataCtrlAdapter.queryHasViewPermOrg(view, MATERIAL).isEmpty());
    }

    @Test
    void withoutStrategyRowsEveryPermittedControlUnitMayCreate() {
        // With no strategy rows at all, any control unit the user may create in counts, so 102
        // joins 100 and 101.
        sql("delete from t_bd_ctrlstrategyentry");
        assertEquals(Set.of(100L, 101L, 102L), set(BaseDataCtrlAdapter.getCreateOrgList(MATERIAL, "bd")));
    }

    @Test
    void queryOrgsNeedAnAppAndAControlView() {
        // A null app gives no orgs. So does a control view id of 0 on the type's default strategy
        // row.
        assertTrue(BaseDataCtrlAdapter.getHasCtrlQueryPermOrgIds(1L, MATERIAL, null).isEmpty());
        sql("update t_bd_defaultctrlstrategy set fctrlviewid = 0 where fbasedataid = ?", MATERIAL);
        assertTrue(BaseDataCtrlAdapter.getHasCtrlQueryPermOrgIds(1L, MATERIAL, "bd").isEmpty());
    }

    @Test
    void theControlPluginNarrowsTheOrgs() {
        // Naming NoGroupPlugin in the default row makes the query orgs and the use orgs both lose
        // 100.
        sql("update t_bd_defaultctrlstrategy set fplugin = ? where fbasedataid = ?", NoGroupPlugin.class.getName(),
                MATERIAL);
        assertEquals(Set.of(101L, 102L), set(BaseDataCtrlAdapter.getHasCtrlQueryPermOrgIds(1L, MATERIAL, "bd")));
        assertEquals(List.of(101L, 102L, 103L), ids(BaseDataCtrlAdapter.getAllUseOrg(MATERIAL)));
        // An array holding one empty string stands for every org; here the plugin narrows it to
        // 101 and 102.
        openListPage("all", "bos_bd_ctrl_isMultiUseOrg", "true", "multi_org", "[\"\"]");
        assertEquals(Set.of(101L, 102L), set(BaseDataCtrlAdapter.getOpAuthOrgIds("all")));
    }

    @Test
    void aBadPageCacheValueGivesNoOrgs() {
        // One id that is not a number empties the whole list, not only that entry. A page whose
        // flag is false and that has no verifyOrg gives no orgs either.
        openListPage("bad", "bos_bd_ctrl_isMultiUseOrg", "true", "multi_org", "[\"x\",\"101\"]");
        openListPage("unset", "bos_bd_ctrl_isMultiUseOrg", "false");
        assertEquals(List.of(), BaseDataCtrlAdapter.getOpAuthOrgIds("bad"));
        assertEquals(List.of(), BaseDataCtrlAdapter.getOpAuthOrgIds("unset"));
    }
}
