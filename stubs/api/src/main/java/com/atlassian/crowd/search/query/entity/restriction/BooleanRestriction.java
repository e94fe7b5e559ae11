// Stand-in for the wiki server's user directory API
// (com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction): an inner node of a
// search's restriction tree that joins its child restrictions with one boolean operator.
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

import java.util.List;

public class BooleanRestriction implements SearchRestriction {

    // The operator joining the children; only the one this plug-in's queries use.
    public enum BooleanLogic {
        // Every child restriction must hold.
        AND
    }

    private final BooleanLogic booleanLogic;
    private final List<SearchRestriction> restrictions;

    public BooleanRestriction(BooleanLogic booleanLogic, List<SearchRestriction> restrictions) {
        this.booleanLogic = booleanLogic;
        this.restrictions = List.copyOf(restrictions);
    }

    public BooleanLogic getBooleanLogic() {
        return booleanLogic;
    }

    // The child restrictions, in the order given.
    public List<SearchRestriction> getRestrictions() {
        return restrictions;
    }
}
