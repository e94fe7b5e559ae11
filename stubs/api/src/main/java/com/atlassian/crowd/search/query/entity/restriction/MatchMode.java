// Stand-in for the wiki server's user directory API
// (com.atlassian.crowd.search.query.entity.restriction.MatchMode): how a PropertyRestriction compares
// an attribute with its value; only the modes this plug-in's queries use.
package com.atlassian.crowd.search.query.entity.restriction;

public enum MatchMode {
    // The attribute equals the value.
    EXACTLY_MATCHES,
    // The attribute begins with the value.
    STARTS_WITH
}
