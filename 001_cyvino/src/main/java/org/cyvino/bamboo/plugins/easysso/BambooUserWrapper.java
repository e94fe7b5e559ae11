/*
 * Adapts a Bamboo User to UserWrapper, reporting the user active exactly when User.isEnabled
 * returns true.
 */
package org.cyvino.bamboo.plugins.easysso;

import com.atlassian.user.User;

import org.cyvino.easysso.user.UserWrapper;

public class BambooUserWrapper implements UserWrapper {

    private User user;

    public BambooUserWrapper(User user) {
        this.user = user;
    }


    @Override
    public User getUser() {
        return user;
    }

    @Override
    public boolean isActive() {
        return user.isEnabled();
    }
}
