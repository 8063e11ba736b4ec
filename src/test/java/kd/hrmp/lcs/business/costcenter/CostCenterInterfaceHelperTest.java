/*
 * Tests CostCenterInterfaceHelper.saveCostCenters, which takes a map with a "data" list of records
 * and answers each record with success and message. setUp adds organisations 1 and 2 and cost
 * centers CC1 (id 11) and CC2 (id 12) under organisation 1. Records use operate "1" to add and "2"
 * to update a row matched by organisation and number; any other value is refused. The save helper
 * asserts that the call as a whole succeeded and returns the answered records.
 */
package kd.hrmp.lcs.business.costcenter;

import static kd.hrmp.lcs.business.TestDb.exec;
import static kd.hrmp.lcs.business.TestDb.value;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;

import kd.hrmp.lcs.business.TestDb;

public class CostCenterInterfaceHelperTest {

    @Before
    public void setUp() {
        TestDb.reset();
        exec("INSERT INTO T_ORG_ORG VALUES (1, 'O1', 'org one'), (2, 'O2', 'org two')");
        exec("INSERT INTO T_LCS_COSTCENTER (FID, FNUMBER, FNAME, FCREATEORGID, FENABLE)"
                + " VALUES (11, 'CC1', 'one', 1, '1'), (12, 'CC2', 'two', 1, '1')");
    }

    @Test
    public void batchAddsAndUpdatesCostCenters() {
        // A1 gets no parent. B1's parent number CC1 resolves to id 11, and its organisation 2 is
        // kept. C1 keeps the supplied id 500. The update renames CC2 and attaches it to CC1.
        List<Map<String, Object>> data = save(
                record("operate", "1", "number", "A1", "name", "a", "org", 1),
                record("operate", "1", "number", "B1", "name", "b", "org", 2, "parent", "CC1"),
                record("operate", "1", "number", "C1", "name", "c", "org", 1, "id", 500L),
                record("operate", "2", "number", "CC2", "name", "renamed", "org", 1, "parent", "CC1"));

        data.forEach(record -> assertEquals(record.toString(), Boolean.TRUE, record.get("success")));
        // A newly added record is stored enabled ('1') and, without a parent given, with a null
        // parent.
        assertEquals("a|1|1", value("SELECT FNAME || '|' || FCREATEORGID || '|' || FENABLE V"
                + " FROM T_LCS_COSTCENTER WHERE FNUMBER = 'A1' AND FPARENTID IS NULL"));
        assertEquals("2|11", value("SELECT FCREATEORGID || '|' || FPARENTID V FROM T_LCS_COSTCENTER WHERE FNUMBER = 'B1'"));
        assertEquals("500", value("SELECT FID V FROM T_LCS_COSTCENTER WHERE FNUMBER = 'C1'"));
        assertEquals("renamed|11", value("SELECT FNAME || '|' || FPARENTID V FROM T_LCS_COSTCENTER WHERE FID = 12"));
    }

