package kd.swc.hpdi.business.bizdata.herizonlist;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.swc.hpdi.business.helper.HPDIDataServiceHelper;
import kd.swc.hsbp.business.servicehelper.SWCDataServiceHelper;

/**
 * Reads what the horizontal (cross-table) record list is built from: the template with its business
 * items, and the data types with their storage type.
 */
public class BizDataHorizonRecordHelper {

    /**
     * The template (hsbs_bizitemgroup) with its entry rows; each row's bizitem holds number, name,
     * datatype, datalength and scalelimit. Null when there is no such template.
     */
    public DynamicObject getBizItemInfoByBizItemGroupId(Long bizItemGroupId) {
        if (bizItemGroupId == null) {
            return null;
        }
        return HPDIDataServiceHelper.HSBS_BIZITEMGROUP_HELPER.queryOne("id,name,entryentity.bizitem.number,entryentity.bizitem.name,"
                + "entryentity.bizitem.datatype,entryentity.bizitem.datalength,entryentity.bizitem.scalelimit",
                new QFilter[] {new QFilter("id", "=", bizItemGroupId)});
    }

    /**
     * Every data type with its id and storage type (a show type code such as 1010_S).
     */
    public DynamicObject[] getDataType() {
        SWCDataServiceHelper helper = new SWCDataServiceHelper("hsbs_datatype");
        return helper.query("id,storagetype", new QFilter[0]);
    }
}
