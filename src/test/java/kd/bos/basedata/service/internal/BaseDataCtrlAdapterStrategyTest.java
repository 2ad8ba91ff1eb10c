/*
 * Checks BaseDataCtrlAdapter's strategy lookups, caches, plugin loading, disabling and enabling of
 * versions, and subordinate-org queries on the demo data. The strategy and plugin answers are
 * cached, so several tests change rows after a first call and assert that the old answer still
 * comes back. setUp therefore reloads the data, empties the local control cache and resets both
 * types' plugin entries before each test. enabled reads fenable straight from the table, so it
 * sees what handleDisable and handleEnable wrote, whatever any loaded object holds.
 */
package kd.bos.basedata.service.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.basedata.cache.BaseDataCtrlCache;
import kd.bos.basedata.cache.BaseDataCtrlCacheMrg;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.example.BaseDataDemo;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.basedata.IBaseDataCtrlPlugin;

/**
 * BaseDataCtrlAdapter's strategy and version helpers on the demo data: bd_material has the default
 * strategy '2' and rows for org 100 ('5') and 101 ('2'); bd_unit has only the default '5'. Both use
 * view 16.
 */
class BaseDataCtrlAdapterStrategyTest {

    private static final String MATERIAL = "bd_material";

    private static final String UNIT = "bd_unit";

    /** The plugin the tests name in a default strategy row. */
    public static class DemoPlugin implements IBaseDataCtrlPlugin {

        @Override
        public QFilter getExtendOrgQFilter() {
            // Returning null adds no org filter: the tests only check which class gets loaded.
            return null;
        }

        @Override
        public void handleModify(DynamicObject data) {
        }
    }

    @BeforeEach
    void setUp() {
        BaseDataDemo.loadDemoData();
        // The caches live as long as the JVM: forget what earlier tests looked up.
        BaseDataCtrlCacheMrg.getLocalCtrlCache().clear();
        // As in the org tests, this makes the next getBaseDataCtrlPlugin look the plugin up again
        // from the default strategy row, so a row the test changes is seen.
        BaseDataCtrlCache.updateBaseDataCtrlPlugin(MATERIAL, "");
        BaseDataCtrlCache.updateBaseDataCtrlPlugin(UNIT, "");
    }

    private static void sql(String sql, Object... params) {
        DB.execute(DBRoute.basedata, sql, params);
    }

    private static boolean enabled(long id) {
        // Gives false for a missing row as well as for a disabled one, because rs.next() is
        // checked first.
        return DB.query(DBRoute.basedata, "select fenable from t_bd_material where fid = ?", new Object[]{id},
                rs -> rs.next() && rs.getBoolean(1));
    }

    private static DynamicObject material(long id) {
        return BusinessDataServiceHelper.loadSingle(id, MATERIAL);
    }

    @Test
    void bdCtrlOrgListHoldsTheOrgsWithAStrategyRow() {
        // Lists only the orgs with a strategy entry row, 100 and 101 in that order. bd_unit has
        // only a default, so its list is empty.
        assertEquals(List.of(100L, 101L), BaseDataCtrlAdapter.getBdCtrlOrgList(MATERIAL));
        assertTrue(BaseDataCtrlAdapter.getBdCtrlOrgList(UNIT).isEmpty());
    }

    @Test
    void orgCtrlStrategyIsTheOrgsOwnThenTheTypesDefaultThenEmpty() {
        // Lookup order is the org's own row first: 101 gives 2 and 100 gives 5. Next comes the
        // type's default: 102 has no row, so it takes material's 2, and any org of bd_unit takes
        // 5.
        assertEquals("2", BaseDataCtrlAdapter.getOrgCtrlStrategy(MATERIAL, "101"));
        assertEquals("5", BaseDataCtrlAdapter.getOrgCtrlStrategy(MATERIAL, "100"));
        assertEquals("2", BaseDataCtrlAdapter.getOrgCtrlStrategy(MATERIAL, "102"));
        assertEquals("5", BaseDataCtrlAdapter.getOrgCtrlStrategy(UNIT, "101"));

        // Asks for org 102 after the delete because bd_unit's answer for 101 is already cached. A
        // fresh org reads the missing default and gets an empty string.
        sql("delete from t_bd_defaultctrlstrategy where fbasedataid = ?", UNIT);
        assertEquals("", BaseDataCtrlAdapter.getOrgCtrlStrategy(UNIT, "102"));
    }

