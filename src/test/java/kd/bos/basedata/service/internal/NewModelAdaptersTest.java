/*
 * Runs the adapters' new-model branches on bd_supplier, using the demo data plus
 * newmodel-data.sql, which is loaded before each test. The tests cover the use range filter and
 * query, the pre-verify check against a running individualization, and the source fields and
 * exclusion link of an individualised copy. They also check that deleting that copy gives the use
 * org its source back. ids collects record ids for set comparisons, and loadFor sets useorg as
 * individualize expects.
 */
package kd.bos.basedata.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static kd.bos.basedata.service.internal.BaseDataDeleteAdapterTest.has;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.example.BaseDataDemo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The adapters' new-model branches, on the test type bd_supplier (its metadata declares bitindex):
 * 4001 global share by 100, 4002 assigned by 101 to 102, 4003 private to 102, 4004 global share
 * by 100 but not audited.
 */
class NewModelAdaptersTest {

    private static final String S = "bd_supplier";

    @BeforeEach
    void loadData() {
        BaseDataDemo.loadDemoData();
        // The script runs after the demo load on the same basedata route.
        sql("RUNSCRIPT FROM 'classpath:newmodel-data.sql'");
    }

    static void sql(String sql, Object... params) {
        // Unlike the material test's helper, this one binds parameters.
        DB.execute(DBRoute.basedata, sql, params);
    }

    static Set<Long> ids(DynamicObjectCollection rows) {
        return rows.stream().map(r -> r.getLong("id")).collect(Collectors.toSet());
    }

    /** The record with its use org set, as the host hands it to individualize. */
    static DynamicObject loadFor(long id, long useOrgId) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle(id, S);
        data.set("useorg", useOrgId);
        return data;
    }

    @Test
    void useRangeFilterAndQueryOfAnOrg() {
        // 103 is no control unit: it uses what 101 uses.
        QFilter filter = BaseDataOrgUseRangAdapter.getBaseDataFilter(S, 103L);
        // The filter for 103 matches 4001 and 4002, which is what 101 uses.
        assertEquals(Set.of(4001L, 4002L), ids(QueryServiceHelper.query(S, "id", new QFilter[] {filter})));
        // The extra QFilter narrows 102's range, which otherwise holds 4001 to 4003, as the delete
        // test shows.
        assertEquals(Set.of(4001L, 4002L), ids(BaseDataOrgUseRangAdapter.queryBaseData(S, 102L,
                new QFilter("number", "!=", "S-003"), "id")));
    }

    @Test
    void preVerifyReportsARecordThatIsBeingIndividualised() {
        List<DynamicObject> data = List.of(BusinessDataServiceHelper.loadSingle(4002L, S));
        assertTrue(IndividualizeAdapter.individualizePreVerify(S, 102L, data).isEmpty());
        // A lock row for 4002 in group individuation, held by another holder, makes the same check
        // report 4002.
        sql("insert into t_mutex_datalock (fentity, fgroupid, fdataid, fholder) values (?, 'individuation', '4002', 'user 2')", S);
        assertEquals("该数据正在个性化中，不能同时对同一条数据进行个性化。",
                IndividualizeAdapter.individualizePreVerify(S, 102L, data).get(4002L));
    }

    @Test
    void individualizeSavesACopyThatRecordsItsSourceAndTakesItsPlace() {
        DynamicObject data = loadFor(4002, 102);
        assertTrue(IndividualizeAdapter.individualize(data));
        long copyId = (Long) data.getPkValue();
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(copyId, S);
        assertEquals(102L, copy.getLong("createorg"));
        assertEquals(4002L, copy.getLong("masterid"));
        // The copy records its source in sourcedata and has srcindex 2, while bitindex stays null.
        assertEquals(4002L, copy.getLong("sourcedata"));
        assertEquals(2L, copy.getLong("srcindex"));
        assertNull(copy.get("bitindex"));
        assertTrue(has("t_bd_supplierUseReg", copyId, 102));
        assertTrue(has("t_bd_supplier_U", copyId, 102));
        // The source's exclusion for 102 stores the copy's key in fnewdataid.
        assertEquals(copyId, (long) DB.query(DBRoute.basedata, "select fnewdataid from t_bd_supplierExc"
                + " where fdataid = 4002 and fuseorgid = 102", null, rs -> rs.next() ? rs.getLong(1) : 0L));
        assertFalse(has("t_bd_supplier_U", 4002, 102));
    }

    @Test
    void deletingTheCopyGivesTheUseOrgItsSourceBack() {
        DynamicObject data = loadFor(4002, 102);
        assertTrue(IndividualizeAdapter.individualize(data));
        DynamicObject copy = BusinessDataServiceHelper.loadSingle(data.getPkValue(), S);
        // The copy's row is deleted first, and the handler then cleans up its use register and
        // exclusion entries.
        sql("delete from t_bd_supplier where fid = ?", copy.getPkValue());
        BaseDataDeleteAdapter.baseDataDeleteHandler(new DynamicObject[] {copy});
        // 102 again sees 4002, and the exclusion and the copy's registration are both gone.
        assertEquals(Set.of(4001L, 4002L, 4003L), ids(BaseDataOrgUseRangAdapter.queryBaseData(S, 102L, null, "id")));
        assertFalse(has("t_bd_supplierExc", 4002, 102));
        assertFalse(has("t_bd_supplierUseReg", (Long) copy.getPkValue(), 102));
    }
}
