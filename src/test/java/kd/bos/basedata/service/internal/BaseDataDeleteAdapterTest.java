/*
 * Checks BaseDataDeleteAdapter.baseDataDeleteHandler on bd_material. After a record's row is gone,
 * the handler must remove that record's registration and use-range rows. If the record is an org's
 * individualised copy, it must also give that org its master back, restoring the master's use
 * range and dropping the exclusion. Every test starts from freshly loaded demo data, and has
 * answers whether a companion table holds a row for one data id and use org.
 */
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

    /**
     * Takes the full table name, for example t_bd_material_U; nothing is prefixed or suffixed.
     */
    static boolean has(String table, long dataId, long orgId) {
        return DB.query(DBRoute.basedata, "select count(1) from " + table + " where fdataid = ? and fuseorgid = ?",
                new Object[] {dataId, orgId}, rs -> rs.next() && rs.getLong(1) > 0);
    }

    /** Deletes the record as the host's delete does, then runs the handler on it. */
    static void delete(long id) {
        // Loaded before the row is deleted, because afterwards it could no longer be read to hand
        // to the handler.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(id, M);
        DB.execute(DBRoute.basedata, "delete from t_bd_material where fid = ?", new Object[] {id});
        BaseDataDeleteAdapter.baseDataDeleteHandler(new DynamicObject[] {data});
    }

    @Test
    void deletingAnIndividualisedCopyRestoresTheOrgsUseOfTheMaster() {
        // Setting useorg 103 and individualising gives 103 a copy of 1002 and an exclusion of 1002
        // for 103.
        DynamicObject data = BusinessDataServiceHelper.loadSingle(1002L, M);
        data.set("useorg", 103L);
        assertTrue(IndividualizeAdapter.individualize(data));
        // individualize leaves the copy's id as the object's pk, which is how the copy is found
        // here.
        long copyId = (Long) data.getPkValue();
        delete(copyId);
        // 1002 is usable by 103 again and no longer excluded, and the copy's own registration and
        // range rows are gone.
        assertTrue(has("t_bd_material_U", 1002, 103));
        assertFalse(has("t_bd_materialExc", 1002, 103));
        assertFalse(has("t_bd_materialUseReg", copyId, 103));
        assertFalse(has("t_bd_material_U", copyId, 103));
    }

    @Test
    void deletingTheDemoCopyGivesItsOrgTheAssignedMasterBack() {
        // 1005 is 102's copy of 1002, and 1002 is assigned to 102. Deleting the copy makes 1002
        // usable by 102 again.
        delete(1005);
        assertTrue(has("t_bd_material_U", 1002, 102));
        assertFalse(has("t_bd_materialExc", 1002, 102));
        assertFalse(has("t_bd_material_U", 1005, 102));
    }

    @Test
    void deletingTwoOrgsCopiesOfOneMasterInOneBatchRestoresBothOrgs() {
        // Changing 1001's strategy to '1' and registering it for 101 and 102 sets up the master
        // that both orgs individualise below.
        DB.execute(DBRoute.basedata, "update t_bd_material set fctrlstrategy = '1' where fid = 1001", null);
        DB.execute(DBRoute.basedata, "insert into t_bd_materialUseReg (fdataid, fuseorgid, fcreateorgid, fctrlstrategy,"
                + " fmasterid) values (1001, 101, 100, '1', 1001), (1001, 102, 100, '1', 1001)", null);
        DynamicObject[] copies = new DynamicObject[2];
        for (int i = 0; i < 2; i++) {
            // The master is loaded afresh on each pass, because individualize turns the loaded
            // object into the copy.
            DynamicObject data = BusinessDataServiceHelper.loadSingle(1001L, M);
            data.set("useorg", 101L + i);
            assertTrue(IndividualizeAdapter.individualize(data));
            // Reloads the copy by its new pk, so the handler gets the stored copy.
            copies[i] = BusinessDataServiceHelper.loadSingle(data.getPkValue(), M);
            assertTrue(has("t_bd_materialExc", 1001, 101 + i));
        }
        for (DynamicObject copy : copies) {
            // Both rows are deleted before one handler call, so the two copies of the same master
            // are handled in a single batch.
            DB.execute(DBRoute.basedata, "delete from t_bd_material where fid = ?", new Object[] {copy.getPkValue()});
        }
        BaseDataDeleteAdapter.baseDataDeleteHandler(copies);
        for (long org = 101; org <= 102; org++) {
            assertTrue(has("t_bd_material_U", 1001, org));
            assertFalse(has("t_bd_materialExc", 1001, org));
        }
    }

    @Test
    void deletingAMasterOnlyDropsItsCompanionRows() {
        // 1006 is a master, so deleting it drops only its own UseReg and _U rows. 1002's exclusion
        // for 102 and its range for 101 stay.
        delete(1006);
        assertFalse(has("t_bd_materialUseReg", 1006, 102));
        assertFalse(has("t_bd_material_U", 1006, 101));
        assertTrue(has("t_bd_materialExc", 1002, 102));
        assertTrue(has("t_bd_material_U", 1002, 101));
    }
}
