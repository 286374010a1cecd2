package app.tauri.plugin;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for Tauri's Android runtime class JSObject, which no registry here serves: a JSON
 * object whose puts chain and throw no checked exception.
 */
public class JSObject extends JSONObject {
    @Override
    public JSObject put(String key, Object value) {
        try {
            super.put(key, value);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
        return this;
    }

    @Override
    public JSObject put(String key, boolean value) {
        return put(key, (Object) value);
    }

    @Override
    public JSObject put(String key, long value) {
        return put(key, (Object) value);
    }
}
