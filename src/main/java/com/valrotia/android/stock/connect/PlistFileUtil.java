/*
 * Reads and writes plist configuration files and decides the app's login mode from them.
 * getLoginMode and isMultiLogin read a plist from a directory with readPlist, and when it is
 * absent or lacks a Version key they copy the bundled asset of the same name into the app's files
 * directory and read the directory again. A BrokerList key marks multi-login, and getLoginMode
 * also compares the file's MinVersion with the caller's version through isVersionAtLeast.
 * readToBuilder, copyStream and writePlistToDir are the stream helpers behind these steps.
 */
package com.valrotia.android.stock.connect;

import android.content.Context;
import android.content.res.AssetManager;

import com.valrotia.android.stock.ReferenceData;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.util.Map;

public class PlistFileUtil {

    /**
     * Subfolder names: localPlistDir under the app's files directory, assetPlistDir inside the APK
     * assets.
     */
    public static String localPlistDir = "plist";
    public static String assetPlistDir = "plist";
    public static String iconDir = "icons";

    public static String getLoginMode(Context ctx, String path, String plistFileName, String reqMinVer) {
        Map<String, Object> plistMap = null;
        try {
            plistMap = readPlist(path, plistFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A missing file, a parse failure or a missing Version key all lead to copying the bundled
        // asset before a second read of path.
        if (plistMap == null || !plistMap.containsKey("Version")) {
            String assetPlistPath = assetPlistDir + "/" + plistFileName;
            String extPlistPath = ctx.getFilesDir().getPath() + "/" + localPlistDir + "/" + plistFileName;
            copyAssetFile(ctx, assetPlistPath, extPlistPath);
            plistMap = readPlist(path, plistFileName);
        }

        // Without MinVersion the caller's own version is used, which compares as equal and passes.
        // Example: MinVersion 2.0 with reqMinVer 1.9 fails at the first part, giving
        // MIN_VER_NOT_MET; reqMinVer 2.0.1 against 2.0 passes.
        String plistVer = (plistMap != null && plistMap.containsKey("MinVersion"))? plistMap.get("MinVersion").toString() : reqMinVer;
        // If the reload also fails, plistMap stays null and the mode is
        // SINGLE_LOGIN.
        if (isVersionAtLeast(plistVer, reqMinVer)) {
            if (plistMap != null && plistMap.containsKey("BrokerList")) {
                return "MULTI_LOGIN";
            }
            return "SINGLE_LOGIN";
        }
        return "MIN_VER_NOT_MET";
    }

    public static boolean isMultiLogin(Context ctx, String path, String plistFileName) {

        Map<String, Object> plistMap = null;
        try {
            plistMap = readPlist(path, plistFileName);
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (plistMap == null || !plistMap.containsKey("Version")) {
            String assetPlistPath = assetPlistDir + "/" + plistFileName;
            String extPlistPath = ctx.getFilesDir().getPath() + "/" + localPlistDir + "/" + plistFileName;
            copyAssetFile(ctx, assetPlistPath, extPlistPath);
            plistMap = readPlist(path, plistFileName);
        }
        // Returns false if both the first read and the read after the asset copy
        // fail.
        boolean isMultiLogin = plistMap != null && plistMap.containsKey("BrokerList");
        ReferenceData.debugLog("isMulitLogin: " + isMultiLogin);
        return isMultiLogin;
    }

    /**
     * The parent folder must already exist, otherwise FileOutputStream throws and the method logs
     * and returns false; an existing file is overwritten.
     */
    public static boolean copyAssetFile(Context ctx, String assetPlistFile, String localPlistFile) {
        AssetManager am = ctx.getAssets();
        ReferenceData.debugLog("copying file: " + assetPlistFile);
        try {
            InputStream is = am.open(assetPlistFile);
            File newFile = new File(localPlistFile);
            OutputStream os = new FileOutputStream(newFile);
            copyStream(is, os);
            is.close();
            os.flush();
            os.close();
            return true;
        } catch (IOException e) {
            ReferenceData.debugLog("Failed to copy asset file: " + assetPlistFile + " to " + localPlistFile + e.getMessage());
            e.printStackTrace();
        }
        return false;
    }

    public static void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[1024];
        int read;
        // Loops until read returns -1, the end-of-stream marker; both streams are left open for
        // the caller.
        while((read = in.read(buffer)) != -1){
            out.write(buffer, 0, read);
        }
    }

    /**
     * For sponsor ABC the name is config_ABC.plist.
     */
    public static String configFileName(String sponsor) {
        return "config_" + sponsor + ".plist";
    }

    /**
     * Lines are appended without their line breaks and decoded with the platform default charset;
     * on a read error the text read so far is returned.
     */
    public static StringBuilder readToBuilder(InputStream in) {
        StringBuilder sb = new StringBuilder();
        try {
            InputStreamReader reader = new InputStreamReader(in);
            BufferedReader read = new BufferedReader(reader);
            String line = "";
            while ((line = read.readLine()) != null) {
                sb.append(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb;
    }

    /**
     * Compares dot-separated parts as numbers, so "9" sorts before "10". True means the second
     * version is not below the first. For example ("1.2", "1.10") returns true. If currVer has
     * fewer parts, the missing parts count as 0.
     */
    private static boolean isVersionAtLeast(String reqVer, String currVer)
    {
        String[] reqVerArr = reqVer.split("\\.");
        String[] currVerArr = currVer.split("\\.");

        // Only as many parts as reqVer has are compared, and Integer.parseInt throws
        // NumberFormatException on any non-numeric part. Trace for ("2.5", "2"): part 0 is 2
        // against 2, part 1 is the filled-in 0 against 5, so the result is false.
        for (int i=0; i < reqVerArr.length; i++) {
            int currPart = i < currVerArr.length ? Integer.parseInt(currVerArr[i]) : 0;
            if (currPart > Integer.parseInt(reqVerArr[i])) {
                return true;
            }
            else if(currPart < Integer.parseInt(reqVerArr[i])) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null when the file is missing or cannot be read or parsed; otherwise the xmlwise
     * parser turns the whole file text into a map of the plist's top-level keys.
     */
    public static Map<String, Object> readPlist(String path, String fileName) {
        File pListFile = new File(path, fileName);
        InputStream fis = null;
        if (pListFile.exists()) {
            try {
                fis = new FileInputStream(pListFile);
                return xmlwise.Plist.fromXml(PlistFileUtil.readToBuilder(fis).toString());

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } catch (xmlwise.XmlParseException e) {
                e.printStackTrace();
            }
        } else {
            ReferenceData.debugLog(path + "/" + fileName+" not exists.");
        }
        return null;
    }

    public static boolean writePlistToDir(InputStream is, String path, String filename) {
        ReferenceData.debugLog("writing file to external sd, " + filename);
        try {
            StringBuilder sb = readToBuilder(is);
            File file = new File(path, filename);
            // Any existing file is deleted first so the new text replaces it completely; returns
            // true once the text is flushed.
            if(file.exists()) {
                file.delete();
            }
            BufferedWriter w = new BufferedWriter(new FileWriter(file));
            w.write(sb.toString());
            w.flush();
            return true;
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }
}
