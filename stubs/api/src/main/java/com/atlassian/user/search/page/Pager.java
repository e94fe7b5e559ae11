// Stand-in for the wiki server's user API (com.atlassian.user.search.page.Pager): a result list the
// plug-in only iterates.
package com.atlassian.user.search.page;

public interface Pager<T> extends Iterable<T> {
}
