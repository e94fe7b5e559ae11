/*
 * Finds a user by name in the application's active LDAP directories and fires Crowd authentication
 * events for that user. Both public lookup methods delegate to validateLdapUser, which runs inside
 * a SAL transaction, walks the directories in the order the helper returns them and returns the
 * first user found. triggerUserAuthenticatedEvent walks the active directories mapped to the
 * application and publishes a UserAuthenticatedEvent for the first directory that holds the user.
 * Checked Crowd exceptions are logged and turn into a null result or no event; they are never
 * thrown to callers.
 */
package org.cyvino.easysso.user.crowd;

import com.atlassian.crowd.directory.DelegatedAuthenticationDirectory;
import com.atlassian.crowd.directory.RemoteDirectory;
import com.atlassian.crowd.directory.loader.DirectoryInstanceLoader;
import com.atlassian.crowd.embedded.api.Directory;
import com.atlassian.crowd.event.user.UserAuthenticatedEvent;
import com.atlassian.crowd.exception.ApplicationNotFoundException;
import com.atlassian.crowd.exception.DirectoryInstantiationException;
import com.atlassian.crowd.exception.OperationFailedException;
import com.atlassian.crowd.exception.UserNotFoundException;
import com.atlassian.crowd.manager.application.ApplicationService;
import com.atlassian.crowd.model.application.Application;
import com.atlassian.crowd.model.application.DirectoryMapping;
import com.atlassian.crowd.model.user.User;
import com.atlassian.event.api.EventPublisher;
import com.atlassian.sal.api.component.ComponentLocator;
import com.atlassian.sal.api.transaction.TransactionCallback;
import com.atlassian.sal.api.transaction.TransactionTemplate;
import com.google.common.collect.ImmutableList;

import java.text.MessageFormat;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.PrincipalUserHelper;
import org.cyvino.easysso.user.LdapUserValidator;

@Component
public class LdapUserValidatorImpl implements LdapUserValidator {
	private static final Logger log =
		Logger.getLogger(LdapUserValidatorImpl.class);

	private final EventPublisher eventPublisher;

	private final DirectoryInstanceLoader directoryInstanceLoader;
	private final TransactionTemplate transactionTemplate;
	private final PrincipalUserHelper principalUserHelper;
	private final ApplicationService applicationService;

	@Autowired
	public LdapUserValidatorImpl(TransactionTemplate transactionTemplate, DirectoryInstanceLoader directoryInstanceLoader, EventPublisher eventPublisher,
								 PrincipalUserHelper principalUserHelper) {
		this.eventPublisher = eventPublisher;
		this.directoryInstanceLoader = directoryInstanceLoader;
		this.transactionTemplate = transactionTemplate;
		this.principalUserHelper = principalUserHelper;
		// ApplicationService is fetched through ComponentLocator rather than injected. If the
		// lookup yields null, only an error is logged and construction goes on.
		applicationService = ComponentLocator.getComponent(
			ApplicationService.class);
		if (applicationService == null) {
			log.error("Null App Service");
		}
		else {
			log.info(applicationService);
		}
	}

	@Override
	public User validateLdapUserAndTriggerBeforeUserAuthenticatedEvent(
		String username) {

		return validateLdapUser(username, true);
	}

	@Override
	public User validateLdapUserAndDontTriggerBeforeUserAuthenticatedEvent(
		String username) {

		return validateLdapUser(username, false);
	}

