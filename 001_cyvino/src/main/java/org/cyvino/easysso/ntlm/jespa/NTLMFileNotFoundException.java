/*
 * Checked exception for a file of the uploaded Jespa library (documentation, computer-password
 * script, EULA) that is not in the data folder; the message says which.
 */
package org.cyvino.easysso.ntlm.jespa;

public class NTLMFileNotFoundException extends Exception {
    public NTLMFileNotFoundException(String message) {
        super(message);
    }
}
