/*
 * Drives the install path end to end. The receiver turns the InstallFromSDMoto broadcast into an
 * activity start. The CDASYSTEM activity built from that intent copies the SD folder into the CDA
 * folder, broadcasts InstallFromSDMotoFinish and finishes. Each test then checks the generated
 * shell script line by line, the copied files and the merged content.xml. The SD card is a
 * TemporaryFolder, while CDADirRule provides the real destination, so both are empty at the start
 * of every test.
 */
package com.melrolia.CDASYSTEM;

import static com.melrolia.CDASYSTEM.CDADirRule.CDA_DIR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

@RunWith(RobolectricTestRunner.class)
public class InstallFromSDMotoTest
{
    @Rule
    public final CDADirRule cdaDir = new CDADirRule();
    @Rule
    public final TemporaryFolder sdCard = new TemporaryFolder();

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Makes parent folders first so nested names like apk/Mail.apk work in a fresh tree; an
     * existing file is overwritten.
     */
    private static void write(File dir, String name, String text) throws Exception
    {
        File file = new File(dir, name);
        file.getParentFile().mkdirs();
        Files.writeString(file.toPath(), text);
    }

    /**
     * Paths are relative to CDA_DIR, so read("apk/Mail.apk") opens /hidden/data/CDA/apk/Mail.apk.
     */
    private static String read(String path) throws Exception
    {
        return Files.readString(new File(CDA_DIR, path).toPath());
    }

    /** Sends the broadcast as another app does, opens CDASYSTEM from what the receiver started and waits for it to finish. */
    private List<String> install(File sd) throws Exception
    {
        // The Path extra names the SD folder. The receiver is expected to start an activity for it
        // rather than install anything itself.
        new CDAReceiver().onReceive(app, new Intent("com.melrolia.CDA.InstallFromSDMoto").putExtra("Path", sd.getPath()));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.melrolia.CDASYSTEM.InstallFromSDMoto", started.getAction());

        // Only create() runs, so the install has to begin from onCreate, and the wait message must
        // already be showing before it completes.
        CDASYSTEM activity = Robolectric.buildActivity(CDASYSTEM.class, started).create().get();
        assertEquals("Install data from SD card, Please wait.",
                ((TextView) activity.findViewById(R.id.content)).getText().toString());
        // Polls with real sleeps, up to 500 × 20 ms, about 10 s, because finishing happens
        // asynchronously. The assert below fails the test if that time runs out.
        for (int i = 0; i < 500 && !activity.isFinishing(); i++)
        {
            Thread.sleep(20);
        }
        assertTrue(activity.isFinishing());
        assertEquals("com.melrolia.CDASYSTEM.InstallFromSDMotoFinish",
                shadowOf(app).getBroadcastIntents().get(0).getAction());
        // Files.readAllLines throws if no init.CDA.sh was written, so every install is expected to
        // leave a script.
        return Files.readAllLines(new File(CDA_DIR, "init.CDA.sh").toPath());
    }

    /**
     * Matches exact tag names, so "wallpaper" does not pick up wallpaper-list. Elements with
     * default="true" get a " default" suffix, and the list is sorted so XML order does not matter.
     * For example, <wallpaper default="true">hill.jpg</wallpaper> gives "hill.jpg default".
     */
    private static List<String> texts(Element root, String tag)
    {
        List<String> texts = new ArrayList<>();
        NodeList nodes = root.getElementsByTagName(tag);
        for (int i = 0; i < nodes.getLength(); i++)
        {
            Element node = (Element) nodes.item(i);
            texts.add(node.getTextContent() + ("true".equals(node.getAttribute("default")) ? " default" : ""));
        }
        texts.sort(null);
        return texts;
    }

