package kd.sdk.swc.hpdi.common.events.bizdatabill;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * What an extension of the business-data bill's entry grid gets after the standard columns are built, and what it
 * gives back: new fields (datatype, addAfterKey and the column params), changes of the standard columns, extra
 * select fields, template columns to hide, a template warning and column annotations.
 */
public class AfterAddFieldContainerEvent implements Serializable {
    private static final long serialVersionUID = 1L;
    private Map<String, Object> customParams = new HashMap<>(16);
    private List<Map<String, Object>> stdFieldParamMaps = new ArrayList<>(10);
    private final List<Map<String, Object>> fieldParamMaps = new ArrayList<>(10);
    private final List<String> selectProps = new ArrayList<>(10);
    private final Set<String> hideFields = new HashSet<>(16);
    private String templateWarningInfo;
    private Map<String, String> fieldAnnotation = new HashMap<>(16);

    public void setCustomParams(Map<String, Object> customParams) {
        this.customParams = customParams;
    }

    public List<Map<String, Object>> getStdFieldParamMaps() {
        return stdFieldParamMaps;
    }

    public void setStdFieldParamMaps(List<Map<String, Object>> stdFieldParamMaps) {
        this.stdFieldParamMaps = stdFieldParamMaps;
    }

    public List<Map<String, Object>> getFieldParamMaps() {
        return fieldParamMaps;
    }

    public List<String> getSelectProps() {
        return selectProps;
    }

    public Set<String> getHideFields() {
        return hideFields;
    }

    public String getTemplateWarningInfo() {
        return templateWarningInfo;
    }

    public void setTemplateWarningInfo(String templateWarningInfo) {
        this.templateWarningInfo = templateWarningInfo;
    }

    public Map<String, String> getFieldAnnotation() {
        return fieldAnnotation;
    }

    public void setFieldAnnotation(Map<String, String> fieldAnnotation) {
        this.fieldAnnotation = fieldAnnotation;
    }
}
