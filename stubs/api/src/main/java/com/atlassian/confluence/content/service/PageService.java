// Stand-in for the wiki server's page service (com.atlassian.confluence.content.service.PageService):
// only the members this plug-in calls.
package com.atlassian.confluence.content.service;

import com.atlassian.confluence.content.service.page.PageLocator;

public interface PageService {

    // A locator of the page with the given id.
    PageLocator getIdPageLocator(long pageId);

    // A locator of the page with the given title in the space with the given key.
    PageLocator getTitleAndSpaceKeyPageLocator(String spaceKey, String title);
}
