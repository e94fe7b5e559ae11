/*
 * Defines how users of type T are created and updated, and how administrator users and
 * administrator group names are found. Creation failures surface as UserCreateException and update
 * failures as UserProcessException.
 */
package org.cyvino.easysso.user;

import java.util.Set;

public interface EasySSOUserService<T> {

	T createUser(String userName, String fullName, String email, Set<String> groupNames, boolean useLdap, boolean updateUser)
			throws UserCreateException;

	T createUser(String userName, String fullName, String email, Set<String> groupNames, boolean useLdap, boolean updateUser,
			boolean updateGroups) throws UserCreateException;

	void updateUserDetails(UserUpdateDetails config) throws UserProcessException;

	void updateUserDetails(UserUpdateDetails config, boolean updateGroups) throws UserProcessException;

	T getAdminUser();

	T findAdminUser(T localUser);

	Set<String> getAdminGroupNames();
}
