// Stand-in for the wiki server's base of user profile actions
// (com.atlassian.confluence.user.actions.AbstractUserProfileAction): the plug-in's action extends it
// and uses none of its members.
package com.atlassian.confluence.user.actions;

public abstract class AbstractUserProfileAction {
}
