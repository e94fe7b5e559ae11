// Stand-in for the wiki server's login filter library (com.atlassian.seraph.config.SecurityConfig):
// only the members this plug-in calls. The host also keeps it in the servlet context attribute
// "seraph_config".
package com.atlassian.seraph.config;

import com.atlassian.seraph.auth.RoleMapper;
import com.atlassian.seraph.elevatedsecurity.ElevatedSecurityGuard;

public interface SecurityConfig {

    RoleMapper getRoleMapper();

    ElevatedSecurityGuard getElevatedSecurityGuard();
}
