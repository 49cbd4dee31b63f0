/*
 * Wraps a string map, exposing only its values.
 */
package app.dallavan.data;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ValueMap {

    Map<String, String> values = new HashMap<>();

    public List<String> getValueList() {
        // Copies the values into a new list in the map's iteration order, which HashMap leaves
        // undefined; values must be non-null.
        return Collections.list(Collections.enumeration(values.values()));
    }

    public void setValues(Map<String, String> values) {
        this.values = values;
    }
}
