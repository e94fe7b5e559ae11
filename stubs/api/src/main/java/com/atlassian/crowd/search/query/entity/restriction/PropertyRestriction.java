// Stand-in for the wiki server's user directory API
// (com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction): a leaf of a search's
// restriction tree, "attribute <match mode> value".
package com.atlassian.crowd.search.query.entity.restriction;

import com.atlassian.crowd.embedded.api.SearchRestriction;

public class PropertyRestriction<V> implements SearchRestriction {

    private final Property<V> property;
    private final MatchMode matchMode;
    private final V value;

    public PropertyRestriction(Property<V> property, MatchMode matchMode, V value) {
        this.property = property;
        this.matchMode = matchMode;
        this.value = value;
    }

    public Property<V> getProperty() {
        return property;
    }

    public MatchMode getMatchMode() {
        return matchMode;
    }

    public V getValue() {
        return value;
    }
}
