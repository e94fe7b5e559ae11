/*
 * Each test gets a fresh NtlmFilterComponent and a mocked request, changes one input, and reads
 * the verdict of needsFiltering or doFilter. The inputs it can change are a header map, a cookie
 * array, a path or a collaborator's answer. The constructor stubs a GET from one address to a wiki
 * page under the stubbed base URL, which is the case that goes to NTLM. Settings flags stay at
 * Mockito's false or null until a test stubs them, so every optional rule starts switched off. The
 * advanced-filter and custom-auth components are real and read the same settings mock.
 */
package org.cyvino.easysso.ntlm;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import jakarta.servlet.FilterChain;
import jakarta.servlet.ServletRequest;
import jakarta.servlet.ServletResponse;
import jakarta.servlet.http.Cookie;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.PrincipalUserHelper;
import org.cyvino.easysso.advancedfilter.AdvancedFilterComponentImpl;
import org.cyvino.easysso.advancedfilter.AdvancedFilterStorageComponent;
import org.cyvino.easysso.customauth.CustomAuthComponentImpl;
import org.cyvino.easysso.customauth.CustomAuthRule;
import org.cyvino.easysso.filter.ipfilter.IPFilterData;
import org.cyvino.easysso.filter.ipfilter.api.IPFilterStorage;
import org.cyvino.easysso.filter.useragentfilter.UserAgentFilterComponent;

/**
 * Which requests NtlmFilterComponent.needsFiltering gives to NTLM: an anonymous page request does,
 * and each filter rule keeps a request from it (the opt-out cookie, IP, User-Agent, REST, Basic
 * authorization, an OAuth header, a custom-auth rule turning NTLM off). The cookie, REST and
 * custom-auth rules run with their real components over mocked settings. The security service's
 * authorization failure before the chain sends a private page's request to the fallback location.
 */
class NtlmFilterComponentTest {
    /**
     * Shared by the real AdvancedFilterComponentImpl and CustomAuthComponentImpl, so one stub
     * here, such as the cookie flag or the custom-auth rules, changes what both of them see.
     */
    private final AdvancedFilterStorageComponent settings = mock(AdvancedFilterStorageComponent.class);
    private final ApplicationInfoService applicationInfo = mock(ApplicationInfoService.class);
    private final IPFilterStorage ipFilter = mock(IPFilterStorage.class);
    private final UserAgentFilterComponent userAgents = mock(UserAgentFilterComponent.class);
    /**
     * A real instance rather than a mock: the opt-out cookie value and the REST path check run its
     * own logic over the mocked settings and application info.
     */
    private final AdvancedFilterComponentImpl advanced = new AdvancedFilterComponentImpl(settings, applicationInfo);
    private final HttpServletRequest request = mock(HttpServletRequest.class);
    /**
     * Backs request.getHeader; a name missing from the map yields null, as a real request does for
     * an absent header.
     */
    private final Map<String, String> headers = new HashMap<>();
    private final NtlmFilterComponent component;

    NtlmFilterComponentTest() {
        // Same base as the URL that path() builds, so the request URL lies under the application.
        when(applicationInfo.getBaseUrl()).thenReturn("https://wiki.example.com");
        // An empty array instead of the mock's default null.
        when(applicationInfo.getDisallowedExcludes()).thenReturn(new String[0]);
        // Collaborators that no test stubs are passed as null; the constructor's argument order
        // must match the component's.
        component = new NtlmFilterComponent(null, userAgents, null, ipFilter, advanced, null, new CustomAuthComponentImpl(settings),
                applicationInfo, null, mock(PrincipalUserHelper.class), null, null);
        when(request.getMethod()).thenReturn("GET");
        // The answer reads the map at call time, so headers a test puts after construction are
        // seen by later needsFiltering calls.
        when(request.getHeader(anyString())).thenAnswer(call -> headers.get(call.<String>getArgument(0)));
        when(request.getRemoteAddr()).thenReturn("10.0.0.1");
        // The default is an ordinary page, which with no other stubs is the request that goes to
        // NTLM.
        path("/pages/viewpage.action");
    }

