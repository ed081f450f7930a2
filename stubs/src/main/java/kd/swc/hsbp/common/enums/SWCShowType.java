// Stand-in for the neighbouring module kd.swc.hsbp: the show types of business-item data types (the storagetype of hsbs_datatype).
package kd.swc.hsbp.common.enums;

public enum SWCShowType {
    NUM("1010_S"),
    AMOUNT("1020_S"),
    TEXT("1030_S"),
    DATE("1050_S");

    private final String code;

    SWCShowType(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }
}
