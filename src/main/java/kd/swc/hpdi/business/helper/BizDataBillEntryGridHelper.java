package kd.swc.hpdi.business.helper;

import java.util.List;
import java.util.Map;

import kd.bos.form.IFormView;
import kd.bos.form.container.Container;
import kd.bos.form.control.Control;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.BasedataField;
import kd.bos.metadata.entity.commonfield.CheckBoxField;
import kd.bos.metadata.entity.commonfield.ComboField;
import kd.bos.metadata.entity.commonfield.DateField;
import kd.bos.metadata.entity.commonfield.DecimalField;
import kd.bos.metadata.entity.commonfield.Field;
import kd.bos.metadata.entity.commonfield.IntegerField;
import kd.bos.metadata.entity.commonfield.TextField;
import kd.bos.xdb.util.Pair;
import kd.swc.hsbp.common.dynamic.grid.FieldParamContainer;

/**
 * Builds the columns of the business-data bill's entry grid at run time and finds controls among them.
 */
public class BizDataBillEntryGridHelper {

    private BizDataBillEntryGridHelper() {
    }

    /**
     * A column container of a data type: "BASEDATA" (param baseEntityId), "COMBO" (param pairs), "1010_S" integer,
     * "1020_S"/"1040_S" decimal, "1050_S" date, "BOOLEAN" check box, anything else text. Params: key, name, lock,
     * mustInput, width, scaleLimit.
     */
    @SuppressWarnings("unchecked")
    public static FieldParamContainer createContainer(String dataType, EntityMetadata entityMetadata,
        Map<String, Object> params) {
        String key = (String)params.get("key");
        Field field;
        switch (dataType) {
            case "BASEDATA":
                BasedataField basedataField = new BasedataField();
                basedataField.setBaseEntityId((String)params.get("baseEntityId"));
                field = basedataField;
                break;
            case "COMBO":
                field = new ComboField();
                break;
            case "1010_S":
                field = new IntegerField();
                break;
            case "1020_S":
            case "1040_S":
                field = new DecimalField();
                break;
            case "1050_S":
                field = new DateField();
                break;
            case "BOOLEAN":
                field = new CheckBoxField();
                break;
            default:
                field = new TextField();
                break;
        }
        field.setId(key);
        field.setKey(key);
        field.setFieldName((String)params.get("name"));
        FieldParamContainer container = new FieldParamContainer();
        container.setField(field);
        container.setKey(key);
        container.setName((String)params.get("name"));
        container.setLock((String)params.get("lock"));
        container.setMustInput(Boolean.TRUE.equals(params.get("mustInput")));
        container.setWidth(params.get("width") == null ? null : String.valueOf(params.get("width")));
        if (params.get("pairs") != null) {
            container.setPairs((Pair<String, String>[])params.get("pairs"));
        }
        if (params.get("scaleLimit") instanceof Integer) {
            container.setScale((Integer)params.get("scaleLimit"));
        }
        return container;
    }

    /** The control with the key among the roots and everything they hold; null when absent. */
    public static Control findControl(List<Control> roots, String key) {
        for (Control c : roots) {
            if (c == null) {
                continue;
            }
            if (key.equals(c.getKey())) {
                return c;
            }
            if (c instanceof Container) {
                Control found = findControl(((Container)c).getItems(), key);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The index of the control with the key in the list, or -1. */
    public static int findControlIndex(List<Control> items, String key) {
        for (int i = 0; i < items.size(); i++) {
            if (key.equals(items.get(i).getKey())) {
                return i;
            }
        }
        return -1;
    }

    /** Attaches the controls built at run time to the view. */
    public static void setControlView(List<Control> items, IFormView view) {
        for (Control c : items) {
            c.setView(view);
            if (c instanceof Container) {
                setControlView(((Container)c).getItems(), view);
            }
        }
    }
}
