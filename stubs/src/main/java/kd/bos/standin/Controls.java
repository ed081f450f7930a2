// Stand-in host: which control class a control kind of the metadata (or a field's type) is built as.
package kd.bos.standin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

/**
 * Builds form controls by reflection from a map of metadata control kinds and field property type
 * names to class names. An unmapped kind is taken as a class name, and a field of an unmapped type
 * becomes a FieldEdit. A class that can't be found falls back to FieldEdit for a field, otherwise
 * to Container.
 */
public final class Controls {
    private static final Map<String, String> KINDS = new HashMap<>();

    static {
        KINDS.put("label", "kd.bos.form.control.Label");
        KINDS.put("button", "kd.bos.form.control.Button");
        KINDS.put("toolbar", "kd.bos.form.control.Toolbar");
        KINDS.put("panel", "kd.bos.form.container.Container");
        KINDS.put("tab", "kd.bos.form.container.Tab");
        KINDS.put("entry", "kd.bos.form.control.EntryGrid");
        KINDS.put("subentry", "kd.bos.form.control.SubEntryGrid");
        KINDS.put("tree", "kd.bos.form.control.TreeView");
        KINDS.put("search", "kd.bos.form.control.Search");
        KINDS.put("image", "kd.bos.form.control.Image");
        KINDS.put("progressbar", "kd.bos.form.control.ProgressBar");
        KINDS.put("split", "kd.bos.form.control.SplitContainer");
        KINDS.put("vector", "kd.bos.form.control.Vector");
        KINDS.put("BasedataProp", "kd.bos.form.field.BasedataEdit");
        KINDS.put("ItemClassProp", "kd.bos.form.field.BasedataEdit");
        KINDS.put("MulBasedataProp", "kd.bos.form.field.MulBasedataEdit");
        KINDS.put("TextProp", "kd.bos.form.field.TextEdit");
        KINDS.put("MuliLangTextProp", "kd.bos.form.field.TextEdit");
        KINDS.put("DecimalProp", "kd.bos.form.field.DecimalEdit");
        KINDS.put("IntegerProp", "kd.bos.form.field.IntegerEdit");
        KINDS.put("DateProp", "kd.bos.form.field.DateEdit");
        KINDS.put("DateTimeProp", "kd.bos.form.field.DateTimeEdit");
        KINDS.put("ComboProp", "kd.bos.form.field.ComboEdit");
        KINDS.put("EntryProp", "kd.bos.form.control.EntryGrid");
        KINDS.put("SubEntryProp", "kd.bos.form.control.SubEntryGrid");
    }

    private Controls() {
    }

    /** Builds the control of a kind (or a class name), or of a field by its type; a plain panel when unknown. */
    public static Control create(String kind, IDataEntityProperty field) {
        String name = kind != null ? KINDS.getOrDefault(kind, kind)
                : field != null ? KINDS.getOrDefault(field.getClass().getSimpleName(), "kd.bos.form.field.FieldEdit")
                : "kd.bos.form.container.Container";
        try {
            return (Control) Class.forName(name).newInstance();
        } catch (ClassNotFoundException e) {
            return field != null ? new kd.bos.form.field.FieldEdit() : new kd.bos.form.container.Container();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}
