package kd.swc.hpdi.common.constants;

/**
 * Constants of the business data and its submission bill.
 */
public final class BizDataConstants {

    /**
     * Entry fields of the submission bill that the system fills and the user never edits: the
     * business-data codes, the review, status and salary-transfer states, the error texts and the
     * related-data flag.
     */
    public static final String[] DEFAULT_DISABLE_BIZDATABILL_ENTRY_FIELDS = {"bizdatacode", "originalbizdatacode",
            "dataapprovestatus", "approvedesc", "bizdatastatus", "enttranssalarystatus", "errormsg", "submiterror",
            "relationdata"};

    private BizDataConstants() {
    }
}
