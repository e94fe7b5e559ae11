/*
 * Gives OpenSAML one fixed credential, made from the public and private key passed at
 * construction, whatever criteria are requested.
 */
package org.cyvino.easysso.saml;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Collections;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;

import net.shibboleth.utilities.java.support.resolver.CriteriaSet;
import net.shibboleth.utilities.java.support.resolver.ResolverException;

import org.opensaml.security.credential.BasicCredential;
import org.opensaml.security.credential.Credential;
import org.opensaml.xmlsec.keyinfo.KeyInfoCredentialResolver;

/**
 * Implement the KeyInfoCredentialResolver Interface by returning a credential built from the given key pair
 */
public class EasySSOKeyInfoCredentialResolver implements KeyInfoCredentialResolver {

    /**
     * Package-visible and not final; because a credential is built on every call, later changes to
     * these fields show up in later resolutions.
     */
    PublicKey publicKey;
    PrivateKey privateKey;

    public EasySSOKeyInfoCredentialResolver(PublicKey publicKey, PrivateKey privateKey) {
        this.privateKey = privateKey;
        this.publicKey = publicKey;
    }

    /** {@inheritDoc} */
    @Override
    @Nonnull
    public Iterable<Credential> resolve(@Nullable CriteriaSet criteria) throws ResolverException {
        // The criteria are ignored; a new BasicCredential wraps the public key, carries the
        // private key and is returned as a one-element immutable list.
        org.opensaml.security.credential.BasicCredential credential = new org.opensaml.security.credential.BasicCredential(publicKey);
        credential.setPrivateKey(privateKey);
        return Collections.singletonList(credential);
    }

    /** {@inheritDoc} */
    @Override
    @Nullable
    public Credential resolveSingle(@Nullable CriteriaSet criteria) throws ResolverException {
        // Same single credential as resolve, returned directly instead of in a list.
        org.opensaml.security.credential.BasicCredential credential = new org.opensaml.security.credential.BasicCredential(publicKey);
        credential.setPrivateKey(privateKey);
        return credential;
    }
}
