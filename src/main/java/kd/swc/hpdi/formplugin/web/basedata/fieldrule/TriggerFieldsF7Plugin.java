/*
 * Selection dialog that lists settable fields of collaboration triggers, one grid row per field,
 * and returns the chosen field to the parent form. On new data it reads the trigger ids passed by
 * the caller, loads those triggers and caches them Base64-serialized in the page cache. It then
 * fills the grid in one batch, taking rows from each trigger's param and exe-param entries.
 * Clicking btnok needs that cache: it sends the first selected row and its full trigger object
 * back to the parent, then closes the dialog.
 */
package kd.swc.hpdi.formplugin.web.basedata.fieldrule;

import com.google.common.collect.Maps;

import java.util.Arrays;
import java.util.EventObject;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.print.core.ctrl.common.util.StringUtil;
import kd.swc.hpdi.business.cloudcolla.fieldrule.TriggerFieldHelper;

import org.apache.commons.lang3.StringUtils;

public class TriggerFieldsF7Plugin extends AbstractFormPlugin {

    private static final String FIELD_KEY = "fieldkey";
    private static final String FIELD_NAME = "fieldname";
    private static final String FIELD_TRIGGERCOLLANAME = "triggercolla";
    private static final String FIELD_ENTITYOBJECT = "entityobject";
    private static final String FIELD_TRIGGERCOLLAID = "triggercollaid";
    private static final String FIELD_ENTRYTYPE = "entrytype";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject evt) {
        Map<String, Object> params = this.getView().getFormShowParameter().getCustomParams();
        // The caller is expected to put a list of Long trigger ids under triggerCollaIds. Grid
        // rows are built in the order of this list.
        List<Long> triggerCollaIds = (List<Long>) params.get("triggerCollaIds");
        this.initEntryRow(triggerCollaIds);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
        if ((evt.getSource() instanceof Button)) {
            String key = ((Button)evt.getSource()).getKey();
            if ("btnok".equals(key)) {
                EntryGrid entryGrid = (EntryGrid)this.getControl("entryentity");
                int[] selectRowIndexArray = entryGrid.getSelectRows();
                DynamicObjectCollection entryEntities = this.getModel().getEntryEntity("entryentity");
                if (null == selectRowIndexArray || selectRowIndexArray.length == 0) {
                    this.getView().showTipNotification(ResManager.loadKDString("请选择要操作的数据。", "TriggerFieldsF7Plugin_0", "swc-hpdi-formplugin", new Object[0]));
                    return;
                }
                IPageCache pageCache = this.getView().getPageCache();
                // The cache is written only when setEntry loaded at least one trigger. If the
                // value is missing or empty, the click ends with a tip instead of deserializing.
                String triggerDynMapStr = pageCache.get("cache_triggerDynMap");
                if (StringUtil.isEmptyString(triggerDynMapStr)) {
                    this.getView().showTipNotification(ResManager.loadKDString("协作操作数据缓存已失效，请重新打开页面。", "TriggerFieldsF7Plugin_1", "swc-hpdi-formplugin", new Object[0]));
                    return;
                }
                Map<Long, DynamicObject> triggerDynMap = (Map)SerializationUtils.deSerializeFromBase64(triggerDynMapStr);
                Map<String, Object> fieldKeyInfo = Maps.newHashMapWithExpectedSize(4);
                // Only the first selected row is returned, even when several rows are selected.
                DynamicObject selectDyn = (DynamicObject)entryEntities.get(selectRowIndexArray[0]);
                fieldKeyInfo.put("fieldkey", selectDyn.getString("fieldkey"));
                fieldKeyInfo.put("fieldname", selectDyn.getString("fieldname"));
                fieldKeyInfo.put("entrytype", selectDyn.getString("entrytype"));
                // triggercolla is returned as the whole cached trigger object, not the name shown
                // in the grid. A row whose triggercollaid is not in the map yields null.
                fieldKeyInfo.put("triggercolla", triggerDynMap == null ? null : triggerDynMap.get(selectDyn.getLong("triggercollaid")));
                // Data goes to the parent before the view closes.
                this.getView().returnDataToParent(fieldKeyInfo);
                this.getView().close();
            }
        }
    }

    private void initEntryRow(List<Long> triggerCollaIds) {
        AbstractFormDataModel model = (AbstractFormDataModel)this.getModel();
        // All rows collected in the setter are created in one batch between beginInit and endInit.
        // updateView then refreshes the grid so the rows are displayed.
        model.beginInit();
        // Values are set by field name and row index in setEntry.
        TableValueSetter setter = new TableValueSetter(new String[0]);
        this.setEntry(triggerCollaIds, setter);
        model.batchCreateNewEntryRow("entryentity", setter);
        model.endInit();
        this.getView().updateView("entryentity");
    }

    private void setEntry(List<Long> triggerCollaIds, TableValueSetter setter) {
        DynamicObject[] triggerDyns = TriggerFieldHelper.getTriggerListByIds(triggerCollaIds);
        // If no trigger is found, the method returns before writing the cache. The grid stays
        // empty, and OK would report an expired cache.
        if (triggerDyns == null || triggerDyns.length == 0) {
            return;
        }
        // Collectors.toMap throws IllegalStateException if two loaded triggers share an id.
        Map<Long, DynamicObject> triggerDynMap = Arrays.stream(triggerDyns).collect(Collectors.toMap(obj -> {
            return obj.getLong("id");
        }, obj -> {
            return obj;
        }));
        this.getView().getPageCache().put("cache_triggerDynMap", SerializationUtils.serializeToBase64(triggerDynMap));
        // i is the next free row index, shared by both entry kinds across all triggers. For
        // example, two resolvable params followed by one rule-enabled exe param fill rows 0, 1 and
        // 2.
        int i = 0;
        for (Long triggerCollaId : triggerCollaIds) {
            DynamicObject triggerDyn = triggerDynMap.get(triggerCollaId);
            String isMustFieldMapping = triggerDyn.getString("ismustfieldmapping");
            // only triggers whose field mapping is not mandatory are offered
            if (!StringUtils.equals(isMustFieldMapping, "0")) {
                continue;
            }

            String triggerName = triggerDyn.getString("name");
            String entityName = triggerDyn.getString("entityobject.name");
            String entityNumber = triggerDyn.getString("entityobject.number");
            DynamicObjectCollection paramEntry = triggerDyn.getDynamicObjectCollection("paramentryentity");
            if (paramEntry != null && paramEntry.size() != 0) {
                // Entity metadata is loaded only when param rows exist. It is used to check each
                // fieldkey and to get its display name.
                MainEntityType entityType = EntityMetadataCache.getDataEntityType(entityNumber);
                Map<String, IDataEntityProperty> fieldMap = entityType.getAllFields();
                for (DynamicObject paramDyn : paramEntry) {
                    String fieldKey = paramDyn.getString("fieldkey");
                    IDataEntityProperty property = fieldMap.get(fieldKey);
                    // Keys not found among the entity's fields produce no row, and i does not
                    // advance.
                    if (property == null) {
                        continue;
                    }
                    // The row id is the source row id with "1" in front, so param id 42 becomes
                    // "142".
                    setter.set("id", "1" + paramDyn.getString("id"), i);
                    setter.set("fieldkey", fieldKey, i);
                    setter.set("fieldname", property.getDisplayName().toString(), i);
                    setter.set("triggercolla", triggerName, i);
                    setter.set("entityobject", entityName, i);
                    setter.set("triggercollaid", triggerCollaId, i);
                    // entrytype 1 marks rows from paramentryentity and 2 marks rows from
                    // exeparamentryentity. The value is passed back to the parent on OK.
                    setter.set("entrytype", "1", i);
                    ++i;
                }
            }

            DynamicObjectCollection exeParamEntry = triggerDyn.getDynamicObjectCollection("exeparamentryentity");
            if (exeParamEntry != null && exeParamEntry.size() != 0) {
                for (DynamicObject exeParamDyn : exeParamEntry) {
                    // Only exe params with pissetrule set are listed. Their key and name are read
                    // straight from the row, with no metadata lookup.
                    if (!exeParamDyn.getBoolean("pissetrule")) {
                        continue;
                    }
                    setter.set("id", "1" + exeParamDyn.getString("id"), i);
                    setter.set("fieldkey", exeParamDyn.getString("pfieldkey"), i);
                    setter.set("fieldname", exeParamDyn.getString("pfieldname"), i);
                    setter.set("triggercolla", triggerName, i);
                    setter.set("entityobject", entityName, i);
                    setter.set("triggercollaid", triggerCollaId, i);
                    setter.set("entrytype", "2", i);
                    ++i;
                }
            }
        }
    }
}
