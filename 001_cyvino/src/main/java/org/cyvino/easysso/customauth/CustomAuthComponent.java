/*
 * Contract for header- or attribute-driven authentication: reading a username, skipping
 * NTLM/Kerberos, and reporting which rules exist.
 */
package org.cyvino.easysso.customauth;

import jakarta.servlet.http.HttpServletRequest;

public interface CustomAuthComponent {
    String getCustomAuthUsername(HttpServletRequest request);
    boolean isDisableNTLMKerberos(HttpServletRequest request);
    boolean hasDisableNTLMRules();
    boolean hasGetUsernameRules();
    boolean hasCustomAuthRules();
}
