package stubhost;

import com.atlassian.sal.api.message.I18nResolver;
import com.atlassian.sal.api.pluginsettings.PluginSettings;
import com.atlassian.sal.api.pluginsettings.PluginSettingsFactory;
import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.Schedule;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.Random;
import java.util.zip.ZipFile;

import org.cyvino.easysso.license.LicenceStateManager;
import org.cyvino.easysso.ntlm.jespa.JespaClassLoader;
import org.cyvino.easysso.ntlm.jespa.NTLMFileManager;
import org.cyvino.easysso.ntlm.scheduled.ConfigCompatibilityScheduler;
import org.cyvino.easysso.ntlm.scheduled.HeartBeatRunner;
import org.cyvino.easysso.ntlm.statemachine.StateManager;
import org.cyvino.easysso.ntlm.statemachine.strategy.AbstractStateStrategy;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs "NTLM": a system admin uploads the NTLM library zip and a licence key on the NTLM screen,
 * configures NTLM and its computer accounts, and downloads the library's files (a reload of the
 * library serves new SPNEGO services); with the library
 * but no accepted Jespa licence NTLM login stays behind its gate; the heartbeat runs in each state
 * and legacy single-account settings become a computer account. Each test leaves state NOTHING.
 */
class NtlmJobTest extends JobTest {

    static final String SERVLET = "/plugins/servlet/easysso";
    static final String ZIP_NAME = "jespa-1.0.0.zip";

    @AfterEach
    void backToNothing() throws Exception {
        paid(false);
        login("admin", "admin");
        send(request("/rest/easysso/1.0/troubleshooting/folder").DELETE());
        JSONArray accounts = new JSONObject(rest("GET", "/ntlm", null).body()).getJSONArray("computerAccountXmls");
        for (int i = 0; i < accounts.length(); i++) {
            rest("DELETE", "/ntlm/account/" + accounts.getJSONObject(i).getInt("id"), null);
        }
        assertEquals("NOTHING", state());
    }

    @Test
    void adminUploadsTheLibrary() throws Exception {
        login("user", "user");
        assertEquals("", upload(ZIP_NAME, zip(), false).body(), "not a system admin: nothing happens");
        login("admin", "admin");
        assertRefused(upload("notes.zip", zip(), true), text("easysso.admin.error.jespa-upload.message", "notes.zip"));
        assertRefused(upload(ZIP_NAME, zip(), false), text("easysso.admin.error.jespa-upload.xsrf"));
        assertRefused(upload(ZIP_NAME, new byte[10_100_000], true), text("easysso.admin.error.jespa-upload.filesize"));

        HttpResponse<String> uploaded = upload(ZIP_NAME, zip(), true);
        assertTrue(location(uploaded).endsWith(SERVLET + "/admin/ntlm#jespa"), location(uploaded));
        assertTrue(logged("Jespa jakarta library copied to ioplex-jakarta-jespa.jar"), "library loaded");
        assertTrue(screen().contains("id=\"state\">ZIP<") && screen().contains(text("easysso.admin.state.CYVINO_CONFIG.title")));

        backToNothing();
        paid(true);
        assertEquals("CYVINO", state());
        upload(ZIP_NAME, zip(), true);
        assertTrue(screen().contains("id=\"state\">CYVINO_ZIP<") && screen().contains(text("easysso.admin.state.JESPA_CONFIG.title")));
    }

    @Test
    void licenceKeyIsPackagedButRefused() throws Exception {
        paid(true);
        login("admin", "admin");
        upload(ZIP_NAME, zip(), true);
        byte[] key = new byte[64];
        new Random().nextBytes(key);
        upload("jespa_license.key", key, true);

        File library = new File(host.context().getBean(NTLMFileManager.class).getNtlmPath(), "jespa-jakarta-1.0.0.jar");
        try (ZipFile jar = new ZipFile(library); InputStream packaged = jar.getInputStream(jar.getEntry("jespa/license.key"))) {
            assertArrayEquals(key, packaged.readAllBytes(), "the key is packaged into the library");
        }
        assertTrue(logged("The Jespa library refused the licence key"));
        assertEquals(0, host.context().getBean(LicenceStateManager.class).getLicenseDetails().get("jespaStatus"));
        String page = screen();
        assertTrue(page.contains("id=\"state\">CYVINO_ZIP<") && page.contains(text("easysso.admin.state.JESPA_CONFIG.title"))
                && page.contains("id=\"jespa-licence\">" + text("easysso.admin.ntlm.jespa.licence.none")), page);
    }

