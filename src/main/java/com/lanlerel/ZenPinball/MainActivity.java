/*
 * The game's base activity. onCreate adds the push service to m_Services before the base onCreate
 * starts the services, then builds the text input service and shows the EULA dialog unless the
 * preference records that it was accepted. Key presses go to the input service first, and
 * configuration changes reach it after the base handling. Subclasses supply OnEULAAccepted, which
 * runs from the dialog's buttons.
 */
package com.lanlerel.ZenPinball;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;

import com.lanlerel.keyboard.InputService;
import com.lanlerel.notification.GcmService;
import com.lanlerel.px.PXActivity;

/**
 * The game's activity: adds the push service, owns the text input panel and asks for the EULA
 * until it has been accepted once.
 */
public abstract class MainActivity extends PXActivity
{
    /**
     * Preference key, set to true only on accept, so a refusal shows the dialog again on the next
     * create.
     */
    private static final String PROPERTY_EULA_ACCEPTED = "eula_accepted";

    public InputService m_InputService;

    public abstract void OnEULAAccepted(boolean bAccepted);

    /**
     * The application label. It names the preferences that the push classes share.
     */
    public static String GetSimpleName(Context context)
    {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Must come before super.onCreate, which starts every listed service.
        m_Services.add(new GcmService(this, id.google_projectNumber));

        super.onCreate(savedInstanceState);

        // Created after super.onCreate, so the engine is loaded and the services are started
        // first; onKeyDown and onConfigurationChanged rely on it existing.
        m_InputService = new InputService(this);
        m_InputService.onCreate(savedInstanceState);

        showEULA();
    }

    private void showEULA()
    {
        final SharedPreferences prefs = getSharedPreferences(GetSimpleName(this), Context.MODE_PRIVATE);
        if (prefs.getBoolean(PROPERTY_EULA_ACCEPTED, false))
        {
            return;
        }

        // Not cancelable, so the player must choose either accept or refuse.
        new AlertDialog.Builder(this)
                .setTitle(R.string.eula_title)
                .setCancelable(false)
                .setPositiveButton(R.string.eula_accept, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        prefs.edit().putBoolean(PROPERTY_EULA_ACCEPTED, true).apply();
                        OnEULAAccepted(true);
                    }
                })
                .setNegativeButton(R.string.eula_refuse, new DialogInterface.OnClickListener()
                {
                    public void onClick(DialogInterface dialog, int which)
                    {
                        OnEULAAccepted(false);
                    }
                })
                .show();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event)
    {
        // A key the input service takes is consumed here; other keys go to the default handling.
        if (m_InputService.onKeyDown(keyCode, event))
        {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        m_InputService.onConfigurationChanged(newConfig);
    }
}
