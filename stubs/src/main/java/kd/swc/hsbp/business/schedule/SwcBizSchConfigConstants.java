// Stand-in for the neighbouring module kd.swc.hsbp: ids of the preset "use object" of schedule plan configs.
package kd.swc.hsbp.business.schedule;

public interface SwcBizSchConfigConstants {
    /** Schedule plans used by collaboration task rules (协作任务编排). */
    long PRE_DATA_TASK_RULE = 1010L;
    /** Schedule plans used by task arrangements. */
    long PRE_DATA_TASK_ARRANGE = 1020L;
}
