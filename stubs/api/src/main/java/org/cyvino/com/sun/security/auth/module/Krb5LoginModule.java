// Stand-in for the maker's repackaged copy of the JDK class com.sun.security.auth.module.Krb5LoginModule: a LoginModule that hands every call to the JDK's own.
package org.cyvino.com.sun.security.auth.module;

import java.util.Map;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

/**
 * The Kerberos login module named in the plug-in's JAAS configuration. Every call, options
 * included, goes to the JDK's {@link com.sun.security.auth.module.Krb5LoginModule}.
 */
public class Krb5LoginModule implements LoginModule {

    private final LoginModule delegate = new com.sun.security.auth.module.Krb5LoginModule();

    @Override
    public void initialize(Subject subject, CallbackHandler callbackHandler, Map<String, ?> sharedState,
                           Map<String, ?> options) {
        delegate.initialize(subject, callbackHandler, sharedState, options);
    }

    @Override
    public boolean login() throws LoginException {
        return delegate.login();
    }

    @Override
    public boolean commit() throws LoginException {
        return delegate.commit();
    }

    @Override
    public boolean abort() throws LoginException {
        return delegate.abort();
    }

    @Override
    public boolean logout() throws LoginException {
        return delegate.logout();
    }
}
