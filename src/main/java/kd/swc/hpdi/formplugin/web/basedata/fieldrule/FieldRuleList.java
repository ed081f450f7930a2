/*
 * For the scene.id and scene.name fields of the list's filter container, limits the F7 selector to
 * scenes whose bizappid.id is one of two fixed app ids. Other fields are left as they are.
 */
package kd.swc.hpdi.formplugin.web.basedata.fieldrule;

import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.field.events.BeforeFilterF7SelectEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class FieldRuleList extends AbstractListPlugin {

    @Override
    public void filterContainerBeforeF7Select(BeforeFilterF7SelectEvent args) {
        String fieldName = args.getFieldName();
        switch (fieldName) {
            case "scene.id":
            case "scene.name":
                {
                    List<QFilter> filters = args.getQfilters();
                    List<String> appIds = Arrays.asList("/UHMBBGZQ65X", "0NXW1VOPH+QV");
                    QFilter appFilter = new QFilter("bizappid.id", "in", appIds);
                    filters.add(appFilter);
                    // The same two ids also go to the selector as a JSON array string, under
                    // bizappids in its custom params.
                    args.getCustomParams().put("bizappids", SerializationUtils.toJsonString(appIds));
                    break;
                }
            default:
                break;
        }
    }
}
