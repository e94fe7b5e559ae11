/*
 * Bamboo web action whose two view entry points both return SUCCESS and do no work.
 */
package org.cyvino.bamboo.plugins.easysso;

import com.atlassian.bamboo.ww2.actions.PlanActionSupport;

public class UserCookieOptOutAction extends PlanActionSupport {

    public String view() {
        return SUCCESS;
    }

    public String doView() {
        return SUCCESS;
    }
}