    @Test
    void batchStrategyFallsBackToTheDefaultForEachOrgWithoutARow() {
        // Keys come back as strings. 100 has its own row (5), 102 falls back to the default (2),
        // and both bd_unit orgs take bd_unit's default (5).
        assertEquals(Map.of("100", "5", "102", "2"),
                BaseDataCtrlAdapter.batchSelectOrgCtrlStrategy(MATERIAL, List.of(100L, 102L)));
        assertEquals(Map.of("101", "5", "102", "5"),
                BaseDataCtrlAdapter.batchSelectOrgCtrlStrategy(UNIT, List.of(101L, 102L)));
        // The batch fills the cache that the single form reads.
        sql("delete from t_bd_defaultctrlstrategy where fbasedataid = ?", UNIT);
        // Had the batch not cached 102, this call would read the now-deleted default and return an
        // empty string, as the previous test shows.
        assertEquals("5", BaseDataCtrlAdapter.getOrgCtrlStrategy(UNIT, "102"));
    }

    @Test
    void orgCtrlStrategyIsCachedPerTypeAndOrgIncludingAMiss() {
        assertEquals("2", BaseDataCtrlAdapter.getOrgCtrlStrategy(MATERIAL, "101"));
        // Changing 101's row to 7 after the first lookup has no effect: the cached 2 is returned.
        sql("update t_bd_ctrlstrategyentry set fctrlstrategy = '7' where fcreateorgid = 101");
        assertEquals("2", BaseDataCtrlAdapter.getOrgCtrlStrategy(MATERIAL, "101"));

        sql("delete from t_bd_defaultctrlstrategy where fbasedataid = ?", UNIT);
        assertEquals("", BaseDataCtrlAdapter.getOrgCtrlStrategy(UNIT, "100"));
        // The empty answer is cached too. After a default of 6 is inserted, org 100 keeps its
        // empty string, while 101, not asked before, reads the new default.
        sql("insert into t_bd_defaultctrlstrategy (fid, fbasedataid, fdefaultctrlstrategy) values (9, ?, '6')", UNIT);
        assertEquals("", BaseDataCtrlAdapter.getOrgCtrlStrategy(UNIT, "100"));
        assertEquals("6", BaseDataCtrlAdapter.getOrgCtrlStrategy(UNIT, "101"));
    }

    @Test
    void blankOrgIsLookedUpAsOrgZeroAndTextIsRejected() {
        // An empty org id is taken as 0, which has no row, so the default 2 applies. Text that is
        // not a number throws NumberFormatException instead of falling back.
        assertEquals("2", BaseDataCtrlAdapter.getOrgCtrlStrategy(MATERIAL, ""));
        assertThrows(NumberFormatException.class, () -> BaseDataCtrlAdapter.getOrgCtrlStrategy(MATERIAL, "A"));
    }

    @Test
    void ctrlStrategyViewSchemaIsTheTypesControlView() {
        // The schema is the control view id as a string: 16 for material, null once the type has
        // no basedataview row.
        assertEquals("16", BaseDataCtrlAdapter.getCtrlStrategyViewSchema(MATERIAL));
        sql("delete from t_bd_basedataview where fbasedataid = ?", UNIT);
        assertNull(BaseDataCtrlAdapter.getCtrlStrategyViewSchema(UNIT));
    }

