package kd.swc.hpdi.formplugin.web.bizdata;

import kd.bos.list.plugin.AbstractListPlugin;

/**
 * 业务数据回退列表插件
 *
 */
public class BizDataRollBackListPlugin extends AbstractListPlugin {
}
