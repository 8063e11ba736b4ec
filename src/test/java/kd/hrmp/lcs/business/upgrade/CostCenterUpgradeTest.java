/*
 * Tests the copying of cost centers and their language rows from T_HBSS_COSTCENTER into the module
 * tables, through CostCenterUpgradeService and the scheduled CostCenterUpdateTask. setUp inserts
 * three source rows, CC2 a child of CC1, and two language rows of CC1; row 3 already exists in the
 * target under another name. The service copies only rows missing from the target, and a failing
 * language insert undoes the cost center inserts. The task disables its schedule after a
 * successful run.
 */
package kd.hrmp.lcs.business.upgrade;

import static kd.hrmp.lcs.business.TestDb.exec;
import static kd.hrmp.lcs.business.TestDb.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashMap;

import org.junit.Before;
import org.junit.Test;

import kd.bos.context.RequestContext;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.UpgradeResult;
import kd.hrmp.lcs.business.TestDb;

public class CostCenterUpgradeTest {

    /**
     * Source and target share this column layout; the five placeholders take id, number, name,
     * parent id and one more per-row value.
     */
    private static final String INSERT = "INSERT INTO %s VALUES (?, ?, ?, 'S', 'desc', 'eng', 'C', '1', 3, 10,"
            + " ?, 7, TIMESTAMP '2026-01-02 03:04:05', 8, TIMESTAMP '2026-02-03 04:05:06', 9,"
            + " TIMESTAMP '2026-03-04 05:06:07', '0', ?, 11, 12, '5')";

    @Before
    public void setUp() {
        TestDb.reset();
        exec(String.format(INSERT, "T_HBSS_COSTCENTER"), 1L, "CC1", "one", null, 1L);
        exec(String.format(INSERT, "T_HBSS_COSTCENTER"), 2L, "CC2", "two", 1L, 2L);
        exec(String.format(INSERT, "T_HBSS_COSTCENTER"), 3L, "CC3", "three", null, 3L);
        exec(String.format(INSERT, "T_LCS_COSTCENTER"), 3L, "CC3", "three kept", null, 3L);
        exec("INSERT INTO T_HBSS_COSTCENTER_L VALUES ('L1', 1, 'zh_CN', '一', '一', '一')");
        exec("INSERT INTO T_HBSS_COSTCENTER_L VALUES ('L2', 1, 'en_US', 'one', 'one', 'one')");
    }

    @Test
    public void migrationCopiesMissingRowsWithAllColumnsAndRerunCopiesNothing() {
        UpgradeResult result = new CostCenterUpgradeService().afterExecuteSqlWithResult();

        assertTrue(result.isSuccess());
        assertNotNull(result.getLog());
        assertEquals("3", value("SELECT COUNT(*) V FROM T_LCS_COSTCENTER"));
        // EXCEPT compares whole rows, so a count of 0 means rows 1 and 2 arrived with every column
        // equal.
        assertEquals("0", value("SELECT COUNT(*) V FROM (SELECT * FROM T_HBSS_COSTCENTER WHERE FID < 3"
                + " EXCEPT SELECT * FROM T_LCS_COSTCENTER)"));
        // The row already present in the target is not overwritten by the source row with the same
        // id.
        assertEquals("three kept", value("SELECT FNAME V FROM T_LCS_COSTCENTER WHERE FID = 3"));
        assertEquals("0", value("SELECT COUNT(*) V FROM (SELECT * FROM T_HBSS_COSTCENTER_L"
                + " EXCEPT SELECT * FROM T_LCS_COSTCENTER_L)"));

        // A second run finds nothing missing and copies nothing, so both counts stay as they were.
        assertTrue(new CostCenterUpgradeService().afterExecuteSqlWithResult().isSuccess());
        assertEquals("3", value("SELECT COUNT(*) V FROM T_LCS_COSTCENTER"));
        assertEquals("2", value("SELECT COUNT(*) V FROM T_LCS_COSTCENTER_L"));
    }

    @Test
    public void failedLanguageInsertRollsBackTheCostCenters() {
        // Without the language table, the language insert fails after the cost center inserts. The
        // service throws KDException, and the count of 1 shows those inserts were undone.
        exec("DROP TABLE T_LCS_COSTCENTER_L");
        try {
            new CostCenterUpgradeService().afterExecuteSqlWithResult();
            fail("KDException expected");
        } catch (KDException expected) {
            assertEquals("1", value("SELECT COUNT(*) V FROM T_LCS_COSTCENTER"));
        }
    }

    @Test
    public void taskDisablesTheScheduleFoundByNumber() {
        // The schedule's id is changed while its number stays, so the task must locate it by
        // number.
        exec("UPDATE T_SCH_SCHEDULE SET FID = 'SCH-1'");

        new CostCenterUpdateTask().execute(new RequestContext(), new HashMap<>());

        assertEquals("2", value("SELECT COUNT(*) V FROM T_LCS_COSTCENTER_L"));
        // Status '0' marks the schedule disabled once the migration has copied the language rows.
        assertEquals("0", value("SELECT FSTATUS V FROM T_SCH_SCHEDULE WHERE FID = 'SCH-1'"));
    }

    @Test
    public void taskEndsWithoutThrowingWhenMigrationFailsOrScheduleIsMissing() {
        // The migration fails, but the task ends without throwing and leaves the schedule status
        // at '1'.
        exec("DROP TABLE T_LCS_COSTCENTER_L");
        new CostCenterUpdateTask().execute(new RequestContext(), new HashMap<>());
        assertEquals("1", value("SELECT FSTATUS V FROM T_SCH_SCHEDULE"));

        TestDb.reset();
        exec(String.format(INSERT, "T_HBSS_COSTCENTER"), 1L, "CC1", "one", null, 1L);
        // With no schedule under the expected number, the migration still runs and copies CC1, and
        // the existing schedule stays untouched.
        exec("UPDATE T_SCH_SCHEDULE SET FNUMBER = 'other'");
        new CostCenterUpdateTask().execute(new RequestContext(), new HashMap<>());
        assertEquals("1", value("SELECT COUNT(*) V FROM T_LCS_COSTCENTER"));
        assertEquals("1", value("SELECT FSTATUS V FROM T_SCH_SCHEDULE"));
    }
}
