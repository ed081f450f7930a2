/*
 * Loads this layer's localized user messages through ResManager, each getter by its own fixed key
 * under one resource project; only getMsgOfMustInput fills in a placeholder.
 */
package kd.swc.hpdi.business;

import kd.bos.dataentity.resource.ResManager;

/**
 * Texts of the business data app's business layer.
 */
public class HPDIResMgrBusiness {
    /**
     * Resource project that all five messages are loaded under, each paired with its own
     * HPDIResMgrBusiness_n key.
     */
    private static final String PROJECT = "swc-hpdi-business";

    /**
     * fieldNames fills the {0} placeholder as given, so several field names must already be joined
     * into this one string.
     */
    public static String getMsgOfMustInput(String fieldNames) {
        return ResManager.loadKDString("请填写“{0}”。", "HPDIResMgrBusiness_0", PROJECT, fieldNames);
    }

    public static String getMsgOfItemNeedHasOneValue() {
        return ResManager.loadKDString("请至少填写一个业务项目的值。", "HPDIResMgrBusiness_1", PROJECT);
    }

    public static String getMsgOfNotFoundPersonInfo() {
        return ResManager.loadKDString("未匹配到人员任职信息。", "HPDIResMgrBusiness_2", PROJECT);
    }

    public static String getMsgOfFoundMultiplePersonInfo() {
        return ResManager.loadKDString("匹配到多条人员任职信息。", "HPDIResMgrBusiness_3", PROJECT);
    }

    public static String getMsgOfRollbackSuccess() {
        return ResManager.loadKDString("撤回成功。", "HPDIResMgrBusiness_4", PROJECT);
    }
}
