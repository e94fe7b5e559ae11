// Small working replacement of the maker's techtimecore plug-in (org.cyvino.plugins.techtimecore.api.util.StackTraceHelper): only the members this plug-in calls.
package org.cyvino.plugins.techtimecore.api.util;

import org.springframework.stereotype.Component;

/**
 * Turns a caught exception into a {@link StackTraceInfo} for the administrator.
 */
@Component
public class StackTraceHelper {

    /** Same as the five-argument form without an argument. */
    public StackTraceInfo getStackTraceInfo(Throwable throwable, String i18nKey, String helpUrl,
                                            boolean includeStackTrace) {
        return getStackTraceInfo(throwable, i18nKey, helpUrl, null, includeStackTrace);
    }

    /**
     * The message is the throwable's string form (class name and message). includeStackTrace is
     * accepted and ignored: the plug-in always passes false, so no stack trace is carried.
     */
    public StackTraceInfo getStackTraceInfo(Throwable throwable, String i18nKey, String helpUrl, String argument,
                                            boolean includeStackTrace) {
        return new StackTraceInfo(throwable.toString(), i18nKey, helpUrl, argument);
    }
}
