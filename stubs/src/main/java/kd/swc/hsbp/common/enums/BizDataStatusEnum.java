// Stand-in for the neighbouring module kd.swc.hsbp: the push-to-salary status of a business data row
// (bizdatastatus / enttranssalarystatus codes).
package kd.swc.hsbp.common.enums;

import kd.bos.dataentity.resource.ResManager;

public enum BizDataStatusEnum {
    TO_BE_PUSH_SALARY("1", "待传薪"),
    PUSHING_SALARY("2", "传薪中"),
    PUSHED_SALARY("3", "已传薪"),
    PUSHED_SALARY_FAIL("4", "传薪失败"),
    DISABLED("5", "已失效"),
    SALARY_REJECT("6", "薪资退回"),
    WITHDRAWN("7", "已撤回"),
    HSAS_DISABLED("8", "薪资已失效");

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
        return ResManager.loadKDString(desc, "BizDataStatusEnum_" + code, "swc-hsbp-common");
    }
}
