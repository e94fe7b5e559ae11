// Stand-in for the wiki server's user directory API
// (com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys): the user attributes a
// search can restrict on; only the ones this plug-in uses.
package com.atlassian.crowd.search.query.entity.restriction.constants;

import com.atlassian.crowd.search.query.entity.restriction.Property;

public final class UserTermKeys {

    public static final Property<String> EMAIL = new Property<>("email");
    public static final Property<String> DISPLAY_NAME = new Property<>("displayName");
    public static final Property<Boolean> ACTIVE = new Property<>("active");

    private UserTermKeys() {
    }
}
