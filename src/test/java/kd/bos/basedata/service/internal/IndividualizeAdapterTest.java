/*
 * Checks IndividualizeAdapter against the bd_material demo data, which is reloaded before each
 * test, and reads its effects back through SQL on the material, use register, _U, Exc, entry and
 * ctrl log tables. A typical test loads a record with loadFor or builds a copy with newCopy. It
 * then calls the adapter and takes the copy's new key from the object it passed in. Finally it
 * asserts which rows exist for the copy and for its source. Some tests first edit the control
 * strategy, field rule or entry tables with sql to switch on versioning, non-leaf assignment,
 * differing entries or a stray row.
 */
package kd.bos.basedata.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.ICollectionProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.example.BaseDataDemo;
import kd.bos.exception.KDBizException;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class IndividualizeAdapterTest {

    /**
     * Entity type passed to every adapter call and every loadSingle here.
     */
    private static final String M = "bd_material";

    /**
     * Runs before every test because many tests insert, update or delete rows that later tests
     * count.
     */
    @BeforeEach
    void loadDemoData() {
        BaseDataDemo.loadDemoData();
    }

    static long num(String sql, Object... params) {
        // Reads the first column of the first row as a long, or 0 when there is no row, so a
        // select of a missing fid yields 0 rather than failing.
        return DB.query(DBRoute.basedata, sql, params, rs -> rs.next() ? rs.getLong(1) : 0L);
    }

    /**
     * The table name is concatenated into the SQL and only the data id and use org are bound; true
     * when at least one row matches.
     */
    static boolean has(String table, long dataId, long orgId) {
        return num("select count(1) from " + table + " where fdataid = ? and fuseorgid = ?", dataId, orgId) > 0;
    }

    static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, M);
    }

    /**
     * The tests that call individualize pass the target use org this way, through the useorg field
     * of the loaded record.
     */
    static DynamicObject loadFor(long id, long useOrgId) {
        DynamicObject data = load(id);
        data.set("useorg", useOrgId);
        return data;
    }

    /** A new copy of the record for the org, as the host builds it before a batch individualize. */
    static DynamicObject newCopy(long id, long orgId) {
        DynamicObject copy = load(id);
        copy.set("id", null);
        copy.set("createorg", orgId);
        return copy;
    }

    /**
     * A set, so row order and duplicates do not affect the comparisons.
     */
    static Set<Long> srcEntryIds(DynamicObject data) {
        return data.getDynamicObjectCollection("entryentity").stream().map(r -> r.getLong("srcentryid"))
                .collect(Collectors.toSet());
    }

    static void sql(String sql) {
        // Passes no parameters, so every statement given here carries its values as literals.
        DB.execute(DBRoute.basedata, sql, null);
    }

    @Test
    void preVerifyNamesEachRecordThatMayNotBeIndividualisedAndWhy() {
        Map<Long, String> result = IndividualizeAdapter.individualizePreVerify(M, 101L,
                List.of(load(1001), load(1002), load(1004), load(1005)));
        assertEquals("全局共享类型数据不允许个性化。", result.get(1001L));
        assertEquals("不能个性化自己创建的数据。", result.get(1002L));
        assertEquals("私有类型数据不允许个性化。", result.get(1004L));
        assertEquals("已个性化的数据不允许再个性化。", result.get(1005L));
        assertTrue(IndividualizeAdapter.individualizePreVerify(M, 103L, List.of(load(1002), load(1003))).isEmpty());
    }

    @Test
    void individualizeSavesACopyThatTakesTheRecordsPlaceInTheUseOrg() {
        // After the call, data's key is the saved copy's; its masterid points back to 1002 and its
        // rows keep srcentryid 2003 and 2005 of the master's rows.
        DynamicObject data = loadFor(1002, 103);
        assertTrue(IndividualizeAdapter.individualize(data));
        long copyId = (Long) data.getPkValue();
        assertNotEquals(1002L, copyId);
        DynamicObject copy = load(copyId);
        assertEquals(1002L, copy.getLong("masterid"));
        assertEquals(103L, copy.getLong("createorg"));
        assertEquals(Set.of(2003L, 2005L), srcEntryIds(copy));
        // The copy is registered and usable by 103; the source gains an exclusion for 103 and
        // loses its _U row, while its own two entry rows stay.
        assertTrue(has("t_bd_materialUseReg", copyId, 103));
        assertTrue(has("t_bd_material_U", copyId, 103));
        assertTrue(has("t_bd_materialExc", 1002, 103));
        assertFalse(has("t_bd_material_U", 1002, 103));
        assertEquals(2, num("select count(1) from t_bd_material_entry where fid = 1002"));
    }

    @Test
    void batchIndividualizeSavesTheCopiesOfThePairsAndLogsThem() {
        List<DynamicObject[]> pairs = new ArrayList<>();
        // Each pair is the source record and the new copy for org 103.
        pairs.add(new DynamicObject[] {load(1003), newCopy(1003, 103)});
        // An empty map means that no pair failed.
        assertTrue(IndividualizeAdapter.batchIndividualize(M, 103L, pairs).isEmpty());
        // The copy came in without an id, so it is found by master id and create org.
        long copyId = num("select fid from t_bd_material where fmasterid = 1003 and fcreateorgid = 103");
        // The adapter writes the generated key back into the copy it was given.
        assertEquals(copyId, pairs.get(0)[1].getPkValue());
        assertTrue(has("t_bd_materialUseReg", copyId, 103));
        assertTrue(has("t_bd_material_U", copyId, 103));
        assertTrue(has("t_bd_materialExc", 1003, 103));
        assertFalse(has("t_bd_material_U", 1003, 103));
        // Exactly one success entry is logged for the source and org.
        assertEquals(1, num("select count(1) from t_bd_ctrllog where fentity = ? and fdataid = 1003 and forgid = 103"
                + " and fresult = 'success'", M));
    }

    @Test
    void saveBaseDataExcAddsOnlyTheMissingExclusions() {
        // 1002 already has an exclusion for 102, so the count of exactly 1 shows that no duplicate
        // was added while the one for 103 was.
        IndividualizeAdapter.saveBaseDataExc(M, new ArrayList<>(List.of(1002L)), 101L, new ArrayList<>(List.of(102L, 103L)));
        assertEquals(1, num("select count(1) from t_bd_materialExc where fdataid = 1002 and fuseorgid = 102"));
        assertTrue(has("t_bd_materialExc", 1002, 103));
        // The single-record overload stores the passed create org, 101, in fcreateorgid of the new
        // exclusion.
        IndividualizeAdapter.saveBaseDataExc(load(1003), 1003L, 101L, new ArrayList<>(List.of(103L)));
        assertEquals(101L, num("select fcreateorgid from t_bd_materialExc where fdataid = 1003 and fuseorgid = 103"));
    }

    @Test
    void fixExcTableExcludesAnAssignedRecordWhereTheUseOrgHoldsItsOwnCopy() {
        // Builds the inconsistent state: 1002 loses its exclusion for 102 but gets a _U row, as if
        // 102 still used it.
        sql("delete from t_bd_materialExc where fdataid = 1002 and fuseorgid = 102");
        sql("insert into t_bd_material_U (fdataid, fuseorgid) values (1002, 102)");
        List<Object[]> missing = IndividualizeAdapter.getUnInsertExcHistory(M, List.of(102L));
        assertEquals(1, missing.size());
        // Each missing entry is use org, data id, create org, here 102, 1002, 101.
        assertEquals(List.of(102L, 1002L, 101L), List.of(missing.get(0)));
        // Repair adds the exclusion and drops the _U row, after which nothing is reported missing.
        IndividualizeAdapter.fixExcTable(M, List.of(102L));
        assertTrue(has("t_bd_materialExc", 1002, 102));
        assertFalse(has("t_bd_material_U", 1002, 102));
        assertTrue(IndividualizeAdapter.getUnInsertExcHistory(M, List.of(102L)).isEmpty());
    }

    @Test
    void saveHistoryInfoKeepsAVersionCopyOnlyForVersionedTypes() {
        // With versioning off the call still returns true but saves nothing, so 1003 stays the
        // only row with that master id.
        assertTrue(IndividualizeAdapter.saveHistoryInfo(load(1003)));
        assertEquals(1, num("select count(1) from t_bd_material where fmasterid = 1003"));
        // Turning on fenableversion for bd_material makes saveHistoryInfo keep a copy.
        sql("update t_bd_defaultctrlstrategy set fenableversion = true where fbasedataid = 'bd_material'");
        DynamicObject data = load(1003);
        assertTrue(IndividualizeAdapter.saveHistoryInfo(data));
        // The version copy replaces data's key, keeps master 1003 and is registered for 101 and
        // usable by both 101 and 103.
        long copyId = (Long) data.getPkValue();
        assertEquals(1003L, load(copyId).getLong("masterid"));
        assertTrue(has("t_bd_materialUseReg", copyId, 101));
        assertTrue(has("t_bd_material_U", copyId, 101));
        assertTrue(has("t_bd_material_U", copyId, 103));
    }

    @Test
    void forceSynEntryToCustomMakesTheCopysForcedEntryFollowItsMaster() {
        // Syncs org 102's copies of master 1002, here record 1005; false allows no extra rows, so
        // 1005 ends with rows for master rows 2003 and 2005 exactly.
        IndividualizeAdapter.forceSynEntryToCustom(M, Set.of(1002L), Set.of(102L), false);
        DynamicObject copy = load(1005);
        assertEquals(Set.of(2003L, 2005L), srcEntryIds(copy));
        // The row for 2003 takes the master's unit, 3002.
        assertEquals(3002L, copy.getDynamicObjectCollection("entryentity").stream()
                .filter(r -> r.getLong("srcentryid") == 2003L).findFirst().get().getLong("unit"));
        // A blank entity name is rejected with KDBizException.
        assertThrows(KDBizException.class, () -> IndividualizeAdapter.forceSynEntryToCustom(" ", Set.of(1002L),
                Set.of(102L), false));
    }

    @Test
    void cloneAddedEntriesAddsTheAcceptedClonesOfMasterRows() {
        // The first collection property of bd_material's metadata is used as the entry property
        // for the clone calls.
        ICollectionProperty entry = EntityMetadataCache.getDataEntityType(M).getProperties()
                .getCollectionProperties(true).get(0);
        // This entry has no tree sub-entry properties.
        assertTrue(IndividualizeAdapter.getTreeSubEntryProps(entry.getItemType()).isEmpty());
        DynamicObjectCollection masterRows = load(1002).getDynamicObjectCollection("entryentity");
        DynamicObjectCollection rows = load(1005).getDynamicObjectCollection("entryentity");
        // The predicate rejects the clone, so the row count stays at 1.
        IndividualizeAdapter.cloneAddedEntries(entry, "srcentryid", rows, List.of(masterRows.get(0)), (s, c) -> false);
        assertEquals(1, rows.size());
        // The predicate accepts, so a clone of the master's second row is appended with srcentryid
        // 2005.
        IndividualizeAdapter.cloneAddedEntries(entry, "srcentryid", rows, List.of(masterRows.get(1)), (s, c) -> true);
        assertEquals(2, rows.size());
        assertEquals(2005L, rows.get(1).getLong("srcentryid"));
        // With an empty id map and an empty set, fixing parent ids leaves the cloned row's source
        // link unchanged.
        IndividualizeAdapter.fixClonedRowsPid(new HashMap<>(), null, rows, Collections.emptySet(), entry);
        assertEquals(2005L, rows.get(1).getLong("srcentryid"));
    }

    @Test
    void individualizeDoesNothingForTheCreatingOrgItself() {
        // Org 101 created 1002, so individualize returns false, keeps the key and saves no second
        // row.
        DynamicObject data = loadFor(1002, 101);
        assertFalse(IndividualizeAdapter.individualize(data));
        assertEquals(1002L, data.getPkValue());
        assertEquals(1, num("select count(1) from t_bd_material where fmasterid = 1002 and fcreateorgid = 101"));
    }

    @Test
    void individualizingANonLeafMovesTheUseOrgsOwnChildrenUnderTheCopy() {
        // Allows assigning non-leaf records and adds 1007, created by 103, as a leaf child of
        // 1002.
        sql("update t_bd_defaultctrlstrategy set fassignundetail = true where fbasedataid = 'bd_material'");
        sql("insert into t_bd_material (fid, fnumber, fname, fmasterid, fcreateorgid, fuseorgid, forgid, fctrlstrategy,"
                + " fparentid, fisleaf) values (1007, 'M-007', 'Copper sheet', 1007, 103, 103, 103, '7', 1002, TRUE)");
        DynamicObject data = loadFor(1002, 103);
        assertTrue(IndividualizeAdapter.individualize(data));
        long copyId = (Long) data.getPkValue();
        // 1007 is moved under 103's copy while 1006 keeps parent 1002, and the copy becomes a
        // non-leaf.
        assertEquals(copyId, load(1007).getLong("parent"));
        assertEquals(1002L, load(1006).getLong("parent"));
        assertFalse(load(copyId).getBoolean("isleaf"));
    }

    @Test
    void individualizingASharedDownRecordHandsTheCopyToTheUseOrgAndItsSubordinates() {
        // Makes 1003 owned by org 100, so individualizing for 101 also covers 103 in the checks
        // below.
        sql("update t_bd_material set fcreateorgid = 100, fuseorgid = 100, forgid = 100 where fid = 1003");
        DynamicObject data = loadFor(1003, 101);
        assertTrue(IndividualizeAdapter.individualize(data));
        long copyId = (Long) data.getPkValue();
        for (long org : List.of(101L, 103L)) {
            // For each of 101 and 103, the copy is usable, the source is excluded and the source's
            // _U row is gone.
            assertTrue(has("t_bd_material_U", copyId, org));
            assertTrue(has("t_bd_materialExc", 1003, org));
            assertFalse(has("t_bd_material_U", 1003, org));
        }
    }

    @Test
    void batchIndividualizeClonesACopyThatStillHasItsSourcesKey() {
        List<DynamicObject[]> pairs = new ArrayList<>();
        // The copy here still carries the source's key 1003, yet a distinct key is saved for it.
        pairs.add(new DynamicObject[] {load(1003), load(1003)});
        assertTrue(IndividualizeAdapter.batchIndividualize(M, 103L, pairs).isEmpty());
        long copyId = (Long) pairs.get(0)[1].getPkValue();
        assertNotEquals(1003L, copyId);
        assertEquals(103L, load(copyId).getLong("createorg"));
        assertTrue(has("t_bd_material_U", copyId, 103));
        assertTrue(has("t_bd_materialExc", 1003, 103));
    }

    @Test
    void batchIndividualizeReportsAPairWithoutStrategy() {
        DynamicObject copy = newCopy(1003, 103);
        // A copy without a control strategy fails.
        copy.set("ctrlstrategy", null);
        List<DynamicObject[]> pairs = new ArrayList<>();
        pairs.add(new DynamicObject[] {load(1003), copy});
        Map<Long, String> failed = IndividualizeAdapter.batchIndividualize(M, 103L, pairs);
        // The failure map is keyed by the copy's key, and one fail entry is logged for the source.
        assertEquals(Set.of((Long) pairs.get(0)[1].getPkValue()), failed.keySet());
        assertEquals(1, num("select count(1) from t_bd_ctrllog where fdataid = 1003 and fresult = 'fail'"));
    }

    @Test
    void forceSynEntryToCustomDropsRowsOfVanishedMasterRowsUnlessExtraLinesAreAllowed() {
        // Adds to 1005 a row whose srcentryid 2999 matches no master row; true keeps it, and false
        // then drops it.
        sql("insert into t_bd_material_entry (fentryid, fid, fseq, fsrcentryid, funitid) values (2006, 1005, 2, 2999, 3001)");
        IndividualizeAdapter.forceSynEntryToCustom(M, Set.of(1002L), Set.of(102L), true);
        assertEquals(Set.of(2003L, 2005L, 2999L), srcEntryIds(load(1005)));
        IndividualizeAdapter.forceSynEntryToCustom(M, Set.of(1002L), Set.of(102L), false);
        assertEquals(Set.of(2003L, 2005L), srcEntryIds(load(1005)));
    }

    @Test
    void forceSynEntryToCustomLeavesCopiesAloneWhenTheRuleLetsThemDiffer() {
        // With fupdate set in bd_material's field rule, the sync leaves 1005 with only its 2003
        // row.
        sql("update t_bd_fieldrule set fupdate = true where fbasedataid = 'bd_material'");
        IndividualizeAdapter.forceSynEntryToCustom(M, Set.of(1002L), Set.of(102L), false);
        assertEquals(Set.of(2003L), srcEntryIds(load(1005)));
    }
}
