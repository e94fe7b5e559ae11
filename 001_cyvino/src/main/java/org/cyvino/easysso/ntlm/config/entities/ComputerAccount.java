/*
 * Active Objects entity holding one computer account's domain, username and password, plus the
 * NodeStatus that links to it from the node using it.
 */
package org.cyvino.easysso.ntlm.config.entities;

import net.java.ao.Entity;
import net.java.ao.OneToOne;

public interface ComputerAccount extends Entity {
   String getDomain();

   String getUsername();

   String getPassword();

   @OneToOne(reverse = "getComputerAccount")
   NodeStatus getNodeStatus();

   void setDomain(String domain);

   void setUsername(String username);

   void setPassword(String password);
}
