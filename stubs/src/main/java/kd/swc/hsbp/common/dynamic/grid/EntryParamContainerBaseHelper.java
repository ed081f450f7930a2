// Stand-in for the neighbouring module kd.swc.hsbp: turns the column containers of a grid made at run time into the
// entry's properties (registProp) and into the grid's design (createControlAp).
package kd.swc.hsbp.common.dynamic.grid;

import java.util.List;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.EntityType;
import kd.bos.entity.ValueMapItem;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.ComboProp;
import kd.bos.entity.property.DecimalProp;
import kd.bos.entity.property.FieldProp;
import kd.bos.entity.property.LongProp;
import kd.bos.metadata.form.control.EntryAp;
import kd.bos.metadata.form.control.EntryFieldAp;
import kd.bos.xdb.util.Pair;

public final class EntryParamContainerBaseHelper {
    private EntryParamContainerBaseHelper() {
    }

    /** Adds one property per field container to the entry type (a base-data field also gets its "_id"). */
    public static void registProp(List<EntryParamContainer> containers, EntityType entryType) {
        for (EntryParamContainer c : containers) {
            if (!(c instanceof FieldParamContainer) || ((FieldParamContainer) c).getField() == null) {
                continue;
            }
            FieldParamContainer fc = (FieldParamContainer) c;
            FieldProp p = fc.getField().createDynamicProperty();
            p.setName(fc.getKey());
            p.setMustInput(fc.isMustInput());
            if (fc.getName() != null) {
                p.setDisplayName(new LocaleString(fc.getName()));
            }
            if (p instanceof ComboProp && fc.getPairs() != null) {
                for (Pair<String, String> pair : fc.getPairs()) {
                    ((ComboProp) p).getComboItems().add(new ValueMapItem(null, pair.getFirst(), new LocaleString(pair.getSecond())));
                }
            }
            if (p instanceof DecimalProp && fc.getScale() != null) {
                ((DecimalProp) p).setScale(fc.getScale());
            }
            entryType.addProperty(p);
            if (p instanceof BasedataProp) {
                entryType.addProperty(new LongProp(fc.getKey() + "_id"));
            }
        }
    }

    /** The grid's design: one column per container, in order. */
    public static EntryAp createControlAp(List<EntryParamContainer> containers) {
        EntryAp ap = new EntryAp();
        ap.setKey("entryentity");
        for (EntryParamContainer c : containers) {
            EntryFieldAp col = new EntryFieldAp();
            col.setId(c.getKey());
            col.setKey(c.getKey());
            if (c instanceof FieldParamContainer) {
                FieldParamContainer fc = (FieldParamContainer) c;
                col.setName(new LocaleString(fc.getName()));
                col.setField(fc.getField());
                col.setLock(fc.getLock());
                col.setMustInput(fc.isMustInput());
                col.setHidden(fc.isHidden());
                col.setHyperlink(fc.isHyperlink());
                col.setVisible(fc.getVisible());
                col.setTextAlign(fc.getTextAlign());
                if (fc.getWidth() != null) {
                    col.setWidth(new LocaleString(fc.getWidth()));
                }
            }
            ap.getItems().add(col);
        }
        return ap;
    }
}
