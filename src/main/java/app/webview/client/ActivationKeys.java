/*
 * Holds the display flags that the activity and ChromeClient both read, and the data for the
 * activation check. computeKey hashes the package name followed by the user's input with MD5 and
 * returns lowercase hex, the same form as expectedKey. The flags are public and mutable, so a
 * change is seen by every holder of this one instance.
 */
package app.webview.client;

import android.content.Context;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class ActivationKeys {
    public boolean showProgress = true;
    public boolean fullscreen = false;
    public boolean landscape = false;
    public boolean showDeniedToast = true;
    // MD5 of the package name and the activation key; the key itself is not known here.
    public final String expectedKey = "c4e77924a172a7798f3d4dc023c8d9b1";

    public String computeKey(Context context, String input) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5")
                    .digest((context.getPackageName() + input).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            // Each byte is formatted as two lowercase hex digits with %02x, so the 16-byte digest
            // always gives 32 characters. A negative byte such as -1 prints as ff because %x
            // formats a Byte as unsigned.
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
