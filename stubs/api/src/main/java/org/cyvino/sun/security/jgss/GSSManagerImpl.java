// Stand-in for the maker's repackaged copy of the JDK class sun.security.jgss.GSSManagerImpl: a GSSManager that hands every call to the JDK's own.
package org.cyvino.sun.security.jgss;

import java.security.Provider;

import org.ietf.jgss.GSSContext;
import org.ietf.jgss.GSSCredential;
import org.ietf.jgss.GSSException;
import org.ietf.jgss.GSSManager;
import org.ietf.jgss.GSSName;
import org.ietf.jgss.Oid;

/**
 * A GSSManager that delegates every operation to the JDK's default manager
 * ({@link GSSManager#getInstance()}).
 */
public class GSSManagerImpl extends GSSManager {

    private final GSSManager delegate = GSSManager.getInstance();

    @Override
    public Oid[] getMechs() {
        return delegate.getMechs();
    }

    @Override
    public Oid[] getNamesForMech(Oid mech) throws GSSException {
        return delegate.getNamesForMech(mech);
    }

    @Override
    public Oid[] getMechsForName(Oid nameType) {
        return delegate.getMechsForName(nameType);
    }

    @Override
    public GSSName createName(String nameStr, Oid nameType) throws GSSException {
        return delegate.createName(nameStr, nameType);
    }

    @Override
    public GSSName createName(byte[] name, Oid nameType) throws GSSException {
        return delegate.createName(name, nameType);
    }

    @Override
    public GSSName createName(String nameStr, Oid nameType, Oid mech) throws GSSException {
        return delegate.createName(nameStr, nameType, mech);
    }

    @Override
    public GSSName createName(byte[] name, Oid nameType, Oid mech) throws GSSException {
        return delegate.createName(name, nameType, mech);
    }

    @Override
    public GSSCredential createCredential(int usage) throws GSSException {
        return delegate.createCredential(usage);
    }

    @Override
    public GSSCredential createCredential(GSSName name, int lifetime, Oid mech, int usage) throws GSSException {
        return delegate.createCredential(name, lifetime, mech, usage);
    }

    @Override
    public GSSCredential createCredential(GSSName name, int lifetime, Oid[] mechs, int usage) throws GSSException {
        return delegate.createCredential(name, lifetime, mechs, usage);
    }

    @Override
    public GSSContext createContext(GSSName peer, Oid mech, GSSCredential myCred, int lifetime)
            throws GSSException {
        return delegate.createContext(peer, mech, myCred, lifetime);
    }

    @Override
    public GSSContext createContext(GSSCredential myCred) throws GSSException {
        return delegate.createContext(myCred);
    }

    @Override
    public GSSContext createContext(byte[] interProcessToken) throws GSSException {
        return delegate.createContext(interProcessToken);
    }

    @Override
    public void addProviderAtFront(Provider p, Oid mech) throws GSSException {
        delegate.addProviderAtFront(p, mech);
    }

    @Override
    public void addProviderAtEnd(Provider p, Oid mech) throws GSSException {
        delegate.addProviderAtEnd(p, mech);
    }
}
