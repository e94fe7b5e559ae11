/*
 * Exposes an underlying user object as Object, and reports whether that user is active.
 */
package org.cyvino.easysso.user;

public interface UserWrapper {

     Object getUser();

     boolean isActive();

}
