// Stand-in for the host's JSON library (com.atlassian.json.jsonorg.JSONException): thrown when JSON
// text cannot be parsed or a value is missing or of the wrong kind. Unchecked, as the plug-in calls
// the JSON constructors without catching or declaring it.
package com.atlassian.json.jsonorg;

public class JSONException extends RuntimeException {

    public JSONException(String message) {
        super(message);
    }

    public JSONException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
