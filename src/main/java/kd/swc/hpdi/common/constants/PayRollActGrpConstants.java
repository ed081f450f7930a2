package kd.swc.hpdi.common.constants;

/**
 * Constants of the collaboration rules (payroll activity groups), implemented by their edit
 * plug-ins.
 */
public interface PayRollActGrpConstants {

    /**
     * Joins a collaboration rule's entity number and its id into one key, e.g.
     * "hpdi_collarulesal#1001".
     */
    String COLLA_RULE_ID_SEPERATOR = "#";
}
