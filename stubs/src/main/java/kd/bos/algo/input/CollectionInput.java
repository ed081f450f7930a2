// Stand-in for the host platform: an Input over a collection of value arrays, read when the DataSet is read.
package kd.bos.algo.input;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;

public class CollectionInput implements Input {
    private final RowMeta rowMeta;
    private final Collection<Object[]> collection;

    public CollectionInput(RowMeta rowMeta, Collection<Object[]> collection) {
        this.rowMeta = rowMeta;
        this.collection = collection;
    }

    @Override
    public RowMeta getRowMeta() {
        return rowMeta;
    }

    @Override
    public List<Object[]> rows() {
        return new ArrayList<>(collection);
    }
}
