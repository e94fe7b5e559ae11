/*
 * Keeps the state of an SSO login test in the HTTP session: the mode, the result so far, the
 * test's log id and, once it is set, the user the test established. configureTestSession starts a
 * test. getTestMode reports the test mode only on URLs a test passes through. getResult works out
 * the outcome from the request and the session. setTestMode puts the session back to default when
 * the test ends. All members are static and hold no state of their own.
 */
package org.cyvino.easysso.troubleshooting;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;

import java.io.IOException;
import java.util.Enumeration;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.cyvino.easysso.logging.LoggerComponent;

public class TestModeHelper {
    private static final Logger log = Logger.getLogger(TestModeHelper.class);

    public static final String TEST_MODE_SESSION_ATTRIBUTE = "easysso_test_mode";
    public static final String TEST_REPORT_ONLY_PARAMETER = "report-only";
    /**
     * URL endings on which a stored test mode applies; on any other URL getTestMode reports
     * DEFAULT even during a test.
     */
    private static String[] testLoginUrlSuffixes = new String[] {
            "plugins/servlet/easysso/saml",
            "plugins/servlet/easysso/test/fail",
            "plugins/servlet/easysso/test",
            "rest/easysso/1.0/troubleshooting/log-content"
    };

    public static final String TEST_RESULT_SESSION_ATTRIBUTE = "easysso_test_result";
    public static final String TEST_RESULT_ESTABLISHED_USER_ATTRIBUTE = "easysso_test_established_user";
    public static final String TEST_RESULT_PARAMETER = "result";
    public static final String START_TEST_PARAMETER = "START_TEST";

    public enum TEST_MODE {TESTING, REPORTING, DEFAULT}
    public enum TEST_RESULT {FAIL, NOT_YET_FAIL, SUCCESS}

    public static TEST_MODE getTestMode(HttpServletRequest request) {
        final TEST_MODE testMode = getTestModeInternal(request);
        log.trace("testmode check - " + testMode.toString());
        return testMode;
    }

    private static TEST_MODE getTestModeInternal(HttpServletRequest request) {
        final String url = request.getRequestURL().toString();
        final HttpSession session = request.getSession(false);
        if (session == null) {
            return TEST_MODE.DEFAULT;
        }
        final Object testModeSessionAttribute = session.getAttribute(TEST_MODE_SESSION_ATTRIBUTE);
        if (testModeSessionAttribute == null) {
            return TEST_MODE.DEFAULT;
        }
        // With TESTING stored, a request ending in plugins/servlet/easysso/saml yields TESTING,
        // but a request for any other page yields DEFAULT.
        if (!StringUtils.endsWithAny(url, testLoginUrlSuffixes)) {
            return TEST_MODE.DEFAULT;
        }
        // setTestMode stores the enum itself, so toString gives back its name. A stored string
        // that is not a constant name makes valueOf throw IllegalArgumentException.
        return TEST_MODE.valueOf(testModeSessionAttribute.toString());
    }

    public static void setTestMode(HttpServletRequest request, TEST_MODE testMode) {
        String testLoginUUID = LoggerComponent.getTestId(request);
        log.trace("testmode toggle: " + testMode + " - " + testLoginUUID);
        // getSession() creates a session when none exists, so the getSession(false) below finds
        // one.
        if (request.getSession() == null) {
            return ;
        }
        request.getSession(false).setAttribute(TEST_MODE_SESSION_ATTRIBUTE, testMode);
    }

    public static void configureTestSession(HttpServletRequest request, HttpServletResponse response, String testLoginUUID) throws IOException {
        // A request with no parameters at all is rejected with 412, and the session is left
        // untouched.
        if (!request.getParameterNames().hasMoreElements()) {
            log.warn("Test Request has no params");
            response.sendError(HttpServletResponse.SC_PRECONDITION_FAILED, "This page has no parameters and can't be configured");
            return;
        }
        // Assumes a session already exists, because getSession(false) does not create one.
        final HttpSession session = request.getSession(false);
        // Removing the user established by an earlier test stops getResult from reporting SUCCESS
        // before this test has produced a result.
        session.removeAttribute(TEST_RESULT_ESTABLISHED_USER_ATTRIBUTE);
        session.setAttribute("logId", testLoginUUID);
        log.debug("Configuring test session: testId - " + testLoginUUID);
        request.getSession(false).setAttribute(TEST_RESULT_SESSION_ATTRIBUTE, TEST_RESULT.NOT_YET_FAIL);
        setTestMode(request, TEST_MODE.TESTING);
    }

    public static String getResult(HttpServletRequest request) {
        String result = getResultInternal(request);
        log.trace("testmode result: " + result);
        return result;
    }

    /**
     * The checks run in this order: a result request parameter wins, then a missing session gives
     * FAIL, an established user gives SUCCESS, and the stored result comes after that. For
     * example, '?result=FAIL' returns FAIL whatever the session holds.
     */
    private static String getResultInternal(HttpServletRequest request) {
        // Is there a testing-specific param on URL with the result as value
        final String requestTestResult = request.getParameter(TEST_RESULT_PARAMETER);
        if (requestTestResult != null) return requestTestResult;
        // What about the session?
        final HttpSession session = request.getSession(false);
        if (session == null) {
            return TEST_RESULT.FAIL.toString();
        }
        if (session.getAttribute(TEST_RESULT_ESTABLISHED_USER_ATTRIBUTE) != null) {
            // If an established user attribute is present, then the test was successful.
            return TEST_RESULT.SUCCESS.toString();
        }
        // No result stored in the session yet, so the test has not failed yet
        if (session.getAttribute(TEST_RESULT_SESSION_ATTRIBUTE) == null) {
            return TEST_RESULT.NOT_YET_FAIL.toString();
        }
        final String sessionTestResult = session.getAttribute(TEST_RESULT_SESSION_ATTRIBUTE).toString();
        if (sessionTestResult != null) {
            return sessionTestResult;
        }
        return TEST_RESULT.NOT_YET_FAIL.toString();
    }

    /**
     * True when any parameter is named report-only, whatever its value, so '?report-only' alone is
     * enough.
     */
    public static boolean isReportOnly(HttpServletRequest request) {
        final Enumeration<String> parameterNamesIterator = request.getParameterNames();
        while (parameterNamesIterator.hasMoreElements()) {
            final String paramaterName = parameterNamesIterator.nextElement();
            if (paramaterName.equals(TEST_REPORT_ONLY_PARAMETER)) return true;
        }
        return false;
    }
}
