/*
 * Fills the person info card from the custom parameters its parent page passed when new data is
 * created. For each of the five QUERY_PARAM keys, a task on a shared static pool builds listInfo
 * arguments, calls hrpi IHRPIPersonSyncService, keeps one version of the answer and stores it in a
 * ConcurrentHashMap under that key. The calling thread waits on every task, and then initShowData
 * copies selected ids into the model. A key with no usable id, an empty answer or a failed call
 * leaves its fields untouched.
 */
package kd.swc.hpdi.formplugin.web.verify;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import kd.bos.context.RequestContext;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.threads.ThreadPools;
import kd.swc.hpdi.business.msgreceive.CollaMsgVerifyBillHelper;
import kd.swc.hsbp.common.util.SWCMServiceUtils;

public class VerifyPersonInfoCardEdit extends AbstractFormPlugin {

    private static final Log LOGGER = LogFactory.getLog(VerifyPersonInfoCardEdit.class);
    /**
     * Static, so every instance of this plugin shares one pool created with size argument 2.
     */
    private static final ExecutorService VERIFY_PERSON_INFO_CARD_EDIT_POOL = ThreadPools.newExecutorService("verifyPersonInfoCardEditPool", 2);
    private static final String PRAM_LABOR_REL_RECORD = "laborRelRecord";
    private static final String PARAM_PER_NON_TS_PROP = "perNonTsProp";
    private static final String PARAM_EMP_POS_ORG_REL = "empPosOrgRel";
    private static final String PARAM_EMP_JOB_REL = "empJobRel";
    private static final String PARAM_EMPLOYEE = "employee";

    /**
     * Each key selects an argument builder in getInputParam and a slot in the result map.
     */
    private static final List<String> QUERY_PARAM = Arrays.asList(PRAM_LABOR_REL_RECORD, PARAM_PER_NON_TS_PROP, PARAM_EMP_POS_ORG_REL, PARAM_EMP_JOB_REL, PARAM_EMPLOYEE);

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        Map<String, Object> customParams = this.getView().getFormShowParameter().getCustomParams();
        if (CollectionUtils.isEmpty(customParams)) {
            return;
        }

        // Captured on the calling thread and copied into each task, so that the service call on
        // the pool thread runs under the caller's context.
        RequestContext rc = RequestContext.get();
        // key:QUERY_PARAM  value: 人员属性数据
        Map<String, Map<String, Object>> personInfo = new ConcurrentHashMap<>(16);

        List<CompletableFuture> futures = new ArrayList<>(10);
        for (String param : QUERY_PARAM) {
            futures.add(CompletableFuture.runAsync(() -> {
                RequestContext.copyAndSet(rc);
                Object[] inputParam = getInputParam(param, customParams);
                // A null argument array means the needed id was missing or zero, so nothing is
                // stored for this key.
                if (inputParam == null) {
                    return;
                }

                try {
                    Map<String, Object> currentVersion = getCurrentVersion((List<Map<String, Object>>) SWCMServiceUtils.invokeHRMPService("hrpi", "IHRPIPersonSyncService", "listInfo", inputParam));
                    personInfo.put(param, currentVersion);
                } catch (Exception ex) {
                    LOGGER.info("[verify] request hrpi.IHRPIPersonSyncService.listInfo error, param = {}", inputParam, ex);
                }
            }, VERIFY_PERSON_INFO_CARD_EDIT_POOL));
        }

        CompletableFuture.allOf(futures.toArray(new CompletableFuture[0]));
        // join blocks until each task ends. The tasks catch their service errors, so this normally
        // returns with personInfo complete before initShowData reads it.
        futures.stream()
                .map(CompletableFuture::join)
                .collect(Collectors.toList());

