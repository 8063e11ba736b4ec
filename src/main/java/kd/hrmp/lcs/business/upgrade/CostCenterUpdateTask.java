/*
 * Scheduled task that runs the cost center migration and then disables the schedule whose number
 * is "lcs_costcenterupdatesch_SKDP_S", so the job does not keep repeating once it has succeeded.
 * Every exception from the migration or the schedule steps is logged and swallowed, so execute
 * itself returns normally.
 */
package kd.hrmp.lcs.business.upgrade;

import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.exception.KDException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.api.ScheduleManager;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.service.ServiceFactory;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class CostCenterUpdateTask extends AbstractTask {
    private static final Log logger = LogFactory.getLog(CostCenterUpdateTask.class);

    @Override
    public void execute(RequestContext requestContext, Map<String, Object> map) throws KDException {
        logger.info("CostCenterUpdateTask is Started!");
        try{
            //数据迁移
            CostCenterUpgradeService costCenterUpgradeService = new CostCenterUpgradeService();
            // If the migration throws, the disable step is skipped and the schedule stays active,
            // so a later run tries again; the migration copies only rows that are still missing.
            costCenterUpgradeService.afterExecuteSqlWithResult();

            HRBaseServiceHelper helper = new HRBaseServiceHelper("sch_schedule");
            // If no schedule matches, schedule is null; the exception from getString is caught and
            // logged below, and the schedule stays enabled.
            DynamicObject schedule = helper.queryOne("id,status", new QFilter[]{new QFilter("number", "=", "lcs_costcenterupdatesch_SKDP_S")});
            String scheduleId = schedule.getString("id");

            ScheduleManager scheduleManager = (ScheduleManager) ServiceFactory.getService(ScheduleManager.class);
            //迁移完成后停用调度计划
            scheduleManager.disableSchedule(scheduleId);
        }catch (Exception e){
            logger.error("CostCenterUpdateTask is Error!",e);
        }
        logger.info("CostCenterUpdateTask is End!");
    }
}
