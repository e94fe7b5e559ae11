package stubhost;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.net.URI;
import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.Map;

import net.java.ao.DBParam;

import org.cyvino.easysso.saml.SAMLUtilities;
import org.cyvino.easysso.saml.entities.SAMLIDCache;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opensaml.saml.saml2.core.LogoutRequest;
import org.opensaml.saml.saml2.core.LogoutResponse;
import org.opensaml.saml.saml2.core.NameID;
import org.opensaml.saml.saml2.core.SessionIndex;
import org.opensaml.saml.saml2.core.Status;
import org.opensaml.saml.saml2.core.StatusCode;

import static org.cyvino.easysso.saml.SamlTestSupport.build;
import static org.cyvino.easysso.saml.SamlTestSupport.issuer;
import static org.cyvino.easysso.saml.SamlTestSupport.signed;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job "SAML single logout": logging out a SAML user sends the LogoutRequest to the IdP and the
 * IdP's LogoutResponse lands on the login page; the IdP's LogoutRequest ends the session and is
 * answered with a LogoutResponse, also when another node recorded it; a session past its NotOnOrAfter is ended on its next request.
 */
class SamlLogoutJobTest extends SamlJobTest {

    @BeforeEach
    void licensed() throws Exception {
        paid(true);
        configure();
    }

    @Test
    void spInitiatedLogoutAndTheIdpsAnswer() throws Exception {
        configure("samlDisplayButton", "true");
        logInThroughIdp("/plugins/servlet/easysso/dosaml", "user", Instant.now().plusSeconds(3600));
        Map<String, String> page = fields(get("/logout.action"));
        LogoutRequest request = message(page.get("SAMLRequest"));
        assertEquals(SLO + " user " + sessionIndex, page.get("action") + " " + request.getNameID().getValue() + " " + request.getSessionIndexes().get(0).getValue());

        LogoutResponse answer = build(LogoutResponse.DEFAULT_ELEMENT_NAME);
        answer.setID(SAMLUtilities.createID());
        answer.setIssueInstant(Instant.now());
        answer.setDestination(host.baseUrl() + ACS);
        answer.setInResponseTo(request.getID());
        answer.setIssuer(issuer());
        answer.setStatus(build(Status.DEFAULT_ELEMENT_NAME));
        answer.getStatus().setStatusCode(build(StatusCode.DEFAULT_ELEMENT_NAME));
        answer.getStatus().getStatusCode().setValue(StatusCode.SUCCESS);
        HttpResponse<String> landing = postForm(ACS, Map.of("SAMLResponse", signed(answer), "RelayState", page.get("RelayState")));
        while (landing.statusCode() == 302) {
            landing = get(URI.create(host.baseUrl() + "/").resolve(location(landing)).toString().substring(host.baseUrl().length()));
        }
        assertTrue(landing.uri().getPath().endsWith("/login.action"), landing.uri().toString());
    }

    @Test
    void idpLogoutRequestEndsTheSessionAndIsAnswered() throws Exception {
        logInThroughIdp("/dashboard.action", "user", Instant.now().plusSeconds(3600));
        LogoutRequest request = build(LogoutRequest.DEFAULT_ELEMENT_NAME);
        request.setID(SAMLUtilities.createID());
        request.setIssueInstant(Instant.now());
        request.setDestination(host.baseUrl() + ACS);
        request.setIssuer(issuer());
        request.setNameID(build(NameID.DEFAULT_ELEMENT_NAME));
        request.getNameID().setValue("user");
        request.getSessionIndexes().add(build(SessionIndex.DEFAULT_ELEMENT_NAME));
        request.getSessionIndexes().get(0).setValue(sessionIndex);
        Map<String, String> page = fields(postForm(ACS, Map.of("SAMLRequest", signed(request))));
        LogoutResponse answer = message(page.get("SAMLResponse"));
        assertEquals(SLO + " " + request.getID(), page.get("action") + " " + answer.getInResponseTo());
        assertTrue(fields(get("/dashboard.action")).containsKey("SAMLRequest"), "a new SAML login: the session was ended");
    }

    /** The IdP's logout recorded by another node (only the table has it) ends the session here too. */
    @Test
    void idpLogoutRecordedOnAnotherNodeEndsTheSession() throws Exception {
        logInThroughIdp("/dashboard.action", "user", Instant.now().plusSeconds(3600));
        ((ActiveObjects) host.services().beans().get("activeObjects")).create(SAMLIDCache.class,
                new DBParam("ID", "SESSION:" + sessionIndex), new DBParam("TIME_TO_KILL", System.currentTimeMillis() + 60000));
        assertTrue(location(get("/dashboard.action")).contains("/login.action"));
    }

    @Test
    void sessionPastNotOnOrAfterIsEnded() throws Exception {
        Instant end = Instant.now().plusSeconds(2);
        logInThroughIdp("/dashboard.action", "user", end);
        assertTrue(get("/dashboard.action").body().contains("Logged in as user"));
        Thread.sleep(end.toEpochMilli() - System.currentTimeMillis() + 200);
        assertTrue(location(get("/dashboard.action")).contains("/login.action"));
    }
}
