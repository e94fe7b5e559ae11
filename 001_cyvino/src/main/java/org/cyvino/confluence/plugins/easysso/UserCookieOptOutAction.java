/*
 * Confluence user-profile action whose view and doView both return the success result without
 * doing anything else.
 */
package org.cyvino.confluence.plugins.easysso;

import com.atlassian.confluence.user.actions.AbstractUserProfileAction;

public class UserCookieOptOutAction extends AbstractUserProfileAction {

    public String view() {
        return "success";
    }

    public String doView() {
        return "success";
    }
}
