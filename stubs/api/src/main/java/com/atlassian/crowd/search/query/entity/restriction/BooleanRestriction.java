// Stand-in for the wiki server's user directory API
// (com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction): an inner node of a
// search's restriction tree that holds when all its child restrictions hold (the only join this
// plug-in's queries use, through Combine.allOf).
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import java.util.List;

public class BooleanRestriction implements SearchRestriction {

    private final List<SearchRestriction> restrictions;

    public BooleanRestriction(List<SearchRestriction> restrictions) {
        this.restrictions = List.copyOf(restrictions);
    }

    // The child restrictions, in the order given.
    public List<SearchRestriction> getRestrictions() {
        return restrictions;
    }
}
