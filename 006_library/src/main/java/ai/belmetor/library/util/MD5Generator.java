/*
 * Turns a string into the lowercase hexadecimal MD5 digest of its UTF-8 bytes. Null or empty input
 * yields an empty string; if the encoding or algorithm is unavailable, the stack trace is printed
 * and null is returned.
 */
package ai.belmetor.library.util;

import androidx.annotation.Nullable;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5Generator {

    @Nullable
    public static String generateMD5(String s) {
        String md5String = "";
        if (s != null && !s.isEmpty()) {
            try {
                // Create MD5 Hash
                byte[] digest = s.getBytes("UTF-8");
                MessageDigest digester = MessageDigest.getInstance("MD5");
                byte[] digestBytes = digester.digest(digest);

                //Create Hex String
                StringBuilder hexString = new StringBuilder();
                for (byte digestByte : digestBytes) {
                    // Masking maps the signed byte to 0..255 and small values get a leading zero,
                    // so each byte gives exactly two hex digits: -1 becomes 255, "ff", and 10
                    // becomes "0a".
                    int unsignedDigestByte = digestByte & 0xFF;
                    if (unsignedDigestByte < 16) {
                        hexString.append("0").append(Integer.toHexString(unsignedDigestByte));
                    } else
                        hexString.append(Integer.toHexString(unsignedDigestByte));
                }
                return hexString.toString();

            } catch (UnsupportedEncodingException | NoSuchAlgorithmException e) {
                e.printStackTrace();
            }
        } else
            return md5String;

        return null;
    }
}
