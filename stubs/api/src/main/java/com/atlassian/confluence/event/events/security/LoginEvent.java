// Stand-in for the wiki server's event (com.atlassian.confluence.event.events.security.LoginEvent):
// published when a user has logged in; carries what the plug-in passes to its constructor.
package com.atlassian.confluence.event.events.security;

public class LoginEvent {

    private final Object source;
    private final String username;
    private final String sessionId;
    private final String remoteHost;
    private final String remoteIP;
    private final String loginSource;

    public LoginEvent(Object source, String username, String sessionId, String remoteHost, String remoteIP, String loginSource) {
        this.source = source;
        this.username = username;
        this.sessionId = sessionId;
        this.remoteHost = remoteHost;
        this.remoteIP = remoteIP;
        this.loginSource = loginSource;
    }

    public Object getSource() {
        return source;
    }

    public String getUsername() {
        return username;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getRemoteHost() {
        return remoteHost;
    }

    public String getRemoteIP() {
        return remoteIP;
    }

    public String getLoginSource() {
        return loginSource;
    }
}
