package kd.swc.hpdi.business.bizdata.enums;

/**
 * The submission state of a business data bill (field datastatus): "1" not yet submitted, "2" all rows submitted,
 * "3" some rows failed, "4" every row failed. Only the states the plug-ins test are declared.
 */
public enum BizDataStatusEnum {
    /** 未提交 */
    NOT_PRESENT("1"),
    /** 部分提交失败 */
    PART_PRESENT("3"),
    /** 全部提交失败 */
    ALL_FAILED_PRESENT("4");

    private final String code;

    BizDataStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
