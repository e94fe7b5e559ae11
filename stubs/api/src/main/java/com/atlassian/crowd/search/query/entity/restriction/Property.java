// Stand-in for the wiki server's user directory API
// (com.atlassian.crowd.search.query.entity.restriction.Property): a named user attribute, with values
// of type V, that a search can restrict on.
package com.atlassian.crowd.search.query.entity.restriction;

public class Property<V> {

    private final String propertyName;

    public Property(String propertyName) {
        this.propertyName = propertyName;
    }

    public String getPropertyName() {
        return propertyName;
    }
}
