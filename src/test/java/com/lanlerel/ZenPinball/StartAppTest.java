package com.lanlerel.ZenPinball;

import static org.junit.Assert.assertNotNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import engine.ShadowJniLib;

/**
 * Starts the app in its host: ZPMainActivity through create, start, resume, pause and destroy,
 * then prints what reached the engine stand-in.
 */
@RunWith(RobolectricTestRunner.class)
public class StartAppTest
{
    @Test
    public void startsAndStops()
    {
        ActivityController<ZPMainActivity> controller = Robolectric.buildActivity(ZPMainActivity.class);
        controller.create().start().resume();
        assertNotNull(controller.get().getInterface("Store"));
        controller.pause().stop().destroy();
        System.out.println("Reached the engine: " + ShadowJniLib.calls());
    }
}
