/*
 * Stores NTLM computer accounts and per-node status records through Active Objects, and hands
 * accounts out to cluster nodes. putComputerAccount creates or updates an account from its XML
 * form, keeping the stored password when none is sent and, outside Data Center, keeping at most
 * one account. Nodes claim an account through getFirstAvailableAccount and setNodeStatus, then
 * refresh their NodeStatus timestamp with updateNodeStatusTimestamp. A status older than HEARTBEAT
 * frees its account for another node, and getKerberosComputerAccount picks the lowest-id account
 * when several exist.
 */
package org.cyvino.easysso.ntlm.config;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import net.java.ao.DBParam;
import net.java.ao.RawEntity;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.ApplicationInfoService;
import org.cyvino.easysso.integration.config.NodeException;
import org.cyvino.easysso.ntlm.config.entities.ComputerAccount;
import org.cyvino.easysso.ntlm.config.entities.ComputerAccountXml;
import org.cyvino.easysso.ntlm.config.entities.NodeStatus;

/*
 * AO solution
 */
@Component
@ExportAsService(NTLMSettingsComponent.class)
public class NTLMSettingsComponent implements NTLMSettings {


   private ActiveObjects activeObjects;

   /**
    * Decides whether the single-account rule in putComputerAccount applies; only Data Center keeps
    * several accounts.
    */
   private final ApplicationInfoService applicationInfoService;
   /*
    * time after which a node status is considered expired and its computer account available
    */
   private static long HEARTBEAT = 60000;

   private static final Logger log = Logger.getLogger(NTLMSettingsComponent.class);


   @Autowired
   public NTLMSettingsComponent(ActiveObjects activeObjects, ApplicationInfoService applicationInfoService) {
      this.activeObjects = activeObjects;
      this.applicationInfoService = applicationInfoService;
   }


   @Override
   public void putComputerAccount(ComputerAccountXml computerAccountXml) {
      ComputerAccount computerAccount = null;
      // An id above zero marks an update of a stored account, and zero or below always creates
      // one, so an unknown positive id is rejected rather than inserted.
      if (computerAccountXml.getId() > 0) {
         computerAccount = getComputerAccount(computerAccountXml.getId());
         if (computerAccount == null) {
            log.warn("Got existing computer account ID (" + computerAccountXml.getId()
                  + "), but failed to find match in database, not updating database");
            throw new RuntimeException("Mismatch between front-end and database");
         }
      }
      // Captured before the server-only cleanup below may delete the row, so an update that sends
      // no password still carries the old one into the recreated account.
      String existingPassword = computerAccount != null ? computerAccount.getPassword() : null;
      if (!applicationInfoService.isDataCenter()) {
         // single instance / server only
         int accountCount = activeObjects.count(ComputerAccount.class);
         // Cleanup runs when a new account is added while one exists, or when more than one is
         // stored; e.g. count 1 with a matching id keeps that row, while count 1 with no match or
         // count 2 deletes everything.
         if ((accountCount > 0 && computerAccount == null) || accountCount > 1) {
            if (computerAccount == null) {
               log.warn("An account was found in the database, but not matching account of ID " + computerAccountXml.getId()
                     + ". Clearing all unused accounts");
            } else {
               log.warn("There should only be one account for server, found " + accountCount
                     + ". Clearing all unused accounts");
            }
            // delete all existing accounts
            activeObjects.delete(getAllComputerAccounts());
            // do not re-use this account
            computerAccount = null;
         }
      }
      // Reached for new accounts and for updates whose row was just deleted by the server cleanup.
      if (computerAccount == null) {
         computerAccount = activeObjects.create(ComputerAccount.class);
         if (existingPassword != null) {
            computerAccount.setPassword(existingPassword);
         }
      }

      computerAccount.setDomain(computerAccountXml.getDomain());
      computerAccount.setUsername(computerAccountXml.getUsername());

      // A null password in the XML means keep the current one, which fits
      // getAllComputerAccountsAsXml never exporting it.
      if (computerAccountXml.getPassword() != null) {
         computerAccount.setPassword(computerAccountXml.getPassword());
      }
      // Returns without save(), so the domain and username set above are not written; the failure
      // is logged rather than thrown.
      if (computerAccount.getPassword() == null) {
         log.error("Unable to save computer account, password cannot be null");
         return;
      }
      computerAccount.save();
   }

   @Override
   public ComputerAccount getComputerAccount(int id) {
      return activeObjects.get(ComputerAccount.class, id);
   }

   @Override
   public ComputerAccount getKerberosComputerAccount() {
      // Zero accounts give null, one is returned directly, and several give the smallest id; e.g.
      // ids 7, 3, 9 return account 3.
      ComputerAccount[] accounts = activeObjects.find(ComputerAccount.class);
      if (accounts.length == 0) {
         return null;
      } else if (accounts.length == 1) {
         return accounts[0];
      } else {
         /*
          * NOTE: The account with the lowest id is assumed to be the Kerberos account.
          */
         Integer minId = Integer.MAX_VALUE;
         ComputerAccount minAccount = accounts[0];
         for (ComputerAccount account : accounts) {
            int id = account.getID();
            if (id < minId) {
               minId = id;
               minAccount = account;
            }
         }
         return minAccount;
      }
   }

