/*
 * Keeps received push messages as lines of the form "id;message;payload" in a static list that is
 * mirrored to the private file gcmcache.dat, with a SHA-1 of the file kept by HashToFile.
 * ReadMessages reloads the list only when the file matches its stored hash. AddMessage appends a
 * line and rewrites the file, ClaimMessage removes lines by id and rewrites it, and NotifyNative
 * passes the messages from a given index onward to JniLib. The list is shared static state, so
 * callers such as GcmService track how many entries they have already passed on.
 */
package com.lanlerel.notification;

import android.content.Context;
import android.util.Log;

import com.lanlerel.px.JniLib;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.List;

public class GcmCache
{
    /**
     * Holds the entries in file order; callers use indexes into it as processed counts.
     */
    public static List<String> m_GcmCache = new ArrayList<>();

    public static void AddMessage(Context context, String iId, String iMessage, String iPayload)
    {
        // ClaimMessage treats the text before the first ';' as the id, so an id that itself
        // contains ';' will not match there.
        String lLine = iId + ";" + iMessage + ";" + iPayload;

        // Reloading first keeps the entries already on disk; if the hash check fails, the list in
        // memory is kept and the new line is added to it.
        ReadMessages(context);
        m_GcmCache.add(lLine);

        RefreshCache(context);
    }

    public static void ReadMessages(Context context)
    {
        // If the file's content does not match the saved hash, the list in memory is left
        // unchanged.
        if (HashToFile.VerifyHash(context, "gcmcache.dat"))
        {
            try
            {
                InputStream inputStream = context.openFileInput("gcmcache.dat");

                if ( inputStream != null )
                {
                    m_GcmCache.clear();

                    InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
                    BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
                    String receiveString = "";
                    while ( (receiveString = bufferedReader.readLine()) != null )
                    {
                        // Blank lines are skipped and never become entries.
                        if( !receiveString.isEmpty() )
                            m_GcmCache.add(receiveString);
                    }
                    inputStream.close();
                }
            }
            catch (FileNotFoundException e)
            {
                Log.e("login activity", "File not found: " + e.toString());
            } catch (IOException e)
            {
                Log.e("login activity", "Can not read file: " + e.toString());
            }
        }
    }

    public static void NotifyNative(Context context, int iLastProcessedMessageIndex)
    {
        // A negative index passes nothing on; for example, index 2 with 5 entries sends entries 2,
        // 3 and 4.
        if( iLastProcessedMessageIndex >= 0 )
        {
            for( int i = iLastProcessedMessageIndex; i < m_GcmCache.size(); ++i )
            {
                JniLib.ProcessPushNotification(m_GcmCache.get(i));
            }
        }
    }

    public static int GetCacheSize()
    {
        return m_GcmCache.size();
    }

    public static boolean ClaimMessage(Context context, String iId)
    {
        boolean lFound = false;
        // Walking backward lets remove(i) run without shifting the entries not yet checked, and
        // every entry with the id is removed, not just the first one.
        for( int i = m_GcmCache.size() - 1; i >= 0; --i )
        {
            String lId = m_GcmCache.get(i).split(";")[0];
            if( iId.equals(lId) )
            {
                m_GcmCache.remove(i);
                lFound = true;
            }
        }

        // The file and its hash are rewritten even when nothing matched.
        RefreshCache(context);
        return lFound;
    }

    private static void RefreshCache(Context context)
    {
        try
        {
            OutputStreamWriter outputStreamWriter = new OutputStreamWriter(context.openFileOutput("gcmcache.dat", Context.MODE_PRIVATE));
            for(int i = 0; i < m_GcmCache.size(); ++i)
            {
                outputStreamWriter.write(m_GcmCache.get(i) + "\n");
            }
            outputStreamWriter.close();
        }
        catch (IOException e) {
            Log.e("Exception", "File write failed: " + e.toString());
        }

        // The hash is taken from what is on disk after the write, so even a failed write leaves
        // the file and its hash in agreement.
        HashToFile.UpdateHash(context, "gcmcache.dat");
    }
}