    @Test
    void adminConfiguresNtlm() throws Exception {
        login("admin", "admin");
        assertTestAnswers("easysso.admin.state.ZIP_CYVINO_CONFIG.title");
        upload(ZIP_NAME, zip(), true);
        assertTestAnswers("easysso.admin.state.CYVINO_CONFIG.title");

        assertEquals(200, rest("PUT", "/ntlm", "{\"domain\":\"EXAMPLE.COM\",\"logLevel\":\"3\",\"spnego\":true,"
                + "\"excludedDomains\":\"intranet.example.com\",\"computerAccountXmls\":[{\"id\":0,\"username\":\"WIKI1$\",\"password\":\"secret-1\"}]}").statusCode());
        rest("PUT", "/ntlm", "{\"computerAccountXmls\":[{\"id\":0,\"username\":\"WIKI2$\",\"password\":\"secret-2\"}]}");
        String listed = rest("GET", "/ntlm", null).body();
        JSONObject config = new JSONObject(listed);
        assertEquals("EXAMPLE.COM", config.getString("domain"));
        assertEquals("3", config.getString("logLevel"));
        assertTrue(config.getBoolean("spnego") && config.getString("excludedDomains").equals("intranet.example.com"));
        // the host is a server (not clustered): it keeps one account, the second replaces the first
        JSONArray accounts = config.getJSONArray("computerAccountXmls");
        assertEquals(1, accounts.length(), listed);
        assertEquals("WIKI2$", accounts.getJSONObject(0).getString("username"));
        assertFalse(listed.contains("secret"), "no passwords listed");

        int id = accounts.getJSONObject(0).getInt("id");
        assertEquals(200, rest("DELETE", "/ntlm/account/" + id, null).statusCode());
        assertEquals(404, rest("DELETE", "/ntlm/account/" + id, null).statusCode());
        // a stale screen still sends the deleted account: 400 with the reason, nothing of it is stored
        HttpResponse<String> stale = rest("PUT", "/ntlm", "{\"domain\":\"OTHER.COM\",\"computerAccountXmls\":[{\"id\":" + id + ",\"username\":\"WIKI3$\"}]}");
        assertEquals(400, stale.statusCode());
        assertEquals("Mismatch between front-end and database", stale.body());
        config = new JSONObject(rest("GET", "/ntlm", null).body());
        assertEquals("EXAMPLE.COM", config.getString("domain"));
        assertTrue(config.getJSONArray("computerAccountXmls").isEmpty());
    }

    @Test
    void libraryFilesAreDownloadableAfterTheUpload() throws Exception {
        assertEquals(400, get(SERVLET + "/documentation").statusCode());
        assertEquals(400, get(SERVLET + "/passwordscript").statusCode());
        login("admin", "admin");
        upload(ZIP_NAME, zip(), true);
        String page = screen();
        assertTrue(page.contains(SERVLET + "/documentation\"") && page.contains(SERVLET + "/passwordscript\""), "the screen links both");
        assertTrue(get(SERVLET + "/documentation").body().contains("Jespa"));
        HttpResponse<String> script = get(SERVLET + "/passwordscript");
        assertEquals(200, script.statusCode());
        assertTrue(script.headers().firstValue("Content-Disposition").orElse("").contains("SetComputerPassword.vbs"));
    }

    @Test
    void ntlmLoginStaysBehindTheJespaLicence() throws Exception {
        paid(true);
        login("admin", "admin");
        upload(ZIP_NAME, zip(), true);
        rest("PUT", "/ntlm", "{\"domain\":\"EXAMPLE.COM\",\"computerAccountXmls\":[{\"id\":0,\"username\":\"WIKI$\",\"password\":\"secret\"}]}");
        assertEquals("CYVINO_ZIP", state());
        assertEquals("302", whoIsLoggedIn(), "no NTLM challenge: on to the login page");
        assertEquals("302", whoIsLoggedIn("Authorization", "NTLM TlRMTVNTUAABAAAAB4IIogAAAAAAAAAAAAAAAAAAAAAGAbEdAAAADw=="));
    }

    /** After a reload of the library the SPNEGO service comes from the new library, not the old one. */
    @Test
    void reloadedLibraryServesANewSpnegoService() throws Exception {
        login("admin", "admin");
        upload(ZIP_NAME, zip(), true);
        Field field = AbstractStateStrategy.class.getDeclaredField("jespaClassLoader");
        field.setAccessible(true);
        JespaClassLoader library = (JespaClassLoader) field.get(host.context().getBean(StateManager.class).getCurrentState());
        Object before = library.getSpnegoHttpSecurityServiceObject();
        library.reloadLibraryFromJar();
        assertNotSame(before, library.getSpnegoHttpSecurityServiceObject());
    }

