/*
 * Runs the boot-time and diagnostic-code entry points that drive the activity in CDASYSTEM.java.
 * On boot it waits 500 ms, rewrites init.CDA.sh with cleanup commands if that script or CDAStatus
 * exists, sets permissions on /hidden/data/CDA and broadcasts startInit. The secret code 231 and
 * the InstallFromSDMoto broadcast both start the CDASYSTEM activity, and the second forwards its
 * Path extra. The delayed Runnable depends on mContext, which only the boot branch sets.
 */
package com.melrolia.CDASYSTEM;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.CDAUtil;
import android.os.FileUtils;
import android.os.Handler;
import android.util.Log;
import android.util.TypedValue;

import java.io.File;

public class CDAReceiver extends BroadcastReceiver
{
    /**
     * Created with the receiver, so it posts to the looper of the thread that built the receiver.
     */
    private Handler mHandler = new Handler();
    /**
     * Null until a boot broadcast arrives; mTasks dereferences it, so it must only run after
     * onReceive has assigned it.
     */
    private Context mContext = null;

    private Runnable mTasks = new Runnable() {

        public void run()
        {

            Log.v("CDA", "Runnable()");

            CDAUtil cdautil = new CDAUtil();
            boolean isSHExist = new File("/hidden/data/CDA/init.CDA.sh").exists();
            boolean isStatusExist = new File("/hidden/data/CDA/CDAStatus").exists();

            Log.v("CDA", "CDASystemService isSHExist : " + isSHExist);

            TypedValue outValue = new TypedValue();
            mContext.getResources().getValue("@FIHCDA@isCDAUpdate", outValue, false);
            
            // If either marker file exists, the old script is deleted and two rm commands are
            // written into it: first one for CDAStatus, then one that removes the script itself.
            if (true == isSHExist || true == isStatusExist)
            {                
                new File("/hidden/data/CDA/init.CDA.sh").delete();
                Log.v("CDA", "CDASystemService delete /hidden/data/CDA/init.CDA.sh");
                cdautil.writeFile("/hidden/data/CDA/init.CDA.sh", "rm \"/hidden/data/CDA/CDAStatus\"\n");
                Log.v("CDA", "CDASystemService Write rm \"/hidden/data/CDA/CDAStatus\"");
                cdautil.writeFile("/hidden/data/CDA/init.CDA.sh", "rm \"/hidden/data/CDA/init.CDA.sh\"\n");
                Log.v("CDA", "CDASystemService Write rm \"/hidden/data/CDA/init.CDA.sh\"");
            }
            {
                // set /hidden/data/CDA permission
                try
                {
                    // Runs whether or not the markers existed; a failure is only printed, so the
                    // startInit broadcast below is still sent.
                    FileUtils.setPermissions("/hidden/data/CDA", 0775, -1, -1);
                }
                catch ( java.lang.Exception e)
                {
                    e.printStackTrace();   
                }
                
            }
            Intent it = new Intent("com.melrolia.CDASYSTEM.startInit");
            mContext.sendBroadcast(it);
        }
    };
    @Override
    public void onReceive(Context context, Intent intent)
    {

        String action = intent.getAction();
        Log.v("CDA","CDASystemService Receive :" + action);
        if (action.equals(Intent.ACTION_BOOT_COMPLETED))
        {   

            Log.v("CDASYSTEM", "CDASystemService Receive BOOT_COMPLETED");
            
            // handle receive BOOT_COMPLETED after a short delay

            mContext = context;

            // onReceive returns at once, and mTasks runs on mHandler's thread 500 ms later using
            // the stored context.
            mHandler.postDelayed(mTasks, 500);


        }
        else if (action.equals("android.provider.Telephony.SECRET_CODE"))
        {
            Log.v("CDASYSTEM", "Receive SECRET_CODE " + intent.getData().toString());
            
            String secCode = intent.getData().toString();

            Intent it = null;
            // Only this exact URI starts the activity; any other code leaves it null and nothing
            // is launched.
            if (true == secCode.equals("android_secret_code://231"))
            {
                it = new Intent("com.melrolia.CDASYSTEM.test");
                Log.v("CDASYSTEM", "Send com.melrolia.CDA.test " + intent.getData().toString());                                
            }
            
            if (it != null)
            {
                it.setClassName("com.melrolia.CDASYSTEM",
                        "com.melrolia.CDASYSTEM.CDASYSTEM");
                it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(it);
            }
        }
        else if (action.equals("com.melrolia.CDA.InstallFromSDMoto"))
        {
            Log.v("CDA", "CDASystemService Receive com.melrolia.CDA.InstallFromSDMoto");
            

            Intent it = new Intent("com.melrolia.CDASYSTEM.InstallFromSDMoto");
            it.setClassName("com.melrolia.CDASYSTEM",
                    "com.melrolia.CDASYSTEM.CDASYSTEM");
            it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Passed on unchanged; CDASYSTEM uses it as the root that holds the apk,
            // start-up-image, wallpaper and wallpaper-small folders.
            it.putExtra("Path", intent.getStringExtra("Path"));
            context.startActivity(it);
        } 


    }
}
