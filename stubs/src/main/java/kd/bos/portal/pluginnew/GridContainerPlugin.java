// Stand-in for the host platform: the plug-in of a portal page whose grid container holds cards. Each card is a
// form shown inside the page; the stand-in reads them from the page's metadata controls of kind "card:FORMID"
// (the control key is the card's container) and opens them after binding, with the page as their parent.
package kd.bos.portal.pluginnew;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.mvc.form.FormView;
import kd.bos.standin.Host;

public class GridContainerPlugin extends AbstractFormPlugin {
    private static final String CACHE_CARD_PAGES = "gridcontainer_cardpages";

    @Override
    public void afterBindData(EventObject e) {
        openCards();
    }

    /**
     * Reloads every card of the grid container, so that the cards read the page's current values; before the cards
     * are first shown (after binding) there is nothing to reload.
     */
    public void refreshGridContainer() {
        String pages = getPageCache().get(CACHE_CARD_PAGES);
        if (pages == null) {
            return;
        }
        if (!pages.isEmpty()) {
            for (String pageId : pages.split(",")) {
                FormView card = Host.get().view(pageId);
                if (card != null) {
                    card.close();
                }
            }
        }
        openCards();
    }

    private void openCards() {
        List<String> pageIds = new ArrayList<>();
        for (Map.Entry<String, String> c : ((FormView) getView()).getMeta().getControls().entrySet()) {
            if (c.getValue() != null && c.getValue().startsWith("card:")) {
                FormShowParameter p = new FormShowParameter();
                p.setFormId(c.getValue().substring("card:".length()));
                p.getOpenStyle().setShowType(ShowType.InContainer);
                p.getOpenStyle().setTargetKey(c.getKey());
                getView().showForm(p);
                pageIds.add(p.getPageId());
            }
        }
        getPageCache().put(CACHE_CARD_PAGES, String.join(",", pageIds));
    }
}
