package stubhost;

import com.atlassian.scheduler.SchedulerService;
import com.atlassian.scheduler.config.JobConfig;
import com.atlassian.scheduler.config.JobId;
import com.atlassian.scheduler.config.Schedule;

import java.net.URLEncoder;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.util.Map;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.cyvino.easysso.logging.LoggerComponent;
import org.cyvino.easysso.troubleshooting.scheduled.TestCleanUpRunner;
import org.junit.jupiter.api.Test;
import org.opensaml.saml.saml2.core.AuthnRequest;

import static org.cyvino.easysso.saml.SamlTestSupport.signed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job "test login" (paid, SAML through the test's IdP): an admin starts a test, the SAML login runs
 * in the test session without changing who the admin is, the result page shows the outcome and the
 * log captured for that test only can be read (ending one capture leaves another running); the
 * clean-up job ends a capture left on.
 */
class TestLoginJobTest extends SamlJobTest {

    static final String TEST = "/plugins/servlet/easysso/test";

    @Test
    void samlTestLoginReportsItsResultAndLogWithoutChangingTheAdminsSession() throws Exception {
        paid(true);
        configure("samlSyncGroups", "true", "samlCreateGroups", "true");
        login("admin", "admin");
        String success = UUID.randomUUID().toString();
        String failure = UUID.randomUUID().toString();
        assertEquals("SUCCESS", runTest(success, "user", "confluence-users", "brand-new"));
        assertTrue(get("/dashboard.action").body().contains("Logged in as admin"), "the admin's own session");
        assertEquals("FAIL", runTest(failure, "nobody"));

        String successLog = logContent(success);
        String failureLog = logContent(failure);
        assertTrue(successLog.contains("Recognized remote user: user") && !successLog.contains("nobody"), successLog);
        assertTrue(successLog.contains("would have been added to group: brand-new"), successLog);
        assertTrue(failureLog.contains("nobody") && !failureLog.contains("Recognized remote user: user"), failureLog);
    }

    @Test
    void unpaidTheTestFindsNoUserYet() throws Exception {
        login("admin", "admin");
        assertEquals(302, get(TEST + "?START_TEST&logId=" + UUID.randomUUID()).statusCode());
        assertTrue(get(TEST).body().contains("<strong id=\"result\">NOT_YET_FAIL</strong>"));
    }

    /** The result page shows a result given in its address as text, not as markup. */
    @Test
    void resultFromTheAddressIsShownAsText() throws Exception {
        login("admin", "admin");
        String page = get(TEST + "?result=" + URLEncoder.encode("<img src=x onerror=alert(1)>", StandardCharsets.UTF_8)).body();
        assertTrue(page.contains("<strong id=\"result\">&lt;img src=x onerror=alert(1)&gt;</strong>"), page);
        assertFalse(page.contains("<img"), page);
    }

    @Test
    void cleanUpJobEndsACaptureLeftOn() throws Exception {
        LoggerComponent logger = host.context().getBean(LoggerComponent.class);
        String logId = UUID.randomUUID().toString();
        logger.enableTestModeLogging(logId);
        Logger.getLogger("org.cyvino.easysso.Probe").debug("during the test");
        ((SchedulerService) host.services().beans().get("schedulerService")).scheduleJob(JobId.of("clean-up " + logId),
                JobConfig.forJobRunnerKey(TestCleanUpRunner.TEST_MODE_CLEANER_JOB_KEY).withSchedule(Schedule.runOnce(null))
                        .withParameters(Map.of("testLoginID", logId)));
        for (int i = 0; i < 50 && Logger.getLogger("org.cyvino").getAllAppenders().hasMoreElements(); i++) {
            Thread.sleep(100);
        }
        Logger.getLogger("org.cyvino.easysso.Probe").debug("after the clean-up");
        String log = logger.getLogContent(logId);
        logger.disableTestModeLogging(logId);
        assertTrue(log.contains("during the test") && !log.contains("after the clean-up"), log);
    }

    @Test
    void endingOneCaptureLeavesAnotherRunning() throws Exception {
        LoggerComponent logger = host.context().getBean(LoggerComponent.class);
        String ended = UUID.randomUUID().toString();
        String running = UUID.randomUUID().toString();
        logger.enableTestModeLogging(running);
        Thread other = new Thread(() -> {
            logger.enableTestModeLogging(ended);
            logger.disableTestModeLogging(ended);
        });
        other.start();
        other.join();
        Logger.getLogger("org.cyvino.easysso.Probe").debug("still captured");
        String log = logger.getLogContent(running);
        logger.disableTestModeLogging(running);
        assertTrue(log.contains("still captured"), log);
    }

    private String logContent(String logId) throws Exception {
        HttpResponse<String> log = get("/rest/easysso/1.0/troubleshooting/log-content?logId=" + logId);
        assertEquals(200, log.statusCode());
        return log.body();
    }

    /** Starts a test, answers the login request as the IdP for uid (in the groups) and follows to the result page: its result. */
    private String runTest(String logId, String uid, String... groups) throws Exception {
        HttpResponse<String> start = get(TEST + "?START_TEST&logId=" + logId);
        assertEquals(host.baseUrl() + TEST, location(start));
        Map<String, String> page = fields(get(TEST));
        AuthnRequest request = message(page.get("SAMLRequest"));
        HttpResponse<String> answer = postForm(ACS, Map.of("SAMLResponse", signed(response(request.getID(), uid, Instant.now().plusSeconds(3600), groups)),
                "RelayState", page.get("RelayState")));
        String result = get(location(answer).substring(host.baseUrl().length())).body();
        return result.replaceAll("(?s).*<strong id=\"result\">([A-Z_]*)</strong>.*", "$1");
    }
}
