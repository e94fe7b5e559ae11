/*
 * ActiveObjects table behind SAMLCacheComponent: one row per stored SAML ID, keyed by the typed
 * ID ("TYPE:id"), with the absolute time in millis after which the clean-up removes it.
 */
package org.cyvino.easysso.saml.entities;

import net.java.ao.RawEntity;
import net.java.ao.schema.NotNull;
import net.java.ao.schema.PrimaryKey;

public interface SAMLIDCache extends RawEntity<String> {

    @NotNull
    @PrimaryKey("ID")
    String getId();

    long getTimeToKill();
}
