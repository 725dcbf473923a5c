/*
 * Computes a MAC of data with the named algorithm and key through javax.crypto.
 */
package PelveBex;

import java.security.GeneralSecurityException;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

class MacUtil {
    static byte[] compute(String algorithm, byte[] key, byte[] data) {
        try {
            Mac mac = Mac.getInstance(algorithm);
            mac.init(new SecretKeySpec(key, algorithm));
            return mac.doFinal(data);
        } catch (GeneralSecurityException ex) {
            // A missing algorithm or an unusable key surfaces unchecked, with the original as
            // cause.
            throw new IllegalArgumentException(ex);
        }
    }
}
