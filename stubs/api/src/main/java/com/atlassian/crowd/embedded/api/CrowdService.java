// Stand-in for the wiki server's user directory API (com.atlassian.crowd.embedded.api.CrowdService):
// only the members this plug-in calls.
package com.atlassian.crowd.embedded.api;

import com.atlassian.crowd.search.query.entity.UserQuery;

public interface CrowdService {

    // The user with the given name, or null when there is none.
    User getUser(String name);

    // The users that match the query, from its start index and at most its maximum count.
    <T> Iterable<T> search(UserQuery<T> query);
}
