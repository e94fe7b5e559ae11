// Stand-in for the wiki server's user directory API
// (com.atlassian.crowd.manager.application.ApplicationService): the plug-in looks it up through
// ComponentLocator by this type and only hands it to UserAuthenticatedEvent, calling none of its
// members.
package com.atlassian.crowd.manager.application;

public interface ApplicationService {
}
