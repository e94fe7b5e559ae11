// Stand-in for the wiki server's user directory API
// (com.atlassian.crowd.embedded.api.SearchRestriction): a node of a search's restriction tree, either
// a PropertyRestriction or a BooleanRestriction.
package com.atlassian.crowd.embedded.api;

public interface SearchRestriction {
}
