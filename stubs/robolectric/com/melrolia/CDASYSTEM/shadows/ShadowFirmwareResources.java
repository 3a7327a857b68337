/*
 * Stand-in for the phone firmware's part of android.content.res.Resources: the firmware
 * serves values under names that begin with @FIHCDA@, which stock Android and Robolectric
 * lack. Such a name gets a plain boolean false; every other name goes to the real method.
 */
package com.melrolia.CDASYSTEM.shadows;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.res.Resources;
import android.util.TypedValue;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowResources;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(Resources.class)
public class ShadowFirmwareResources extends ShadowResources
{
    @RealObject
    private Resources realResources;

    @Implementation
    protected void getValue(String name, TypedValue outValue, boolean resolveRefs)
    {
        if (name.startsWith("@FIHCDA@"))
        {
            // Stock Android throws NotFoundException for a name it cannot resolve. Here the name
            // yields false, and outValue keeps its other fields untouched.
            outValue.type = TypedValue.TYPE_INT_BOOLEAN;
            outValue.data = 0;
            return;
        }
        reflector(ResourcesReflector.class, realResources).getValue(name, outValue, resolveRefs);
    }

    @ForType(Resources.class)
    interface ResourcesReflector
    {
        @Direct
        void getValue(String name, TypedValue outValue, boolean resolveRefs);
    }
}