    @Test
    void heartbeatRunsInEachStateAndLegacyAccountMigrates() throws Exception {
        heartbeatIn("NOTHING");
        paid(true);
        heartbeatIn("CYVINO");
        login("admin", "admin");
        upload(ZIP_NAME, zip(), true);
        heartbeatIn("CYVINO_ZIP");

        PluginSettings settings = ((PluginSettingsFactory) host.services().beans().get("pluginSettingsFactory")).createGlobalSettings();
        settings.put("org.cyvino.csso.jespa.JESPABINDSTR", "LEGACY.EXAMPLE");
        settings.put("org.cyvino.csso.jespa.JESPASERVICEACCOUNT", "OLDWIKI$");
        settings.put("org.cyvino.csso.jespa.JESPASERVICEPASSWORD", "old-secret");
        host.context().getBean(ConfigCompatibilityScheduler.class).onStart(); // as on the next start
        String listed = rest("GET", "/ntlm", null).body();
        JSONObject account = new JSONObject(listed).getJSONArray("computerAccountXmls").getJSONObject(0);
        assertEquals("LEGACY.EXAMPLE OLDWIKI$", account.getString("domain") + " " + account.getString("username"));
        assertFalse(listed.contains("old-secret"));
    }

    /** Runs the plug-in's heartbeat job now, as the scheduler does, and waits for the state to get it. */
    private void heartbeatIn(String state) throws Exception {
        assertEquals(state, state());
        long before = LOG.stream().filter(line -> line.contains("Heartbeat received")).count();
        ((SchedulerService) host.services().beans().get("schedulerService"))
                .scheduleJobWithGeneratedId(JobConfig.forJobRunnerKey(HeartBeatRunner.HEARTBEAT_KEY).withSchedule(Schedule.runOnce(null)));
        for (int i = 0; i < 50 && LOG.stream().filter(line -> line.contains("Heartbeat received")).count() == before; i++) {
            Thread.sleep(100);
        }
        assertTrue(LOG.stream().filter(line -> line.contains("Heartbeat received")).count() > before, "heartbeat in " + state);
    }

    private void assertTestAnswers(String stateTitleKey) throws Exception {
        JSONArray errors = new JSONArray(rest("POST", "/ntlm/test", "{\"domain\":\"EXAMPLE.COM\"}").body());
        assertEquals(text(stateTitleKey), errors.getJSONObject(0).getString("message"));
    }

    private void assertRefused(HttpResponse<String> response, String message) throws Exception {
        assertEquals(302, response.statusCode());
        String page = screen();
        assertTrue(page.contains("id=\"error\">" + message + "<") && page.contains("id=\"state\">NOTHING<"), page);
    }

    /** Posts the file as the screen's upload form does, with the screen's XSRF token or without one. */
    private HttpResponse<String> upload(String name, byte[] content, boolean withToken) throws Exception {
        String query = withToken ? "?atl_token=" + screen().replaceAll("(?s).*atl_token=(\\w+).*", "$1") : "";
        String boundary = "----upload" + System.nanoTime();
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"" + name
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(content);
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // on a connection of its own, sending the body only once the server asks for it: the server
        // may answer and close the connection when it refuses the upload unread
        HttpClient uploader = HttpClient.newBuilder().cookieHandler(browser.cookieHandler().orElseThrow()).build();
        return uploader.send(request(SERVLET + "/admin/attachJespa" + query).header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .expectContinue(true).POST(HttpRequest.BodyPublishers.ofByteArray(body.toByteArray())).build(), HttpResponse.BodyHandlers.ofString());
    }

    private String screen() throws Exception {
        HttpResponse<String> page = get(SERVLET + "/admin/ntlm");
        assertEquals(200, page.statusCode());
        return page.body();
    }

    private static String state() {
        return host.context().getBean(StateManager.class).getCurrentState().getStateType().getKey();
    }

    private static String text(String key, Serializable... arguments) {
        return ((I18nResolver) host.services().beans().get("i18nResolver")).getText(key, arguments);
    }

    /** The NTLM library's upload zip, built by stubs/jespa (a test resource). */
    private static byte[] zip() throws Exception {
        try (InputStream in = NtlmJobTest.class.getResourceAsStream("/stubs-jespa.zip")) {
            return in.readAllBytes();
        }
    }
}
