// Stand-in for the wiki server's user directory API
// (com.atlassian.crowd.event.user.UserAuthenticatedEvent): published when a user of a directory has
// been authenticated. The plug-in only builds and publishes it and nothing in the host stand-in
// reads it, so it keeps none of the values passed to its constructor.
package com.atlassian.crowd.event.user;

import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.user.User;

public class UserAuthenticatedEvent {

    public UserAuthenticatedEvent(ApplicationService applicationService, Directory directory, Application application, User user) {
    }
}
