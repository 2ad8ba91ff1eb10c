/*
 * The host's part of the example: loads the demo data into the stand-in database and calls a few
 * jobs of the adapters as the host would, printing what each returns.
 */
package kd.bos.example;

import kd.bos.basedata.service.internal.BaseDataCtrlAdapter;
import kd.bos.basedata.service.internal.BaseDataDeleteAdapter;
import kd.bos.basedata.service.internal.BaseDataOrgUseRangAdapter;
import kd.bos.basedata.service.internal.IndividualizeAdapter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BaseDataDemo {

    private static final String MATERIAL = "bd_material";

    /**
     * Clears every table of the stand-in database and fills it with the demo data.
     */
    public static void loadDemoData() {
        DB.execute(DBRoute.basedata, "RUNSCRIPT FROM 'classpath:demo-data.sql'", null);
    }

    public static void main(String[] args) {
        loadDemoData();
        System.out.println("Orgs user 1 may create materials under: "
                + BaseDataCtrlAdapter.getCreateOrgList(MATERIAL, "bd"));
        System.out.println("Strategy of org 100: " + BaseDataCtrlAdapter.getOrgCtrlStrategy(MATERIAL, "100")
                + ", of org 102: " + BaseDataCtrlAdapter.getOrgCtrlStrategy(MATERIAL, "102"));
        System.out.println("Materials org 102 may use: "
                + BaseDataOrgUseRangAdapter.queryBaseData(MATERIAL, 102L, null, "id,number,name"));

        DynamicObject material = BusinessDataServiceHelper.loadSingle(1006L, MATERIAL);
        material.set("useorg", 102L);
        boolean done = IndividualizeAdapter.individualize(material);
        System.out.println("Individualize 1006 for org 102: " + done + ", copy id " + material.getPkValue());

        DynamicObject copy = BusinessDataServiceHelper.loadSingle(material.getPkValue(), MATERIAL);
        DB.execute(DBRoute.basedata, "delete from t_bd_material where fid = ?", new Object[]{copy.getPkValue()});
        BaseDataDeleteAdapter.baseDataDeleteHandler(new DynamicObject[]{copy});
        System.out.println("After deleting the copy, materials org 102 may use: "
                + BaseDataOrgUseRangAdapter.queryBaseData(MATERIAL, 102L, null, "id,number"));
    }
}
