/*
 * Opens a detail form for one revision row when a user clicks a hyperlink in the entryentity grid.
 * registerListener hooks the grid so hyperlink clicks reach hyperLinkClick. hyperLinkClick reads
 * the row's hidden ids, revise type and entity number, and asks the service that
 * ShowReviseDetailServiceFactory picks for that entity number to build a FormShowParameter. It
 * then shows that form, or a "data not found" tip when the row has no revise type or the service
 * returns nothing.
 */
package kd.swc.hpdi.formplugin.web.msgreceive;

import com.google.common.collect.ImmutableMap;

import java.util.EventObject;
import java.util.Optional;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.HyperLinkClickEvent;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.swc.hpdi.business.factory.ShowReviseDetailServiceFactory;
import kd.swc.hpdi.business.service.IShowReviseDetailService;

public class ReviseDetailEdit extends AbstractFormPlugin implements HyperLinkClickListener {

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // The control key must match the grid used in hyperLinkClick, and the cast assumes that
        // control is an EntryGrid; without this listener hyperLinkClick is never called.
        EntryGrid entryGrid = (EntryGrid) this.getView().getControl("entryentity");
        entryGrid.addHyperClickListener(this);
    }

    @Override
    public void afterBindData(EventObject e) {
        super.afterBindData(e);
    }

    @Override
    public void click(EventObject evt) {
        super.click(evt);
    }

    @Override
    public void hyperLinkClick(HyperLinkClickEvent event) {
        int rowIndex = event.getRowIndex();
        // If no row exists at the clicked index, the method stops without showing any message.
        DynamicObject entryRowEntity = getModel().getEntryRowEntity("entryentity", rowIndex);
        if (entryRowEntity == null) {
            return;
        }


        // The four ids are read as primitive longs and handed to the service unchanged, under the
        // keys reviseDetId, reviseBeforeId, reviseAfterId and reviseBoId.
        long reviseDetId = entryRowEntity.getLong("_$revisedetid");
        long reviseBeforeId = entryRowEntity.getLong("_$revisebeforeid");
        long reviseAfterId = entryRowEntity.getLong("_$reviseafterid");
        long reviseBoId = entryRowEntity.getLong("_$reviseboid");
        // ImmutableMap.of rejects null values, so a row without a revise type shows the
        // "data not found" tip instead of building the map below.
        String reviseType = entryRowEntity.getString("_$revisetype");
        if (reviseType == null) {
            this.getView().showTipNotification(ResManager.loadKDString("数据未找到。","EmpPosOrgRelReviseDetailEdit_0","swc-hpdi-formplugin", new Object[0]));
            return;
        }
        String entityNumber = entryRowEntity.getString("_$entitynumber");

        // 针对不同的信息项进行分发处理
        IShowReviseDetailService service = ShowReviseDetailServiceFactory.getService(entityNumber);

        // The map keys are the contract with the service's showSingle, so renaming one here means
        // changing every service implementation too.
        Optional<FormShowParameter> formShowParameter = service
                .showSingle(ImmutableMap.of(
                        "reviseBeforeId", reviseBeforeId,
                        "reviseAfterId",reviseAfterId,
                        "reviseBoId",reviseBoId,
                        "reviseDetId",reviseDetId,
                        "reviseType",reviseType
                ));
        // An empty Optional means the service could not resolve the revision. It shows the same
        // resource-keyed tip as a missing revise type, so the user sees one message for both
        // cases.
        if (formShowParameter.isPresent())
            this.getView().showForm(formShowParameter.get());
        else this.getView().showTipNotification(ResManager.loadKDString("数据未找到。","EmpPosOrgRelReviseDetailEdit_0","swc-hpdi-formplugin", new Object[0]));
    }
}
