/*
 * Checks whether an app-private file still has the content it had at the last UpdateHash, by
 * keeping a SHA-1 hex digest of its text in shared preferences. The preferences file is named
 * after the application label; each entry's key is the SHA-1 of the file name, and its value is
 * the SHA-1 of the content. UpdateHash has to run after every write, or the next VerifyHash
 * reports a mismatch; VerifyHash rereads the file and compares the two digests.
 */
package com.lanlerel.notification;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashToFile {


    public static void UpdateHash(Context context, String iFileName)
    {
        setSavedHashForFile(context, iFileName);
    }

    public static boolean VerifyHash(Context context, String iFileName)
    {
        String lFileContent = getContentOfFile(context, iFileName);
        String lFileHash = SHA1(lFileContent);

        String lSavedHash = getSavedHashForFile(context, iFileName);

        // Both digests come from the same line-by-line reading, so this is true only when the
        // content read now gives the same digest as the content read at the last UpdateHash.
        return lFileHash.equals(lSavedHash);
    }

    /**
     * Every line is followed by "\n" when rejoined, so "a\r\nb" and "a\nb" both read as "a\nb\n";
     * a missing or unreadable file returns "".
     */
    private static String getContentOfFile(Context context, String iFileName)
    {
        String ret = "";

        try {
            InputStream inputStream = context.openFileInput(iFileName);

            if ( inputStream != null ) {
                InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                String receiveString = "";
                StringBuilder stringBuilder = new StringBuilder();

                while ( (receiveString = bufferedReader.readLine()) != null ) {
                    stringBuilder.append(receiveString).append("\n");
                }

                inputStream.close();
                ret = stringBuilder.toString();
            }
        }
        catch (FileNotFoundException e) {
        } catch (IOException e) {
        }

        return ret;
    }

    private static String getSavedHashForFile(Context context, String iFileName)
    {
        String ret = "";
        SharedPreferences lSharedPreferences = getSharedPrefs(context);
        if (lSharedPreferences != null)
        {
            // Keying by the digest of the name gives each file its own entry in the shared
            // preferences file.
            ret = lSharedPreferences.getString(SHA1(iFileName), "");
        }

        return ret;
    }

    private static void setSavedHashForFile(Context context, String iFileName)
    {
        SharedPreferences lSharedPreferences = getSharedPrefs(context);

        if (lSharedPreferences != null)
        {
            SharedPreferences.Editor editor = lSharedPreferences.edit();
            editor.putString(SHA1(iFileName), SHA1( getContentOfFile(context, iFileName)));
            // apply writes to disk asynchronously, but the in-memory preferences already hold the
            // new value, so an immediate VerifyHash sees it.
            editor.apply();
        }
    }

    private static SharedPreferences getSharedPrefs(Context context)
    {
        SharedPreferences lSharedPreferences = null;

        try{
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), 0);
            // The preferences file is named after the application's label; if the package lookup
            // fails, null is returned and the callers skip reading or writing the hash.
            lSharedPreferences = context.getSharedPreferences((String) context.getPackageManager().getApplicationLabel(ai), Context.MODE_PRIVATE);
        } catch (PackageManager.NameNotFoundException e) {}

        return lSharedPreferences;
    }


    private static String convertToHex(byte[] data) {
        StringBuilder buf = new StringBuilder();

        for (byte b : data) {
            // Each byte becomes two lowercase hex digits, high nibble first: 0x3A gives "3a", and
            // a negative byte such as 0xF0 gives "f0" because each nibble is masked.
            int halfbyte = (b >>> 4) & 0x0F;
            int two_halfs = 0;
            // two_halfs makes the body run exactly twice: first for the high nibble set above,
            // then for the low nibble.
            do {
                buf.append((0 <= halfbyte) && (halfbyte <= 9) ? (char) ('0' + halfbyte) : (char) ('a' + (halfbyte - 10)));
                halfbyte = b & 0x0F;
            } while (two_halfs++ < 1);
        }

        return buf.toString();
    }

    /**
     * Returns the lowercase hex form of the SHA-1 digest of the text's UTF-8 bytes, 40 characters
     * for the 20-byte digest.
     */
    private static String SHA1(String text)
    {
        String ret = "";
        try {
            MessageDigest md;
            md = MessageDigest.getInstance("SHA-1");

            // If SHA-1 or UTF-8 is not available, "" is returned instead of a digest. Every byte
            // of the UTF-8 text is hashed, so an edit to non-ASCII text is seen too.
            md.update(text.getBytes("UTF-8"));
            byte[] sha1hash = md.digest();
            ret = convertToHex(sha1hash);
        } catch (NoSuchAlgorithmException e) {
        } catch (UnsupportedEncodingException e1) {
        }
        return ret;
    }
}
