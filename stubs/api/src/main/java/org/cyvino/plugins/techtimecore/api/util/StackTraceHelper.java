// Small working replacement of the maker's techtimecore plug-in (org.cyvino.plugins.techtimecore.api.util.StackTraceHelper): only the members this plug-in calls.
package org.cyvino.plugins.techtimecore.api.util;

import java.io.PrintWriter;
import java.io.StringWriter;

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
     * The message is the throwable's string form (class name and message). The stack trace is
     * filled in only when includeStackTrace is true.
     */
    public StackTraceInfo getStackTraceInfo(Throwable throwable, String i18nKey, String helpUrl, String argument,
                                            boolean includeStackTrace) {
        String stackTrace = null;
        if (includeStackTrace) {
            StringWriter writer = new StringWriter();
            throwable.printStackTrace(new PrintWriter(writer));
            stackTrace = writer.toString();
        }
        return new StackTraceInfo(throwable.toString(), i18nKey, helpUrl, argument, stackTrace);
    }
}
