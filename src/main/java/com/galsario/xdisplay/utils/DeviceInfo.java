/*
 * Static helpers that read device facts from Build constants, system settings and a sysfs file and
 * return them as strings or counts. Failures are logged and come back as null or 0 instead of
 * exceptions. getDeviceName falls back to getSerialModelName when no user-set name exists, and
 * getUniqueId hashes the value of getAndroidId; the only shared state is the logger.
 */
package com.galsario.xdisplay.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DeviceInfo {
    private static final Logger logger = LoggerFactory.getLogger("ST-XDisplay");

    public static String getClientVersion(Context context) {
        String version = null;
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pi.versionName;
        } catch (PackageManager.NameNotFoundException nnfe) {
            logger.error("Get ClientVersion package info failed", nnfe);
        }
        return version;
    }

    public static String getBrand() {

        return Build.BRAND;
    }

    public static String getDeviceSignature() {
        return Build.MANUFACTURER + "-" + Build.MODEL + "-" + Build.PRODUCT + "-" + Build.DEVICE;
    }

    public static String getAndroidId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    /** returns a serial number based model name*/
    public static String getSerialModelName() {
        // A serial of "R58M123ABCDE" keeps its last six characters, giving
        // "Android-<model>-3ABCDE"; a serial shorter than six is kept whole because of Math.max.
        String serNo = Build.SERIAL;
        if (TextUtils.isEmpty(serNo) || Build.UNKNOWN.equalsIgnoreCase(serNo)) {
            // no usable serial number, fall back to the model name only
            return String.format("Android-%s", Build.MODEL);
        } else {
            // keep the last 6 characters of the serial number
            serNo = serNo.substring(Math.max(0, serNo.length() - 6));
            // The uppercase %S conversion upper-cases the serial suffix, so "ab12" becomes "AB12".
            return String.format("Android-%s-%S", Build.MODEL, serNo);
        }
    }

    public static int getCpuCoreCount() {
        int boardNumCPU = 0;
        try {
            // Only the first line is examined because of the break below: "0-7" gives 7 + 1 = 8
            // and "0" gives 1. An empty file, or any other format, leaves 0.
            ArrayList<String> cpuList = readLines("/sys/devices/system/cpu/possible");
            for (Iterator<String> iterator = cpuList.iterator(); iterator.hasNext(); ) {
                String coreNo = iterator.next();
                if (coreNo.equals("0"))
                    boardNumCPU = 1;
                else if (coreNo.startsWith("0-")) {
                    // A range such as "0-3,6" makes parseInt throw; the catch below logs it and 0
                    // is returned.
                    boardNumCPU = Integer.parseInt(coreNo.substring(2)) + 1;
                } else {
                    logger.error("getProcessorNum: format error");
                }
                break;
            }
            logger.info("Board CPU Core:" + boardNumCPU);
        } catch (Exception e) {
            logger.error("Failed to get processor core number", e);
        }

        return boardNumCPU;
    }

    public static String getOsVersion() {
        return Build.VERSION.RELEASE;
    }

    private static ArrayList<String> readLines(String filename) throws IOException {
        FileInputStream fs = new FileInputStream(filename);
        InputStreamReader sr = new InputStreamReader(fs);
        BufferedReader br = new BufferedReader(sr);
        String line = null;
        ArrayList<String> out = new ArrayList<String>();

        while ((line = br.readLine()) != null) out.add(line);

        br.close();
        return out;
    }

    public static String getUniqueId(Context ctx) {
        String uniqueId = null;
        try {
            MessageDigest md = null;
            final String id = getAndroidId(ctx);
            md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset. A null id throws here, is caught, and
            // the method returns null.
            md.update(id.getBytes());
            byte[] bytes = md.digest();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < bytes.length; i++) {
                // A negative byte formats as its unsigned value (-1 gives "ff"), so the 16-byte
                // MD5 digest always becomes 32 lowercase hex characters.
                sb.append(String.format("%02x", bytes[i]));
            }
            uniqueId = sb.toString();
        } catch (Exception e) {
            logger.error("Generate uniqueId failed", e);
        }
        return uniqueId;
    }

    public static String getDeviceName(Context context) {
        String deviceName = null;
        // The global device-name setting is read only on API 25 and above; older releases go
        // straight to the serial-based name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1) {
            deviceName = Settings.Global.getString(context.getContentResolver(), Settings.Global.DEVICE_NAME);
        }
        if (TextUtils.isEmpty(deviceName)) {
            deviceName = getSerialModelName();
        }
        return deviceName;
    }
}
