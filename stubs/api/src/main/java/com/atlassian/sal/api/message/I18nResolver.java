// Stand-in for the wiki server's SAL API (com.atlassian.sal.api.message.I18nResolver): only the
// members this plug-in calls.
package com.atlassian.sal.api.message;

import java.io.Serializable;

public interface I18nResolver {

    // The text for key in the current user's language; the key itself when there is none.
    String getText(String key);

    // The text for key with {0}, {1}, ... filled from arguments; the key itself when there is none.
    String getText(String key, Serializable... arguments);
}
