/*
 * Stand-in for the phone's chmod behind the hidden android.os.FileUtils.setPermissions,
 * a native call that Robolectric makes a no-op: this one sets the mode on the real file.
 * A uid and gid of -1, the only form the app calls, leave the owner as it is.
 */
package com.melrolia.CDASYSTEM.shadows;

import android.os.FileUtils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermission;
import java.util.EnumSet;
import java.util.Set;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowFileUtils;

@Implements(value = FileUtils.class, isInAndroidSdk = false)
public class ShadowFirmwareFileUtils extends ShadowFileUtils
{
    /**
     * Android also chowns when uid or gid is non-negative and returns the errno on failure; this
     * stub ignores both ids and returns -1.
     */
    @Implementation
    protected static int setPermissions(String path, int mode, int uid, int gid)
    {
        // PosixFilePermission lists owner, group and others, each read, write and execute
        Set<PosixFilePermission> permissions = EnumSet.noneOf(PosixFilePermission.class);
        PosixFilePermission[] all = PosixFilePermission.values();
        for (int i = 0; i < all.length; i++)
        {
            if ((mode & (0400 >> i)) != 0)
            {
                permissions.add(all[i]);
            }
        }
        try
        {
            Files.setPosixFilePermissions(Paths.get(path), permissions);
            return 0;
        }
        catch (IOException e)
        {
            return -1;
        }
    }
}
