/*
 * Active Objects entity keyed by node id that records which computer account a node holds and the
 * time of its last heartbeat, stored in the column named by FIELD_TIMESTAMP.
 */
package org.cyvino.easysso.ntlm.config.entities;

import net.java.ao.Accessor;
import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

public interface NodeStatus extends RawEntity<String> {

   public static final String FIELD_TIMESTAMP = "_timestamp";

   public void setNodeId(String nodeId);

   @NotNull
   @PrimaryKey("nodeId")
   public String getNodeId();

   public void setComputerAccount(ComputerAccount computerAccount);

   public ComputerAccount getComputerAccount();

   @Accessor(value = FIELD_TIMESTAMP)
   public void setTimestamp(long timestamp);

   @Accessor(value = FIELD_TIMESTAMP)
   public long getTimestamp();

}
