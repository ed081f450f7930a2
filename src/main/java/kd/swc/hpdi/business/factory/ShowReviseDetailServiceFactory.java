package kd.swc.hpdi.business.factory;

import kd.swc.hpdi.business.service.IShowReviseDetailService;
import kd.swc.hpdi.business.service.impl.ShowReviseDetailService;

/**
 * Hands out the revise-detail service of an information-item entity.
 */
public class ShowReviseDetailServiceFactory {

    private ShowReviseDetailServiceFactory() {
    }

    public static IShowReviseDetailService getService(String entityNumber) {
        return new ShowReviseDetailService(entityNumber);
    }
}