    /**
     * Context path is empty, so servlet path, URI and URL path agree; calling it again replaces
     * the earlier stubs.
     */
    private void path(String path) {
        when(request.getContextPath()).thenReturn("");
        when(request.getServletPath()).thenReturn(path);
        when(request.getRequestURI()).thenReturn(path);
        // Builds a new StringBuffer on each call, so a caller that appends to the returned buffer
        // can't change what the next call returns.
        when(request.getRequestURL()).thenAnswer(call -> new StringBuffer("https://wiki.example.com" + path));
    }

    private void optOutCookie(String value) {
        // An unrelated JSESSIONID cookie comes first, so the component must look the opt-out
        // cookie up by name rather than take the first one.
        when(request.getCookies()).thenReturn(new Cookie[] {new Cookie("JSESSIONID", "1"), new Cookie("easysso-optout", value)});
    }

    @Test
    void anonymousPageRequestGoesToNtlm() {
        assertTrue(component.needsFiltering(request));
    }

    @Test
    void optOutCookieKeepsTheRequestFromNtlmOnlyWithCookieFilteringOnAndTheRightValue() {
        // The expected value comes from the real component, so the test follows whatever value it
        // produces.
        optOutCookie(advanced.getCookieValue());
        assertTrue(component.needsFiltering(request), "cookie filtering off");
        // The flag is stubbed only after the first check, showing that the cookie alone does
        // nothing while cookie filtering is off.
        when(settings.isCookieFilteringEnabled()).thenReturn(true);
        assertFalse(component.needsFiltering(request));
        // Same cookie name with a value the component doesn't expect: the request goes back to
        // NTLM.
        optOutCookie("another value");
        assertTrue(component.needsFiltering(request), "wrong value");
    }

    @Test
    void ipFilterKeepsTheRequestFromNtlm() {
        // The stub matches this exact request object, the one needsFiltering receives.
        when(ipFilter.isRequestToIgnore(request)).thenReturn(true);
        assertFalse(component.needsFiltering(request));
    }

    @Test
    void userAgentRuleKeepsTheRequestFromNtlm() {
        headers.put("User-Agent", "curl/8.5");
        // Stubbed for the exact header string, so the component must pass the raw User-Agent value
        // on.
        when(userAgents.isUserAgentToIgnore("curl/8.5")).thenReturn(true);
        assertFalse(component.needsFiltering(request));
    }

    @Test
    void restRequestIsKeptFromNtlm() {
        // Only the path changes; method, headers and address stay as in the default page request.
        path("/rest/api/content");
        assertFalse(component.needsFiltering(request));
    }

    @Test
    void basicAuthorizationAndOAuthHeadersKeepTheRequestFromNtlm() {
        headers.put("Authorization", "Basic dXNlcjp1c2Vy");
        assertFalse(component.needsFiltering(request));
        // Replaces the Basic value under the same key, so each assertion sees exactly one
        // Authorization scheme.
        headers.put("Authorization", "Bearer abc");
        assertFalse(component.needsFiltering(request));
    }

    @Test
    void customAuthRuleTurnsNtlmOffWhenItsHeaderIsPresent() {
        // Both stubs are needed: the flag that any disable-NTLM rules exist, and the parsed rule
        // list itself.
        when(settings.hasDisableNTLMRules()).thenReturn(true);
        when(settings.getParsedCustomAuth()).thenReturn(List.of(new CustomAuthRule(CustomAuthRule.Type.HEADER, "X-No-NTLM", false, true, new IPFilterData())));
        // With the rule configured but its header absent, the request still goes to NTLM.
        assertTrue(component.needsFiltering(request), "header absent");
        headers.put("X-No-NTLM", "1");
        assertFalse(component.needsFiltering(request));
    }

    @Test
    void authorizationFailureBeforeTheChainRedirectsAPrivatePage() throws Exception {
        HttpServletResponse response = mock(HttpServletResponse.class);
        FilterChain chain = mock(FilterChain.class);
        // The service is the first argument; RefusingService throws before any chain call, so the
        // component has to handle the failure itself.
        component.doFilter(new RefusingService(), request, response, chain);
        // The location is matched with any(), so only the fact of a redirect is checked.
        verify(response).sendRedirect(any());
        // The refused request must not reach the rest of the chain.
        verify(chain, never()).doFilter(request, response);
    }

    /** A security service that refuses with the library's authorization failure code 7. */
    public static class RefusingService {
        public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws Refused {
            throw new Refused();
        }
    }

    static class Refused extends Exception {
        private final int code = 7;
    }
}
