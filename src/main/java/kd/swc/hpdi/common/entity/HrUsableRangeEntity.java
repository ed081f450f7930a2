package kd.swc.hpdi.common.entity;

import java.io.Serializable;

/**
 * One usable-range row of a rule-engine policy.
 */
public class HrUsableRangeEntity implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    public void setId(Long id) {
        this.id = id;
    }
}
