// Stand-in for the host's JSON library (com.atlassian.json.jsonorg.JSONTokener): reads JSON values
// from text; only the members this plug-in calls. org.json does the parsing.
package com.atlassian.json.jsonorg;

public class JSONTokener {

    private final org.json.JSONTokener tokener;

    public JSONTokener(String source) {
        this.tokener = new org.json.JSONTokener(source);
    }

    // The next value in the text: a JSONObject, a JSONArray, a String, a Number, a Boolean or
    // org.json's NULL; malformed text throws.
    public Object nextValue() {
        try {
            return JSONObject.wrap(tokener.nextValue());
        } catch (org.json.JSONException e) {
            throw new JSONException(e);
        }
    }
}
