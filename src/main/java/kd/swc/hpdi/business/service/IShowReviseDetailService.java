package kd.swc.hpdi.business.service;

import java.util.Map;
import java.util.Optional;

import kd.bos.form.FormShowParameter;

/**
 * Shows one revision (修订) of an information item: the form that compares the data before and after it.
 */
public interface IShowReviseDetailService {

    /**
     * The form for one revision, from reviseBeforeId, reviseAfterId, reviseBoId, reviseDetId (long)
     * and reviseType (String); empty when the revision's data is not found.
     */
    Optional<FormShowParameter> showSingle(Map<String, Object> params);
}
