package kd.swc.hpdi.business.bizdata.herizonlist;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.common.enums.BizDataStatusEnum;

/**
 * The service of the horizontal record list's status operations: the business data of the records (hpdi_bizdata
 * whose bizdatarecord is a record's id) take the status that the operation gives the records, one nested class
 * per operation.
 */
public class BizDataRecordStatusService implements BiConsumer<List<DynamicObject>, OperationResult> {
    private final String status;

    BizDataRecordStatusService(BizDataStatusEnum status) {
        this.status = status.getCode();
    }

    @Override
    public void accept(List<DynamicObject> records, OperationResult result) {
        List<Object> recordIds = records.stream().map(DynamicObject::getPkValue).collect(Collectors.toList());
        DynamicObject[] bizDatas = HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.loadDynamicObjectArray(
            new QFilter[] {new QFilter("bizdatarecord", QFilter.in, recordIds)});
        for (DynamicObject bizData : bizDatas) {
            bizData.set("bizdatastatus", status);
        }
        HPDIDataServiceHelper.HPDI_BIZDATA_HELPER.save(bizDatas);
    }

    /** calsalary: pushed to salary. */
    public static class CalSalary extends BizDataRecordStatusService {
        public CalSalary() {
            super(BizDataStatusEnum.PUSHED_SALARY);
        }
    }

    /** nocirclerollback: withdrawn. */
    public static class Rollback extends BizDataRecordStatusService {
        public Rollback() {
            super(BizDataStatusEnum.WITHDRAWN);
        }
    }

    /** doabandon: abandoned. */
    public static class Abandon extends BizDataRecordStatusService {
        public Abandon() {
            super(BizDataStatusEnum.DISABLED);
        }
    }
}
