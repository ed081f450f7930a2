// Stand-in for the neighbouring module kd.swc.hsbp: the columns of an entry grid, in grid order.
package kd.swc.hsbp.common.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class EntryColumnWrapper implements Serializable {
    private final List<EntryColumnContainer> containers = new ArrayList<>();

    public List<EntryColumnContainer> getContainers() {
        return containers;
    }
}
