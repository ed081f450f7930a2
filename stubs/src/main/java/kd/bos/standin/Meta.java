// Stand-in host: reads a form's metadata file (metadata/<number>.json on the class path) into its entity type,
// controls, operations and plug-ins. See DESIGN.md for the file's layout.
package kd.bos.standin;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.io.IOUtils;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.BooleanProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DateProp;
import kd.bos.entity.property.DateTimeProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.IntegerProp;
import kd.bos.entity.property.ItemClassProp;
import kd.bos.entity.property.ItemClassTypeProp;
import kd.bos.entity.property.LongProp;
import kd.bos.entity.property.MulBasedataProp;
import kd.bos.entity.property.MuliLangTextProp;
import kd.bos.entity.property.SubEntryProp;
import kd.bos.entity.property.TextProp;

public final class Meta {
    private static final Map<String, Meta> CACHE = new ConcurrentHashMap<>();

    private String number;
    private String kind;
    private String entity;
    private MainEntityType entityType;
    private final Map<String, String> controls = new LinkedHashMap<>();
    private final Map<String, String> operations = new LinkedHashMap<>();
    private final List<String> plugins = new ArrayList<>();
    private final List<String> listPlugins = new ArrayList<>();
    private final List<String> exportPlugins = new ArrayList<>();
    private final Map<String, Object> defaults = new LinkedHashMap<>();

    public static Meta form(String number) {
        Meta m = CACHE.get(number);
        if (m == null) {
            m = read(number);
            CACHE.put(number, m);
        }
        return m;
    }

    public static boolean exists(String number) {
        return CACHE.containsKey(number) || Meta.class.getClassLoader().getResource("metadata/" + number + ".json") != null;
    }

