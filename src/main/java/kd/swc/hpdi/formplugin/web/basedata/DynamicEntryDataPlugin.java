/*
 * Builds the rows of the entryentity grid from a JSON list passed in the form's custom parameter
 * entryData, then colors single cells from the same list. afterCreateNewData turns each element's
 * data map into one new row, converting date text and loading base data objects according to the
 * property type. beforeBindData parses the parameter again and turns each element's renderColor
 * map into cell styles on the row with the same index. Both steps return quietly when the
 * parameter is absent.
 */
package kd.swc.hpdi.formplugin.web.basedata;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.report.CellStyle;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.swc.hsbp.common.util.SWCDateTimeUtils;
import kd.swc.hsbp.common.util.SWCStringUtils;

/**
 * 动态分录数据
 */
public class DynamicEntryDataPlugin extends AbstractFormPlugin {

    @Override
    public void afterCreateNewData(EventObject args) {
        // 1. 获取动态分录的脚本数据
        Object entryDataObj = this.getView().getFormShowParameter().getCustomParam("entryData");
        if (null == entryDataObj) {
            return;
        }

        // 2. 把数据转为分录数据
        List<Map<String, Object>> entryData = SerializationUtils.fromJsonStringToList((String) entryDataObj, Map.class);

        // 3. 填充分录数据
        DynamicObjectCollection collection = this.getModel().getEntryEntity("entryentity");
        DynamicObjectType entryType = collection.getDynamicObjectType();

        // Maps each entry property name to its property, keeping the first one if two share a
        // name. Incoming keys are lowercased before lookup, so a JSON key "EmpName" matches a
        // property "empname", and keys with no property are ignored.
        Map<String, IDataEntityProperty> propMap = entryType.getProperties().stream()
                .collect(Collectors.toMap(IDataEntityProperty::getName, v -> v, (k1, k2) -> k1));
        // 实体的所有属性
        Set<String> entryEntityFields = propMap.keySet();

        for (Map<String, Object> rowData : entryData) {
            // Each list element produces exactly one row, added in list order, so element i
            // becomes row i when the entry starts empty; that is the index setEntryGridStyle uses
            // for its colors.
            DynamicObject row = (DynamicObject) entryType.createInstance();
            Map<String, Object> data = (Map<String, Object>) rowData.get("data");

            for (Map.Entry<String, Object> entry : data.entrySet()) {
                String key = entry.getKey().toLowerCase();

                // 只有实体存在的属性，才进行处理
                if (entryEntityFields.contains(key)) {
                    Object value = entry.getValue();
                    // 根据属性类型确认是否要对字段进行处理
                    String className = propMap.get(key).getPropertyType().getName();
                    // 如果值不为空时，需要对值做处理
                    if (null == value || SWCStringUtils.isEmpty(String.valueOf(value))) {
                        // Null values are stored as given, and so is empty text except for date and
                        // base data fields, where it is skipped. Both skip date parsing and base data loading.
                        if (null == value || !("java.util.Date".equals(className)
                                || "kd.bos.dataentity.entity.DynamicObject".equals(className))) {
                            row.set(key, value);
                        }
                        continue;
                    }

                    // Non-empty text for a date property is parsed by SWCDateTimeUtils. A
                    // ParseException is rethrown unchecked, so one bad date stops the whole fill.
                    if ("java.util.Date".equals(className)) {
                        // 将字符串转为日期
                        try {
                            value = SWCDateTimeUtils.parseDate(String.valueOf(value));
                        } catch (ParseException e) {
                            throw new RuntimeException(e);
                        }
                    } else if ("kd.bos.dataentity.entity.DynamicObject".equals(className)) {
                        // 获取关联基础资料中的基础基础资料
                        String baseEntityId = ((BasedataProp) propMap.get(key)).getBaseEntityId();
                        // 加载基础资料
                        value = BusinessDataServiceHelper.loadSingle(value, baseEntityId);
                    }

                    // Here value is the original object for ordinary fields, a Date for date
                    // fields, or the base data object loaded by using the raw value as the primary
                    // key in the property's base entity.
                    row.set(key, value);
                }
            }
            collection.add(row);
        }
    }

    /**
     * Styles are rebuilt from the entryData parameter each time the form binds, before the data is
     * bound.
     */
    @Override
    public void beforeBindData(EventObject evt) {
        super.beforeBindData(evt);

        // 设置分录字体颜色
        this.setEntryGridStyle();
    }

    @Override
    public void afterBindData(EventObject evt) {
        super.afterBindData(evt);
    }

    /**
     * 设置分录字体颜色
     */
    private void setEntryGridStyle() {
        // 1. 获取动态分录的脚本数据
        Object entryDataObj = this.getView().getFormShowParameter().getCustomParam("entryData");
        if (null == entryDataObj) {
            return;
        }

        // 2. 把数据转为分录数据
        List<Map<String, Object>> entryData = SerializationUtils.fromJsonStringToList((String) entryDataObj, Map.class);

        EntryGrid grid = (EntryGrid) this.getView().getControl("entryentity");
        List<CellStyle> csList = new ArrayList<>(10);

        // 填充字段颜色数据
        for (int i = 0; i < entryData.size(); i++) {
            Map<String, Object> row = entryData.get(i);
            // A row without a renderColor map, or with an empty one, gets no style. Each map entry
            // pairs a field key, lowercased to match the property names, with a fore color string.
            Map<String, String> renderColor = (Map<String, String>) row.get("renderColor");
            if (null == renderColor || renderColor.isEmpty()) {
                continue;
            }

            for (Map.Entry<String, String> entry : renderColor.entrySet()) {
                CellStyle cs = new CellStyle();
                cs.setForeColor(entry.getValue());
                cs.setFieldKey(entry.getKey().toLowerCase());
                // Row numbers are positions in the JSON list, matching the order in which
                // afterCreateNewData added the rows.
                cs.setRow(i);
                csList.add(cs);
            }
        }
        // All styles are sent in one call. Paging is then switched off, so every row is shown on a
        // single page.
        grid.setCellStyle(csList);

        // 关闭分录分页
        grid.setSplitPage(false);
    }

}
