/*
 * Copies cost center rows, and then their language rows, from the T_HBSS_COSTCENTER tables into
 * the T_LCS_COSTCENTER tables on the "hmp" route, within one transaction handle. Each copy reads
 * only source rows whose key is absent from the target, buffers them as parameter arrays and
 * inserts them in one batch, so a repeat run adds only rows that are still missing. Any failure
 * marks the transaction for rollback and is rethrown as a KDException; on success an UpgradeResult
 * with a log message is returned.
 */
package kd.hrmp.lcs.business.upgrade;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.BosErrorCode;
import kd.bos.exception.KDException;
import kd.bos.service.upgrade.UpgradeResult;
import kd.bos.util.CollectionUtils;

public class CostCenterUpgradeService {

    /**
     * The anti-join, a LEFT JOIN with TLC.FID IS NULL, keeps only cost centers whose FID is not
     * yet in T_LCS_COSTCENTER.
     */
    private static final String SELECT_SQL = "SELECT THC.FID, THC.FNUMBER, THC.FCREATEORGID, THC.FSTATUS, THC.FENABLE, THC.FCREATORID, THC.FENGLISHNAME, " +
            "THC.FINDEX, THC.FCREATETIME, THC.FMODIFIERID,THC.FMODIFYTIME, THC.FDISABLERID, THC.FDISABLEDATE, THC.FISSYSPRESET, " +
            "THC.FMASTERID, THC.FORGID, THC.FUSEORGID, THC.FCTRLSTRATEGY, THC.FNAME, THC.FSIMPLENAME,THC.FDESCRIPTION, THC.FPARENTID " +
            "FROM T_HBSS_COSTCENTER THC LEFT JOIN T_LCS_COSTCENTER TLC ON THC.FID = TLC.FID  WHERE TLC.FID IS NULL";

    /**
     * This column order sets the order of each parameter array built in afterExecuteSqlWithResult.
     */
    private static final String INSERT_SQL = "INSERT INTO T_LCS_COSTCENTER" +
            "(FID, FNUMBER, FCREATEORGID, FSTATUS, FENABLE, FCREATORID, FENGLISHNAME, FINDEX, FCREATETIME, FMODIFIERID, FMODIFYTIME, FDISABLERID, FDISABLEDATE, FISSYSPRESET, FMASTERID, FORGID, FUSEORGID, FCTRLSTRATEGY, FNAME, FSIMPLENAME, FDESCRIPTION, FPARENTID) " +
            "VALUES(?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?) ";

    /**
     * Language rows are matched on FPKID, so each locale row is copied once, whether or not its
     * cost center was copied in this run.
     */
    private static final String SELECT_LANGUAGE_SQL = "SELECT THC.FPKID, THC.FID, THC.FLOCALEID, THC.FNAME, THC.FSIMPLENAME, THC.FDESCRIPTION" +
            " FROM T_HBSS_COSTCENTER_L THC LEFT JOIN T_LCS_COSTCENTER_L TLC ON THC.FPKID = TLC.FPKID  WHERE TLC.FPKID IS NULL";

    private static final String INSERT_LANGUAGE_SQL = "INSERT INTO T_LCS_COSTCENTER_L(FPKID, FID, FLOCALEID, FNAME, FSIMPLENAME, FDESCRIPTION)" +
            "VALUES(?,?,?,?,?,?)";

    public UpgradeResult afterExecuteSqlWithResult() {
        UpgradeResult result  = new UpgradeResult();
        // Both batch inserts run under this handle, so marking it for rollback below also covers
        // cost center rows that were inserted before a failure in the language copy.
        TXHandle txHandle = TX.required();
        try{
            List<Object[]> paramList = new ArrayList<>(10);
            // All missing rows are buffered in memory before the batch insert, and
            // try-with-resources closes the dataset before any writing starts.
            try(final DataSet dataSet = DB.queryDataSet("queryCostcenter", new DBRoute("hmp"), SELECT_SQL, new Object[0])){
                while (dataSet.hasNext()){
                    Row row = dataSet.next();
                    // Array positions must follow the column list in INSERT_SQL, e.g. position 8
                    // is FINDEX read as an Integer and position 9 is FCREATETIME read as a date.
                    paramList.add(new Object[]{
                            row.getLong("FID"),
                            row.getString("FNUMBER"),
                            row.getLong("FCREATEORGID"),
                            row.getString("FSTATUS"),
                            row.getString("FENABLE"),
                            row.getLong("FCREATORID"),
                            row.getString("FENGLISHNAME"),
                            row.getInteger("FINDEX"),
                            row.getDate("FCREATETIME"),
                            row.getLong("FMODIFIERID"),
                            row.getDate("FMODIFYTIME"),
                            row.getLong("FDISABLERID"),
                            row.getDate("FDISABLEDATE"),
                            row.getString("FISSYSPRESET"),
                            row.getLong("FMASTERID"),
                            row.getLong("FORGID"),
                            row.getLong("FUSEORGID"),
                            row.getString("FCTRLSTRATEGY"),
                            row.getString("FNAME"),
                            row.getString("FSIMPLENAME"),
                            row.getString("FDESCRIPTION"),
                            row.getLong("FPARENTID")
                    });
                }
            }
            // The batch is skipped when no rows are missing, so the insert never runs with an
            // empty parameter list.
            if (CollectionUtils.isNotEmpty(paramList)){
                DB.executeBatch(new DBRoute("hmp"),INSERT_SQL,paramList);
            }

            List<Object[]> paramLanguageList = new ArrayList<>(10);
            try(final DataSet dataSet = DB.queryDataSet("queryCostcenterLanguage", new DBRoute("hmp"), SELECT_LANGUAGE_SQL, new Object[0])){
                while (dataSet.hasNext()){
                    Row row = dataSet.next();
                    // FPKID is read as a string and FID as a long, in the column order of
                    // INSERT_LANGUAGE_SQL.
                    paramLanguageList.add(new Object[]{row.getString("FPKID"),row.getLong("FID"),row.getString("FLOCALEID"),
                            row.getString("FNAME"),row.getString("FSIMPLENAME"),row.getString("FDESCRIPTION")});
                }
            }
            if (CollectionUtils.isNotEmpty(paramLanguageList)){
                DB.executeBatch(new DBRoute("hmp"),INSERT_LANGUAGE_SQL,paramLanguageList);
            }

            result.setLog(ResManager.loadKDString("人力成本中心数据迁徙升级执行完毕。",
                    "CostCenterUpgradeService_0", "hrmp-lcs-business", new Object[0]));
            result.setSuccess(true);
            result.setEl("warning");
        } catch (Exception e){
            result.setErrorInfo(e.getMessage());
            result.setSuccess(false);
            // Rollback is marked before the rethrow, so partial inserts are not kept; on this path
            // the result is never returned because the exception propagates, and
            // CostCenterUpdateTask catches it.
            txHandle.markRollback();
            throw new KDException(e,
                    BosErrorCode.sQL, new Object[]{String.format(Locale.ROOT, "Error:%s", e.getMessage())});
        } finally {
            // Closing the handle in finally ends the transaction on both the success path and the
            // failure path.
            txHandle.close();
        }

        return result;
    }
}
