// Stand-in for the neighbouring module kd.swc.hsbp: the configuration of an entry import and its template: how
// the file is read (Partial: only checked for a data row; Complete: every row), header height, row limits, file
// name, captions, warning text, field notes and fields not required.
package kd.swc.hsbp.business.export.entity;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ImportConfig implements Serializable {
    public enum ImportType {
        Partial, Complete
    }

    private ImportType importType = ImportType.Partial;
    private int headHeight;
    private int maxRowCount = 10000;
    private int rowCount;
    private String templateFileName;
    private String templateCaption;
    private String modelName;
    private String templateWarningInfo = "";
    private Map<String, String> fieldAnnotation = new HashMap<>();
    private Set<String> notMustInputFields = new HashSet<>();

    public ImportType getImportType() {
        return importType;
    }

    public void setImportType(ImportType importType) {
        this.importType = importType;
    }

    public int getHeadHeight() {
        return headHeight;
    }

    public void setHeadHeight(int headHeight) {
        this.headHeight = headHeight;
    }

    public int getMaxRowCount() {
        return maxRowCount;
    }

    public void setMaxRowCount(int maxRowCount) {
        this.maxRowCount = maxRowCount;
    }

    /** Rows written into the template so far. */
    public int getRowCount() {
        return rowCount;
    }

    public void setRowCount(int rowCount) {
        this.rowCount = rowCount;
    }

    public String getTemplateFileName() {
        return templateFileName;
    }

    public void setTemplateFileName(String templateFileName) {
        this.templateFileName = templateFileName;
    }

    public String getTemplateCaption() {
        return templateCaption;
    }

    public void setTemplateCaption(String templateCaption) {
        this.templateCaption = templateCaption;
    }

    public void setModelName(String modelName) {
        this.modelName = modelName;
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

    public Set<String> getNotMustInputFields() {
        return notMustInputFields;
    }

    public void setNotMustInputFields(Set<String> notMustInputFields) {
        this.notMustInputFields = notMustInputFields == null ? new HashSet<>() : notMustInputFields;
    }
}
