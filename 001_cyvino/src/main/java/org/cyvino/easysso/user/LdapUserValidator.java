/*
 * Finds a user by name through LDAP validation, with or without a before-authentication event, and
 * fires the authenticated event.
 */
package org.cyvino.easysso.user;

import com.atlassian.crowd.model.user.User;

public interface LdapUserValidator {

      User validateLdapUserAndTriggerBeforeUserAuthenticatedEvent(String userName);

      User validateLdapUserAndDontTriggerBeforeUserAuthenticatedEvent(String userName);

      void triggerUserAuthenticatedEvent(String userName);

      boolean hasLdapValidation();

}
