// Part of the wiki-server stand-in: stands in for the wiki's page service
// (com.atlassian.confluence.content.service.PageService) over a small in-memory page store.
package stubhost.services;

import com.atlassian.confluence.content.service.PageService;
import com.atlassian.confluence.content.service.page.PageLocator;
import com.atlassian.confluence.pages.Page;

import java.util.List;

/** Two pages of space "DS"; a locator of a page that does not exist answers null. */
final class Pages implements PageService {

    /** A page: id, space key and title. */
    record HostPage(long id, String spaceKey, String title) implements Page {
    }

    private final List<HostPage> pages = List.of(
            new HostPage(98305L, "DS", "Welcome to Confluence"),
            new HostPage(98306L, "DS", "Getting Started"));

    @Override
    public PageLocator getIdPageLocator(long pageId) {
        return () -> pages.stream().filter(p -> p.id() == pageId).findFirst().orElse(null);
    }

    @Override
    public PageLocator getTitleAndSpaceKeyPageLocator(String spaceKey, String title) {
        return () -> pages.stream()
                .filter(p -> p.spaceKey().equals(spaceKey) && p.title().equalsIgnoreCase(title))
                .findFirst().orElse(null);
    }
}
