// Stand-in for the neighbouring module kd.swc.hsbp: the base of a summary verify bill page that shows one verify
// card per sub-card row. After binding it asks its subclass for the rows (getSubCardData), opens each row's card
// form (cardtype) inside container "container-<bizobject>" with the row's field values, and caches the opened
// cards (page cache CACHE_SUB_CARD_PAGE_ID: app number -> [{bizObjectId, cardType, triggerCollaId, pageId}]).
// Changes of the fields the subclass exempts (getIgnoreCheckFiled) don't mark the bill as changed.
package kd.swc.hsbp.formplugin.web.verify;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.swc.hsbp.common.cache.SWCPageCache;
import kd.swc.hsbp.formplugin.web.SWCCoreBaseBillEdit;

public abstract class AbstractVerifyBillLoadSubCardEdit extends SWCCoreBaseBillEdit {
    private static final String CACHE_SUB_CARD_PAGE_ID = "CACHE_SUB_CARD_PAGE_ID";

    /** The sub-card rows, in the order the cards are shown. */
    protected abstract List<DynamicObject> getSubCardData();

    /** Fields whose changes are not checked as changes of the bill. */
    protected abstract List<String> getIgnoreCheckFiled();

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
        SWCPageCache cache = new SWCPageCache(getView());
        closeCards(cache.get(CACHE_SUB_CARD_PAGE_ID, Map.class));
        Map<String, List<Map<String, String>>> cards = new LinkedHashMap<>(16);
        for (DynamicObject row : getSubCardData()) {
            String appNumber = row.getString("appnumber");
            FormShowParameter p = new FormShowParameter();
            p.setFormId(row.getString("cardtype"));
            p.getOpenStyle().setShowType(ShowType.InContainer);
            p.getOpenStyle().setTargetKey("container-" + row.getString("bizobject"));
            p.setStatus(getView().getStatus());
            getView().showForm(p);
            IFormView card = getView().getView(p.getPageId());
            if (card != null) {
                fill(card, row.getString("fieldvalues"));
                Map<String, String> info = new HashMap<>(8);
                info.put("bizObjectId", row.getString("bizobject"));
                info.put("cardType", row.getString("cardtype"));
                info.put("triggerCollaId", String.valueOf(row.getLong("triggercolla.id")));
                info.put("pageId", p.getPageId());
                cards.computeIfAbsent(appNumber, k -> new ArrayList<>()).add(info);
            }
        }
        cache.put(CACHE_SUB_CARD_PAGE_ID, cards);
    }

    @Override
    public void propertyChanged(PropertyChangedArgs e) {
        super.propertyChanged(e);
        if (getIgnoreCheckFiled().contains(e.getProperty().getName())) {
            getModel().setDataChanged(false);
        }
    }

    @SuppressWarnings("unchecked")
    private void closeCards(Map<String, List<Map<String, String>>> old) {
        if (old == null) {
            return;
        }
        for (List<Map<String, String>> infos : old.values()) {
            for (Map<String, String> info : infos) {
                IFormView card = getView().getView(info.get("pageId"));
                if (card != null) {
                    card.close();
                }
            }
        }
    }

    /** Sets the card's fields from the row's values ([{fieldNumber, fieldValue}]), not marking it changed. */
    private static void fill(IFormView card, String fieldValues) {
        if (fieldValues == null || fieldValues.isEmpty() || card.getModel() == null) {
            return;
        }
        JSONArray values = JSON.parseArray(fieldValues);
        card.getModel().beginInit();
        for (int i = 0; i < values.size(); i++) {
            JSONObject v = values.getJSONObject(i);
            card.getModel().setValue(v.getString("fieldNumber"), v.get("fieldValue"));
        }
        card.getModel().endInit();
        card.getModel().setDataChanged(false);
    }
}