   @Override
   public boolean deleteComputerAccount(int id) {
      ComputerAccount computerAccount = getComputerAccount(id);
      if (computerAccount == null) {
         return false;
      }
      // The linked NodeStatus is removed first, and only when it carries a node id, so no status
      // row keeps pointing at the deleted account.
      if (computerAccount.getNodeStatus() != null && computerAccount.getNodeStatus().getNodeId() != null) {
         activeObjects.delete(computerAccount.getNodeStatus());
      }
      activeObjects.delete(computerAccount);
      return true;
   }

   @Override
   public ComputerAccount[] getAllComputerAccounts() {
      return activeObjects.find(ComputerAccount.class);
   }

   @Override
   public List<ComputerAccountXml> getAllComputerAccountsAsXml() {
      ComputerAccount[] computerAccounts = getAllComputerAccounts();
      List<ComputerAccountXml> xmls = new ArrayList<>();
      for (ComputerAccount computerAccount : computerAccounts) {
         ComputerAccountXml xml = new ComputerAccountXml();
         xml.setId(computerAccount.getID());
         xml.setDomain(computerAccount.getDomain());
         xml.setUsername(computerAccount.getUsername());
         // the password is not exposed
         xmls.add(xml);
      }
      return xmls;
   }

   /*
    * Prefers to return a computer account with a matching nodeId,
    * Otherwise returns the first account whose node status has expired
    * or that has no node status.
    * Will return null if all accounts are in use.
    */
   @Override
   public ComputerAccount getFirstAvailableAccount(String nodeId) {
      // A null node id can never match, so no account is offered.
      if (nodeId == null) {
         return null;
      }
      // Statuses stamped before this cutoff count as expired; e.g. at 1,000,000 ms the cutoff is
      // 940,000, so a heartbeat at 930,000 frees its account.
      long min = System.currentTimeMillis() - HEARTBEAT;
      ComputerAccount firstAvailable = null;

      for (ComputerAccount computerAccount : activeObjects.find(ComputerAccount.class)) {
         NodeStatus nodeStatus = computerAccount.getNodeStatus();
         if (nodeStatus != null) {
            // A match on this node's own id wins at once, whatever its timestamp, and ends the
            // scan.
            if (nodeId.equals(nodeStatus.getNodeId())) {
               log.debug(MessageFormat.format("Found computer account: {0}  with matching nodeId: {1}", computerAccount.getUsername(), nodeStatus.getNodeId()));
               return computerAccount;
            }
            // Only the first free candidate in find order is kept, but the loop goes on in case a
            // later account matches nodeId.
            if (nodeStatus.getTimestamp() < min && firstAvailable == null) {
               log.debug(MessageFormat.format("Found account: {0} with expired timestamp {1}", computerAccount.getUsername(), nodeStatus.getTimestamp()));
               firstAvailable = computerAccount;
            }
         } else if (firstAvailable == null) {
            log.debug("Found first available computer account because there is no nodeStatus");
            firstAvailable = computerAccount;
         }
      }

      if (firstAvailable != null) {
         log.debug("returning first available computer account as none found with correct nodeId: " + firstAvailable.getUsername());
      } else {
         log.warn("No first available computer account found");
      }
      return firstAvailable;
   }

   @Override
   public void setNodeStatus(String nodeId, ComputerAccount computerAccount) {
      // NodeStatus is keyed by node id, so at most one row exists per node.
      NodeStatus nodeStatus = activeObjects.get(NodeStatus.class, nodeId);
      if (nodeStatus == null) {
         // delete the computerAccount's old node status if necessary
         if (computerAccount != null && computerAccount.getNodeStatus() != null) {
            activeObjects.delete(computerAccount.getNodeStatus());
         }
         // create new node status
         nodeStatus = activeObjects.create(NodeStatus.class, new DBParam("NODE_ID", nodeId));
      }
      // Linking the account and stamping the current time starts the HEARTBEAT window read by
      // getFirstAvailableAccount.
      nodeStatus.setComputerAccount(computerAccount);
      nodeStatus.setTimestamp(System.currentTimeMillis());
      nodeStatus.save();
   }

   @Override
   public void updateNodeStatusTimestamp(String nodeId) throws NodeException {
      NodeStatus nodeStatus = activeObjects.get(NodeStatus.class, nodeId);
      // A node without a status is given an account first; NodeException is thrown when every
      // account is held by a live node.
      if (nodeStatus == null) {
         ComputerAccount computerAccount = getFirstAvailableAccount(nodeId);
         if (computerAccount == null) {
            throw new NodeException("Could not update node status for NodeID = " + nodeId);
         }
         setNodeStatus(nodeId, computerAccount);
         return;
      }
      // Refreshing the timestamp keeps this node's account from being seen as expired by other
      // nodes.
      nodeStatus.setTimestamp(System.currentTimeMillis());
      nodeStatus.save();
   }
}
