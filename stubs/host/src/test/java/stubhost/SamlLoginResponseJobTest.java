package stubhost;

import com.atlassian.confluence.user.UserAccessor;
import com.atlassian.confluence.user.ConfluenceUser;
import com.atlassian.user.Group;

import java.net.http.HttpResponse;
import java.time.Instant;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import org.cyvino.easysso.saml.SAMLUtilities;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.opensaml.saml.saml2.core.AuthnRequest;

import static org.cyvino.easysso.saml.SamlTestSupport.signed;
import static org.cyvino.easysso.saml.SamlTestSupport.signedXml;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Job "SAML login response": the IdP's signed response posted to the assertion consumer logs the
 * user in, creates or syncs the user as the IdP entry says, and lands on the relay state; a
 * tampered or replayed response ends on the failure page with its reference.
 */
class SamlLoginResponseJobTest extends SamlJobTest {

    static final Instant LATER = Instant.now().plusSeconds(3600);

    @BeforeEach
    void licensed() {
        paid(true);
    }

    @Test
    void existingUserIsLoggedInSyncedAndSentToTheRelayState() throws Exception {
        configure("samlSyncGroups", "true", "samlCreateGroups", "true", "samlUpdateEmailAttribute", "true", "samlUpdateFullNameAttribute", "true");
        assertEquals(host.baseUrl() + "/dashboard.action", location(logInThroughIdp("/dashboard.action", "user", LATER, "confluence-users", "staff")));
        assertTrue(get("/dashboard.action").body().contains("Logged in as user"));
        ConfluenceUser user = host.context().getBean(UserAccessor.class).getUserByName("user");
        assertEquals("user@idp.test user Tester [confluence-users, staff]", user.getEmail() + " " + user.getFullName() + " " + groups(user));
    }

    @Test
    void unknownUserIsCreatedWithTheGroups() throws Exception {
        configure("samlCreateUser", "true", "samlUseGroups", "true", "samlCreateGroups", "true");
        logInThroughIdp("/dashboard.action", "newcomer", LATER, "confluence-users", "newcomers");
        assertTrue(get("/dashboard.action").body().contains("Logged in as newcomer"));
        assertEquals("[confluence-users, newcomers]", groups(host.context().getBean(UserAccessor.class).getUserByName("newcomer")).toString());
    }

    /** A relay state whose address merely begins with the base URL is outside the wiki: the base URL is used. */
    @Test
    void relayStateOutsideTheWikiLandsOnTheBaseUrl() throws Exception {
        configure();
        AuthnRequest request = message(fields(get("/dashboard.action")).get("SAMLRequest"));
        assertEquals(host.baseUrl(), location(postForm(ACS, Map.of("SAMLResponse", signed(response(request.getID(), "user", LATER)),
                "RelayState", host.baseUrl() + "-archive/page"))));
    }

    @Test
    void tamperedOrReplayedResponseEndsOnTheFailurePage() throws Exception {
        configure("samlLogoutBindingType", "DISABLED");
        Map<String, String> page = fields(get("/dashboard.action"));
        AuthnRequest request = message(page.get("SAMLRequest"));
        String tampered = signedXml(response(request.getID(), "user", LATER)).replace(">user<", ">admin<");
        assertFailurePage(postForm(ACS, Map.of("SAMLResponse", SAMLUtilities.encodeBase64(tampered), "RelayState", page.get("RelayState"))));

        page = fields(get("/dashboard.action"));
        request = message(page.get("SAMLRequest"));
        Map<String, String> accepted = Map.of("SAMLResponse", signed(response(request.getID(), "user", LATER)), "RelayState", page.get("RelayState"));
        assertEquals(302, postForm(ACS, accepted).statusCode());
        get("/logout.action");
        assertFailurePage(postForm(ACS, accepted));
    }

    private void assertFailurePage(HttpResponse<String> answer) throws Exception {
        assertEquals(host.baseUrl() + ACS + "/fail", location(answer));
        String reference = get(ACS + "/fail").body().replaceAll("(?s).*id=\"reference\">([a-p]+)<.*", "$1");
        assertTrue(logged("Reference id: " + reference), reference);
    }

    private static Set<String> groups(ConfluenceUser user) {
        Set<String> names = new TreeSet<>();
        host.context().getBean(UserAccessor.class).getGroups(user).forEach(g -> names.add(((Group) g).getName()));
        return names;
    }
}
