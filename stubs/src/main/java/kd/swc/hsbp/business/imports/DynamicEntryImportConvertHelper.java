// Stand-in for the neighbouring module kd.swc.hsbp: conversions of dynamic entry imports: combo items by caption,
// and the base data of every base-data column, loaded once for all rows and grouped by the text they match
// (number, or name for a "<key>_name" column).
package kd.swc.hsbp.business.imports;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Host;
import kd.bos.standin.Store;
import kd.swc.hsbp.business.imports.perm.IPermissionHandler;

public class DynamicEntryImportConvertHelper {

    /** The item whose caption (in the user's language) is the text; null when none is. */
    public static ValueMapItem getComboItemByLocaleValue(String text, List<ValueMapItem> items) {
        if (items == null || text == null) {
            return null;
        }
        for (ValueMapItem item : items) {
            if (item.getName() != null && text.equals(item.getName().getLocaleValue())) {
                return item;
            }
        }
        return null;
    }

    /**
     * For each base-data column of the rows (by the descriptors of entryEntityPropMap): the referenced entity's
     * rows whose match property (bdQueryPropMap, else the descriptor's displayProp) is one of the column's texts,
     * within the column's permission filter unless the key is in queryAllKeySet; key -> text -> rows.
     */
    public static Map<String, Map<String, List<DynamicObject>>> loadBaseDataWithPermission(List<ImportEntRowEntity> rows,
            Map<Integer, String> colIdMap, Map<String, Map<String, Object>> entryEntityPropMap, Map<String, String> bdQueryPropMap,
            HashMap<String, IPermissionHandler> permMap, Set<String> queryAllKeySet) {
        Map<String, Map<String, List<DynamicObject>>> result = new HashMap<>();
        for (Map.Entry<Integer, String> col : colIdMap.entrySet()) {
            String key = col.getValue();
            Map<String, Object> prop = entryEntityPropMap.get(key);
            if (prop == null || !BasedataProp.class.getSimpleName().equals(String.valueOf(prop.get("type")))) {
                continue;
            }
            Set<String> texts = new HashSet<>();
            for (ImportEntRowEntity row : rows) {
                String text = row.getData().get(col.getKey());
                if (text != null && !text.isEmpty()) {
                    texts.add(text);
                }
            }
            Map<String, List<DynamicObject>> byText = new LinkedHashMap<>();
            result.put(key, byText);
            if (texts.isEmpty()) {
                continue;
            }
            String entity = String.valueOf(prop.get("baseEntityId"));
            String matchProp = bdQueryPropMap.getOrDefault(key, String.valueOf(prop.get("displayProp")));
            List<QFilter> filters = new ArrayList<>();
            IPermissionHandler perm = permMap.get(key);
            if (perm != null && !queryAllKeySet.contains(key)) {
                QFilter f = perm.getPermFilter(entity);
                if (f != null) {
                    filters.add(f);
                }
            }
            for (DynamicObject obj : Store.get().load(entity, filters.toArray(new QFilter[0]))) {
                String value = Host.text(obj.get(matchProp));
                if (texts.contains(value)) {
                    byText.computeIfAbsent(value, k -> new ArrayList<>()).add(obj);
                }
            }
        }
        return result;
    }
}
