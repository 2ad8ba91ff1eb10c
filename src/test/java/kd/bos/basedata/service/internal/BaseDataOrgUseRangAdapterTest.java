/*
 * Checks BaseDataOrgUseRangAdapter's filters, queries and use-range refresh for bd_material
 * against what each org may use. A filter is checked by running it through QueryServiceHelper and
 * comparing the ids that come back, so a test judges the records let through rather than the
 * filter's shape. Filters and use-range flags are cached per type and org, so setUp clears them
 * for orgs 100 to 103 after reloading the data and resetting the user property. rule adds a data
 * rule row for one user on the query permission item.
 */
package kd.bos.basedata.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.dlock.DLock;
import kd.bos.example.BaseDataDemo;
import kd.bos.exception.KDBizException;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * BaseDataOrgUseRangAdapter on the demo materials: 1001 global share ('5') by 100; 1002, 1003 ('6'),
 * 1006 by 101; 1004 and 1005 (102's copy of 1002) by 102. 1002 and 1006 are assigned to 102, 1002
 * is excluded for 102, and 1002 is registered unassigned for 103.
 */
class BaseDataOrgUseRangAdapterTest {

    private static final String MATERIAL = "bd_material";

    /**
     * The permission item that rule writes into fpermitem for every data rule row.
     */
    private static final String QUERY_PERM = "47150e89000000ac";

    /** What org 102 may use: its own 1004 and 1005, the shared 1001, the assigned 1006; not 1002. */
    private static final Set<Long> ORG_102 = Set.of(1001L, 1004L, 1005L, 1006L);

    /**
     * 101 may use its own 1002, 1003 and 1006 plus the shared 1001. 102's records 1004 and 1005
     * are not assigned to it.
     */
    private static final Set<Long> ORG_101 = Set.of(1001L, 1002L, 1003L, 1006L);

    @BeforeEach
    void setUp() {
        BaseDataDemo.loadDemoData();
        System.clearProperty("kd.user");
        // The caches outlive a test: forget the filters and use-range flags of earlier ones.
        List<Long> orgs = List.of(100L, 101L, 102L, 103L);
        BaseDataCtrlCache.clearBaseDataFilter(MATERIAL, new HashSet<>(orgs));
        BaseDataCtrlCache.cleanIsHasBaseDataUseRange(MATERIAL, orgs);
    }

    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    private static Set<Long> longs(String sql) {
        // Collects the first column of every row into a set, so the range tables can be checked
        // directly.
        return DB.query(DBRoute.basedata, sql, null, rs -> {
            Set<Long> set = new HashSet<>();
            while (rs.next()) {
                set.add(rs.getLong(1));
            }
            return set;
        });
    }

    private static Set<Long> ids(List<DynamicObject> rows) {
        Set<Long> ids = new HashSet<>();
        rows.forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    /** The materials the filters let through. */
    private static Set<Long> ids(QFilter... filters) {
        return ids(QueryServiceHelper.query(MATERIAL, "id", filters));
    }

    private static void rule(long userId, String expression) {
        sql("insert into t_perm_datarule (fuserid, fentity, fpermitem, frule) values (?, ?, ?, ?)", userId, MATERIAL,
                QUERY_PERM, expression);
    }

    @Test
    void u1DropsUnassignedRegistrationsOfSubordinateOrgs() {
        // Making 101 a control unit of view 16 drops 1002's unassigned registration for 103 and
        // its _U row, while the assigned registration for 102 stays. 103's range keeps only 1003.
        BaseDataOrgUseRangAdapter.afterSetCtrlUintHandle("16", List.of("101"));
        assertEquals(Set.of(102L), longs("select fuseorgid from t_bd_materialUseReg where fdataid = 1002"));
        assertEquals(Set.of(101L), longs("select fuseorgid from t_bd_material_U where fdataid = 1002"));
        assertEquals(Set.of(1003L), longs("select fdataid from t_bd_material_U where fuseorgid = 103"));
    }

    @Test
    void u2FilterOfAnOrgShowsOwnSharedAndAssignedRecords() {
        // A single org's filter passes its own records, the shared 1001 and what is assigned to
        // it, minus 1002, which is excluded for 102.
        assertEquals(ORG_102, ids(BaseDataOrgUseRangAdapter.getBaseDataFilter(MATERIAL, 102L)));
        // With duplicates allowed, both orgs' records appear, copy 1005 next to its master 1002.
        assertEquals(Set.of(1001L, 1002L, 1003L, 1004L, 1005L, 1006L),
                ids(BaseDataOrgUseRangAdapter.getBaseDataFilter(MATERIAL, List.of(101L, 102L), false)));
        // Without duplicates 102's copy 1005 gives way to its master 1002.
        assertEquals(Set.of(1001L, 1002L, 1003L, 1004L, 1006L),
                ids(BaseDataOrgUseRangAdapter.getBaseDataFilter(MATERIAL, List.of(101L, 102L), true)));
        // Status 'A' on 1001 takes it out of the plain filter but not out of the NoAudit one.
        sql("update t_bd_material set fstatus = 'A' where fid = 1001");
        assertEquals(Set.of(1004L, 1005L, 1006L), ids(BaseDataOrgUseRangAdapter.getBaseDataFilter(MATERIAL, 102L)));
        assertEquals(ORG_102, ids(BaseDataOrgUseRangAdapter.getBaseDataFilterNoAudit(MATERIAL, 102L)));
    }

    @Test
    void u3ValidatedFiltersOnlyForOrgsTheUserMayQuery() {
        // User 2 may query only 101. Asking for 101 and 102 throws, and the message names 102.
        assertEquals(ORG_101, ids(BaseDataOrgUseRangAdapter.getBaseDataFilterWithOrgIds(2L, "bd", MATERIAL,
                Set.of(101L), false)));
        KDBizException e = assertThrows(KDBizException.class, () -> BaseDataOrgUseRangAdapter
                .getBaseDataFilterWithOrgIds(2L, "bd", MATERIAL, Set.of(101L, 102L), false));
        assertTrue(e.getMessage().contains("102"), e.getMessage());
    }

    @Test
    void u4FilterForAUserAndAnOrgFilter() {
        // The org filter picks orgs by their own fields. Number 'B' leaves exactly 102's usable
        // records.
        assertEquals(ORG_102, ids(BaseDataOrgUseRangAdapter.getBaseDataFilter(1L, "bd", MATERIAL,
                new QFilter("number", "=", "B"), false)));
        // With no org filter, the user's permitted orgs are used, and without duplicates 1005
        // gives way to 1002. With duplicates allowed and no org filter, null comes back.
        assertEquals(Set.of(1001L, 1002L, 1003L, 1004L, 1006L),
                ids(BaseDataOrgUseRangAdapter.getBaseDataFilter(1L, "bd", MATERIAL, null, true)));
        assertNull(BaseDataOrgUseRangAdapter.getBaseDataFilter(1L, "bd", MATERIAL, null, false));
    }

    @Test
    void u5LookUpListFilterAddsTheCustomFilter() {
        QFilter copper = new QFilter("number", "=", "M-002");
        // The custom filter is combined with the org's range: M-002 in 102 is the copy 1005, in
        // 101 the master 1002.
        assertEquals(Set.of(1005L), ids(BaseDataOrgUseRangAdapter.getLookUpListFilter(MATERIAL, 102L, copper)));
        assertEquals(Set.of(1002L), ids(BaseDataOrgUseRangAdapter.getLookUpListFilter(MATERIAL, 101L,
                new QFilter("number", "=", "M-002"))));
        QFilter custom = new QFilter("enable", "=", true);
        // With no org, and the type not under strong control, the very same filter object is
        // returned.
        assertSame(custom, BaseDataOrgUseRangAdapter.getLookUpListFilter(MATERIAL, null, custom));
    }

    @Test
    void u6IdFiltersListTheUsableIdsAndTheInFilterIsCached() {
        // Both forms list the usable ids. The In filter is cached, so assigning 1003 to 102
        // afterwards shows only in the pro filter built later.
        assertEquals(ORG_102, ids(BaseDataOrgUseRangAdapter.getBaseDataProFilter(MATERIAL, 102L, "id")));
        assertEquals(ORG_102, ids(BaseDataOrgUseRangAdapter.getBaseDataIdInFilter(MATERIAL, 102L)));
        sql("insert into t_bd_materialUseReg (fdataid, fuseorgid, fcreateorgid, fctrlstrategy, fisassign)"
                + " values (1003, 102, 101, '6', '1')");
        assertEquals(ORG_102, ids(BaseDataOrgUseRangAdapter.getBaseDataIdInFilter(MATERIAL, 102L)));
        assertTrue(ids(BaseDataOrgUseRangAdapter.getBaseDataProFilter(MATERIAL, 102L, "id")).contains(1003L));
    }

    @Test
    void u7RecordByNumberIsTheOrgsOwnVersion() {
        // By number, 102 gets its own version 1005 of M-002 and 101 gets the master. A number 102
        // may not use gives null.
        assertEquals(1005L, BaseDataOrgUseRangAdapter.getBaseData(MATERIAL, 102L, "M-002", "id,name").getLong("id"));
        assertEquals(1002L, BaseDataOrgUseRangAdapter.getBaseData(MATERIAL, 101L, "M-002", "id").getLong("id"));
        assertNull(BaseDataOrgUseRangAdapter.getBaseData(MATERIAL, 102L, "M-003", "id"));
    }

    @Test
    void u8QueriesReturnWhatTheOrgMayUse() {
        // The plain query, the cached one keyed by id and the dated one agree. An extra filter on
        // ctrlstrategy '7' keeps only 1004.
        assertEquals(ORG_102, ids(BaseDataOrgUseRangAdapter.queryBaseData(MATERIAL, 102L, null, "id")));
        assertEquals(ORG_102, BaseDataOrgUseRangAdapter.queryBaseDataFromCache(MATERIAL, 102L, null, "id").keySet());
        assertEquals(ORG_102, ids(BaseDataOrgUseRangAdapter.queryBaseDataByDate(MATERIAL, 102L, null, "id",
                new Date())));
        assertEquals(Set.of(1004L), ids(BaseDataOrgUseRangAdapter.queryBaseData(MATERIAL, 102L,
                new QFilter("ctrlstrategy", "=", "7"), "id")));
    }

    @Test
    void u9RefreshRebuildsTheUseRangeAndLogsEachOrg() throws InterruptedException {
        // The ranges of 102 and 103 are deleted, a stray row 1004 is planted for 103, and 103 is
        // passed twice. The refresh rebuilds both from the registrations, drops the stray row and
        // logs one entry for each distinct org.
        sql("delete from t_bd_material_U where fuseorgid in (102, 103)");
        sql("insert into t_bd_material_U (fdataid, fuseorgid) values (1004, 103)");
        BaseDataOrgUseRangAdapter.refreshBaseDataUseRange(MATERIAL, new ArrayList<>(List.of(102L, 103L, 103L)));
        assertEquals(Set.of(1004L, 1005L, 1006L), longs("select fdataid from t_bd_material_U where fuseorgid = 102"));
        assertEquals(Set.of(1002L, 1003L), longs("select fdataid from t_bd_material_U where fuseorgid = 103"));
        // The log is written in the background.
        List<String> logs = new ArrayList<>();
        // Polls up to 100 times at 100 ms, about ten seconds in all, until both entries appear.
        for (int i = 0; i < 100 && logs.size() < 2; i++) {
            Thread.sleep(100);
            logs = DB.query(DBRoute.basedata, "select fopdesc from t_log_app where fbizobjid = ?",
                    new Object[]{MATERIAL}, rs -> {
                        List<String> list = new ArrayList<>();
                        while (rs.next()) {
                            list.add(rs.getString(1));
                        }
                        return list;
                    });
        }
        assertEquals(2, logs.size());
        // Each entry names its org, so finding both names shows that both orgs were logged.
        assertTrue(logs.stream().anyMatch(d -> d.contains("Company B")), logs.toString());
        assertTrue(logs.stream().anyMatch(d -> d.contains("Department A1")), logs.toString());
    }

    @Test
    void aRefreshWhoseInsertFailsKeepsTheOrgsUseRange() {
        // Renaming the UseReg table makes the refresh's insert fail, and the finally block renames
        // it back. The call itself does not throw.
        sql("alter table t_bd_materialUseReg rename to t_bd_materialUseReg_off");
        try {
            BaseDataOrgUseRangAdapter.refreshBaseDataUseRange(MATERIAL, new ArrayList<>(List.of(102L)));
        } finally {
            sql("alter table t_bd_materialUseReg_off rename to t_bd_materialUseReg");
        }
        // 102's range is still as loaded: the failed refresh did not leave it deleted.
        assertEquals(Set.of(1004L, 1005L, 1006L), longs("select fdataid from t_bd_material_U where fuseorgid = 102"));
    }

    @Test
    void refreshSkipsAnOrgAnotherHoldsTheLockOf() {
        sql("delete from t_bd_material_U where fuseorgid = 103");
        // The lock key is BD_CTRL_ followed by the type and the org id. While it is held, the
        // refresh skips 103, so its range stays empty and nothing is logged.
        DLock lock = DLock.create("BD_CTRL_" + MATERIAL + "_103");
        assertTrue(lock.tryLock());
        try {
            BaseDataOrgUseRangAdapter.refreshBaseDataUseRange(MATERIAL, new ArrayList<>(List.of(103L)));
        } finally {
            // Released in finally, so a failing call cannot leave the lock held for later tests.
            lock.unlock();
        }
        assertTrue(longs("select fdataid from t_bd_material_U where fuseorgid = 103").isEmpty());
        assertTrue(longs("select fid from t_log_app").isEmpty());
    }

    @Test
    void aDepartmentUsesTheRangeOfItsControlUnit() {
        // Department 103 gets the range of 101, its control unit, both as a filter and in a query.
        assertEquals(ORG_101, ids(BaseDataOrgUseRangAdapter.getBaseDataFilter(MATERIAL, 103L)));
        assertEquals(ORG_101, ids(BaseDataOrgUseRangAdapter.queryBaseData(MATERIAL, 103L, null, "id")));
    }

    @Test
    void strongControlLimitsToPermittedOrgsAndAddsTheDataRule() {
        // Without strong control, a null org gives no filter.
        assertNull(BaseDataOrgUseRangAdapter.getBaseDataFilter(MATERIAL, (Long) null));
        sql("update t_bd_defaultctrlstrategy set fstrongctrl = true where fbasedataid = ?", MATERIAL);
        System.setProperty("kd.user", "2");
        // Under strong control, a null org stands for the user's permitted orgs, only 101 for user
        // 2.
        assertEquals(ORG_101, ids(BaseDataOrgUseRangAdapter.getBaseDataFilter(MATERIAL, (Long) null)));
        rule(2L, "ctrlstrategy = '2'");
        // The data rule is added on top of the range: of 101's records, only 1002 and 1006 have
        // strategy 2.
        assertEquals(Set.of(1002L, 1006L), ids(BaseDataOrgUseRangAdapter.getBaseDataFilter(MATERIAL, (Long) null)));
        assertEquals(Set.of(1002L), ids(BaseDataOrgUseRangAdapter.getLookUpListFilter(MATERIAL, null,
                new QFilter("number", "=", "M-002"))));
        System.setProperty("kd.user", "3");
        // User 3 has no permitted org, so the filter lets nothing through rather than being null.
        assertTrue(ids(BaseDataOrgUseRangAdapter.getBaseDataFilter(MATERIAL, (Long) null)).isEmpty());
    }

    @Test
    void aDataRuleNarrowsTheFilterOfASingleOrgOnly() {
        rule(1L, "number = 'M-001'");
        // With a data rule for user 1, asking for two orgs throws. One org gives two filters that
        // together pass only 1001.
        assertThrows(KDBizException.class, () -> BaseDataOrgUseRangAdapter.getBaseDataFilterWithOrgIds(1L, "bd",
                MATERIAL, Set.of(101L, 102L), false));
        QFilter[] filters = BaseDataOrgUseRangAdapter.getBaseDataFilterWithOrgIds(1L, "bd", MATERIAL, Set.of(102L),
                false);
        assertEquals(2, filters.length);
        assertEquals(Set.of(1001L), ids(filters));
        // The user form with no org filter applies the rule too.
        assertEquals(Set.of(1001L), ids(BaseDataOrgUseRangAdapter.getBaseDataFilter(1L, "bd", MATERIAL, null, false)));
    }

    @Test
    void badArgumentsAndUncontrolledTypesAreRejected() {
        // A null user id and an empty org set are both rejected. A type without a default strategy
        // row is rejected with its name in the message, and the plain filter methods give null for
        // it.
        assertThrows(KDBizException.class, () -> BaseDataOrgUseRangAdapter.getBaseDataFilterWithOrgIds(null, "bd",
                MATERIAL, Set.of(101L), false));
        assertThrows(KDBizException.class, () -> BaseDataOrgUseRangAdapter.getBaseDataFilterWithOrgIds(1L, "bd",
                MATERIAL, Set.of(), false));
        sql("delete from t_bd_defaultctrlstrategy where fbasedataid = 'bd_unit'");
        KDBizException e = assertThrows(KDBizException.class, () -> BaseDataOrgUseRangAdapter
                .getBaseDataFilterWithOrgIds(1L, "bd", "bd_unit", Set.of(100L), false));
        assertTrue(e.getMessage().contains("bd_unit"), e.getMessage());
        assertNull(BaseDataOrgUseRangAdapter.getBaseDataFilter("bd_unit", 100L));
        assertNull(BaseDataOrgUseRangAdapter.getBaseDataFilter(1L, "bd", "bd_unit", null, true));
    }
}
