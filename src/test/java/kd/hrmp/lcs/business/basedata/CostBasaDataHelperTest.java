/*
 * Checks the static lookups of CostBasaDataHelper against rows inserted directly into a freshly
 * reset database. It covers which dimensions, cost objects and segments count as usable, how names
 * are mapped by id, how use of a cost structure is detected, and how referencing ids are grouped.
 * Rows are inserted by column position, so the values follow the column order of the setup
 * scripts. The ids helper keeps the returned order, so list assertions also check ordering.
 */
package kd.hrmp.lcs.business.basedata;

import static kd.hrmp.lcs.business.TestDb.exec;
import static kd.hrmp.lcs.business.TestDb.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.hrmp.lcs.business.TestDb;

public class CostBasaDataHelperTest {

    @Before
    public void setUp() {
        TestDb.reset();
    }

    @Test
    public void dimensionsAreOnlyTheEnabledAuditedOnes() {
        // Among ids 1 to 3, only row 1 is both enabled ('1') and in status 'C'; 2 is disabled and
        // 3 has status 'A'. The id-list lookup therefore returns only 1, while the full map also
        // holds row 4.
        exec("INSERT INTO T_LCS_COSTDIMENSION VALUES (1, 'd1', '1', 'C'), (2, 'd2', '0', 'C'),"
                + " (3, 'd3', '1', 'A'), (4, 'd4', '1', 'C')");

        assertEquals(Arrays.asList(1L), ids(CostBasaDataHelper.getDimensionObjArrByPkIdList(new Object[]{1L, 2L, 3L})));
        Map<Long, DynamicObject> map = CostBasaDataHelper.getDimensionObjMap();
        assertEquals(new HashSet<>(Arrays.asList(1L, 4L)), map.keySet());
        assertEquals("d4", map.get(4L).getString("name"));
    }

    @Test
    public void namesAreMappedByIdStringWhateverTheStatus() {
        // Names are keyed by the id as a string, and only the requested ids appear; s12 exists in
        // the table but is not asked for.
        exec("INSERT INTO T_LCS_COSTSTRU VALUES (10, 's10'), (11, 's11'), (12, 's12')");
        exec("INSERT INTO T_LCS_COSTADAPTION VALUES (20, 'a20', 10), (21, 'a21', 11)");

        Map<String, String> expected = new HashMap<>();
        expected.put("10", "s10");
        expected.put("11", "s11");
        assertEquals(expected, CostBasaDataHelper.queryCostStruFidRefName(Arrays.asList(10L, 11L)));
        assertEquals(Collections.singletonMap("21", "a21"),
                CostBasaDataHelper.queryCostAdaptionFidRefName(Arrays.asList(21L)));
    }

    @Test
    public void costObjectsAreFilteredOrderedAndUpdated() {
        exec("INSERT INTO T_LCS_COSTBIZOBJ VALUES (1, 'B1', 'b1', '1', 'C', '1', 1, FALSE),"
                + " (2, 'B2', 'b2', '0', 'C', '1', 3, FALSE), (3, 'B3', 'b3', '1', 'A', '0', 2, FALSE),"
                + " (4, 'B4', 'b4', '1', 'C', '0', 4, FALSE)");

        // getCostBizObjList keeps rows 1 and 4, the enabled ones in status 'C'.
        assertEquals(Arrays.asList(1L, 4L), ids(CostBasaDataHelper.getCostBizObjList()));
        // getCostBizObjects instead keeps the rows whose sixth column is '1', which are 1 and 2,
        // even though 2 is disabled. It orders them by the seventh column, highest first: 2 (value
        // 3) comes before 1 (value 1).
        assertEquals(Arrays.asList(2L, 1L), ids(CostBasaDataHelper.getCostBizObjects()));

        // Sets the split flag only on ids 1 and 3; the LISTAGG query then confirms that exactly
        // those rows have it set.
        CostBasaDataHelper.updateIsallowedsplit(Arrays.asList(1L, 3L), true);
        assertEquals("1,3", value("SELECT LISTAGG(FID, ',') WITHIN GROUP (ORDER BY FID) V FROM T_LCS_COSTBIZOBJ"
                + " WHERE FISALLOWEDSPLIT"));
    }

    @Test
    public void segmentsAreEnabledAuditedByIndexLessTheGivenIds() {
        // The enabled rows in status 'C' are 1, 2 and 5, with index 3, 1 and 2, so ordering by
        // index gives 2, 5, 1. Row 3 is disabled and row 4 has status 'B'.
        exec("INSERT INTO T_LCS_SEGEMENT VALUES (1, '1', 'C', 3), (2, '1', 'C', 1), (3, '0', 'C', 2),"
                + " (4, '1', 'B', 0), (5, '1', 'C', 2)");

        assertEquals(Arrays.asList(2L, 5L, 1L), ids(CostBasaDataHelper.querySegement()));
        // The given ids are removed from that same ordered result: excluding 5 leaves 2, 1, and an
        // empty list removes nothing.
        assertEquals(Arrays.asList(2L, 1L), ids(CostBasaDataHelper.querySegementArr(Arrays.asList(5L))));
        assertEquals(Arrays.asList(2L, 5L, 1L), ids(CostBasaDataHelper.querySegementArr(Collections.emptyList())));
    }

