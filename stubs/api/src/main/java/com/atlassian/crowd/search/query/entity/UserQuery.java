// Stand-in for the wiki server's user directory API (com.atlassian.crowd.search.query.entity.UserQuery):
// a user search: the type of result wanted, a restriction tree, and the window of results.
package com.atlassian.crowd.search.query.entity;

import com.atlassian.crowd.embedded.api.SearchRestriction;

public class UserQuery<T> {

    private final Class<T> returnType;
    private final SearchRestriction searchRestriction;
    private final int startIndex;
    private final int maxResults;

    public UserQuery(Class<T> returnType, SearchRestriction searchRestriction, int startIndex, int maxResults) {
        this.returnType = returnType;
        this.searchRestriction = searchRestriction;
        this.startIndex = startIndex;
        this.maxResults = maxResults;
    }

    public Class<T> getReturnType() {
        return returnType;
    }

    public SearchRestriction getSearchRestriction() {
        return searchRestriction;
    }

    // The index of the first matching user to return.
    public int getStartIndex() {
        return startIndex;
    }

    // The largest number of users to return.
    public int getMaxResults() {
        return maxResults;
    }
}
