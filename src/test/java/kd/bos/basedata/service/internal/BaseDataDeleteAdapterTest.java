package kd.bos.basedata.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.example.BaseDataDemo;
import kd.bos.servicehelper.BusinessDataServiceHelper;

class BaseDataDeleteAdapterTest {

    private static final String M = "bd_material";

    @BeforeEach
    void loadDemoData() {
        BaseDataDemo.loadDemoData();
    }

    static boolean has(String table, long dataId, long orgId) {
        return DB.query(DBRoute.basedata, "select count(1) from " + table + " where fdataid = ? and fuseorgid = ?",
                new Object[] {dataId, orgId}, rs -> rs.next() && rs.getLong(1) > 0);
    }

    /** Deletes the record as the host's delete does, then runs the handler on it. */
    static void delete(long id) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle(id, M);
        DB.execute(DBRoute.basedata, "delete from t_bd_material where fid = ?", new Object[] {id});
        BaseDataDeleteAdapter.baseDataDeleteHandler(new DynamicObject[] {data});
    }

    // D1
    @Test
    void deletingAnIndividualisedCopyRestoresTheOrgsUseOfTheMaster() {
        DynamicObject data = BusinessDataServiceHelper.loadSingle(1002L, M);
        data.set("useorg", 103L);
        assertTrue(IndividualizeAdapter.individualize(data));
        long copyId = (Long) data.getPkValue();
        delete(copyId);
        assertTrue(has("t_bd_material_U", 1002, 103));
        assertFalse(has("t_bd_materialExc", 1002, 103));
        assertFalse(has("t_bd_materialUseReg", copyId, 103));
        assertFalse(has("t_bd_material_U", copyId, 103));
    }

    @Test
    void deletingTheDemoCopyGivesItsOrgTheAssignedMasterBack() {
        delete(1005);
        assertTrue(has("t_bd_material_U", 1002, 102));
        assertFalse(has("t_bd_materialExc", 1002, 102));
        assertFalse(has("t_bd_material_U", 1005, 102));
    }

    @Test
    void deletingAMasterOnlyDropsItsCompanionRows() {
        delete(1006);
        assertFalse(has("t_bd_materialUseReg", 1006, 102));
        assertFalse(has("t_bd_material_U", 1006, 101));
        assertTrue(has("t_bd_materialExc", 1002, 102));
        assertTrue(has("t_bd_material_U", 1002, 101));
    }
}
