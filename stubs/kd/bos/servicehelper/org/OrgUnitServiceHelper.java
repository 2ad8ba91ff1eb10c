// Stand-in for the host platform's OrgUnitServiceHelper, written from its callers.
package kd.bos.servicehelper.org;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.db.DB;
import kd.bos.db.DBRoute;

/**
 * The org tree of a view, read from t_org_structure (org, view, parent). Superior lists run from
 * the root down to the direct parent, without the org itself.
 */
public class OrgUnitServiceHelper {

    private static final DBRoute ROUTE = DBRoute.of("sys");

    /**
     * Orgs of the view, in id order; disabled members only when includeDisabled is set.
     */
    public static List<Long> getAllOrgByViewId(Long viewId, boolean includeDisabled) {
        String sql = "select distinct forgid from t_org_structure where fviewid = ?"
                + (includeDisabled ? "" : " and fenable = true") + " order by forgid";
        return DB.query(ROUTE, sql, new Object[]{viewId}, rs -> {
            List<Long> list = new ArrayList<>();
            while (rs.next()) {
                list.add(rs.getLong(1));
            }
            return list;
        });
    }

    /**
     * All subordinates (any depth) of the given orgs in the view, with the given orgs first when
     * includeSelf is set; no duplicates.
     */
    public static List<Long> getAllSubordinateOrgs(Long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = children(parents(
                "select forgid, fparentid from t_org_structure where fviewid = ?", viewId));
        Set<Long> result = new LinkedHashSet<>();
        if (includeSelf) {
            result.addAll(orgIds);
        }
        for (Long orgId : orgIds) {
            result.addAll(subordinates(children, orgId));
        }
        return new ArrayList<>(result);
    }

    /**
     * Every requested org mapped to its subordinates (any depth) in the view, itself first when
     * includeSelf is set.
     */
    public static Map<Long, List<Long>> getAllSubordinateOrgMap(Long viewId, List<Long> orgIds, boolean includeSelf) {
        Map<Long, List<Long>> children = children(parents(
                "select forgid, fparentid from t_org_structure where fviewid = ?", viewId));
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            List<Long> list = new ArrayList<>();
            if (includeSelf) {
                list.add(orgId);
            }
            list.addAll(subordinates(children, orgId));
            result.put(orgId, list);
        }
        return result;
    }

    /**
     * The superiors of the org in the view with that number, from the root down to the direct
     * parent.
     */
    public static List<Long> getAllSuperiorOrgs(String viewNumber, Long orgId) {
        return superiors(viewParents(viewNumber), orgId);
    }

    /**
     * The superiors of each requested org, as in the single form; every requested org has an entry.
     */
    public static Map<Long, List<Long>> getAllSuperiorOrgs(String viewNumber, List<Long> orgIds) {
        Map<Long, Long> parents = viewParents(viewNumber);
        Map<Long, List<Long>> result = new LinkedHashMap<>();
        for (Long orgId : orgIds) {
            result.put(orgId, superiors(parents, orgId));
        }
        return result;
    }

    private static Map<Long, Long> viewParents(String viewNumber) {
        return parents("select s.forgid, s.fparentid from t_org_structure s"
                + " inner join t_org_viewschema v on v.fid = s.fviewid where v.fnumber = ?", viewNumber);
    }

    /** org → parent (0 for a root) of one view. */
    private static Map<Long, Long> parents(String sql, Object view) {
        return DB.query(ROUTE, sql, new Object[]{view}, rs -> {
            Map<Long, Long> map = new HashMap<>();
            while (rs.next()) {
                map.put(rs.getLong(1), rs.getLong(2));
            }
            return map;
        });
    }

    private static Map<Long, List<Long>> children(Map<Long, Long> parents) {
        Map<Long, List<Long>> children = new HashMap<>();
        parents.forEach((org, parent) -> children.computeIfAbsent(parent, k -> new ArrayList<>()).add(org));
        children.values().forEach(Collections::sort);
        return children;
    }

    private static List<Long> subordinates(Map<Long, List<Long>> children, Long orgId) {
        List<Long> result = new ArrayList<>();
        List<Long> level = children.getOrDefault(orgId, Collections.emptyList());
        while (!level.isEmpty()) {
            List<Long> next = new ArrayList<>();
            for (Long org : level) {
                if (!result.contains(org) && !org.equals(orgId)) {
                    result.add(org);
                    next.addAll(children.getOrDefault(org, Collections.emptyList()));
                }
            }
            level = next;
        }
        return result;
    }

    private static List<Long> superiors(Map<Long, Long> parents, Long orgId) {
        List<Long> result = new ArrayList<>();
        Long parent = parents.get(orgId);
        while (parent != null && parent != 0L && !result.contains(parent) && !parent.equals(orgId)) {
            result.add(0, parent);
            parent = parents.get(parent);
        }
        return result;
    }
}
