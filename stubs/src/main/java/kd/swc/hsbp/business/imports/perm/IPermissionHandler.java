// Stand-in for the neighbouring module kd.swc.hsbp: the permission filter an import applies when it loads the
// base data of a column (by field key).
package kd.swc.hsbp.business.imports.perm;

import kd.bos.orm.query.QFilter;

public interface IPermissionHandler {
    QFilter getPermFilter(String baseEntityId);
}
