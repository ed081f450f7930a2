// Stand-in for the host platform: creates DataSets from inputs.
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

public class Algo {
    private final String algoKey;

    private Algo(String algoKey) {
        this.algoKey = algoKey;
    }

    public static Algo create(String algoKey) {
        return new Algo(algoKey);
    }

    public DataSet createDataSet(Input[] inputs) {
        return new DataSet(inputs[0].getRowMeta(), () -> {
            List<Object[]> rows = new ArrayList<>();
            for (Input input : inputs) {
                rows.addAll(input.rows());
            }
            return rows;
        });
    }
}
