/*
 * Builds the modal revise-detail pop-up for one revision. It first checks that the revised record
 * exists in the entity given at construction and that the revision detail exists. It then passes
 * the detail's reason and description, plus the caller's reviseType, to the form as one JSON
 * custom parameter.
 */
package kd.swc.hpdi.business.service.impl;

import java.util.Map;
import java.util.Optional;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hpdi.business.service.IShowReviseDetailService;

/**
 * Revise detail of one information-item entity: the single-employee revise detail pop-up
 * (hpdi_empsinglerevisedetail) with the revision's reason and description, which the revision detail
 * (hrpi_revisedetail, by reviseDetId) keeps for a record of any information item.
 */
public class ShowReviseDetailService implements IShowReviseDetailService {

    private static final String FORM_REVISE_DETAIL = "hpdi_empsinglerevisedetail";

    private static final String REVISE_DETAIL = "hrpi_revisedetail";

    private final String entityNumber;

    public ShowReviseDetailService(String entityNumber) {
        this.entityNumber = entityNumber;
    }

    @Override
    public Optional<FormShowParameter> showSingle(Map<String, Object> params) {
        // reviseAfterId must be present and numeric; a missing key fails here with a
        // NullPointerException before any query.
        long reviseAfterId = ((Number) params.get("reviseAfterId")).longValue();
        DynamicObject after = BusinessDataServiceHelper.loadSingle(entityNumber, "id",
                new QFilter[]{new QFilter("id", "=", reviseAfterId)});
        DynamicObject revision = BusinessDataServiceHelper.loadSingle(REVISE_DETAIL, "id,revisereason,revisedesc",
                new QFilter[]{new QFilter("id", "=", params.get("reviseDetId"))});
        // If either record is absent, the result is empty and no form is built.
        if (after == null || revision == null) {
            return Optional.empty();
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(FORM_REVISE_DETAIL);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        JSONObject billData = new JSONObject();
        billData.put("reviseReason", revision.getString("revisereason"));
        billData.put("reviseDesc", revision.getString("revisedesc"));
        billData.put("reviseType", params.get("reviseType"));
        // The form receives all three values as a single JSON string under billData, keyed
        // reviseReason, reviseDesc and reviseType.
        parameter.setCustomParam("billData", billData.toJSONString());
        return Optional.of(parameter);
    }
}
