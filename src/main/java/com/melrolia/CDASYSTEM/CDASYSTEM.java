/*
 * Copies content from an SD-card folder into /hidden/data/CDA and prepares init.CDA.sh for later
 * use. onCreate acts only on the InstallFromSDMoto action: it shows a wait message and runs an
 * AsyncTask with the Path extra. In the background the task deletes the old script, copies the
 * apk, start-up-image, wallpaper and wallpaper-small subfolders, and adds shell commands for apks
 * and the animation. It also registers new wallpaper file names in content.xml. Every script write
 * goes to the same file, and its self-deleting rm is written last. A finish broadcast then goes
 * out and the activity closes.
 */
package com.melrolia.CDASYSTEM;

import android.app.Activity;
import android.content.Intent;
import android.content.res.CDAUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class CDASYSTEM extends Activity
{

    /**
     * Every target path below is built from this root; both wallpaper methods also read and
     * rewrite content.xml here.
     */
    String CDADir = "/hidden/data/CDA";    
    String initshFile = CDADir + "/init.CDA.sh";
    String apkDir = CDADir + "/apk";
    String wallpaperDir = CDADir + "/content/wallpaper";
    String wallpaperSmallDir = CDADir + "/content/wallpaper-small";
    String powerOnAnimationDir = CDADir + "/content/start-up-image";
    
    /**
     * Runs the whole install off the UI thread, taking one argument, the source root from the Path
     * extra.
     */
    private class processInstallFromSDMotoTask extends AsyncTask<String, Integer, Integer>
    {

        @Override
        protected Integer doInBackground(String... srcDir)
        {
            
        	
        	String srcApkPath = srcDir[0] + "/apk";
        	
        	String srcPowerOnAnimationPath = srcDir[0] + "/start-up-image";
        	
        	String srcWallpaperPath = srcDir[0] + "/wallpaper";
        	
        	String srcWallpaperSmallPath = srcDir[0] + "/wallpaper-small";
            
            // check if shfile is exist
            boolean isSHExist = new File(initshFile).exists();
            // delete init.CDA.sh
            if ( true == isSHExist)
            {
                new File(initshFile).delete();
            }
            // The rm for CDAStatus is written only when that file exists, but the log line below
            // is printed either way.
            boolean isStatusExist = new File("/hidden/data/CDA/CDAStatus").exists();
            if (true == isStatusExist)
            {
                new CDAUtil().writeFile(initshFile, "rm \"/hidden/data/CDA/CDAStatus\"\n");
            }        
            Log.v("CDA", "CDASystemService Write rm \"/hidden/data/CDA/CDAStatus\"");
            
            // copy apk
            new CDAUtil().CopyDir(srcApkPath, apkDir);
            
            // write init.CDA.sh commands for the apks
            writeApkCommands(srcApkPath);
            
            // copy Power-on animation dir
            new CDAUtil().CopyDir(srcPowerOnAnimationPath, powerOnAnimationDir);
            // Reads the source folder, not the copy, to name files; it adds nothing unless that
            // folder holds exactly one file.
            writePowerOnAnimationCommands(srcPowerOnAnimationPath);
            
            // copy wallpaper dir
            new CDAUtil().CopyDir(srcWallpaperPath, wallpaperDir);
            // The wallpaper steps edit content.xml only and add no script commands.
            processWallpaperXml(srcWallpaperPath); 
            
            // copy wallpaper-small dir
            new CDAUtil().CopyDir(srcWallpaperSmallPath, wallpaperSmallDir);
            processWallpaperSmallXml(srcWallpaperSmallPath);
            
            // delete init.CDA.sh
            {
                // Written after every other script write, so removing the script is the last
                // command it holds.
                new CDAUtil().writeFile(initshFile, "rm \"/hidden/data/CDA/init.CDA.sh\"\n");
                Log.v("CDA", "CDASystemService Write rm \"/hidden/data/CDA/init.CDA.sh\"");
            }
            Intent it = new Intent("com.melrolia.CDASYSTEM.InstallFromSDMotoFinish");
            // Broadcast only after all copies and XML updates have returned; errors inside them
            // are swallowed or printed, never reported here.
            sendBroadcast(it);
            
            finish();
            return 0;
        }
        
    }
    
    
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        Intent it = this.getIntent();

        String action = it.getAction();
        

        // The null check guards launches without an action; any other action, including the test
        // action from CDAReceiver, leaves the activity without a layout.
        if (null != action
                && true == action.equals("com.melrolia.CDASYSTEM.InstallFromSDMoto"))
        {
            Log.v("CDA", "Receive com.melrolia.CDA.ShowInfo");
            setContentView(R.layout.main);

            TextView tContent = this.findViewById(R.id.content);
            String sContent = "Install data from SD card, Please wait.";
            tContent.setText(sContent);
            // A missing extra passes null, which string concatenation turns into paths beginning
            // with "null/".
            new processInstallFromSDMotoTask().execute(it
                    .getStringExtra("Path"));
        }
    }


    /**
     * Escapes the four characters that stay special inside sh double quotes. Backslash is handled
     * first so the backslashes added later are not doubled; for example, a"b$ becomes a\"b\$.
     */
    private static String quoteForShell(String s)
    {
        return s.replace("\\", "\\\\").replace("\"", "\\\"")
                .replace("$", "\\$").replace("`", "\\`");
    }

    private void writeApkCommands(String srcDir)
    {
        String initshString = "";
        
        File[] files;
        try
        {
            files = new File(srcDir).listFiles();
            // A missing or unreadable folder makes listFiles return null; the NullPointerException
            // is caught and nothing is written, the same as for an empty folder.
            if (files.length == 0)
            {
                return;
            }
        }
        catch (Exception e)
        {
            return;
        }
        
        // 0. add chmod apk
        initshString += "chmod 644 " + apkDir + "/*\n";
        // 0-1. add chown apk
        initshString += "chown root.root " + apkDir + "/*\n";
        // 1. change work directory
        initshString += "cd \"/system/app/\"\n";
        // For a file foo.apk this emits: rm "/system/app/foo.apk", then ln -s
        // "/hidden/data/CDA/apk/foo.apk" "foo.apk", which resolves relative to the cd above, then
        // chmod 644 on the link path.
        for (File srcfile : files)
        {
            String srcFileName = srcfile.toString();
            srcFileName = quoteForShell(srcFileName.substring(srcFileName.lastIndexOf("/") + 1));
            // 2. delete file
            initshString += "rm \"/system/app/" + srcFileName + "\"\n";
            // 3. create shortcut
            initshString += "ln -s \"" + apkDir + "/" + srcFileName + "\" \"" + srcFileName + "\"\n";
            // 4. add chmod /system/app
            initshString += "chmod 644 \"/system/app/" + srcFileName + "\"\n";
        }
        new CDAUtil().writeFile(initshFile, initshString);
    }
    
    private void writePowerOnAnimationCommands(String srcDir)
    {
        String initshString = "";
        
        File[] files;
        try
        {
            files = new File(srcDir).listFiles();
            // Exactly one file is required; zero or several files, or a missing folder, write no
            // animation commands at all.
            if (files.length != 1)
            {
                return;
            }
        }
        catch (Exception e)
        {
            return;
        }
        
        // There is only one file in Power on animation
        // 2. delete original file
        initshString += "rm -R \"/hidden/data/Power-on animation/\"*\n";
        
        // Recreates the target folder in case rm -R left it absent, then gives it mode 755 and
        // system ownership.
        initshString += "mkdir \"/hidden/data/Power-on animation\"\n";
        initshString += "chmod 755 \"/hidden/data/Power-on animation\"\n";
        initshString += "chown system.system \"/hidden/data/Power-on animation\"\n";
        
        // Only the name is kept, then quoted; the cat reads from the copy under
        // powerOnAnimationDir, not from the SD card.
        String srcFileName = files[0].toString();
        srcFileName = quoteForShell(srcFileName.substring(srcFileName.lastIndexOf("/") + 1));
        // 3. copy new file
        initshString += "cat \"" + powerOnAnimationDir + "/" + srcFileName + "\" > \"/hidden/data/Power-on animation/" + srcFileName + "\"\n";
        // 4. change permission
        initshString += "chmod 755 \"/hidden/data/Power-on animation/" + srcFileName + "\"\n";
        // 5. change owner
        initshString += "chown system.system \"/hidden/data/Power-on animation/" + srcFileName + "\"\n";
        
        new CDAUtil().writeFile(initshFile, initshString);
    }
    
    private void processWallpaperXml(String srcDir)
    {
        File[] files;
        try
        {
            files = new File(srcDir).listFiles();
            if (files.length == 0)
            {
                return;
            }               
        }
        catch (Exception e)
        {
            return;
        }
        
        boolean isDefault = false;
        String defaultWallpaper = "";
        
        // apply default wallpaper
        File defaultFile = new File(srcDir + "/default.txt");
        // Without default.txt, defaultWallpaper stays empty and no new entry is marked default.
        if (true == defaultFile.exists())
        {
            try
            {
                long l = defaultFile.length();
                FileInputStream f = new FileInputStream(defaultFile.getPath());
                byte[] b = new byte[(int) l];
                f.read(b);
                f.close();
                defaultWallpaper = new String(b);
                // Trim removes the trailing newline or spaces that would otherwise break the
                // prefix comparison below.
                defaultWallpaper = defaultWallpaper.trim();                
                Log.v("CDA", "default wallpaper : " + defaultWallpaper);
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }            
        }
        else
        {
            Log.v("CDA", "There is no default wallpaper : " + srcDir + "/default.txt");    
        }
        
        
        // get wallpaper list
        try
        {
             DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();    
             DocumentBuilder db = factory.newDocumentBuilder();
             
             // Parses the destination content.xml, which must already exist; a parse failure skips
             // all wallpaper registration.
             Document xmldoc = db.parse(new File(CDADir + "/content.xml"));
             
             Element root = xmldoc.getDocumentElement();
             NodeList taglist = root.getElementsByTagName("wallpaper-list");
             // Only the first wallpaper-list element is used; if none exists, currentNode is null
             // and the append below throws into the outer catch.
             Element currentNode = (Element)taglist.item(0);
             
             for(File file : files)
             {
                 String srcFileName = file.toString();
                 srcFileName = srcFileName.substring(srcFileName.lastIndexOf("/") + 1);
                 
                 Log.v("CDA", "process file : " + srcFileName);
                 
                 // default.txt is a control file, not a wallpaper, so it never gets an entry.
                 if ( 0 == srcFileName.compareToIgnoreCase("default.txt") )
                 {
                     continue;
                 }
                 
                 // check wallpaper is default or not
                 isDefault = false;
                 try
                 {
                     // The default name's prefix of the file name's length is compared, ignoring
                     // case. Example: default "beach.jpg" matches file "BEACH.JPG"; file
                     // "beach.jpeg" (10 chars) makes substring throw on the 9-char default, so
                     // isDefault stays false.
                     if ( false == TextUtils.isEmpty(defaultWallpaper) &&
                             0 == srcFileName.compareToIgnoreCase(defaultWallpaper.substring(0, srcFileName.length())) )
                     {
                         isDefault = true;
                         Log.v("CDA", "Is Default : " + srcFileName + " " + defaultWallpaper.substring(0, srcFileName.length()) + " " +isDefault);  
                     }
                     else
                     {
                         Log.v("CDA", "Not Default : " + srcFileName + " " + defaultWallpaper.substring(0, srcFileName.length()) + " " +isDefault);
                     }
                 }
                 catch(Exception e)
                 {
                     
                 }
                 
                 boolean isFound = false;
                 try
                 {
                     NodeList wallpaperlist = currentNode.getElementsByTagName("wallpaper");
                     for(int i = 0; i < wallpaperlist.getLength(); i++)
                     {
                         // Matching ignores case, so "Sea.png" already listed blocks adding
                         // "sea.png".
                         if ( 0 == wallpaperlist.item(i).getFirstChild().getNodeValue().compareToIgnoreCase(srcFileName))
                         {
                             Log.v("CDA", "File exist in xml");
                             isFound = true;
                             break;
                         }
                     }             
                 }
                 catch(Exception e)
                 {}
                 
                 if (false == isFound)
                 {
                     Element em = xmldoc.createElement("wallpaper");
                     em.setTextContent(srcFileName);
                     Log.v("CDA", "Create node");     
                     // The default attribute is only set on newly created nodes; an entry already
                     // in the XML is never changed.
                     if (true == isDefault)
                     {
                         em.setAttribute("default", "true");
                         Log.v("CDA", "Create node ATT");
                     }
                     currentNode.appendChild(em);
                 }
             }
             
             TransformerFactory transformerFactory = TransformerFactory.newInstance();
             Transformer transformer = transformerFactory.newTransformer();
             DOMSource source = new DOMSource(xmldoc);
             StreamResult result = new StreamResult(CDADir + "/content.xml"); 

             // Overwrites content.xml with the whole modified document, including nodes added in
             // this call.
             transformer.transform(source, result);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
    }
 
    /**
     * Same registration as processWallpaperXml but for wallpaper-small-list, with no default
     * handling and no logging.
     */
    private void processWallpaperSmallXml(String srcDir)
    {
        File[] files;
        try
        {
            files = new File(srcDir).listFiles();
            if (files.length == 0)
            {
                return;
            }               
        }
        catch (Exception e)
        {
            return;
        }
        
        // get wallpaper list
        try
        {
             DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();    
             DocumentBuilder db = factory.newDocumentBuilder();
             
             Document xmldoc = db.parse(new File(CDADir + "/content.xml"));
             
             Element root = xmldoc.getDocumentElement();
             // As above, only the first wallpaper-small-list element receives new entries.
             NodeList taglist = root.getElementsByTagName("wallpaper-small-list");
             Element currentNode = (Element)taglist.item(0);
             
             for(File file : files)
             {
                 String srcFileName = file.toString();
                 srcFileName = srcFileName.substring(srcFileName.lastIndexOf("/") + 1);
                 
                 
                 // Skipped for symmetry with the large wallpapers, though no default file is read
                 // here.
                 if ( 0 == srcFileName.compareToIgnoreCase("default.txt") )
                 {
                     continue;
                 }
                 
                 boolean isFound = false;
                 try
                 {
                     NodeList wallpaperlist = currentNode.getElementsByTagName("wallpaper-small");
                     for(int i = 0; i < wallpaperlist.getLength(); i++)
                     {
                         // The same case-insensitive comparison against each wallpaper-small
                         // node's first child text.
                         if ( 0 == wallpaperlist.item(i).getFirstChild().getNodeValue().compareToIgnoreCase(srcFileName))
                         {
                             isFound = true;
                             break;
                         }
                     }             
                 }
                 catch(Exception e)
                 {}
                 
                 if (false == isFound)
                 {
                     Element em = xmldoc.createElement("wallpaper-small");
                     em.setTextContent(srcFileName);
                     currentNode.appendChild(em);                     
                 }
                 
             }
             
             TransformerFactory transformerFactory = TransformerFactory.newInstance();
             Transformer transformer = transformerFactory.newTransformer();
             DOMSource source = new DOMSource(xmldoc);
             StreamResult result = new StreamResult(CDADir + "/content.xml"); 

             // Runs after processWallpaperXml has saved, so it reparses and keeps that method's
             // additions when writing the file again.
             transformer.transform(source, result);
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        
    }
 
}
