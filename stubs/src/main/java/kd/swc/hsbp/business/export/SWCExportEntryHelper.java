// Stand-in for the neighbouring module kd.swc.hsbp: the columns of an entry for exports and import templates:
// read from the entry's fields in order (system fields and columns the form hides left out), header height,
// captions by key, and columns to leave out.
package kd.swc.hsbp.business.export;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.KeyValue;
import kd.bos.entity.property.EntryProp;
import kd.bos.form.IFormView;
import kd.swc.hsbp.common.entity.EntryColumnContainer;
import kd.swc.hsbp.common.entity.EntryColumnWrapper;

public class SWCExportEntryHelper {

    public static EntryColumnWrapper readEntryColumnInfo(IFormView view, String entryKey) {
        EntityType entryType = (EntityType) view.getModel().getDataEntityType().getAllEntities().get(entryKey);
        Set<String> system = getIgnoreColumnByFeatures(entryType.getProperties(), true);
        EntryColumnWrapper wrapper = new EntryColumnWrapper();
        for (IDataEntityProperty p : entryType.getProperties()) {
            if (system.contains(p.getName()) || Boolean.FALSE.equals(view.getControlState(p.getName(), "visible"))) {
                continue;
            }
            EntryColumnContainer c = new EntryColumnContainer();
            c.setKey(p.getName());
            c.setHeader(p.getDisplayName() == null ? new LocaleString(p.getName()) : p.getDisplayName());
            c.setType(p.getClass().getSimpleName());
            wrapper.getContainers().add(c);
        }
        return wrapper;
    }

    /** The number of caption rows: columns are one level deep. */
    public static int calcSheetHeadHeight(List<EntryColumnContainer> containers) {
        return containers.isEmpty() ? 0 : 1;
    }

    /** The columns that can't be exported or imported: the id, the sequence, reference id companions and sub-entries. */
    public static Set<String> getIgnoreColumnByFeatures(DataEntityPropertyCollection props, boolean isImport) {
        Set<String> ignore = new HashSet<>();
        for (IDataEntityProperty p : props) {
            String name = p.getName();
            if ("id".equals(name) || "seq".equals(name) || p instanceof EntryProp
                    || name.endsWith("_id") && props.containsKey(name.substring(0, name.length() - 3))) {
                ignore.add(name);
            }
        }
        return ignore;
    }

    public static void removeIgnoreColumn(List<EntryColumnContainer> containers, Set<String> ignoreSet) {
        containers.removeIf(c -> ignoreSet.contains(c.getKey()));
    }

    /** Column key -> (key, caption), in column order. */
    public static Map<String, KeyValue> getEntryFieldCaptions(List<EntryColumnContainer> containers) {
        Map<String, KeyValue> captions = new LinkedHashMap<>();
        for (EntryColumnContainer c : containers) {
            captions.put(c.getKey(), new KeyValue(c.getKey(), c.getHeader().getLocaleValue()));
        }
        return captions;
    }
}
