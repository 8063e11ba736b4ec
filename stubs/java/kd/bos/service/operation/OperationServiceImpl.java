// Stand-in for the host platform: runs an operation on data objects; the stand-in knows "save".
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.exception.KDException;
import kd.hr.hbp.business.servicehelper.HRBaseServiceHelper;

public class OperationServiceImpl {

    /**
     * "save" writes the objects as {@link HRBaseServiceHelper#update} does; when the database
     * refuses a row, the result fails with the database's message.
     */
    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities,
            OperateOption option) {
        OperationResult result = new OperationResult();
        if (!"save".equals(operationKey)) {
            result.setSuccess(false);
            result.setMessage("operation " + operationKey + " is not supported");
            return result;
        }
        String entityName = dataEntities[0].getDataEntityType().getName();
        try {
            new HRBaseServiceHelper(entityName).update(dataEntities);
        } catch (KDException e) {
            String error = e.getMessage();
            result.setSuccess(false);
            result.setMessage("save of " + entityName + " failed: ");
            result.getAllErrorOrValidateInfo().add(() -> error);
        }
        return result;
    }
}
