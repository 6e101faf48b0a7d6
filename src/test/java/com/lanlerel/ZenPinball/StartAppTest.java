/*
 * Drives ZPMainActivity through its whole lifecycle with a com.google account already added to the
 * AccountManager shadow. It asserts only that the Store interface exists after resume. The engine
 * calls that ShadowJniLib recorded are printed rather than checked.
 */
package com.lanlerel.ZenPinball;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import engine.ShadowJniLib;

/**
 * Starts the app in its host, on a device with a Google account: ZPMainActivity through create,
 * start, resume, pause and destroy, then prints what reached the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest
{
    @Test
    public void startsAndStops()
    {
        // The account goes in before buildActivity, so it is already there when the activity's
        // onCreate runs.
        shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("player@example.com", "com.google"));
        ActivityController<ZPMainActivity> controller = Robolectric.buildActivity(ZPMainActivity.class);
        System.out.println("create, start, resume");
        controller.create().start().resume();
        // Runs work the activity posted to the main looper while starting, before the Store lookup
        // depends on it.
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(controller.get().getInterface("Store"));
        System.out.println("pause, destroy");
        // stop is called between pause and destroy, so the activity leaves the resumed state in
        // the order Android uses.
        controller.pause().stop().destroy();
        System.out.println("Reached the engine: " + ShadowJniLib.calls());
    }
}