    @Test
    void typeIsControlledWhenItHasADefaultStrategyAndAStrategyProperty() {
        // checkBaseDataCtrl needs both a default strategy row and a ctrlstrategy property on the
        // type. bd_unit fails once its row is deleted, and bos_org fails even with a row because
        // it lacks the property.
        assertEquals("2", BaseDataCtrlAdapter.getDefaultCtrlStrategy(MATERIAL).getString("defaultctrlstrategy"));
        assertTrue(BaseDataCtrlAdapter.checkBaseDataCtrl(MATERIAL));

        sql("delete from t_bd_defaultctrlstrategy where fbasedataid = ?", UNIT);
        assertNull(BaseDataCtrlAdapter.getDefaultCtrlStrategy(UNIT));
        assertFalse(BaseDataCtrlAdapter.checkBaseDataCtrl(UNIT));

        // bos_org declares no ctrlstrategy property.
        sql("insert into t_bd_defaultctrlstrategy (fid, fbasedataid, fdefaultctrlstrategy) values (9, 'bos_org', '5')");
        assertNotNull(BaseDataCtrlAdapter.getDefaultCtrlStrategy("bos_org"));
        assertFalse(BaseDataCtrlAdapter.checkBaseDataCtrl("bos_org"));
    }

    @Test
    void ctrlStrategyRecordIsTheOneOfTheMastersCreateOrg() {
        // 1002 was created by 101. The strategy record with pk 1 holds an entry line for create
        // org 101 with strategy 2.
        DynamicObject strategy = BaseDataCtrlAdapter.getCtrlStrategy(material(1002L));
        assertEquals(1L, strategy.getPkValue());
        assertTrue(strategy.getDynamicObjectCollection("entryentity").stream()
                .anyMatch(e -> e.getLong("createorg") == 101L && "2".equals(e.getString("ctrlstrategy"))));

        // 1005 is 102's copy of 1002: the master's create org 101 decides.
        assertEquals(1L, BaseDataCtrlAdapter.getCtrlStrategy(material(1005L)).getPkValue());
        // 1004 was created by 102, which has no strategy row.
        assertNull(BaseDataCtrlAdapter.getCtrlStrategy(material(1004L)));
    }

    @Test
    void masterIdNamesAreConfiguredOrDefault() {
        // The default row may rename the master id property and field. An empty value, or no row
        // at all, falls back to masterid and fmasterid.
        sql("update t_bd_defaultctrlstrategy set fmasteridpropname = 'mid', fmasteridfieldname = 'fmid' where fbasedataid = ?",
                MATERIAL);
        assertEquals("mid", BaseDataCtrlAdapter.getMasterIdPropName(MATERIAL));
        assertEquals("fmid", BaseDataCtrlAdapter.getMasterIdFieldName(MATERIAL));
        // bd_unit's row leaves them empty; bd_none has no row.
        assertEquals("masterid", BaseDataCtrlAdapter.getMasterIdPropName(UNIT));
        assertEquals("fmasterid", BaseDataCtrlAdapter.getMasterIdFieldName(UNIT));
        assertEquals("masterid", BaseDataCtrlAdapter.getMasterIdPropName("bd_none"));
        assertEquals("fmasterid", BaseDataCtrlAdapter.getMasterIdFieldName("bd_none"));
    }

    @Test
    void disablingAMasterDisablesItsVersions() {
        // Disabling master 1002 also disables 1005, 102's copy of it, and leaves the unrelated
        // 1001 and 1006 enabled.
        BaseDataCtrlAdapter.handleDisable(MATERIAL, new DynamicObject[]{material(1002L)});
        assertFalse(enabled(1002L));
        assertFalse(enabled(1005L));
        assertTrue(enabled(1001L));
        assertTrue(enabled(1006L));
    }

    @Test
    void versionTheDisableOperationRefusesIsDisabledByTheWriteBack() {
        // Even with 1005's fstatus set to 'A', calling handleDisable on the master leaves both
        // 1002 and 1005 disabled.
        sql("update t_bd_material set fstatus = 'A' where fid = 1005");
        BaseDataCtrlAdapter.handleDisable(MATERIAL, new DynamicObject[]{material(1002L)});
        assertFalse(enabled(1005L));
        assertFalse(enabled(1002L));
    }

    @Test
    void disablingARecordWithoutVersionsChangesNothing() {
        // 1005 is a copy, not a master, so it has no versions. handleDisable leaves 1005 and its
        // master as they were.
        DynamicObject copy = material(1005L);
        BaseDataCtrlAdapter.handleDisable(MATERIAL, new DynamicObject[]{copy});
        assertTrue(enabled(1005L));
        assertTrue(enabled(1002L));
    }

