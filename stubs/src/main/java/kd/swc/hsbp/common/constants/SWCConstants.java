// Stand-in for the neighbouring module kd.swc.hsbp: constants shared by the payroll apps.
package kd.swc.hsbp.common.constants;

public class SWCConstants {
    /** Business types of the collaboration rules: salary, compensation, social insurance, tax. */
    public static final String BUSINESSTYPE_SAL = "SAL";
    public static final String BUSINESSTYPE_CDM = "CDM";
    public static final String BUSINESSTYPE_CSI = "CSI";
    public static final String BUSINESSTYPE_TAX = "TAX";
}
