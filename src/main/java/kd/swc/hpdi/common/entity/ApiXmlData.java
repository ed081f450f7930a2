package kd.swc.hpdi.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * An API described by its XML, as far as the subscription settings use it: its output parameters.
 */
public class ApiXmlData implements Serializable {

    private static final long serialVersionUID = 1L;

    private List<ApiXmlParam> outputParams = new ArrayList<>(10);

    public List<ApiXmlParam> getOutputParams() {
        return outputParams;
    }
}
