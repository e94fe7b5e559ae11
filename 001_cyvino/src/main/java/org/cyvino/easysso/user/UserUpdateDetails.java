/*
 * Holds what an update to one user should touch: the new full name and email, a set of group
 * names, and flags for changing the name, the email and the groups and for creating or removing
 * groups. The constructor is private, so instances come only from the nested Builder.
 * Builder.fromExisting loads every setting from an existing instance, so a caller can change a few
 * settings and build a new instance.
 */
package org.cyvino.easysso.user;

import java.util.Objects;
import java.util.Set;

public class UserUpdateDetails {

	private final String userName;
	private final String fullName;
	private final String email;
	private final boolean attemptUpdateFullName;
	private final boolean attemptUpdateEmail;
	private final Set<String> groupNames;
	private final boolean createGroups;
	private final boolean removeGroups;
	private final boolean updateGroups;

	private UserUpdateDetails(String userName, String fullName, String email, boolean attemptUpdateFullName, boolean attemptUpdateEmail, Set<String> groupNames,
							  boolean createGroups, boolean removeGroups, boolean updateGroups) {
		this.userName = userName;
		this.fullName = fullName;
		this.email = email;
		this.attemptUpdateFullName = attemptUpdateFullName;
		this.attemptUpdateEmail = attemptUpdateEmail;
		this.groupNames = groupNames;
		this.createGroups = createGroups;
		this.removeGroups = removeGroups;
		this.updateGroups = updateGroups;
	}

	public String getUserName() {
		return userName;
	}

	public String getFullName() {
		return fullName;
	}

	public String getEmail() {
		return email;
	}

	public boolean isAttemptUpdateFullName() {
		return attemptUpdateFullName;
	}

	public boolean isAttemptUpdateEmail() {
		return attemptUpdateEmail;
	}

	public Set<String> getGroupNames() {
		return groupNames;
	}

	public boolean isCreatingGroups() {
		return createGroups;
	}

	public boolean isRemovingGroups() {
		return removeGroups;
	}


	public boolean isUpdatingGroups() {
		return updateGroups;
	}


	/**
	 * True when at least one of the five flags is set, so a caller can skip the update entirely.
	 * For example, a Builder with only setRemoveGroups(true) builds an instance that answers true,
	 * while a fresh Builder gives false because every flag defaults to false.
	 */
	public boolean attemptAnyUpdates() {
		return attemptUpdateEmail || attemptUpdateFullName || createGroups || removeGroups || updateGroups;
	}

	/**
	 * Compares userName with String.equals, compares fullName, email and groupNames
	 * null-tolerantly through Objects.equals, and compares the full-name, email, create, remove and
	 * update flags.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		UserUpdateDetails that = (UserUpdateDetails) o;
		return attemptUpdateFullName == that.attemptUpdateFullName &&
				attemptUpdateEmail == that.attemptUpdateEmail &&
				createGroups == that.createGroups &&
				removeGroups == that.removeGroups &&
				updateGroups == that.updateGroups &&
				userName.equals(that.userName) &&
				Objects.equals(fullName, that.fullName) &&
				Objects.equals(email, that.email) &&
				Objects.equals(groupNames, that.groupNames);
	}

	/**
	 * Hashes the same fields that equals compares, so equal instances have equal hash codes.
	 */
	@Override
	public int hashCode() {
		return Objects.hash(userName, fullName, email, attemptUpdateFullName, attemptUpdateEmail, groupNames, createGroups, removeGroups, updateGroups);
	}

	/**
	 * A mutable builder. build can be called repeatedly, and each call makes a new
	 * UserUpdateDetails from the current settings.
	 */
	public static class Builder {
		private String userName;
		/**
		 * Name and email default to the empty string rather than null, so they are empty unless
		 * set. groupNames has no default and stays null unless set.
		 */
		private String fullName = "";
		private String email = "";
		private boolean attemptUpdateFullName = false;
		private boolean attemptUpdateEmail = false;
		private Set<String> groupNames;
		private boolean createGroups = false;
		private boolean removeGroups = false;
		private boolean updateGroups = false;

		public Builder() {
		}

		public UserUpdateDetails build() {
			return new UserUpdateDetails(this.userName, this.fullName, this.email, this.attemptUpdateFullName, this.attemptUpdateEmail, this.groupNames,
					this.createGroups, this.removeGroups, this.updateGroups);
		}

		public Builder setUserName(String userName) {
			this.userName = userName;
			return this;
		}

		public Builder setFullName(String fullName) {
			this.fullName = fullName;
			return this;
		}

		public Builder setEmail(String email) {
			this.email = email;
			return this;
		}

		public Builder setAttemptUpdateFullName(boolean attemptUpdateFullName) {
			this.attemptUpdateFullName = attemptUpdateFullName;
			return this;
		}

		public Builder setAttemptUpdateEmail(boolean attemptUpdateEmail) {
			this.attemptUpdateEmail = attemptUpdateEmail;
			return this;
		}

		public Builder setGroupNames(Set<String> groupNames) {
			this.groupNames = groupNames;
			return this;
		}

		public Builder setCreateGroups(boolean createGroups) {
			this.createGroups = createGroups;
			return this;
		}

		public Builder setRemoveGroups(boolean removeGroups) {
			this.removeGroups = removeGroups;
			return this;
		}

		public Builder setUpdateGroups(boolean updateGroups) {
			this.updateGroups = updateGroups;
			return this;
		}

		/**
		 * Loads every property of an existing instance, including updateGroups. The group name set
		 * is passed by reference, so the original and the built copy share one Set instance.
		 */
		public static Builder fromExisting(UserUpdateDetails existing) {
			return new Builder()
					.setUserName(existing.getUserName())
					.setFullName(existing.getFullName())
					.setEmail(existing.getEmail())
					.setAttemptUpdateFullName(existing.isAttemptUpdateFullName())
					.setAttemptUpdateEmail(existing.isAttemptUpdateEmail())
					.setGroupNames(existing.getGroupNames())
					.setCreateGroups(existing.isCreatingGroups())
					.setRemoveGroups(existing.isRemovingGroups())
					.setUpdateGroups(existing.isUpdatingGroups());
		}
	}
}
