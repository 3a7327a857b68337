/*
 * Checks the receiver's response to a boot-completed broadcast under Robolectric's paused main
 * looper. For 499 ms nothing is visible. At 500 ms the receiver rewrites init.CDA.sh, sets the CDA
 * folder to rwxrwxr-x and broadcasts startInit exactly once. CDADirRule gives each test a freshly
 * made real folder, and time only moves when the test idles the looper.
 */
package com.melrolia.CDASYSTEM;

import static com.melrolia.CDASYSTEM.CDADirRule.CDA_DIR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.attribute.PosixFilePermissions;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BootCompletedTest
{
    @Rule
    public final CDADirRule cdaDir = new CDADirRule();

    private final Application app = RuntimeEnvironment.getApplication();
    private final File initSh = new File(CDA_DIR, "init.CDA.sh");

    /**
     * Calls the receiver directly, then advances the main looper's clock so that anything it
     * posted with a delay of at most millis runs now.
     */
    private void bootAndWait(long millis)
    {
        new CDAReceiver().onReceive(app, new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void assertStartInitSent()
    {
        List<Intent> sent = shadowOf(app).getBroadcastIntents();
        assertEquals(1, sent.size());
        assertEquals("com.melrolia.CDASYSTEM.startInit", sent.get(0).getAction());
    }

    @Test
    public void bootResetsInitScriptAfterDelay() throws Exception
    {
        Files.writeString(initSh.toPath(), "stale\n");
        Files.writeString(new File(CDA_DIR, "CDAStatus").toPath(), "");
        // Narrowing the folder to rwx------ first means the final assert can only pass if the
        // receiver itself changed the mode.
        Files.setPosixFilePermissions(CDA_DIR.toPath(), PosixFilePermissions.fromString("rwx------"));

        // Stops one millisecond short, so the idle below proves the delayed work runs at exactly
        // 499 + 1 = 500 ms.
        bootAndWait(499);
        assertEquals("stale\n", Files.readString(initSh.toPath()));
        assertTrue(shadowOf(app).getBroadcastIntents().isEmpty());

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        // Both the status file and a script existed before boot, and the new script removes just
        // those two. The second test shows that with neither present, no script is written at all.
        assertEquals(Arrays.asList("rm \"/hidden/data/CDA/CDAStatus\"", "rm \"/hidden/data/CDA/init.CDA.sh\""),
                Files.readAllLines(initSh.toPath()));
        assertEquals("rwxrwxr-x", PosixFilePermissions.toString(Files.getPosixFilePermissions(CDA_DIR.toPath())));
        assertStartInitSent();
    }

    @Test
    public void bootWithoutScriptOrStatusWritesNoScript()
    {
        bootAndWait(500);

        assertFalse(initSh.exists());
        assertStartInitSent();
    }
}
