package unnamed;

import com.squareup.moshi.JsonAdapter;
import com.squareup.moshi.Moshi;

import java.util.Map;

/**
 * The text of a response, which may hold a JSON object.
 */
public class ResponseText {

    private static final JsonAdapter<Object> jsonAdapter = new Moshi.Builder().build().adapter(Object.class);

    private final String text;

    public ResponseText(String text) {
        this.text = text;
    }

    /**
     * @return true iff the text is a complete JSON object
     */
    public boolean isJson() {
        try {
            return jsonAdapter.fromJson(getJson()) instanceof Map;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * @return the JSON text, to be read by Moshi
     */
    public String getJson() {
        return text.trim();
    }

    public String raw() {
        return text;
    }
}
