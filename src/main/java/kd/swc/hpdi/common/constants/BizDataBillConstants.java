package kd.swc.hpdi.common.constants;

/**
 * Constants of the business-data submission bill (hpdi_bizdatabill), implemented by its entry
 * plug-in. The plug-in refers to none of them by name, so the interface declares none.
 */
public interface BizDataBillConstants {
}
