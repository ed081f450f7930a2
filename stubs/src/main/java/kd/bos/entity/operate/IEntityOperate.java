// Stand-in for the host platform: an entity operation as its plug-ins may steer it.
package kd.bos.entity.operate;

public interface IEntityOperate {
    /** Whether the list skips its refresh after the operation. */
    void setCancelRefresh(boolean cancelRefresh);

    boolean isCancelRefresh();
}
