// Stand-in for the wiki server's page locator
// (com.atlassian.confluence.content.service.page.PageLocator): only the members this plug-in calls.
package com.atlassian.confluence.content.service.page;

import com.atlassian.confluence.pages.Page;

public interface PageLocator {

    // The located page, or null when there is no such page.
    Page getPage();
}
