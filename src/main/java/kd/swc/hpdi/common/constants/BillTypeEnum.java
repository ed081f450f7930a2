package kd.swc.hpdi.common.constants;

import kd.bos.dataentity.resource.ResManager;

/**
 * Types of the business-data submission bill (field billtype of hpdi_bizdatabill), with the text
 * the bill shows in its type label.
 */
public enum BillTypeEnum {

    /** billtype "1": the bill adds new business data. */
    ADDING_SERVICE_DATA("新增业务数据", "BillTypeEnum_0"),

    /** billtype "2": the bill updates the expiry date of existing business data. */
    UPDATE_EXPIRY_DATE("更新失效日期", "BillTypeEnum_1");

    private final String desc;
    private final String resKey;

    BillTypeEnum(String desc, String resKey) {
        this.desc = desc;
        this.resKey = resKey;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, resKey, "swc-hpdi-common");
    }
}
