// Stand-in for the host platform: the data model of a form. Fields are found in the main entity, its entries and
// their sub-entries; a change outside init mode marks the data changed and fires propertyChanged on the view.
package kd.bos.entity.datamodel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.events.AfterAddRowEventArgs;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.orm.query.QFilter;
import kd.bos.standin.Store;
import kd.bos.standin.Values;

public abstract class AbstractFormDataModel implements IDataModel {
    /** Hears what the model does, so that the view can fire its plug-ins' events. */
    public interface Listener {
        void propertyChanged(PropertyChangedArgs e);

        void afterAddRow(AfterAddRowEventArgs e);

        void afterDeleteRow(AfterDeleteRowEventArgs e);
    }

    private MainEntityType type;
    private DynamicObject dataEntity;
    private Listener listener;
    private int initDepth;
    private boolean dataChanged;
    private final Map<String, Object> defaults = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private final Map<String, String> contextVariables = new HashMap<>();

    protected AbstractFormDataModel(MainEntityType type, Listener listener) {
        this.type = type;
        this.listener = listener;
    }

    public void setDataEntityType(MainEntityType type) {
        this.type = type;
    }

    /** Values that new data starts with. */
    public Map<String, Object> getDefaults() {
        return defaults;
    }

    @Override
    public MainEntityType getDataEntityType() {
        return type;
    }

    @Override
    public DynamicObject getDataEntity() {
        // Before the form's data is created (registerListener on opening) plug-ins read a blank entity.
        return dataEntity != null ? dataEntity : new DynamicObject(type);
    }

    @Override
    public DynamicObject getDataEntity(boolean includeEntry) {
        return dataEntity;
    }

    @Override
    public IDataEntityProperty getProperty(String key) {
        return type.findProperty(key);
    }

    /** The entries from the main entity down to the one that holds the field; empty for a header field. */
    private List<EntryProp> pathOf(String key) {
        List<EntryProp> path = new ArrayList<>();
        if (!find(type, key, path)) {
            throw new IllegalArgumentException("Form " + type.getName() + " has no field " + key);
        }
        return path;
    }

    private static boolean find(DynamicObjectType t, String key, List<EntryProp> path) {
        if (t.getProperty(key) != null) {
            return true;
        }
        for (IDataEntityProperty p : t.getProperties()) {
            if (p instanceof EntryProp) {
                path.add((EntryProp) p);
                if (find(((EntryProp) p).getItemType(), key, path)) {
                    return true;
                }
                path.remove(path.size() - 1);
            }
        }
        return false;
    }

