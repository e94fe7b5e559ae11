// Stand-in for the wiki server's user directory API (com.atlassian.crowd.model.user.User): a user as
// one directory holds it; it is an embedded-API user as well.
package com.atlassian.crowd.model.user;

public interface User extends com.atlassian.crowd.embedded.api.User {
}
