/*
 * Looks up usernames by email address or by full name.
 */
package org.cyvino.easysso.user;

import java.util.List;

public interface UserSearchComponent {

	List<String> getUsersFromEmail(String email);

	List<String> getUsersFromFullName(String fullName);
}
