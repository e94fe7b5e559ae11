/*
 * Adapts a Crowd embedded User to UserWrapper, and narrows the return type of getUser to the Crowd
 * User.
 */
package org.cyvino.easysso.user.crowd;

import com.atlassian.crowd.embedded.api.User;

import org.cyvino.easysso.user.UserWrapper;

public class UserWrapperCrowd implements UserWrapper {

     User crowdUser;

      public UserWrapperCrowd(User crowdUser) {
             this.crowdUser = crowdUser;
      }

      @Override
      public User getUser() {
              return this.crowdUser;
      }

      @Override
      public boolean isActive()  {
            // A null wrapped user counts as inactive instead of throwing.
            if (crowdUser == null) {
                 return false;
           }else{
                 return crowdUser.isActive();
           }
      }
}
