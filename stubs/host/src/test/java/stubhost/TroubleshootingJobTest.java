package stubhost;

import com.atlassian.sal.api.ApplicationProperties;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;

import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.ntlm.statemachine.StateManager;
import org.cyvino.easysso.ntlm.statemachine.strategy.StateStrategy;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job "troubleshooting files": a system admin lists the log files (the host's log folder and the
 * Jespa log), downloads, empties and deletes one, rotates the Jespa log and deletes the data folder
 * (the state falls back); others are refused.
 */
class TroubleshootingJobTest extends JobTest {

    static final String REST = "/rest/easysso/1.0/troubleshooting";

    @Test
    void systemAdminManagesLogFilesAndTheDataFolder() throws Exception {
        Path logs = ((ApplicationProperties) host.services().beans().get("applicationProperties")).getHomeDirectory().toPath().resolve("logs");
        Files.writeString(logs.resolve("jespa.log"), "current");
        Files.writeString(logs.resolve("jespa.log.1"), "older");
        Files.writeString(logs.resolve("other.log"), "other");
        login("admin", "admin");

        String list = call("GET", "").body();
        assertTrue(list.contains(">/logs/jespa.log<") && list.contains(">jespa.log.1<") && list.contains(">atlassian-confluence.log<"), list);
        assertEquals("other", call("GET", "/download?filename=other.log").body());
        assertTrue(call("PUT", "/file?filename=other.log").body().contains("Emptied other.log"));
        assertEquals("", Files.readString(logs.resolve("other.log")));
        assertTrue(call("DELETE", "/file?filename=other.log").body().contains("Deleted other.log"));
        assertFalse(Files.exists(logs.resolve("other.log")));

        assertEquals(204, call("POST", "/logrotate").statusCode());
        assertEquals("", Files.readString(logs.resolve("jespa.log")));
        assertEquals("current", Files.readString(logs.resolve("jespa.log.1")));
        assertEquals("older", Files.readString(logs.resolve("jespa.log.2")));

        StateManager state = host.context().getBean(StateManager.class);
        File data = new File(host.context().getBean(ApplicationInfoService.class).getApplicationSpecificDataStorage());
        data.mkdirs();
        Path library = Files.writeString(data.toPath().resolve("jespa-jakarta-1.0.0.jar"), "");
        state.getCurrentState().checkLibrary();
        assertEquals(StateStrategy.Type.ZIP, state.getCurrentState().getStateType());
        assertEquals(200, call("DELETE", "/folder").statusCode());
        assertFalse(Files.exists(library));
        assertEquals(StateStrategy.Type.NOTHING, state.getCurrentState().getStateType());
    }

    @Test
    void othersAreRefused() throws Exception {
        login("user", "user");
        for (String[] call : new String[][] {{"GET", ""}, {"GET", "/download?filename=atlassian-confluence.log"},
                {"PUT", "/file?filename=atlassian-confluence.log"}, {"DELETE", "/file?filename=atlassian-confluence.log"},
                {"POST", "/logrotate"}, {"DELETE", "/folder"}}) {
            assertEquals(401, call(call[0], call[1]).statusCode(), call[0] + " " + call[1]);
        }
    }

    private HttpResponse<String> call(String method, String path) throws Exception {
        return send(request(REST + path).header("X-Atlassian-Token", "no-check").method(method, HttpRequest.BodyPublishers.noBody()));
    }
}
