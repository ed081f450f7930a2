// Stand-in for the host platform: a form's page cache of strings.
package kd.bos.form;

import java.util.List;

public interface IPageCache {
    String get(String key);

    void put(String key, String value);

    void remove(String key);

    void batchRemove(List<String> keys);

    void saveChanges();
}
