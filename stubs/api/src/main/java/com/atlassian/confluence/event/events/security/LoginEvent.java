// Stand-in for the wiki server's event (com.atlassian.confluence.event.events.security.LoginEvent):
// published when a user has logged in. The plug-in only builds and publishes it and nothing in the
// host stand-in reads it, so it keeps none of the values passed to its constructor.
package com.atlassian.confluence.event.events.security;

public class LoginEvent {

    public LoginEvent(Object source, String username, String sessionId, String remoteHost, String remoteIP, String loginSource) {
    }
}