    @Test
    public void installCopiesContentAndWritesScript() throws Exception
    {
        File sd = sdCard.newFolder("CDA");
        write(sd, "apk/Mail.apk", "mail");
        // A name with a double quote and a dollar sign checks that the script escapes both inside
        // its double-quoted paths.
        write(sd, "apk/Pay\"$.apk", "pay");
        write(sd, "start-up-image/boot.gif", "gif");
        write(sd, "wallpaper/sea.jpg", "sea");
        write(sd, "wallpaper/hill.jpg", "hill");
        // default.txt names the wallpaper to mark as default; the merged XML gets no entry for
        // default.txt itself.
        write(sd, "wallpaper/default.txt", "hill.jpg\n");
        write(sd, "wallpaper-small/dot.jpg", "dot");
        // hill.jpg sits in both wallpaper folders, and each list must keep its own entry for it.
        write(sd, "wallpaper-small/hill.jpg", "small hill");
        // A stale script and status file plus a content.xml already listing sea.jpg. The merge
        // must keep sea.jpg once, not add it twice.
        write(CDA_DIR, "init.CDA.sh", "stale\n");
        write(CDA_DIR, "CDAStatus", "");
        write(CDA_DIR, "content.xml", "<content><wallpaper-list><wallpaper>sea.jpg</wallpaper></wallpaper-list>"
                + "<wallpaper-small-list/></content>");

        List<String> lines = install(sd);

        // The status removal comes first and the script's removal of itself comes last. The
        // per-apk block is built in listFiles order, which the script is expected to follow.
        List<String> expected = new ArrayList<>(Arrays.asList("rm \"/hidden/data/CDA/CDAStatus\"",
                "chmod 644 /hidden/data/CDA/apk/*", "chown root.root /hidden/data/CDA/apk/*", "cd \"/system/app/\""));
        for (File apk : new File(sd, "apk").listFiles())
        {
            // Maps each raw file name to its escaped form in the script: Pay"$.apk becomes
            // Pay\"\$.apk, while Mail.apk needs no escaping.
            String name = apk.getName().equals("Mail.apk") ? "Mail.apk" : "Pay\\\"\\$.apk";
            expected.addAll(Arrays.asList("rm \"/system/app/" + name + "\"",
                    "ln -s \"/hidden/data/CDA/apk/" + name + "\" \"" + name + "\"", "chmod 644 \"/system/app/" + name + "\""));
        }
        // The single start-up image becomes the power-on animation. It is copied from the content
        // folder the install just filled, not from the SD card.
        expected.addAll(Arrays.asList("rm -R \"/hidden/data/Power-on animation/\"*",
                "mkdir \"/hidden/data/Power-on animation\"",
                "chmod 755 \"/hidden/data/Power-on animation\"",
                "chown system.system \"/hidden/data/Power-on animation\"",
                "cat \"/hidden/data/CDA/content/start-up-image/boot.gif\" > \"/hidden/data/Power-on animation/boot.gif\"",
                "chmod 755 \"/hidden/data/Power-on animation/boot.gif\"",
                "chown system.system \"/hidden/data/Power-on animation/boot.gif\"",
                "rm \"/hidden/data/CDA/init.CDA.sh\""));
        assertEquals(expected, lines);

        assertEquals("pay", read("apk/Pay\"$.apk"));
        assertEquals("gif", read("content/start-up-image/boot.gif"));
        assertEquals("hill", read("content/wallpaper/hill.jpg"));
        // Each file lands only in the folder it came from: dot.jpg is only in wallpaper-small, so
        // content/wallpaper must not get it.
        assertFalse(new File(CDA_DIR, "content/wallpaper/dot.jpg").exists());
        assertEquals("dot", read("content/wallpaper-small/dot.jpg"));

        Element content = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(CDA_DIR, "content.xml")).getDocumentElement();
        assertEquals(Arrays.asList("hill.jpg default", "sea.jpg"), texts(content, "wallpaper"));
        assertEquals(Arrays.asList("dot.jpg", "hill.jpg"), texts(content, "wallpaper-small"));
    }

    @Test
    public void installSkipsAnimationOfTwoImagesAndMissingApks() throws Exception
    {
        File sd = sdCard.newFolder("CDA");
        write(sd, "start-up-image/one.gif", "1");
        write(sd, "start-up-image/two.gif", "2");

        assertEquals(Arrays.asList("rm \"/hidden/data/CDA/init.CDA.sh\""), install(sd));
    }
}
