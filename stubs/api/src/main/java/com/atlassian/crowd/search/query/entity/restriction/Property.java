// Stand-in for the wiki server's user directory API
// (com.atlassian.crowd.search.query.entity.restriction.Property): a named user attribute of a given
// value type that a search can restrict on.
package com.atlassian.crowd.search.query.entity.restriction;

public class Property<V> {

    private final String propertyName;
    private final Class<V> propertyType;

    public Property(String propertyName, Class<V> propertyType) {
        this.propertyName = propertyName;
        this.propertyType = propertyType;
    }

    public String getPropertyName() {
        return propertyName;
    }

    public Class<V> getPropertyType() {
        return propertyType;
    }
}