	/**
	 * The flag decides whether the helper's before-authenticate event fires for the found user
	 * before that user is returned. The result is null when no directory holds the user or when a
	 * step fails.
	 */
	private User validateLdapUser(
		String username, boolean triggerBeforeUserAuthenticateEvent) {

		return (User) transactionTemplate.execute(
			new TransactionCallback<Object>() {

				@Override
				public Object doInTransaction() {
					try {
						Application application =
							principalUserHelper.getApplication();

						Iterable<Directory> activeDirectories =
							principalUserHelper.getActiveLdapDirectories(
								application);

						// A null directory list ends the lookup at once with null, because there
						// is nothing to search.
						if (activeDirectories == null) {
							log.error(
								MessageFormat.format(
									"Null active directories. Will not be " +
										"able to authenticate user {0}",
									username));


							return null;
						}

						for (Directory dir : activeDirectories) {
							try {
								log.debug(
									String.format(
										"Enumerating directory %s (%s): %s",
										dir.getId(), dir.getName(),
										dir.getDescription()));

								log.debug(
									String.format(
										"The directory is of type %s",
										dir.getType(
										).toString()));

								RemoteDirectory remoteDir =
									directoryInstanceLoader.getDirectory(dir);

								User crowdUser;

								if (remoteDir instanceof
										DelegatedAuthenticationDirectory) {

									DelegatedAuthenticationDirectory
										delegatedAuthenticationDirectory =
											(
												DelegatedAuthenticationDirectory)
													remoteDir;

									// These directory attributes are strings. If either one parses
									// as true, the lookup goes through addOrUpdateLdapUser instead
									// of a plain findUserByName.
									if (isUserCreateOnAuthEnabled(
											delegatedAuthenticationDirectory) ||
										isUserUpdateOnAuthEnabled(
											delegatedAuthenticationDirectory)) {

										log.debug(
											"Forcing optional 'Copy User on " +
												"Login' and 'Group Import' " +
													"processing.");

										crowdUser =
											delegatedAuthenticationDirectory.
												addOrUpdateLdapUser(username);
									}
									else {
										log.debug(
											"Locating user in directory");

										crowdUser =
											remoteDir.findUserByName(
												username);
									}
								}
								else {
									log.debug("Locating user in directory");

									crowdUser = remoteDir.findUserByName(
										username);
								}

								// The event receives the name from the found user
								// (crowdUser.getName()), not the username that was passed in.
								if (triggerBeforeUserAuthenticateEvent) {
									principalUserHelper.
										triggerBeforeUserAuthenticateEvent(
											crowdUser.getName());
								}

								// The first directory that yields a user wins, and later
								// directories are not consulted.
								return crowdUser;
							}
							catch (DirectoryInstantiationException e) {
								// Each per-directory failure only logs and moves on to the next
								// directory, so one failing directory does not stop the search.
								log.error(
									String.format(
										"Unable to instantiate the desired " +
											"RemoteDirectory; skipping (%s: %s)",
											e.getMessage(), e.toString()));
							}
							catch (UserNotFoundException e) {
								log.debug(
									"User not found in this directory; " +
										"skipping.");
							}
							catch (OperationFailedException e) {
								log.error(
									String.format(
										"Failed to check directory for " +
											"user; skipping (%s: %s)",
											e.getMessage(), e.toString()));
							}
						}

						// Reached only when every directory was skipped or lacked the user.
						log.info(
							"The requested username does not appear to be a " +
								"valid user in any configured LDAP directory."
						);

						return null;
					} catch (ApplicationNotFoundException e) {
						log.error(
							String.format(
								"Unable to load Application singleton %s: %s",
									e.getMessage(), e.toString()));
						return null;
					} catch (Exception e) {

						// Any other exception, including a runtime one from the helper, is logged
						// and also yields null.
						log.error("Unable to validate the user against the LDAP directories", e);
						return null;
					}
				}

			});
	}

	@Override
	public void triggerUserAuthenticatedEvent(String username) {
		// The callback's return value is discarded; returning it only stops the loop at the first
		// directory that holds the user. This path uses getActiveDirectories rather than the
		// helper's LDAP directory list.
		transactionTemplate.execute(() -> {
			try {
				Application application = principalUserHelper.getApplication();

				for (Directory directory: getActiveDirectories(application)) {
					try {
						RemoteDirectory remoteDir = directoryInstanceLoader.getDirectory(directory);

						User directoryUser = remoteDir.findUserByName(username);

						triggerUserAuthenticatedEvent(application, directory, directoryUser);

							// Returning here ends the loop, so the event fires for at most one
							// directory.
							return directoryUser;
						} catch (OperationFailedException e) {
						log.error(String.format("Unable to trigger login event to the desired RemoteDirectory; skipping (%s: %s)",
								e.getMessage(), e));
					} catch (UserNotFoundException e) {
						log.debug(String.format("User with username %s is not found in the directory %s", username, directory.getName()));
					}
				}
			} catch (ApplicationNotFoundException e) {
				log.error(String.format("Unable to find application (%s: %s)",
						e.getMessage(), e));
			}
			return null;
		});
	}

	/**
	 * Maps each directory mapping to its directory, keeps the active ones in mapping order and
	 * returns an immutable copy. An application with no mappings gives an empty list.
	 */
	protected List<Directory> getActiveDirectories(Application application) {
		List<DirectoryMapping> directoryMappings = application.getDirectoryMappings();

		List<Directory> activeDirectories = directoryMappings
			.stream().map(DirectoryMapping::getDirectory)
			.filter(Directory::isActive)
			.collect(Collectors.toList());

		return ImmutableList.copyOf(activeDirectories);
	}

	@Override
	public boolean hasLdapValidation() {
		// Always true in this implementation.
		return true;
	}

	public boolean isUserCreateOnAuthEnabled(
		DelegatedAuthenticationDirectory directory) {

		// Boolean.parseBoolean returns false for null and for any text other than a
		// case-insensitive "true", so an unset attribute turns the feature off.
		return Boolean.parseBoolean(
			directory.getValue("crowd.delegated.directory.auto.create.user"));
	}

	public boolean isUserUpdateOnAuthEnabled(
		DelegatedAuthenticationDirectory directory) {

		return Boolean.parseBoolean(
			directory.getValue("crowd.delegated.directory.auto.update.user"));
	}

	/**
	 * Publishes through the injected EventPublisher. The event carries the ApplicationService
	 * fetched in the constructor, the directory that held the user, the application and the user.
	 */
	private void triggerUserAuthenticatedEvent(
		Application application, Directory directory, User user) {

		log.debug(
			String.format(
				"Firing UserAuthenticatedEvent for User %s in " +
					"Directory %s",
				user.getName(), directory.getName()));

		eventPublisher.publish(
			new UserAuthenticatedEvent(
				applicationService, directory, application, user));
	}

}
