/*
 * Exposes the NTLMSettings operations as an exported service registered under this proxy's own
 * class, so other components can look them up by that type. Every method passes its arguments
 * unchanged to the injected NTLMSettings and returns its result. No checks, state or caching are
 * added here, so behaviour, null results and exceptions such as NodeException all come from the
 * delegate.
 */
package org.cyvino.easysso.ntlm.config;

import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.integration.config.NodeException;
import org.cyvino.easysso.ntlm.config.entities.ComputerAccount;
import org.cyvino.easysso.ntlm.config.entities.ComputerAccountXml;

@Component
@ExportAsService(NTLMSettingsComponentTestProxy.class)
public class NTLMSettingsComponentTestProxy {

    private static final Logger log = Logger.getLogger(NTLMSettingsComponentTestProxy.class);
    private final NTLMSettings ntlmSettingsComponent;

    @Autowired
    public NTLMSettingsComponentTestProxy(NTLMSettings ntlmSettingsComponent){
        this.ntlmSettingsComponent = ntlmSettingsComponent;
    }

    public void putComputerAccount(ComputerAccountXml computerAccountXml) { ntlmSettingsComponent.putComputerAccount(computerAccountXml); }

    public ComputerAccount getComputerAccount(int id) { return ntlmSettingsComponent.getComputerAccount(id); }

    public ComputerAccount getKerberosComputerAccount() {
       return ntlmSettingsComponent.getKerberosComputerAccount();
    }

    public boolean deleteComputerAccount(int id) { return ntlmSettingsComponent.deleteComputerAccount(id); }

    public ComputerAccount[] getAllComputerAccounts() { return ntlmSettingsComponent.getAllComputerAccounts(); }

    public List<ComputerAccountXml> getAllComputerAccountsAsXml() { return ntlmSettingsComponent.getAllComputerAccountsAsXml(); }

    /**
     * A null nodeId returns null here, because the delegate returns null before it searches.
     */
    public ComputerAccount getFirstAvailableAccount(String nodeId) { return ntlmSettingsComponent.getFirstAvailableAccount(nodeId); }

    public void setNodeStatus(String nodeId, ComputerAccount computerAccount) { ntlmSettingsComponent.setNodeStatus(nodeId, computerAccount); }

    /**
     * A NodeException thrown when no account is free reaches the caller unchanged.
     */
    public void updateNodeStatusTimestamp(String nodeId) throws NodeException { ntlmSettingsComponent.updateNodeStatusTimestamp(nodeId); }
}
