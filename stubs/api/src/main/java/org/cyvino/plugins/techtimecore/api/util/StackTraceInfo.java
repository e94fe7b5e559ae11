// Small working replacement of the maker's techtimecore plug-in (org.cyvino.plugins.techtimecore.api.util.StackTraceInfo): only the members this plug-in calls.
package org.cyvino.plugins.techtimecore.api.util;

/**
 * Describes an error for the administrator: a message, and when it comes from an exception the
 * i18n key of the explanation, a help page URL and an optional argument for the explanation.
 * Absent parts are null. The plug-in's REST resource hands these out as JSON (read through the
 * getters), which the NTLM admin screen shows.
 */
public class StackTraceInfo {

    private final String message;
    private final String i18nKey;
    private final String helpUrl;
    private final String argument;

    /** An error described by its message only. */
    public StackTraceInfo(String message) {
        this(message, null, null, null);
    }

    StackTraceInfo(String message, String i18nKey, String helpUrl, String argument) {
        this.message = message;
        this.i18nKey = i18nKey;
        this.helpUrl = helpUrl;
        this.argument = argument;
    }

    public String getMessage() {
        return message;
    }

    public String getI18nKey() {
        return i18nKey;
    }

    public String getHelpUrl() {
        return helpUrl;
    }

    public String getArgument() {
        return argument;
    }
}
