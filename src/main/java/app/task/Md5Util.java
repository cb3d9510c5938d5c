/*
 * Hashes text to a 32-character lower-case hex string; SdkStore uses it to turn keys into file
 * names.
 */
package app.task;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

public class Md5Util {
    /** Lower-case hex MD5 of the UTF-8 text; null counts as "". */
    public static String md5(String text) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest((text == null ? "" : text).getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                // The mask makes the byte unsigned and %02x pads it: -1 gives "ff", 10 gives "0a".
                sb.append(String.format("%02x", b & 0xff));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }
}
