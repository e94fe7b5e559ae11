// Stand-in for the host's JSON library (com.atlassian.json.jsonorg.JSONObject): a JSON object; only the
// members this plug-in calls. The work is done by org.json: this class wraps an org.json.JSONObject,
// hands nested objects and arrays out wrapped in this package's types (sharing their content, so
// changes reach the parent) and turns org.json's exceptions into this package's JSONException.
package com.atlassian.json.jsonorg;

public class JSONObject {

    final org.json.JSONObject json;

    public JSONObject() {
        this.json = new org.json.JSONObject();
    }

    // Parses JSON object text.
    public JSONObject(String source) {
        try {
            this.json = new org.json.JSONObject(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    JSONObject(org.json.JSONObject json) {
        this.json = json;
    }

    public boolean has(String key) {
        return json.has(key);
    }

    // The value under key (objects and arrays as this package's types); a missing key throws.
    public Object get(String key) {
        try {
            return wrap(json.get(key));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    // The value under key as text, whatever its JSON kind (true gives "true", 3 gives "3"); a
    // missing key throws.
    public String getString(String key) {
        return get(key).toString();
    }

    // The value under key as an int, from a number or a numeric string; anything else throws.
    public int getInt(String key) {
        try {
            return json.getInt(key);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    // The array under key; a missing key or a value that is not an array throws.
    public JSONArray getJSONArray(String key) {
        Object value = get(key);
        if (!(value instanceof JSONArray)) {
            throw new JSONException("JSONObject[" + org.json.JSONObject.quote(key) + "] is not a JSONArray.");
        }
        return (JSONArray) value;
    }

    // Sets key to value (a null value removes the key) and returns this object.
    public JSONObject put(String key, Object value) {
        try {
            json.put(key, unwrap(value));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        return this;
    }

    // Removes key and returns the value it had, or null.
    public Object remove(String key) {
        return wrap(json.remove(key));
    }

    // Compact JSON text of this object.
    @Override
    public String toString() {
        return json.toString();
    }

    // org.json values as this package's types; other values pass unchanged.
    static Object wrap(Object value) {
        if (value instanceof org.json.JSONObject) {
            return new JSONObject((org.json.JSONObject) value);
        }
        if (value instanceof org.json.JSONArray) {
            return new JSONArray((org.json.JSONArray) value);
        }
        return value;
    }

    // This package's types as the org.json values they wrap; other values pass unchanged.
    static Object unwrap(Object value) {
        if (value instanceof JSONObject) {
            return ((JSONObject) value).json;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).json;
        }
        return value;
    }
}
