// Stand-in for the wiki server's user directory API (com.atlassian.crowd.dao.application.ApplicationDAO):
// the store of applications; only the members this plug-in calls. The plug-in looks it up through
// ComponentLocator under the bean id "embeddedCrowdApplicationDao".
package com.atlassian.crowd.dao.application;

import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.model.application.Application;

public interface ApplicationDAO {

    // The application with the given name.
    Application findByName(String name) throws ApplicationNotFoundException;
}
