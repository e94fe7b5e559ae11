// Part of the stand-in of the third-party NTLM library (jespa.License): its licence check. The
// stand-in accepts no key at all: no key format is decoded and no key exists for it.
package jespa;

import java.io.IOException;
import java.io.InputStream;

/**
 * The library's licence, read from a key. Every key is refused, so no License object is ever
 * built and the library stays unlicensed.
 */
public class License {

    // The key packaged into the library jar, read when no key stream is given
    private static final String KEY_RESOURCE = "license.key";

    /**
     * Reads the key from in, or from the key packaged into the library when in is null, and
     * refuses it.
     */
    public License(InputStream in) throws IOException {
        InputStream key = in != null ? in : License.class.getResourceAsStream(KEY_RESOURCE);
        if (key == null) {
            throw new IOException("No licence key is packaged into the library");
        }
        try {
            key.readAllBytes();
        } finally {
            if (in == null) {
                key.close();
            }
        }
        throw new IOException("Licence key refused: this stand-in of the NTLM library accepts no licence key");
    }

    /**
     * A detail of the licence ("description", "expiration" in seconds, "userLimit"); never
     * reached, as no key is accepted.
     */
    public Object get(String name) {
        return null;
    }
}
