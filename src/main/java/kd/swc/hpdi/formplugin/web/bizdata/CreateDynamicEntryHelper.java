/*
 * Builds metadata for entry grids created at runtime: the grid appearance, column groups, column
 * appearances with typed field definitions, and matching combo, text and datetime properties. Each
 * column builder starts from createEntryFieldAp, which gives every column the same id and key,
 * update events and centered text, and then attaches its own field type. Every property builder
 * sets dbIgnore, so those properties are not mapped to database columns.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.TextProp;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.DateTimeField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.metadata.form.control.EntryFieldGroupAp;

/**
 * 动态表格控件创建工具类
 *
 */
public class CreateDynamicEntryHelper {
    public static final String DEFAULT_WIDTH = "200px";
    public static final String TEXT_ALIGN_LEFT = "left";
    public static final String TEXT_ALIGN_CENTER = "center";
    public static final String TEXT_ALIGN_RIGHT = "right";
    /**
     * Passed to setLock on text and combo columns only; date and base data columns get no lock
     * here.
     */
    public static final String LOCK_STRING = "submit,audit";

    public static EntryAp createEntryAp(String key) {
        // The grid shows row numbers and selection checkboxes, allows multiple selection and uses
        // 40px rows.
        EntryAp entryAp = new EntryAp();
        entryAp.setKey(key);
        entryAp.setShowSeq(true);
        entryAp.setShowSelChexkbox(true);
        entryAp.setMulti(true);
        entryAp.setRowHeight("40px");
        return entryAp;
    }

    public static EntryFieldGroupAp createEntryFieldGroupAp(String key) {
        EntryFieldGroupAp entryFieldGroupAp = new EntryFieldGroupAp();
        // The key doubles as the group's display name.
        entryFieldGroupAp.setName(new LocaleString(key));
        entryFieldGroupAp.setMerge(true);
        entryFieldGroupAp.setKey(key);
        entryFieldGroupAp.setTextAlign(TEXT_ALIGN_CENTER);
        return entryFieldGroupAp;
    }


    public static EntryFieldAp createTextFieldAp(LocaleString name, String key) {
        EntryFieldAp fieldAp = createEntryFieldAp(name, key);
        TextField textField = new TextField();
        textField.setId(key);
        textField.setKey(key);
        textField.setDefValue(null);
        fieldAp.setField(textField);
        fieldAp.setLock(LOCK_STRING);
        return fieldAp;
    }

    public static EntryFieldAp createDateTimeAp(LocaleString name, String key) {
        EntryFieldAp fieldAp = createEntryFieldAp(name, key);
        DateTimeField dateTimeField = new DateTimeField();
        dateTimeField.setId(key);
        dateTimeField.setKey(key);
        // The field name takes only the name's value in the current locale.
        dateTimeField.setFieldName(name.getLocaleValue());
        dateTimeField.setMustInput(false);
        dateTimeField.setUseRegion(true);
        fieldAp.setField(dateTimeField);
        return fieldAp;
    }

    /**
     * 创建EntryFieldAp
     *
     * @param name
     * @param key
     * @return
     */
    public static EntryFieldAp createEntryFieldAp(LocaleString name, String key) {
        EntryFieldAp fieldAp = new EntryFieldAp();
        // Id and key are the same string, so one key addresses the column.
        fieldAp.setId(key);
        fieldAp.setKey(key);
        fieldAp.setName(name);
        // Every column built here has update events turned on and centered header and cell text.
        fieldAp.setFireUpdEvt(true);
        fieldAp.setFieldTextAlign(TEXT_ALIGN_CENTER);
        fieldAp.setTextAlign(TEXT_ALIGN_CENTER);
        return fieldAp;
    }

    /*
     * 创建基础数据列
     */

    public static EntryFieldAp createBaseDataFieldAp(LocaleString name, String key) {
        EntryFieldAp baseDataFieldAp = createEntryFieldAp(name, key);
        BasedataField basedataField = new BasedataField();
        baseDataFieldAp.setField(basedataField);
        // Base data columns use a fixed 225px width.
        baseDataFieldAp.setWidth(new LocaleString("225px"));
        return baseDataFieldAp;
    }

    /**
     * Takes the key before the name, the reverse of the other column builders, and uses combo show
     * style 1, the same style createComboProp sets.
     */
    public static EntryFieldAp createComFieldAp(String comboFieldKey, LocaleString name) {
        EntryFieldAp fieldAp = createEntryFieldAp(name, comboFieldKey);
        fieldAp.setComboShowStyle(1);
        fieldAp.setLock(LOCK_STRING);
        return fieldAp;
    }


    public static ComboProp createComboProp(String comboField, LocaleString name) {
        ComboProp comboProp = new ComboProp();
        comboProp.setName(comboField);
        comboProp.setDisplayName(name);
        // Marked dbIgnore, so the combo value has no database column.
        comboProp.setDbIgnore(true);
        comboProp.setAlias("");
        comboProp.setShowStyle(1);
        return comboProp;
    }


    public static TextProp createTextProp(String name, LocaleString displayName) {
        TextProp textProp = new TextProp();
        textProp.setDisplayName(displayName);
        textProp.setName(name);
        textProp.setDbIgnore(true);
        textProp.setAlias("");
        return textProp;
    }


    public static DateTimeProp createDateTimeProp(String name, LocaleString displayName) {
        DateTimeProp startDateTimeProp = new DateTimeProp();
        startDateTimeProp.setDisplayName(displayName);
        startDateTimeProp.setName(name);
        startDateTimeProp.setDbIgnore(true);
        startDateTimeProp.setAlias("");
        return startDateTimeProp;
    }


}
