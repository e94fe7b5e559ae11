// Stand-in for the host's JSON library (com.atlassian.json.jsonorg.JSONArray): a JSON array; only the
// members this plug-in calls. The work is done by org.json: this class wraps an org.json.JSONArray,
// hands nested objects and arrays out wrapped in this package's types (sharing their content) and
// turns org.json's exceptions into this package's JSONException.
package com.atlassian.json.jsonorg;

import java.util.Iterator;

public class JSONArray implements Iterable<Object> {

    final org.json.JSONArray json;

    public JSONArray() {
        this.json = new org.json.JSONArray();
    }

    // Parses JSON array text.
    public JSONArray(String source) {
        try {
            this.json = new org.json.JSONArray(source);
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }

    JSONArray(org.json.JSONArray json) {
        this.json = json;
    }

    public int length() {
        return json.length();
    }

    // The object at index; an index out of range or an element that is not an object throws.
    public JSONObject getJSONObject(int index) {
        Object value;
        try {
            value = JSONObject.wrap(json.get(index));
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
        if (!(value instanceof JSONObject)) {
            throw new JSONException("JSONArray[" + index + "] is not a JSONObject.");
        }
        return (JSONObject) value;
    }

    // Appends value and returns this array.
    public JSONArray put(Object value) {
        json.put(JSONObject.unwrap(value));
        return this;
    }

    // The elements in order, objects and arrays as this package's types.
    @Override
    public Iterator<Object> iterator() {
        Iterator<Object> elements = json.iterator();
        return new Iterator<Object>() {
            @Override
            public boolean hasNext() {
                return elements.hasNext();
            }

            @Override
            public Object next() {
                return JSONObject.wrap(elements.next());
            }
        };
    }

    // The elements in order as objects; reaching an element that is not an object throws.
    public Iterable<JSONObject> objects() {
        return () -> new Iterator<JSONObject>() {
            private int index;

            @Override
            public boolean hasNext() {
                return index < length();
            }

            @Override
            public JSONObject next() {
                return getJSONObject(index++);
            }
        };
    }

    // Compact JSON text of this array.
    @Override
    public String toString() {
        return json.toString();
    }
}
