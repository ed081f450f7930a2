package kd.swc.hpdi.business.bizdata.enums;

import kd.bos.dataentity.resource.ResManager;

/**
 * The submission state of a business data bill (field datastatus): not yet submitted, all rows submitted,
 * some rows failed, every row failed.
 */
public enum BizDataStatusEnum {
    NOT_PRESENT("1", "未提交"),
    ALL_PRESENT("2", "全部提交成功"),
    PART_PRESENT("3", "部分提交失败"),
    ALL_FAILED_PRESENT("4", "全部提交失败");

    private final String code;
    private final String desc;

    BizDataStatusEnum(String code, String desc) {
        this.code = code;
        this.desc = desc;
    }

    public String getCode() {
        return code;
    }

    public String getDesc() {
        return ResManager.loadKDString(desc, "BizDataStatusEnum_" + code, "swc-hpdi-business");
    }
}
