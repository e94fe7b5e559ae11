/*
 * The NTLM computer-account store: the accounts Jespa uses to talk to the domain controller and
 * the cluster nodes they are assigned to. NTLMSettingsComponent keeps them in Active Objects.
 */
package org.cyvino.easysso.ntlm.config;

import java.util.List;

import org.cyvino.easysso.integration.config.NodeException;
import org.cyvino.easysso.ntlm.config.entities.ComputerAccount;
import org.cyvino.easysso.ntlm.config.entities.ComputerAccountXml;

public interface NTLMSettings {

    /**
     * Creates the account (id 0) or updates the account with the given id; a null password keeps
     * the stored one.
     */
    void putComputerAccount(ComputerAccountXml computerAccountXml);

    ComputerAccount getComputerAccount(int id);

    /**
     * The account used for Kerberos: the one with the lowest id, or null when there is none.
     */
    ComputerAccount getKerberosComputerAccount();

    /**
     * Deletes the account and its node status; false when no account has that id.
     */
    boolean deleteComputerAccount(int id);

    ComputerAccount[] getAllComputerAccounts();

    /**
     * All accounts as beans, without their passwords.
     */
    List<ComputerAccountXml> getAllComputerAccountsAsXml();

    /**
     * The account already assigned to the node, else one whose node stopped beating, else one
     * never assigned; null when none is free.
     */
    ComputerAccount getFirstAvailableAccount(String nodeId);

    /**
     * Assigns the account to the node and stamps the node status with the current time.
     */
    void setNodeStatus(String nodeId, ComputerAccount computerAccount);

    /**
     * Refreshes the node's heartbeat; throws when the node has no status and no account is free.
     */
    void updateNodeStatusTimestamp(String nodeId) throws NodeException;
}
