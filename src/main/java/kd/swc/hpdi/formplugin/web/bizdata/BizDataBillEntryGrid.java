/*
 * Entry grid for a business-data bill whose paging depends on the page-cache key
 * newentryoperation. When it equals ADD, the grid starts at row 0 and takes rows and the row count
 * from the in-memory model. Otherwise it offsets by page, loads rows and the total through
 * BizDataBillEntryGridHelper, and resolves references on them. The three paging methods each read
 * the same key, so they agree only while the cached value stays put. getSelectRows maps grid-wide
 * selections to positions within the current page.
 */
package kd.swc.hpdi.formplugin.web.bizdata;

import java.util.List;

import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.form.control.AbstractGrid;
import kd.swc.hsbp.business.dynamicentry.SWCDynamicEntryGrid;

/**
 * 业务数据单分录表格，非新增状态下分页数据从数据库读取
 */
public class BizDataBillEntryGrid extends SWCDynamicEntryGrid {
	private static final String KEY_ENTITY = "hpdi_bizdatabillent";
	private static final String KEY_ENTRYENTITY = "entryentity";
	private static final String KEY_VALUE = "value";
	/**
	 * Select list in the platform's query syntax; referenced objects are flattened into aliased
	 * columns such as currency_id and person_number, and entry fields are reached through the
	 * entryentity prefix.
	 */
	private static final String SELECTED_PROPERTIES ="id, bizdatabillid, bizdate, relationdata, currency.id as currency_id, calfrequency.id as calfrequency_id,"
			+ " effectivedateent, expirydateent, updateexpirydate, updateddesc, remark, dataapprovestatus,"
			+ " approvedesc, bizdatastatus, errormsg, submiterror, bizdatacode,"
			+ "empposorgrel.id as empposorgrel_id, empposorgrel.company.id as company_id,"
			+ " empposorgrel.position.id as position_id, empposorgrel.apositiontype as apositiontype, empposorgrel.job.id as job_id,"
			+ " empposorgrel.postype.id as postype_id, empposorgrel.person.number as person_number, empposorgrel.person.id as person_id, empposorgrel.isprimary as isprimary, "
			+ "empposorgrel.startdate as startdate, empposorgrel.enddate as enddate, "
			+ "empposorgrel.adminorg.id as entadminorg_id,"
			+ "salaryfile.id as salaryfile_id, payrollgrp.id as payrollgrp_id,"
			+ "entryentity.id, entryentity.bizitem.id as bizitem_id, entryentity.bizitem.number as bizitem_number,"
			+ " entryentity.value as value, entryentity.effectivedate as effectivedate, entryentity.expirydate as expirydate";

	protected boolean onFetchPageData(int pageIndex, int pageRows) {
		// 新增分录时从第0行开始显示，否则按页码计算起始行
        final DynamicObject pageData = this.getModel().getDataEntity(true);
        // pageIndex is one-based, e.g. page 3 with 20 rows starts at row 40.
        int startRowIndex = (pageIndex - 1) * pageRows;
        
        String sourceType = this.getView().getPageCache().get("newentryoperation");
        // A missing cache value is treated like any value other than ADD, so the page offset
        // applies.
        if (null == sourceType || !"ADD".equals(sourceType)) { 
        	pageData.getDataEntityState().setEntryStartRowIndex(this.getKey(), startRowIndex);
        } else { 
        	pageData.getDataEntityState().setEntryStartRowIndex(this.getKey(), 0);
        }
        
        // Page size is recorded in both modes, next to the start row.
        pageData.getDataEntityState().setEntryPageSize(this.getKey(), pageRows);

		return true;
	}

	/**
	 * 新增分录时取内存模型中的数据，否则按分页从数据库读取
	 */
	@Override
	protected DynamicObject[] getEntryDataEntities(int startIndex, int endIndex) {
		String sourceType = this.getView().getPageCache().get("newentryoperation");
		// The empty branch falls through to the database path below; only ADD returns early with
		// the base class's rows.
		if (null == sourceType || !"ADD".equals(sourceType)) {
		} else { return super.getEntryDataEntities(startIndex, endIndex); }

		DynamicObjectCollection entryEntities = this.getModel().getEntryEntity(this.getKey());
		DynamicObjectType entryType = entryEntities.getDynamicObjectType();
		
		// 获取数据库中分录数据
		List<DynamicObject> ret = BizDataBillEntryGridHelper.getEntryDataEntitiesCore(this.getView(),
				startIndex, endIndex);

		// References are loaded against the model's entry type so the helper's rows carry resolved
		// referenced fields.
		BusinessDataReader.loadRefence(ret.toArray(), entryType);
		return ret.toArray(new DynamicObject[ret.size()]);
	}

	protected int getRowCount() {
		String sourceType = this.getView().getPageCache().get("newentryoperation");
		if (null == sourceType || !"ADD".equals(sourceType)) {
		} else { return getModel().getEntryRowCount(KEY_ENTRYENTITY); }

		// Outside ADD mode the pager's total comes from the helper, not from the model's entry
		// count.
		int totalRowCnt = BizDataBillEntryGridHelper.getRowCountCore(this.getView());
		return totalRowCnt;
	}

	@Override
	public int[] getSelectRows() {
		AbstractGrid.GridState entryState = this.getEntryState();
		int[] index = entryState.getSelectedRows();
		Integer pageRows = entryState.getPageRows();
		Integer pageIndex = entryState.getCurrentPageIndex();
		for (int i = 0; i < index.length; i++) {
			// Subtracts the rows on earlier pages, e.g. with 20 rows per page on page 3 a selected
			// row 45 becomes 5.
			index[i] = index[i] - (pageIndex - 1) * pageRows;
		}
		return index;
	}

}
