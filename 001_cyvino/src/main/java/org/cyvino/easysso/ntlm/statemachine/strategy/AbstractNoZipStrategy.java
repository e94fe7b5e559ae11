/*
 * Base for the states where the library zip is absent. Documentation, EULA and password-script
 * requests get localized placeholder text or an HTTP 400 error instead of the real content.
 */
package org.cyvino.easysso.ntlm.statemachine.strategy;

import com.atlassian.sal.api.message.I18nResolver;

import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;

import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.PrincipalUserComponent;
import org.cyvino.easysso.TwoFactorComponent;
import org.cyvino.easysso.license.LicenceStateManager;
import org.cyvino.easysso.ntlm.jespa.JespaClassLoader;
import org.cyvino.easysso.ntlm.jespa.NTLMFileManager;
import org.cyvino.easysso.ntlm.statemachine.StateManager;

public abstract class AbstractNoZipStrategy extends AbstractStateStrategy
{
    public AbstractNoZipStrategy(StateManager stateManager, JespaClassLoader jespaClassLoader,
                                 LicenceStateManager licenceStateManager, PrincipalUserComponent principalUserComponent,
                                 NTLMFileManager ntlmFileManager, I18nResolver i18nResolver, ApplicationInfoService applicationInfoService, TwoFactorComponent twoFactorComponent)
    {
        super(stateManager, jespaClassLoader, licenceStateManager, principalUserComponent, ntlmFileManager, i18nResolver, 
                applicationInfoService, twoFactorComponent);
    }

	@Override
	public String getDocumentationLink() {
        // Returns localized "no documentation" title text where callers expect a link.
        return i18nResolver.getText("easysso.admin.state.NO_DOCUMENTATION.title");
	}

	@Override
	public void doDocumentationResponse(HttpServletResponse response) {
		// sendError can throw IOException, for example when the response is already committed. The
		// exception is dropped because this method declares none.
		try {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "Documentation not available");
		} catch (IOException e) {
			//The caller is not going to handle an error here
		}
	}

	@Override
	public String getJespaEULA() {
		// Returns localized placeholder text instead of the EULA body.
		return i18nResolver.getText("easysso.admin.state.NO_EULA");
	}

	@Override
	public void doPasswordScriptResponse(HttpServletResponse response) {
		// Answers with 400 and a fixed message, because no password script exists without the zip.
		try {
			response.sendError(HttpServletResponse.SC_BAD_REQUEST, "SetComputerPassword.vbs not available");
		} catch (IOException e) {
			//The caller is not going to handle an error here
		}		
	}

	@Override
	public String getPasswordScriptLink() {
        return i18nResolver.getText("easysso.admin.state.NO_PASSWORDSCRIPT.title");
	}    
    
}
