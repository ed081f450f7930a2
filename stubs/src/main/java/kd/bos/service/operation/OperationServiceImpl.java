// Stand-in for the host platform: runs an entity operation on data objects without a form: a validation kind
// (save_validate) checks the entity's must-input fields, save stores the objects; each error names its row's pk.
// "KIND opservice:CLASS" runs the module's service of the operation first (see kd.bos.standin.Operations).
package kd.bos.service.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.property.FieldProp;
import kd.bos.standin.Host;
import kd.bos.standin.Meta;
import kd.bos.standin.Operations;
import kd.bos.standin.Store;

public class OperationServiceImpl {

    public OperationResult localInvokeOperation(String operationKey, DynamicObject[] dataEntities, OperateOption option) {
        OperationResult result = new OperationResult();
        if (dataEntities.length == 0) {
            return result;
        }
        String entity = dataEntities[0].getDynamicObjectType().getName();
        String kind = Meta.exists(entity) ? Meta.form(entity).getOperations().getOrDefault(operationKey, operationKey) : operationKey;
        kind = Operations.runKindService(kind, () -> java.util.Arrays.asList(dataEntities), option, result);
        for (DynamicObject obj : dataEntities) {
            for (IDataEntityProperty p : obj.getDynamicObjectType().getProperties()) {
                Object v = obj.get(p);
                if (p instanceof FieldProp && ((FieldProp) p).isMustInput() && (v == null || "".equals(v))) {
                    result.addErrorInfo(new OperateErrorInfo("mustinput", "“" + Host.text(p.getDisplayName()) + "”不能为空。",
                            obj.getPkValue()));
                }
            }
        }
        if (result.isSuccess() && "save".equals(kind)) {
            Store.get().save(dataEntities);
            for (DynamicObject obj : dataEntities) {
                result.getSuccessPkIds().add(obj.getPkValue());
            }
        }
        return result;
    }
}
