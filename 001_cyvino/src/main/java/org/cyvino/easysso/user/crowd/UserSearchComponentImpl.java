/*
 * Searches Crowd for active users whose email or display name starts with a given prefix, and
 * returns their usernames. Each query combines a prefix restriction on one field with active equal
 * to true, and fetches at most 100 results starting at index 0. Any exception is logged and yields
 * an empty list instead of propagating.
 */
package org.cyvino.easysso.user.crowd;

import com.atlassian.crowd.embedded.api.CrowdService;
import com.atlassian.crowd.embedded.api.User;
import com.atlassian.crowd.search.builder.Combine;
import com.atlassian.crowd.search.builder.Restriction;
import com.atlassian.crowd.search.query.entity.UserQuery;
import com.atlassian.crowd.search.query.entity.restriction.BooleanRestriction;
import com.atlassian.crowd.search.query.entity.restriction.PropertyRestriction;
import com.atlassian.crowd.search.query.entity.restriction.constants.UserTermKeys;
import com.atlassian.plugin.spring.scanner.annotation.export.ExportAsService;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;
import org.cyvino.easysso.user.UserSearchComponent;

@Component("userSearchComponent")
@ExportAsService(UserSearchComponent.class)
public class UserSearchComponentImpl implements UserSearchComponent {

	private final Logger log = Logger.getLogger(UserSearchComponentImpl.class);

	private final CrowdService crowdService;


	@Autowired
	public UserSearchComponentImpl(CrowdService crowdService) {
		this.crowdService = crowdService;
	}


	@Override
	public List<String> getUsersFromEmail(String email) {
		try {
			List<String> usernames = new ArrayList<>();
			// startingWith matches prefixes, so the argument "jo" matches emails beginning with
			// "john" as well as "joan".
			PropertyRestriction<String> startWithEmailRestriction = Restriction.on(UserTermKeys.EMAIL).startingWith(email);
			PropertyRestriction<Boolean> activeRestriction = Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(true);
			// Combine.allOf requires both restrictions, so inactive users never appear even when
			// their email matches.
			BooleanRestriction combinedRestrictions = Combine.allOf(startWithEmailRestriction, activeRestriction);
			// Start index 0 and a maximum of 100 cap the result: with 150 matching users, only the
			// first 100 Crowd returns are listed.
			Iterable<User> usersItterable = crowdService.search(new UserQuery<>(User.class, combinedRestrictions, 0, 100));
			Iterator<User> usersItterator = usersItterable.iterator();
			while(usersItterator.hasNext()) {
				User user = usersItterator.next();
				String username = user.getName().toString();
				usernames.add(username);
			}
			// On success the result is a new mutable ArrayList, but the failure path returns the
			// immutable Collections.emptyList, so callers should not add to the result.
			return usernames;
		}
		catch(Exception e) {
			log.error("Unable to get user by email: " + email, e);
			return Collections.emptyList();
		}
	}


	@Override
	public List<String> getUsersFromFullName(String fullName) {
		try {
			List<String> usernames = new ArrayList<>();
			// Same query as getUsersFromEmail but on the display name: "Ann" matches "Anna" and
			// "Annette", and inactive users are dropped.
			PropertyRestriction<String> fullNameRestriction = Restriction.on(UserTermKeys.DISPLAY_NAME).startingWith(fullName);
			PropertyRestriction<Boolean> activeRestriction = Restriction.on(UserTermKeys.ACTIVE).exactlyMatching(true);
			BooleanRestriction combinedRestrictions = Combine.allOf(fullNameRestriction, activeRestriction);
			Iterable<User> usersItterable = crowdService.search(new UserQuery<>(User.class, combinedRestrictions, 0, 100));
			Iterator<User> usersItterator = usersItterable.iterator();
			while(usersItterator.hasNext()) {
				User user = usersItterator.next();
				String username = user.getName().toString();
				usernames.add(username);
			}
			return usernames;
		} catch (Exception e) {
			log.error("Unable to get user by full name: " + fullName, e);
			return Collections.emptyList();
		}
	}

}
