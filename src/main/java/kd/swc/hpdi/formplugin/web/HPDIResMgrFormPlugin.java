/*
 * Supplies the labels, option captions and prompt messages used by the business data submission
 * forms. Each static getter makes one ResManager.loadKDString call with three inputs: a Chinese
 * default text, a resource key and the project name swc-hpdi-formplugin. The class holds no fields
 * and no getter calls another, so callers may use them in any order. Each call does a fresh lookup
 * and returns its result directly; nothing is stored in a constant.
 */
package kd.swc.hpdi.formplugin.web;

import kd.bos.dataentity.resource.ResManager;

/**
 * @description：业务数据提报表单国际化
 */
public class HPDIResMgrFormPlugin {
    /**
     * 获取任职经历
     */
    public static String getNameOfEmpposorgrel(){
        // The first argument is the default text and the second is the key that, together with the
        // project name, picks the resource entry. The empty Object array passes no placeholder
        // arguments, so the text is returned without any substitution.
        return  ResManager.loadKDString("任职经历", "BizDataBillEntryPlugin_2", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(业务面板)业务项目
     */
    public static String getNameOfBizItem(){
        // The key numbers do not follow the order of the getters. This one uses suffix 0, while
        // the getter above uses 2.
        return ResManager.loadKDString("业务项目", "BizDataBillEntryPlugin_0", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(业务面板)值
     */
    public static String getNameOfValue(){
        // The default text is a single character. Translations are found by the key
        // BizDataBillEntryPlugin_1, not by this text.
        return ResManager.loadKDString("值", "BizDataBillEntryPlugin_1", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)业务归属日期
     */
    public static String getNameOfBizDate(){
        return ResManager.loadKDString("业务归属日期", "BizDataBillEntryPlugin_3", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)关联数据
     */
    public static String getNameOfRelationData(){
        return ResManager.loadKDString("关联数据", "BizDataBillEntryPlugin_4", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)币种
     */
    public static String getNameOfCurrency(){
        // This key uses suffix 56, while the getters around it use 3 to 11. When editing
        // translations, search for the exact key rather than guessing from neighbouring numbers.
        return ResManager.loadKDString("币种", "BizDataBillEntryPlugin_56", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)频度
     */
    public static String getNameOfCalFrequency(){
        return ResManager.loadKDString("频度", "BizDataBillEntryPlugin_6", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)生效日期
     */
    public static String getNameOfEffectiveDate(){
        return ResManager.loadKDString("生效日期", "BizDataBillEntryPlugin_7", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)失效日期
     */
    public static String getNameOfExpireDate(){
        return ResManager.loadKDString("失效日期", "BizDataBillEntryPlugin_8", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)更新失效日期
     */
    public static String getNameOfUpdateExpireDate(){
        return ResManager.loadKDString("更新失效日期", "BizDataBillEntryPlugin_9", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)更新说明
     */
    public static String getNameOfUpdateDesc(){
        return ResManager.loadKDString("更新说明", "BizDataBillEntryPlugin_10", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)备注
     */
    public static String getNameOfRemark(){
        return ResManager.loadKDString("备注", "BizDataBillEntryPlugin_11", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)数据审批状态
     */
    public static String getNameOfDataApproveStatus(){
        return ResManager.loadKDString("数据审批状态", "BizDataBillEntryPlugin_12", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)审批说明
     */
    public static String getNameOfApproveDesc(){
        // What this getter returns depends on key BizDataBillEntryPlugin_13. Its default text is
        // 数据审批说明, which is longer than the label named in the comment above.
        return ResManager.loadKDString("数据审批说明", "BizDataBillEntryPlugin_13", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)业务数据提报状态
     */
    public static String getNameOfBizDataStatus(){
        // Key 14 starts a run of status-related labels with keys 14 through 16.
        return ResManager.loadKDString("业务数据提报状态", "BizDataBillEntryPlugin_14", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)异常原因
     */
    public static String getNameOfErrorMsg(){
        return ResManager.loadKDString("异常原因", "BizDataBillEntryPlugin_15", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)提报异常
     */
    public static String getNameOfSubmitError(){
        return ResManager.loadKDString("提报异常", "BizDataBillEntryPlugin_16", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)业务数据识别号
     */
    public static String getNameOfBizDataCode(){
        // Keys 17 and 18 give separate labels for the current and the original identifier.
        // Changing one entry leaves the other unchanged.
        return ResManager.loadKDString("业务数据识别号", "BizDataBillEntryPlugin_17", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)原业务数据识别号
     */
    public static String getNameOfOriginalBizDataCode(){
        return ResManager.loadKDString("原业务数据识别号", "BizDataBillEntryPlugin_18", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)薪资档案
     */
    public static String getNameOfSalaryFile(){
        return ResManager.loadKDString("薪资档案", "BizDataBillEntryPlugin_19", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)薪资核算组
     */
    public static String getNameOfPayrollGrp(){
        return ResManager.loadKDString("薪资核算组", "BizDataBillEntryPlugin_20", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)人员
     */
    public static String getNameOfPerson(){
        return ResManager.loadKDString("人员", "BizDataBillEntryPlugin_21", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)行政组织
     */
    public static String getNameOfAdminOrg(){
        return ResManager.loadKDString("行政组织", "BizDataBillEntryPlugin_22", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)职位
     */
    public static String getNameOfJob(){
        return ResManager.loadKDString("职位", "BizDataBillEntryPlugin_23", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)任职类型
     */
    public static String getNameOfPostype(){
        return ResManager.loadKDString("任职类型", "BizDataBillEntryPlugin_24", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)所属公司
     */
    public static String getNameOfCompany(){
        return ResManager.loadKDString("所属公司", "BizDataBillEntryPlugin_25", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)岗位
     */
    public static String getNameOfPosition(){
        // This column label and getPairNameOfPosition1 have the same default text but different
        // keys (26 and 39). Their translations can therefore differ.
        return ResManager.loadKDString("岗位", "BizDataBillEntryPlugin_26", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)岗位(标准岗位)
     */
    public static String getPairNameOfPosition0(){
        // The numeric suffixes 0, 1 and 2 on the position option getters map to keys 38, 39 and 40
        // in that order.
        return ResManager.loadKDString("标准岗位", "BizDataBillEntryPlugin_38", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)岗位(岗位)
     */
    public static String getPairNameOfPosition1(){
        // This option caption is kept apart from the column label getNameOfPosition by using its
        // own key, 39.
        return ResManager.loadKDString("岗位", "BizDataBillEntryPlugin_39", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)岗位(职位)
     */
    public static String getPairNameOfPosition2(){
        return ResManager.loadKDString("职位", "BizDataBillEntryPlugin_40", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)关联数据(是)
     */
    public static String getPairNameOfRelationData0(){
        // This getter shares key BizDataBillEntryPlugin_27 with getPairNameOfIsPrimary0. Both
        // return the same resource entry, so editing that entry changes both captions.
        return ResManager.loadKDString("是", "BizDataBillEntryPlugin_27", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)关联数据(是(冲突))
     */
    public static String getPairNameOfRelationData1(){
        // Key 28 is the second relation data option. Its parenthesised default text marks the
        // conflict case.
        return ResManager.loadKDString("是(冲突)", "BizDataBillEntryPlugin_28", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)数据审批状态(不通过)
     */
    public static String getPairNameOfDataApproveStatus0(){
        // This is the only data approval status option defined here. It uses key 29.
        return ResManager.loadKDString("不通过", "BizDataBillEntryPlugin_29", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)业务数据提报状态(提报成功)
     */
    public static String getPairNameOfBizDataStatus0(){
        // Suffixes 0 and 1 of the submission status options map to keys 30 and 31.
        return ResManager.loadKDString("提报成功", "BizDataBillEntryPlugin_30", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)业务数据提报状态(提报失败)
     */
    public static String getPairNameOfBizDataStatus1(){
        return ResManager.loadKDString("提报失败", "BizDataBillEntryPlugin_31", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)提报异常(超过输入次数)
     */
    public static String getPairNameOfSubmitError0(){
        // The submit error options with suffixes 0 to 5 map in order to keys 32 through 37.
        return ResManager.loadKDString("超过输入次数", "BizDataBillEntryPlugin_32", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)提报异常(不在时间窗口内)
     */
    public static String getPairNameOfSubmitError1(){
        return ResManager.loadKDString("不在时间窗口内", "BizDataBillEntryPlugin_33", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)提报异常(数据审批不通过。)
     */
    public static String getPairNameOfSubmitError2(){
        // Some error captions end with a full stop and others do not. The punctuation belongs to
        // the default text, so callers should not add their own.
        return ResManager.loadKDString("数据审批不通过。", "BizDataBillEntryPlugin_34", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)提报异常(未匹配到薪资档案)
     */
    public static String getPairNameOfSubmitError3(){
        return ResManager.loadKDString("未匹配到薪资档案。", "BizDataBillEntryPlugin_35", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)提报异常(匹配到多个)
     */
    public static String getPairNameOfSubmitError4(){
        // Key 36 is the default text for the case where more than one match was found.
        return ResManager.loadKDString("匹配到多个", "BizDataBillEntryPlugin_36", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)提报异常(其他)
     */
    public static String getPairNameOfSubmitError5(){
        return ResManager.loadKDString("其他", "BizDataBillEntryPlugin_37", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)提报异常(“薪资档案”匹配失败。)
     */
    public static String getPairNameOfSubmitError6(){
        // Suffix 6 breaks the run of keys 32 to 37 and uses key 48 instead. Its default text
        // quotes the salary file field name with Chinese quotation marks.
        return ResManager.loadKDString("“薪资档案”匹配失败。", "BizDataBillEntryPlugin_48", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)是否主任职(是)
     */
    public static String getPairNameOfIsPrimary0(){
        // This returns the same entry as getPairNameOfRelationData0 because both use key 27.
        // Suffix 1 below uses key 41.
        return ResManager.loadKDString("是", "BizDataBillEntryPlugin_27", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(任职经历)是否主任职(否)
     */
    public static String getPairNameOfIsPrimary1(){
        // This is the negative answer for the primary position option. Key 41 is not shared with
        // any other getter here.
        return ResManager.loadKDString("否", "BizDataBillEntryPlugin_41", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(表单)请选择“算发薪管理组织”、“业务数据模板”。
     */
    public static String getMsgOfSelectBizItemGroupFirst(){
        // The key uses the prefix BizDataBillChoiceTplPlugin rather than BizDataBillEntryPlugin
        // but stays in the same project. Look for it under that prefix.
        return ResManager.loadKDString("请选择“算发薪管理组织”、“业务数据模板”。", "BizDataBillChoiceTplPlugin_1", "swc-hpdi-formplugin", new Object[0]);
    }
    /**
     * 获取(表单)推送算薪处理中，请点击“刷新”查看业务数据处理状态。
     */
    public static String getMsgOfTransSalaryProcess(){
        // The key comes from the BizDataRecordList group. The message asks the user to refresh to
        // see the processing status.
        return ResManager.loadKDString("推送算薪处理中，请点击“刷新”查看业务数据处理状态。", "BizDataRecordList_0", "swc-hpdi-formplugin", new Object[0]);
    }
    /**
     * 获取(表单)提报维度
     */
    public static String getNameOfBizDataDim(){
        // Keys 54 and 55 continue the BizDataBillEntryPlugin sequence for form labels.
        return ResManager.loadKDString("提报维度", "BizDataBillEntryPlugin_54", "swc-hpdi-formplugin", new Object[0]);
    }
    /**
     * 获取(表单)业务数据推送状态
     */
    public static String getNameOfTransSalaryStatus(){
        // This is the label for the push status column. The success message below reports that
        // this same status was refreshed.
        return ResManager.loadKDString("业务数据推送状态", "BizDataBillEntryPlugin_55", "swc-hpdi-formplugin", new Object[0]);
    }

    /**
     * 获取(表单)业务数据推送状态已成功刷新
     */
    public static String getMsgOfRefreshTransStatusSuccess(){
        // The key uses the BizDataBillList prefix with suffix 2. The default text ends with a full
        // stop because it is a complete message, not a column label.
        return ResManager.loadKDString("业务数据推送状态已成功刷新。", "BizDataBillList_2", "swc-hpdi-formplugin", new Object[0]);
    }
}
