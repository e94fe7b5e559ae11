// Small working replacement of the maker's techtimecore plug-in (org.cyvino.plugins.techtimecore.api.util.StackTraceInfo): only the members this plug-in calls.
package org.cyvino.plugins.techtimecore.api.util;

/**
 * Describes an error for the administrator: a message, and when it comes from an exception the
 * i18n key of the explanation, a help page URL, an optional argument for the explanation and,
 * when asked for, the stack trace. Absent parts are null.
 */
public class StackTraceInfo {

    private final String message;
    private final String i18nKey;
    private final String helpUrl;
    private final String argument;
    private final String stackTrace;

    /** An error described by its message only. */
    public StackTraceInfo(String message) {
        this(message, null, null, null, null);
    }

    StackTraceInfo(String message, String i18nKey, String helpUrl, String argument, String stackTrace) {
        this.message = message;
        this.i18nKey = i18nKey;
        this.helpUrl = helpUrl;
        this.argument = argument;
        this.stackTrace = stackTrace;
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

    public String getStackTrace() {
        return stackTrace;
    }

    @Override
    public String toString() {
        return "StackTraceInfo[message=" + message + ", i18nKey=" + i18nKey + ", helpUrl=" + helpUrl
                + ", argument=" + argument + "]";
    }
}
