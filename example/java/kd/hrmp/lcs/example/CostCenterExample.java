/*
 * Runs the whole cost center flow from the command line. It loads host data from an SQL script
 * into the database, runs the migration schedule task, and then passes a JSON request file to the
 * cost center save interface. Afterwards it reads back the cost center table and the schedule
 * table. It prints both, together with the interface answer, as one pretty-printed JSON object.
 * The order matters: the script fills the tables the task reads, and the printed tables show the
 * state after both the migration and the save.
 */
package kd.hrmp.lcs.example;

import java.io.FileReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.serializer.SerializerFeature;

import org.h2.tools.RunScript;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.hrmp.lcs.business.costcenter.CostCenterInterfaceHelper;
import kd.hrmp.lcs.business.upgrade.CostCenterUpdateTask;

/**
 * 示例：扮演宿主平台，执行成本中心迁移调度任务，再调用成本中心接口
 *
 */
public class CostCenterExample {

    public static void main(String[] args) throws Exception {
        // Both paths are optional positional arguments, and the defaults are resolved against the
        // working directory; a second argument is read only when a first one is present.
        String dataFile = args.length > 0 ? args[0] : "example/data.sql";
        String requestFile = args.length > 1 ? args[1] : "example/request.json";

        // 宿主数据
        try (Reader reader = new FileReader(dataFile, StandardCharsets.UTF_8)) {
            // Runs every statement of the script against DB.getConnection(); a failing statement
            // ends main with an exception before the task or the interface is reached.
            RunScript.execute(DB.getConnection(), reader);
        }

        // 调度执行迁移任务
        new CostCenterUpdateTask().execute(new RequestContext(), new HashMap<>());

        // 开放接口
        Map<String, Object> request = JSON.parseObject(
                new String(Files.readAllBytes(Paths.get(requestFile)), StandardCharsets.UTF_8));
        // The request is passed exactly as parsed, with the keys the JSON file uses.
        Map<String, Object> answer = new CostCenterInterfaceHelper().saveCostCenters(request);

        // LinkedHashMap keeps the printed keys in insertion order: costCenters, schedule, answer.
        Map<String, Object> output = new LinkedHashMap<>();
        output.put("costCenters", rows("SELECT FID, FNUMBER, FNAME, FCREATEORGID, FPARENTID, FENABLE"
                + " FROM T_LCS_COSTCENTER ORDER BY FNUMBER"));
        // This query has no ORDER BY, so schedule rows print in whatever order the database
        // returns them.
        output.put("schedule", rows("SELECT FID, FNUMBER, FSTATUS FROM T_SCH_SCHEDULE"));
        output.put("answer", answer);
        // WriteMapNullValue keeps keys whose value is null, such as a cost center without
        // FPARENTID, instead of dropping them from the output.
        System.out.println(JSON.toJSONString(output, SerializerFeature.PrettyFormat,
                SerializerFeature.WriteMapNullValue));
    }

    /**
     * Cuts the column names out of the SQL text itself, from after "SELECT " up to the first "
     * FROM", split on ", ". The statement must therefore list plain column names separated by
     * exactly a comma and a space. For the cost center query this yields FID, FNUMBER, FNAME,
     * FCREATEORGID, FPARENTID, FENABLE, and each row becomes a map in that column order.
     */
    private static List<Map<String, Object>> rows(String sql) {
        List<Map<String, Object>> rows = new ArrayList<>();
        String[] columns = sql.substring("SELECT ".length(), sql.indexOf(" FROM")).split(", ");
        // Try-with-resources closes the data set even when reading a row throws.
        try (DataSet dataSet = DB.queryDataSet("example", DBRoute.of("hmp"), sql, new Object[0])) {
            for (Row row : dataSet) {
                Map<String, Object> values = new LinkedHashMap<>();
                for (String column : columns) {
                    // Every value is read as a string, so numbers print as JSON strings and nulls
                    // stay null.
                    values.put(column, row.getString(column));
                }
                rows.add(values);
            }
        }
        return rows;
    }
}