    private static Meta read(String number) {
        try (InputStream in = Meta.class.getClassLoader().getResourceAsStream("metadata/" + number + ".json")) {
            if (in == null) {
                throw new IllegalArgumentException("No metadata for form " + number);
            }
            // ordered: the metadata's order of fields, columns and controls is the form's
            JSONObject json = JSON.parseObject(IOUtils.toString(in, StandardCharsets.UTF_8), com.alibaba.fastjson.parser.Feature.OrderedField);
            Meta m = new Meta();
            m.number = number;
            m.kind = json.getString("kind") == null ? "dynamic" : json.getString("kind");
            m.entity = json.getString("entity") == null ? number : json.getString("entity");
            if (!m.entity.equals(number)) {
                m.entityType = form(m.entity).entityType;
            } else {
                m.entityType = new MainEntityType(number);
                m.entityType.setDisplayName(new LocaleString(json.getString("name") == null ? number : json.getString("name")));
                standardFields(m.entityType, m.kind);
                addFields(m.entityType, json);
                // "default": the value a new form's field starts with
                JSONObject fs = json.getJSONObject("fields");
                for (String f : fs == null ? java.util.Collections.<String>emptySet() : fs.keySet()) {
                    if (fs.get(f) instanceof JSONObject && fs.getJSONObject(f).containsKey("default")) {
                        m.defaults.put(f, fs.getJSONObject(f).get("default"));
                    }
                }
            }
            // a new bill starts saved (A); new base data starts saved and enabled
            if ("bill".equals(m.kind)) {
                m.defaults.put("billstatus", "A");
            } else if ("base".equals(m.kind)) {
                m.defaults.put("status", "A");
                m.defaults.put("enable", "1");
            }
            putAll(m.controls, json.getJSONObject("controls"));
            putAll(m.operations, json.getJSONObject("operations"));
            addAll(m.plugins, json.getJSONArray("plugins"));
            addAll(m.listPlugins, json.getJSONArray("listPlugins"));
            addAll(m.exportPlugins, json.getJSONArray("exportPlugins"));
            return m;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void putAll(Map<String, String> to, JSONObject from) {
        if (from != null) {
            for (String k : from.keySet()) {
                to.put(k, from.getString(k));
            }
        }
    }

    private static void addAll(List<String> to, JSONArray from) {
        if (from != null) {
            for (int i = 0; i < from.size(); i++) {
                to.add(from.getString(i));
            }
        }
    }

    private static void standardFields(DynamicObjectType type, String kind) {
        type.addProperty(new LongProp("id"));
        if ("bill".equals(kind)) {
            type.addProperty(field("billno", "text"));
            type.addProperty(field("billstatus", "combo"));
        } else if ("base".equals(kind)) {
            type.addProperty(field("number", "text"));
            type.addProperty(field("name", "muliLang"));
            type.addProperty(field("status", "combo"));
            type.addProperty(field("enable", "combo"));
        }
    }

    private static void addFields(DynamicObjectType type, JSONObject json) {
        JSONObject fields = json.getJSONObject("fields");
        if (fields != null) {
            for (String name : fields.keySet()) {
                Object spec = fields.get(name);
                JSONObject o = spec instanceof JSONObject ? (JSONObject) spec : new JSONObject();
                String t = spec instanceof JSONObject ? o.getString("type") : spec.toString();
                int colon = t.indexOf(':');
                String target = colon > 0 ? t.substring(colon + 1) : o.getString("entity");
                t = colon > 0 ? t.substring(0, colon) : t;
                if ("mulbasedata".equals(t)) {
                    type.addProperty(new MulBasedataProp(name, target));
                    continue;
                }
                DynamicProperty p = field(name, t);
                if (p instanceof ItemClassProp) {
                    // "itemclass": the entity of each row's value is the one its "typefield" names
                    ((ItemClassProp) p).setTypePropName(o.getString("typefield"));
                }
                if (p instanceof BasedataProp) {
                    ((BasedataProp) p).setBaseEntityId(target);
                    if (o.getString("display") != null) {
                        ((BasedataProp) p).setDisplayProp(o.getString("display"));
                    }
                } else if (p instanceof ComboProp && target != null) {
                    for (String item : target.split(",")) {
                        ((ComboProp) p).getComboItems().add(new ValueMapItem(null, item, null));
                    }
                }
                if (p instanceof ComboProp && o.getJSONObject("items") != null) {
                    JSONObject items = o.getJSONObject("items");
                    for (String v : items.keySet()) {
                        ((ComboProp) p).getComboItems().add(new ValueMapItem(null, v, new LocaleString(items.getString(v))));
                    }
                }
                if (o.getString("name") != null) {
                    p.setDisplayName(new LocaleString(o.getString("name")));
                }
                if (o.getString("alias") != null) {
                    // the field's column in the database
                    p.setAlias(o.getString("alias"));
                }
                if (p instanceof FieldProp) {
                    ((FieldProp) p).setMustInput(o.getBooleanValue("must"));
                }
                if (p instanceof DecimalProp && o.containsKey("scale")) {
                    ((DecimalProp) p).setScale(o.getIntValue("scale"));
                }
                type.addProperty(p);
                if (p instanceof BasedataProp) {
                    type.addProperty(new LongProp(name + "_id"));
                }
            }
        }
        JSONObject entries = json.getJSONObject("entries");
        if (entries != null) {
            for (String name : entries.keySet()) {
                EntryType itemType = new EntryType(name);
                itemType.addProperty(new LongProp("id"));
                itemType.addProperty(field("seq", "integer"));
                addFields(itemType, entries.getJSONObject(name));
                EntryProp p = type instanceof EntryType ? new SubEntryProp(name, itemType) : new EntryProp(name, itemType);
                itemType.setParent(type);
                type.addProperty(p);
            }
        }
    }

    static DynamicProperty field(String name, String type) {
        DynamicProperty p;
        switch (type) {
            case "text":
                p = new TextProp();
                break;
            case "muliLang":
                p = new MuliLangTextProp();
                break;
            case "integer":
                p = new IntegerProp();
                break;
            case "long":
                p = new LongProp();
                break;
            case "decimal":
                p = new DecimalProp();
                break;
            case "date":
                p = new DateProp();
                break;
            case "datetime":
                p = new DateTimeProp();
                break;
            case "boolean":
                p = new BooleanProp();
                break;
            case "combo":
                p = new ComboProp();
                break;
            case "itemclasstype":
                p = new ItemClassTypeProp();
                break;
            case "basedata":
                p = new BasedataProp();
                break;
            case "itemclass":
                p = new ItemClassProp();
                break;
            default:
                throw new IllegalArgumentException("Unknown field type " + type + " of " + name);
        }
        p.setName(name);
        return p;
    }

    public String getNumber() {
        return number;
    }

    /** bill, base, dynamic or list. */
    public String getKind() {
        return kind;
    }

    /** The number of the entity whose data the form holds. */
    public String getEntity() {
        return entity;
    }

    public MainEntityType getEntityType() {
        return entityType;
    }

    public Map<String, String> getControls() {
        return controls;
    }

    public Map<String, String> getOperations() {
        return operations;
    }

    public List<String> getPlugins() {
        return plugins;
    }

    public List<String> getListPlugins() {
        return listPlugins;
    }

    /** The values a new form's header fields start with (a field's "default" in the metadata, a bill's or base
     * data's status). */
    public Map<String, Object> getDefaults() {
        return defaults;
    }

    /** The export plug-ins (kd.hr.expt HRExportPlugin classes) run by the list's export. */
    public List<String> getExportPlugins() {
        return exportPlugins;
    }
}