    @Test
    void versionMayBeEnabledOnlyWhileItsMasterIsEnabled() {
        DynamicObject copy = material(1005L);
        // A copy may be enabled while its master 1002 is enabled.
        assertTrue(BaseDataCtrlAdapter.handleEnable(MATERIAL, new DynamicObject[]{copy}));
        assertTrue(enabled(1002L));

        sql("update t_bd_material set fenable = ? where fid = 1002", false);
        // After 1002's fenable is set false in the table, the same loaded copy is refused. The
        // check follows the master's stored state, not what was loaded earlier.
        assertFalse(BaseDataCtrlAdapter.handleEnable(MATERIAL, new DynamicObject[]{copy}));
        // A record that is its own master has nothing to check.
        assertTrue(BaseDataCtrlAdapter.handleEnable(MATERIAL, new DynamicObject[]{material(1002L)}));
    }

    @Test
    void ctrlPluginIsTheClassNamedInTheDefaultStrategyRow() {
        // The class named in fplugin is instantiated as the plugin. bd_unit's row names none, so
        // it gets null.
        sql("update t_bd_defaultctrlstrategy set fplugin = ? where fbasedataid = ?", DemoPlugin.class.getName(), MATERIAL);
        assertInstanceOf(DemoPlugin.class, BaseDataCtrlAdapter.getBaseDataCtrlPlugin(MATERIAL));
        assertNull(BaseDataCtrlAdapter.getBaseDataCtrlPlugin(UNIT));

        // Both answers are cached: the rows are not read again.
        sql("update t_bd_defaultctrlstrategy set fplugin = '' where fbasedataid = ?", MATERIAL);
        sql("update t_bd_defaultctrlstrategy set fplugin = ? where fbasedataid = ?", DemoPlugin.class.getName(), UNIT);
        // MATERIAL's row now has an empty fplugin and UNIT's names DemoPlugin, the reverse of what
        // the asserts still get back.
        assertInstanceOf(DemoPlugin.class, BaseDataCtrlAdapter.getBaseDataCtrlPlugin(MATERIAL));
        assertNull(BaseDataCtrlAdapter.getBaseDataCtrlPlugin(UNIT));
    }

    @Test
    void ctrlPluginThatCannotBeLoadedGivesNull() {
        // A class name that cannot be loaded gives null rather than an exception, and a second
        // call gives null again.
        sql("update t_bd_defaultctrlstrategy set fplugin = 'kd.bos.none.NoPlugin' where fbasedataid = ?", MATERIAL);
        assertNull(BaseDataCtrlAdapter.getBaseDataCtrlPlugin(MATERIAL));
        assertNull(BaseDataCtrlAdapter.getBaseDataCtrlPlugin(MATERIAL));
    }

    @Test
    void directSubordinatesAreEnabledUnfrozenNonControlUnitChildren() {
        // In view 16, only 103 is a child of 101 that is enabled, unfrozen and not a control unit.
        assertEquals(List.of(103L), BaseDataCtrlAdapter.getDirectSubordinateOrgList(16L, 101L));
        // 101 and 102 are control units.
        assertTrue(BaseDataCtrlAdapter.getDirectSubordinateOrgList(16L, 100L).isEmpty());
        // The list form maps each parent to its qualifying children and leaves out parents with
        // none, so 100 has no key.
        assertEquals(Map.of(101L, List.of(103L)),
                BaseDataCtrlAdapter.getDirectSubordinateOrgList(16L, new ArrayList<>(List.of(100L, 101L))));

        // Freezing 103 in the structure empties 101's list. So does unfreezing it and then
        // disabling it in t_org_org.
        sql("update t_org_structure set fisfreeze = ? where forgid = 103", true);
        assertTrue(BaseDataCtrlAdapter.getDirectSubordinateOrgList(16L, 101L).isEmpty());
        sql("update t_org_structure set fisfreeze = ? where forgid = 103", false);
        sql("update t_org_org set fenable = ? where fid = 103", false);
        assertTrue(BaseDataCtrlAdapter.getDirectSubordinateOrgList(16L, 101L).isEmpty());
    }
}