    /** The object that holds a field of the given row (and parent row, for a sub-entry). */
    private DynamicObject holder(String key, int row, int parentRow) {
        List<EntryProp> path = pathOf(key);
        DynamicObject obj = dataEntity;
        for (int i = 0; i < path.size(); i++) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(path.get(i).getName());
            int index = i == path.size() - 1 ? row : (i == path.size() - 2 && parentRow >= 0 ? parentRow
                    : getEntryCurrentRowIndex(path.get(i).getName()));
            if (index < 0 || index >= rows.size()) {
                return null;
            }
            obj = rows.get(index);
        }
        return obj;
    }

    @Override
    public Object getValue(String key) {
        return getValue(key, getEntryCurrentRowIndex(entryOf(key)), -1);
    }

    @Override
    public Object getValue(String key, int row) {
        return getValue(key, row, -1);
    }

    @Override
    public Object getValue(String key, int row, int parentRow) {
        if (isEntry(key)) {
            return getEntryEntity(key);
        }
        DynamicObject obj = holder(key, row, parentRow);
        return obj == null ? null : obj.get(key);
    }

    private String entryOf(String key) {
        List<EntryProp> path = isEntry(key) ? new ArrayList<>() : pathOf(key);
        return path.isEmpty() ? null : path.get(path.size() - 1).getName();
    }

    private boolean isEntry(String key) {
        return type.getAllEntities().containsKey(key) && !type.getName().equals(key);
    }

    @Override
    public void setValue(String key, Object value) {
        setValue(key, value, getEntryCurrentRowIndex(entryOf(key)), -1);
    }

    @Override
    public void setValue(String key, Object value, int row) {
        setValue(key, value, row, -1);
    }

    @Override
    public void setValue(String key, Object value, int row, int parentRow) {
        DynamicObject obj = holder(key, row, parentRow);
        if (obj == null) {
            return;
        }
        IDataEntityProperty p = obj.getDynamicObjectType().getProperty(key);
        Object old = obj.get(p);
        // an item-class field takes a row of any entity
        if (p instanceof BasedataProp && !(p instanceof ItemClassProp) && value instanceof DynamicObject
                && !((BasedataProp) p).getBaseEntityId().equals(((DynamicObject) value).getDynamicObjectType().getName())) {
            value = ((DynamicObject) value).getPkValue();
        }
        obj.set(p, value);
        Object now = obj.get(p);
        if (!(now instanceof DynamicObjectCollection) && Objects.equals(Values.plain(old), Values.plain(now))) {
            return;
        }
        if (initDepth == 0) {
            dataChanged = true;
            if (listener != null) {
                ChangeData change = new ChangeData(row, parentRow, obj, old, now);
                listener.propertyChanged(new PropertyChangedArgs(p, new ChangeData[]{change}));
            }
        }
    }

    @Override
    public void setItemValueByNumber(String key, String number) {
        setItemValueByNumber(key, number, getEntryCurrentRowIndex(entryOf(key)));
    }

    @Override
    public void setItemValueByNumber(String key, String number, int row) {
        BasedataProp p = (BasedataProp) getProperty(key);
        List<DynamicObject> found = Store.get().load(p.getBaseEntityId(), new QFilter[]{new QFilter("number", "=", number)});
        setValue(key, found.isEmpty() ? null : found.get(0), row);
    }

    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        List<EntryProp> path = pathOf(entryKey);
        DynamicObject obj = dataEntity;
        for (EntryProp p : path) {
            DynamicObjectCollection rows = obj.getDynamicObjectCollection(p.getName());
            int index = getEntryCurrentRowIndex(p.getName());
            if (index < 0 || index >= rows.size()) {
                return new DynamicObjectCollection(entryProp(entryKey).getItemType(), null);
            }
            obj = rows.get(index);
        }
        return obj.getDynamicObjectCollection(entryKey);
    }

    private final Map<String, kd.bos.entity.property.entryfilter.EntryQueryParam> entryQueryParams = new HashMap<>();

    @Override
    public kd.bos.entity.property.entryfilter.EntryQueryParam getEntryQueryParam(String entryKey) {
        return entryQueryParams.computeIfAbsent(entryKey, k -> new kd.bos.entity.property.entryfilter.EntryQueryParam());
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return row >= 0 && row < rows.size() ? rows.get(row) : null;
    }

    @Override
    public int getEntryCurrentRowIndex(String entryKey) {
        if (entryKey == null) {
            return -1;
        }
        Integer row = currentRows.get(entryKey);
        return row != null ? row : (getEntryEntity(entryKey).isEmpty() ? -1 : 0);
    }

    @Override
    public void setEntryCurrentRowIndex(String entryKey, int row) {
        currentRows.put(entryKey, row);
    }

    @Override
    public int createNewEntryRow(String entryKey) {
        return createNewEntryRow(entryKey, null);
    }

    @Override
    public int createNewEntryRow(String entryKey, DynamicObject row) {
        return insert(entryKey, -1, row);
    }

    private int insert(String entryKey, int at, DynamicObject row) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        if (row == null) {
            row = new DynamicObject(rows.getDynamicObjectType());
        }
        int index = at < 0 || at > rows.size() ? rows.size() : at;
        rows.add(index, row);
        row.setParent(rows.getParent());
        renumber(rows);
        currentRows.put(entryKey, index);
        if (initDepth == 0) {
            dataChanged = true;
        }
        if (listener != null) {
            listener.afterAddRow(new AfterAddRowEventArgs(entryProp(entryKey), new RowDataEntity[]{new RowDataEntity(index, row)}));
        }
        return index;
    }

    /** Numbers the rows' seq from 1 in their order. */
    private static void renumber(DynamicObjectCollection rows) {
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).containsProperty("seq")) {
                rows.get(i).set("seq", i + 1);
            }
        }
    }

    private EntryProp entryProp(String entryKey) {
        List<EntryProp> path = pathOf(entryKey);
        DynamicObjectType t = path.isEmpty() ? type : path.get(path.size() - 1).getItemType();
        return (EntryProp) t.getProperty(entryKey);
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, TableValueSetter setter) {
        int[] rows = new int[setter.getCount()];
        beginInit();
        try {
            for (int i = 0; i < setter.getCount(); i++) {
                rows[i] = createNewEntryRow(entryKey);
                for (Map.Entry<String, Object> e : setter.getRow(i).entrySet()) {
                    getEntryRowEntity(entryKey, rows[i]).set(e.getKey(), e.getValue());
                }
            }
        } finally {
            endInit();
        }
        dataChanged = true;
        return rows;
    }

    @Override
    public int insertEntryRow(String entryKey, int row) {
        return insert(entryKey, row, null);
    }

    @Override
    public void deleteEntryRow(String entryKey, int row) {
        deleteEntryRows(entryKey, new int[]{row});
    }

    @Override
    public void deleteEntryRows(String entryKey, int[] rows) {
        DynamicObjectCollection all = getEntryEntity(entryKey);
        int[] sorted = rows.clone();
        java.util.Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < all.size()) {
                all.remove(sorted[i]);
            }
        }
        renumber(all);
        currentRows.remove(entryKey);
        dataChanged = true;
        if (listener != null) {
            listener.afterDeleteRow(new AfterDeleteRowEventArgs(entryProp(entryKey), rows));
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        currentRows.remove(entryKey);
        dataChanged = true;
    }

    @Override
    public void createNewData() {
        DynamicObject data = new DynamicObject(type);
        for (Map.Entry<String, Object> e : defaults.entrySet()) {
            data.set(e.getKey(), e.getValue());
        }
        createNewData(data);
    }

    @Override
    public void createNewData(DynamicObject data) {
        dataEntity = data;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public void load(Object pkId) {
        DynamicObject data = Store.get().loadSingle(type, Values.toLong(pkId));
        if (data == null) {
            throw new IllegalArgumentException("No " + type.getName() + " with id " + pkId);
        }
        createNewData(data);
    }

    @Override
    public boolean isDataLoaded() {
        return dataEntity != null;
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    @Override
    public void setDataChanged(boolean changed) {
        dataChanged = changed;
    }

    @Override
    public void beginInit() {
        initDepth++;
    }

    @Override
    public void endInit() {
        initDepth = Math.max(0, initDepth - 1);
    }

    @Override
    public void putContextVariable(String key, Object value) {
        contextVariables.put(key, String.valueOf(value));
    }
}