    @Test
    public void eachFailedCheckAnswersItsMessageAndOnlyPassedRecordsAreSaved() {
        // Each record trips one check in order. The first D1 passes, and the second conflicts with
        // it within the same batch rather than with the table.
        List<Map<String, Object>> data = save(
                record(),
                record("operate", "1", "number", "N1", "name", String.join("", Collections.nCopies(101, "x")), "org", 1),
                record("operate", "1", "number", "N2", "name", "n", "org", 99),
                record("operate", "1", "number", "N3", "name", "n", "org", 1, "parent", "NOPE"),
                record("operate", "1", "number", "CC1", "name", "n", "org", 1, "parent", "CC1"),
                record("operate", "1", "number", "CC2", "name", "n", "org", 1),
                record("operate", "1", "number", "D1", "name", "d", "org", 1),
                record("operate", "1", "number", "D1", "name", "d", "org", 1),
                record("operate", "1", "number", "E1", "name", "e", "org", 1, "id", 11L),
                record("operate", "2", "number", "CC2", "name", "n", "org", 2),
                record("operate", "3", "number", "G1", "name", "g", "org", 1));

        // The messages follow record order, with null meaning success. They are: empty record,
        // 101-character name, organisation 99, parent NOPE, CC1 as its own parent, existing CC2,
        // the first D1 passing, the duplicate D1, id 11 taken, CC2 not found under organisation 2,
        // and operate "3".
        String[] messages = {"字段【operate,number,name,org】必填。", "字段【name】超长。", "人力成本管理组织不存在。",
            "上级成本中心不存在。", "上级成本中心不允许是当前数据本身。", "编码“CC2”已存在。", null, "编码“D1”已存在。",
            "主键已存在。", "无法根据“人力成本管理组织”与“编码”匹配到唯一数据。", "操作类型“operate”不正确。"};
        for (int i = 0; i < messages.length; i++) {
            assertEquals(messages[i], data.get(i).get("message"));
            assertEquals(messages[i] == null, data.get(i).get("success"));
        }
        // Only D1 was added, and the failed update left CC2's name unchanged.
        assertEquals("CC1,CC2,D1", value("SELECT LISTAGG(FNUMBER, ',') WITHIN GROUP (ORDER BY FNUMBER) V"
                + " FROM T_LCS_COSTCENTER"));
        assertEquals("two", value("SELECT FNAME V FROM T_LCS_COSTCENTER WHERE FID = 12"));
    }

    @Test
    public void emptyMissingOrOversizedDataFailsTheWholeCall() {
        // Missing and empty data both answer "data is empty!". success is read back from param
        // itself, so the result is written into the request map.
        Map<String, Object> param = new HashMap<>();
        assertEquals("data is empty!", new CostCenterInterfaceHelper().saveCostCenters(param).get("message"));
        param.put("data", new ArrayList<>());
        assertEquals("data is empty!", new CostCenterInterfaceHelper().saveCostCenters(param).get("message"));
        assertEquals(Boolean.FALSE, param.get("success"));

        // 10001 records, one over the limit, fail before any record is checked, so no record gets
        // a message.
        param.put("data", new ArrayList<>(Collections.nCopies(10001, record())));
        assertEquals("data size over 10000", new CostCenterInterfaceHelper().saveCostCenters(param).get("message"));
        assertNull(((List<Map<String, Object>>) param.get("data")).get(0).get("message"));
    }

    @Test
    public void refusedRowRollsBackTheWholeBatch() {
        // F1 and the update both pass the checks, but the 51-character simplename makes the save
        // fail. Both records then answer the same save error, and F1's insert is undone too, while
        // G1 keeps its own check message.
        List<Map<String, Object>> data = save(
                record("operate", "1", "number", "F1", "name", "f", "org", 1),
                record("operate", "2", "number", "CC2", "name", "renamed", "org", 1,
                        "simplename", String.join("", Collections.nCopies(51, "s"))),
                record("operate", "3", "number", "G1", "name", "g", "org", 1));

        for (Map<String, Object> record : data.subList(0, 2)) {
            assertEquals(Boolean.FALSE, record.get("success"));
            assertEquals("save costCenter error", record.get("message"));
        }
        assertEquals("操作类型“operate”不正确。", data.get(2).get("message"));
        // Only the two setup rows remain, and CC2 keeps its old name.
        assertEquals("2", value("SELECT COUNT(*) V FROM T_LCS_COSTCENTER"));
        assertEquals("two", value("SELECT FNAME V FROM T_LCS_COSTCENTER WHERE FID = 12"));
    }

    @SafeVarargs
    private static List<Map<String, Object>> save(Map<String, Object>... records) {
        Map<String, Object> param = new HashMap<>();
        param.put("data", new ArrayList<>(Arrays.asList(records)));
        Map<String, Object> answer = new CostCenterInterfaceHelper().saveCostCenters(param);
        assertEquals(Boolean.TRUE, answer.get("success"));
        return (List<Map<String, Object>>) answer.get("data");
    }

    /**
     * Arguments alternate key and value; an odd count would index past the end of the array.
     */
    private static Map<String, Object> record(Object... keyValues) {
        Map<String, Object> record = new HashMap<>();
        for (int i = 0; i < keyValues.length; i += 2) {
            record.put((String) keyValues[i], keyValues[i + 1]);
        }
        return record;
    }
}
