package kd.swc.hpdi.formplugin.web.bizdata.transversetable;

import kd.swc.hsbp.formplugin.web.SWCDataBaseList;

/**
 * @Description 业务项查看入口_操作记录查询-业务项操作日志列表插件
 */
public class BizDataRecordRollbackList extends SWCDataBaseList {
}
