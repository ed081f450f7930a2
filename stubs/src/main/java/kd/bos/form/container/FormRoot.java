// Stand-in for the host platform: the root control of a form; its items are the form's controls (those its
// metadata names and its entries), flat.
package kd.bos.form.container;

import java.util.List;

import kd.bos.entity.EntityType;
import kd.bos.form.control.Control;
import kd.bos.mvc.form.FormView;

public class FormRoot extends Container {
    private boolean filled;

    @Override
    public List<Control> getItems() {
        List<Control> items = super.getItems();
        if (!filled && view instanceof FormView) {
            filled = true;
            FormView v = (FormView) view;
            for (String k : v.getMeta().getControls().keySet()) {
                items.add(v.getControl(k));
            }
            if (v.getModel() != null) {
                for (EntityType t : v.getModel().getDataEntityType().getAllEntities().values()) {
                    if (t != v.getModel().getDataEntityType() && !v.getMeta().getControls().containsKey(t.getName())) {
                        items.add(v.getControl(t.getName()));
                    }
                }
            }
        }
        return items;
    }
}
