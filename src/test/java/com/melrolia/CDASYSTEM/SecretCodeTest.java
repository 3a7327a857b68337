/*
 * Checks the receiver's secret-code handling. Dialing 231 starts the CDASYSTEM activity in a new
 * task with the test action, and that activity stays open after full setup. Any other code starts
 * nothing.
 */
package com.melrolia.CDASYSTEM;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SecretCodeTest
{
    private final Application app = RuntimeEnvironment.getApplication();

    private void dial(String code)
    {
        new CDAReceiver().onReceive(app, new Intent("android.provider.Telephony.SECRET_CODE",
                Uri.parse("android_secret_code://" + code)));
    }

    @Test
    public void code231OpensCDASYSTEM()
    {
        dial("231");

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.melrolia.CDASYSTEM.test", started.getAction());
        assertEquals(CDASYSTEM.class.getName(), started.getComponent().getClassName());
        // Comparing the whole flags value means NEW_TASK must be the only flag. A receiver's
        // context has no activity task, so an activity started from it needs that flag.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, started.getFlags());
        CDASYSTEM activity = Robolectric.buildActivity(CDASYSTEM.class, started).setup().get();
        assertEquals("com.melrolia.CDASYSTEM.test", activity.getIntent().getAction());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void otherCodeStartsNothing()
    {
        dial("232");

        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
