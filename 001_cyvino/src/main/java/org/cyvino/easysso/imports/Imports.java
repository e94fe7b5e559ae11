/*
 * Declares package-private fields typed with crypto, JNDI LDAP and XML security classes. The class
 * has no methods, so the fields only act as references to those types.
 */
package org.cyvino.easysso.imports;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.NamingException;
import javax.naming.directory.DirContext;
import javax.naming.ldap.InitialLdapContext;

import org.apache.xml.security.Init;

/*
    Ignore this file only for imports
 */
public class Imports {
    Cipher cipher;
    IvParameterSpec spec;
    SecretKeySpec secretKeySpec;
    NamingException namingException;
    DirContext dirContext;
    InitialLdapContext initialLdapContext;
    Init init;
}