    @Test
    public void costStructureIsInUseOnlyThroughItsOwnAdapters() {
        // The setup result row points at adapter 20 of structure 10, and the config row points at
        // adapter 21 of structure 11. Each check is therefore true only for the structure that
        // owns the adapter named in its own table.
        exec("INSERT INTO T_LCS_COSTADAPTION VALUES (20, 'a20', 10), (21, 'a21', 11)");
        exec("INSERT INTO T_PCS_COSTSETUPRST VALUES (1, 20)");
        exec("INSERT INTO T_PCS_COSTCFG VALUES (1, 21)");

        assertTrue(CostBasaDataHelper.isExistCostSetUp(10L));
        assertFalse(CostBasaDataHelper.isExistCostSetUp(11L));
        assertTrue(CostBasaDataHelper.isExistCostCfg(11L));
        assertFalse(CostBasaDataHelper.isExistCostCfg(10L));
    }

    @Test
    public void selectedSalaryItemsComeFromEnabledAuditedCostItemsOfTheType() {
        exec("INSERT INTO T_HR_SALARYITEM VALUES (101, 'S1', 's1'), (102, 'S2', 's2'), (103, 'S3', 's3')");
        exec("INSERT INTO T_LCS_COSTITEM VALUES (1, '1', 'C', 7), (2, '0', 'C', 7), (3, '1', 'C', 8)");
        exec("INSERT INTO T_LCS_COSTITEMENTRY VALUES (11, 1, 2, 102), (12, 1, 1, 101), (21, 2, 1, 103),"
                + " (31, 3, 1, 103)");

        // Only cost item 1 is enabled, audited and of type 7; item 2 is disabled and item 3 has
        // type 8, so 103 is absent. Its entries come back ordered by their third column: entry 12
        // (1 → 101) comes before entry 11 (2 → 102).
        assertEquals(Arrays.asList(101L, 102L), CostBasaDataHelper.getDbSelectedItemsIds(7L));
    }

    @Test
    public void referencesAreGroupedByDimensionAndStructure() {
        // The fourth column is the dimension: dimension 5 appears in structures 10 and 11,
        // dimension 6 only in 11, and dimension 7 is not requested.
        exec("INSERT INTO T_LCS_COSTSTRUENTRY VALUES (1, 10, 1, 5, TRUE), (2, 11, 1, 5, FALSE),"
                + " (3, 11, 2, 6, FALSE), (4, 12, 1, 7, FALSE)");
        exec("INSERT INTO T_LCS_COSTSTRU VALUES (10, 's10'), (11, 's11'), (12, 's12')");
        exec("INSERT INTO T_LCS_COSTADAPTION VALUES (20, 'a20', 10), (21, 'a21', 10), (22, 'a22', 11),"
                + " (23, 'a23', 12)");

        // Keys are dimension ids as strings; the set comparison leaves the order within each list
        // open.
        Map<String, List<Long>> struIds = CostBasaDataHelper.getRefencedCostStruIds(Arrays.asList(5L, 6L));
        assertEquals(2, struIds.size());
        assertEquals(new HashSet<>(Arrays.asList(10L, 11L)), new HashSet<>(struIds.get("5")));
        assertEquals(Arrays.asList(11L), struIds.get("6"));

        // Adapters are grouped by their structure id, so structure 12 is left out when it is not
        // requested.
        Map<String, List<Long>> adaptionIds = CostBasaDataHelper.getRefencedCostAdaptionIds(Arrays.asList(10L, 11L));
        assertEquals(2, adaptionIds.size());
        assertEquals(new HashSet<>(Arrays.asList(20L, 21L)), new HashSet<>(adaptionIds.get("10")));
        assertEquals(Arrays.asList(22L), adaptionIds.get("11"));

        // With the table gone, the query fails, and the helper reports the failure as KDException
        // whose message names the missing table.
        exec("DROP TABLE T_LCS_COSTSTRUENTRY");
        try {
            CostBasaDataHelper.getRefencedCostStruIds(Arrays.asList(5L));
            fail("KDException expected");
        } catch (KDException expected) {
            assertTrue(expected.getMessage().contains("T_LCS_COSTSTRUENTRY"));
        }
    }

    private static List<Long> ids(DynamicObject[] objects) {
        return Arrays.stream(objects).map(object -> object.getLong("id")).collect(Collectors.toList());
    }
}
