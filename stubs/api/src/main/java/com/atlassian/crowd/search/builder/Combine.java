// Stand-in for the wiki server's user directory API (com.atlassian.crowd.search.builder.Combine): joins
// restrictions into a BooleanRestriction.
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.embedded.api.SearchRestriction;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;

import java.util.List;

public final class Combine {

    private Combine() {
    }

    // A restriction that holds when every given restriction holds.
    public static BooleanRestriction allOf(SearchRestriction... restrictions) {
        return new BooleanRestriction(List.of(restrictions));
    }
}
