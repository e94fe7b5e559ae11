package stubhost;

import com.atlassian.upm.api.license.PluginLicenseManager;
import com.atlassian.upm.api.license.entity.LicenseType;
import com.atlassian.upm.api.license.entity.PluginLicense;
import com.atlassian.upm.api.license.event.PluginLicenseChangeEvent;
import com.atlassian.upm.api.util.Option;

import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.jupiter.api.extension.BeforeAllCallback;
import org.junit.jupiter.api.extension.ExtendWith;
import org.junit.jupiter.api.extension.ExtensionContext;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Base of the job tests: one host for all of them, started in-process on a free port with the real
 * plug-in and a temporary home, stopped after the last test. Each test gets a browser of its own
 * (cookie jar, no automatic redirects). The host's log and the plug-in's licence look-ups are
 * recorded for the tests to check.
 */
@ExtendWith(JobTest.StartHost.class)
abstract class JobTest {

    static final String PLUGIN_KEY = "org.cyvino.confluence.plugins.easysso";
    static final String JSON = "application/json";

    /** Log lines ("LEVEL [logger] message") since the host started. */
    static final List<String> LOG = new CopyOnWriteArrayList<>();
    /** Calls of the (unpaid) licence manager's getLicense. */
    static final AtomicInteger LICENCE_LOOKUPS = new AtomicInteger();
    static Host host;
    /** The host's (unpaid) licence manager, and the one answering now (see paid). */
    static PluginLicenseManager unpaid;
    static volatile PluginLicenseManager licence;

    final HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ALL))
            .followRedirects(HttpClient.Redirect.NEVER).build();

    /** Starts the host once, before the first job test; the root store stops it at the end. */
    static final class StartHost implements BeforeAllCallback {
        @Override
        public void beforeAll(ExtensionContext context) {
            context.getRoot().getStore(ExtensionContext.Namespace.GLOBAL).getOrComputeIfAbsent(Host.class, key -> {
                try {
                    Logger.getRootLogger().addAppender(new AppenderSkeleton() {
                        @Override
                        protected void append(LoggingEvent event) {
                            LOG.add(event.getLevel() + " [" + event.getLoggerName() + "] " + event.getRenderedMessage());
                        }

                        @Override
                        public void close() {
                        }

                        @Override
                        public boolean requiresLayout() {
                            return false;
                        }
                    });
                    host = new Host(Host.settings(Host.freePort(), "/confluence", Files.createTempDirectory("host-home").toFile()));
                    unpaid = (PluginLicenseManager) host.services().beans().get("pluginLicenseManager");
                    licence = unpaid;
                    host.services().override("pluginLicenseManager", (PluginLicenseManager) () -> {
                        LICENCE_LOOKUPS.incrementAndGet();
                        return licence.getLicense();
                    });
                    host.start();
                    return (AutoCloseable) host::stop;
                } catch (Exception e) {
                    throw new IllegalStateException("The host did not start", e);
                }
            }, AutoCloseable.class);
        }
    }

    /**
     * Test-only: the licence manager answers with a paid licence (a commercial server licence
     * without expiry), or unpaid again, and the plug-in re-checks it as on a licence change.
     */
    static void paid(boolean paid) {
        PluginLicense commercial = new PluginLicense() {
            public Option<String> getError() { return Option.none(); }
            public boolean isEvaluation() { return false; }
            public boolean isActive() { return true; }
            public boolean isValid() { return true; }
            public boolean isDataCenter() { return false; }
            public LicenseType getLicenseType() { return LicenseType.COMMERCIAL; }
            public Option<java.util.Date> getExpiryDate() { return Option.none(); }
            public Option<java.util.Date> getMaintenanceExpiryDate() { return Option.none(); }
        };
        licence = paid ? () -> Option.some(commercial) : unpaid;
        host.services().publish(new PluginLicenseChangeEvent(PLUGIN_KEY));
    }

    static boolean logged(String text) {
        return LOG.stream().anyMatch(line -> line.contains(text));
    }

    HttpResponse<String> send(HttpRequest.Builder request) throws Exception {
        return browser.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    HttpRequest.Builder request(String path) {
        return HttpRequest.newBuilder(URI.create(host.baseUrl() + path));
    }

    HttpResponse<String> get(String path, String... headers) throws Exception {
        HttpRequest.Builder request = request(path).GET();
        return send(headers.length == 0 ? request : request.headers(headers));
    }

    HttpResponse<String> postForm(String path, Map<String, String> form) throws Exception {
        String body = form.entrySet().stream()
                .map(e -> e.getKey() + "=" + URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8))
                .collect(Collectors.joining("&"));
        return send(request(path).header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(body)));
    }

    /** Sends JSON to a REST resource of the plug-in (path below /rest/easysso/1.0). */
    HttpResponse<String> rest(String method, String path, String json) throws Exception {
        return send(request("/rest/easysso/1.0" + path).header("Content-Type", JSON).header("Accept", JSON)
                .method(method, json == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(json)));
    }

    /** Logs in through the host's login form; it answers with a redirect to the dashboard. */
    void login(String username, String password) throws Exception {
        HttpResponse<String> response = postForm("/login.action", Map.of("os_username", username, "os_password", password));
        assertEquals(302, response.statusCode(), "login of " + username);
        assertTrue(location(response).endsWith("/dashboard.action"), location(response));
    }

    /**
     * Asks for the dashboard as a new browser (no session) sending the headers: the name of the user
     * it shows logged in, else the status code (302: sent to the login page).
     */
    String whoIsLoggedIn(String... headers) throws Exception {
        HttpRequest.Builder dashboard = request("/dashboard.action");
        HttpResponse<String> page = HttpClient.newHttpClient().send((headers.length == 0 ? dashboard : dashboard.headers(headers)).build(),
                HttpResponse.BodyHandlers.ofString());
        return page.statusCode() == 200 ? page.body().replaceAll("(?s).*Logged in as ([^<]*)<.*", "$1") : String.valueOf(page.statusCode());
    }

    static String location(HttpResponse<?> response) {
        return response.headers().firstValue("Location").orElse("");
    }
}
