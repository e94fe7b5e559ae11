// Stand-in for the wiki server's user directory API (com.atlassian.crowd.search.builder.Restriction):
// starts a PropertyRestriction, as in Restriction.on(UserTermKeys.EMAIL).startingWith("jo").
package com.atlassian.crowd.search.builder;

import com.atlassian.crowd.search.query.entity.restriction.MatchMode;
import com.atlassian.crowd.search.query.entity.restriction.Property;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;

public final class Restriction {

    private Restriction() {
    }

    // A builder of restrictions on the given attribute.
    public static <V> PropertyRestrictionBuilder<V> on(Property<V> property) {
        return new PropertyRestrictionBuilder<>(property);
    }

    // Builds a restriction on one attribute with the chosen match mode.
    public static final class PropertyRestrictionBuilder<V> {

        private final Property<V> property;

        private PropertyRestrictionBuilder(Property<V> property) {
            this.property = property;
        }

        // The attribute equals the value.
        public PropertyRestriction<V> exactlyMatching(V value) {
            return new PropertyRestriction<>(property, MatchMode.EXACTLY_MATCHES, value);
        }

        // The attribute begins with the value.
        public PropertyRestriction<V> startingWith(V value) {
            return new PropertyRestriction<>(property, MatchMode.STARTS_WITH, value);
        }
    }
}
