// Stand-in for the wiki server's page (com.atlassian.confluence.pages.Page): the plug-in only hands
// a page to the permission manager and calls none of its members.
package com.atlassian.confluence.pages;

public interface Page {
}
