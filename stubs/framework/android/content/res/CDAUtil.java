/*
 * Stand-in for the phone firmware's android.content.res.CDAUtil, which is not part of
 * Android and cannot be had. Only the two members that the app calls, doing the real work.
 */
package android.content.res;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class CDAUtil
{
    /** Appends text to the file at path, creating it. */
    public void writeFile(String path, String text)
    {
        try (FileWriter writer = new FileWriter(path, true))
        {
            writer.write(text);
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }

    /** Copies the files of directory src into dst, creating dst; a missing src copies nothing. */
    public void CopyDir(String src, String dst)
    {
        File[] files = new File(src).listFiles();
        if (files == null)
        {
            return;
        }
        new File(dst).mkdirs();
        try
        {
            for (File file : files)
            {
                Files.copy(file.toPath(), new File(dst, file.getName()).toPath(),
                        StandardCopyOption.REPLACE_EXISTING);
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
    }
}