        initShowData(personInfo);
    }

    /**
     * 获取参数
     */
    private Object[] getInputParam(String param, Map<String, Object> customParams) {
        // Each builder returns a four-slot array that starts with the hrpi entity number, or null
        // when its id is missing; unknown keys also yield null.
        switch (param) {
            case PARAM_EMP_JOB_REL:
                return getEmpJobRelData(customParams);
            case PARAM_EMPLOYEE:
                return getEmployeeData(customParams);
            case PARAM_PER_NON_TS_PROP:
                return getPersonNonTimeSeqData(customParams);
            case PRAM_LABOR_REL_RECORD:
                return getLaborRelRecordData(customParams);
            case PARAM_EMP_POS_ORG_REL:
                return getEmpPosOrgRelData(customParams);
            default:
                break;
        }
        return null;
    }

    /**
     * 获取任职经历
     */
    private Object[] getEmpJobRelData(Map<String, Object> customParams)  {
        // This query and the labor relation record query both use employeeId.
        Long employeeId = parseToLong(customParams.get("employeeId"));
        if (employeeId == null || employeeId == 0L) {
            return null;
        }

        return new Object[]{"hrpi_empjobrel", null, null, employeeId};
    }

    /**
     * 初始化显示数据
     */
    private void initShowData(Map<String, Map<String, Object>> personInfo) {
        // Returns before beginInit when nothing was loaded, so every beginInit is matched by
        // endInit.
        IDataModel model = this.getModel();
        if (CollectionUtils.isEmpty(personInfo)) {
            return;
        }

        model.beginInit();

        Map<String, Object> employee = personInfo.get(PARAM_EMPLOYEE);
        Map<String, Object> laborRelRecord = personInfo.get(PRAM_LABOR_REL_RECORD);
        if (!CollectionUtils.isEmpty(laborRelRecord)) {
            // 法人实体
            model.setValue("lawentity", laborRelRecord.get("lawentity_id"));
        }

        Map<String, Object> perNonTsProp = personInfo.get(PARAM_PER_NON_TS_PROP);
        if (!CollectionUtils.isEmpty(perNonTsProp)) {
            // 国籍/地区
            model.setValue("nationality", perNonTsProp.get("nationality_id"));
        }

        Map<String, Object> empPosOrgRel = personInfo.get(PARAM_EMP_POS_ORG_REL);
        if (!CollectionUtils.isEmpty(empPosOrgRel)) {
            // 岗位
            model.setValue("job", empPosOrgRel.get("job_id"));
        }

        Map<String, Object> empJobRel = personInfo.get(PARAM_EMP_JOB_REL);
        if (!CollectionUtils.isEmpty(empJobRel)) {
            // 职位等级
            model.setValue("joblevel", empJobRel.get("joblevel_id"));
            // 职位级别
            model.setValue("jobgrade", empJobRel.get("jobgrade_id"));
        }

        if (!CollectionUtils.isEmpty(employee)) {
            model.setValue("enterprise", employee.get("enterprise_id"));
            // The enterprise field is the only one refreshed explicitly with updateView after it
            // is set.
            this.getView().updateView("enterprise");
        }

        model.endInit();
    }

    /**
     * 获取岗位任职关系
     */
    private Object[] getEmpPosOrgRelData(Map<String, Object> customParams)  {
        Long depEmpId = parseToLong(customParams.get("depEmpId"));
        if (depEmpId == null || depEmpId == 0L) {
            return null;
        }

        return new Object[]{"hrpi_empposorgrel", null, null, depEmpId};
    }

    /**
     * 获取当前有效版本
     */
    private Map<String, Object> getCurrentVersion(List<Map<String, Object>> dataList) {
        // Returns the first row whose iscurrentversion is true, else the first row, and an empty
        // map when there are no rows. Example: rows flagged false, true give the second row, and
        // rows flagged false, false give the first. A missing flag counts as false.
        if (CollectionUtils.isEmpty(dataList)) {
            return Collections.emptyMap();
        }

        for (Map<String, Object> objectMap : dataList) {
            Boolean isCurrentVersion = (Boolean) objectMap.get("iscurrentversion");
            if (Boolean.TRUE.equals(isCurrentVersion)) {
                return objectMap;
            }
        }
        return dataList.get(0);
    }

    /**
     * 获取人员非时序属性
     */
    private Object[] getPersonNonTimeSeqData(Map<String, Object> customParams)  {
        Long personId = parseToLong(customParams.get("personId"));
        if (personId == null || personId == 0L) {
            return null;
        }
        return new Object[]{"hrpi_pernontsprop", null, null, personId};
    }

    /**
     * Conversion is delegated to CollaMsgVerifyBillHelper, and callers treat both null and 0 as
     * absent.
     */
    private Long parseToLong(Object data) {
        CollaMsgVerifyBillHelper billHelper = CollaMsgVerifyBillHelper.getInstance();
        return billHelper.parseToLong(data);
    }

    /**
     * 获取劳动关系记录
     */
    private Object[] getLaborRelRecordData(Map<String, Object> customParams)  {
        Long employeeId = parseToLong(customParams.get("employeeId"));
        if (employeeId == null || employeeId == 0L) {
            return null;
        }

        return new Object[]{"hrpi_laborrelrecord", null, null, employeeId};
    }

    /**
     * 获取任职数据
     */
    private Object[] getEmployeeData(Map<String, Object> customParams)  {
        // Unlike the other builders, this one reads the version id employeeVId and places it in
        // the second slot instead of the fourth.
        Long employeeId = parseToLong(customParams.get("employeeVId"));
        if (employeeId == null || employeeId == 0L) {
            return null;
        }
        return new Object[]{"hrpi_employee", employeeId, null, null};
    }
}
