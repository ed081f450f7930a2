package kd.swc.hpdi.business.helper;

import java.math.BigDecimal;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.form.IFormView;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * Checks of the values typed in the business-data bill's entry: a wrong value is reported and taken back.
 */
public class BizDataBillEntryCheckingHelper {

    private static final String ERROR_MSG = "key_result_error_msg";

    private static final String PROJECT = "swc-hpdi-business";

    private static final Log LOGGER = LogFactory.getLog(BizDataBillEntryCheckingHelper.class);

    private BizDataBillEntryCheckingHelper() {
    }

    /** The item a value belongs to: the row's item (vertical) or the item of the column (horizontal). */
    private static DynamicObject getBizItem(IFormView view, ChangeData changeData, String fieldKey) {
        DynamicObject row = changeData.getDataEntity();
        if ("value".equals(fieldKey) && row.containsProperty("bizitem")) {
            return row.getDynamicObject("bizitem");
        }
        return BizDataBillEntryHelper.getHorizontalBizItemMap(
            view.getModel().getDataEntity().getDynamicObject("bizitemgroup")).get(fieldKey);
    }

    private static void reject(IFormView view, ChangeData changeData, String fieldKey, String message) {
        view.showErrorNotification(message);
        view.getModel().beginInit();
        changeData.getDataEntity().set(fieldKey, changeData.getOldValue());
        view.getModel().endInit();
        view.updateView(fieldKey, changeData.getRowIndex());
    }

    /** Checks a value of the item a changed cell belongs to (see checkValue(DynamicObject, String)). */
    public static void checkValue(IFormView view, ChangeData changeData, String newValue, String fieldKey) {
        String error = checkValue(getBizItem(view, changeData, fieldKey), newValue);
        if (error != null) {
            reject(view, changeData, fieldKey, error);
        }
    }

    /**
     * The error of a value of a number item (integer 1010_S, amount 1020_S, decimal 1040_S): it must be a number, an
     * integer for 1010_S, with at most the item's scale of decimals; null when it fits or the item is no number.
     */
    public static String checkValue(DynamicObject item, String value) {
        if (item == null || item.getDynamicObject("datatype") == null) {
            return null;
        }
        String dataType = item.getString("datatype.number");
        if (!"1010_S".equals(dataType) && !"1020_S".equals(dataType) && !"1040_S".equals(dataType)) {
            return null;
        }
        String name = item.getString("name");
        BigDecimal number;
        try {
            number = new BigDecimal(value.trim());
        } catch (NumberFormatException e) {
            return ResManager.loadKDString("“{0}”的值必须是数字。", "BizDataBillEntryCheckingHelper_0", PROJECT, name);
        }
        int scale = "1010_S".equals(dataType) ? 0 : item.getInt("scalelimit");
        return number.stripTrailingZeros().scale() <= scale ? null
            : ResManager.loadKDString("“{0}”的值最多保留{1}位小数。", "BizDataBillEntryCheckingHelper_1", PROJECT, name, scale);
    }

    /** The effective date can't be after the row's expiry date. */
    public static void checkEffectiveDate(IFormView view, ChangeData changeData, Date effectiveDate) {
        Date expiryDate = changeData.getDataEntity().getDate("expirydate");
        if (effectiveDate != null && expiryDate != null && effectiveDate.after(expiryDate)) {
            reject(view, changeData, "effectivedate",
                ResManager.loadKDString("生效日期不能晚于失效日期。", "BizDataBillEntryCheckingHelper_2", PROJECT));
        }
    }

    /** The expiry date can't be before the row's effective date. */
    public static void checkExpiryDate(IFormView view, ChangeData changeData, Date expiryDate) {
        Date effectiveDate = changeData.getDataEntity().getDate("effectivedate");
        if (effectiveDate != null && expiryDate != null && expiryDate.before(effectiveDate)) {
            reject(view, changeData, "expirydate",
                ResManager.loadKDString("失效日期不能早于生效日期。", "BizDataBillEntryCheckingHelper_3", PROJECT));
        }
    }

    /** An amount can't have more decimals than its currency allows (amtprecision). */
    public static void checkCurrencyPrecision(IFormView view, ChangeData changeData, DynamicObject currency) {
        DynamicObject row = changeData.getDataEntity();
        if (currency == null || !row.containsProperty("value") || StringUtils.isBlank(row.getString("value"))) {
            return;
        }
        try {
            BigDecimal value = new BigDecimal(row.getString("value").trim());
            int precision = currency.getInt("amtprecision");
            if (value.stripTrailingZeros().scale() > precision) {
                reject(view, changeData, "currency",
                    ResManager.loadKDString("币种“{0}”的金额最多保留{1}位小数。", "BizDataBillEntryCheckingHelper_4", PROJECT,
                        currency.getString("name"), precision));
            }
        } catch (NumberFormatException e) {
            LOGGER.error("BizDataBillEntryCheckingHelper.checkCurrencyPrecision error...", e);
        }
    }

    /**
     * Whether the rows' business data may get a new expiry date: the new date can't be before the data's effective
     * date. The result is keyed by business-data code; a rejected row has "key_result_error_msg".
     */
    public static Map<String, Map<String, Object>> checkUpdateExpiryDate(DynamicObject bizItemGroup,
        List<DynamicObject> rows, String mode) {
        Map<String, Map<String, Object>> result = new HashMap<>(16);
        for (DynamicObject row : rows) {
            Date newExpiry = row.getDate("updateexpirydate");
            Date effective = row.getDate("effectivedate");
            if (newExpiry != null && effective != null && newExpiry.before(effective)) {
                Map<String, Object> response = new HashMap<>(4);
                response.put(ERROR_MSG, ResManager.loadKDString("业务数据“{0}”的更新失效日期不能早于生效日期。",
                    "BizDataBillEntryCheckingHelper_5", PROJECT, row.getString("bizdatacode")));
                result.put(row.getString("bizdatacode"), response);
            }
        }
        return result;
    }
}
