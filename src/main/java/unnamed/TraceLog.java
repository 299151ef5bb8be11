package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Records values in a trace, as a list under each key.
 */
public class TraceLog {

    /**
     * Adds the value to the list under the key, unless it is there already.
     */
    public static void record(Map<String, Object> trace, String key, Object value) {
        Object old = trace.get(key);
        List<Object> values = old instanceof List<?> l ? new ArrayList<>(l) : new ArrayList<>();
        if (!values.contains(value)) {
            values.add(value);
        }
        trace.put(key, values);
    }
}
