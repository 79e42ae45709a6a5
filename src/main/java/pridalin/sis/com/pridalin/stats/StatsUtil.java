/*
 * Derives the identifiers and version strings placed in the profile upload. These are the
 * installed app version, an ANDROID_ID-based series number for the attached unit, a fixed-format
 * identification code, and an MD5 hash of phone build properties. Lookups catch their own errors
 * and fall back to null or empty strings; only md5Hex throws.
 */
package pridalin.sis.com.pridalin.stats;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import java.security.MessageDigest;

import org.json.JSONObject;

public class StatsUtil {
    /**
     * Returns null when the package name is empty or the package is not installed. Otherwise it
     * returns the manifest versionName, which may itself be null.
     */
    private static String getVersionName(Context context, String packageName) {
        String name = null;
        if(!TextUtils.isEmpty(packageName)){
            try {
                PackageInfo info = context.getPackageManager().getPackageInfo(packageName, 0);
                if(null != info){
                    name = info.versionName;
                }
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        return name;
    }

    /**
     * Masks each byte to 0..255 and pads it to two hex digits: byte -1 gives ff and 10 gives 0a.
     * The 16 digest bytes therefore always yield 32 lowercase characters.
     */
    private static String md5Hex(String s) {
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] digest = md.digest(s.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder(digest.length * 2);

            for (byte b : digest) {
                int i = b & 255;
                if (i < 16) {
                    sb.append("0");
                }

                sb.append(Integer.toHexString(i));
            }

            return sb.toString();
        } catch (Throwable e) {
            throw new RuntimeException("Huh, MD5 should be supported?", e);
        }
    }

    /**
     * Strips dots and any -debug marker, so 3.0.7-debug becomes 307. A null or empty version
     * becomes the empty string.
     */
    private static String getAppVersion(Context mContext){
        String apkVersion = getAppVersionName(mContext);
        if (!TextUtils.isEmpty(apkVersion)){
            apkVersion = apkVersion.replace(".", "").replace("-debug","");
        }else{
            apkVersion = "";
        }
        return apkVersion;
    }

    /**
     * Returns empty only if the lookup throws. A null result from the settings provider is passed
     * through unchanged.
     */
    private static String getDeviceID(Context mContext) {
        String mDeviceID = "";
        try {
            mDeviceID = Settings.Secure.getString(mContext.getContentResolver(),
                    Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mDeviceID;
    }

    public static  String getAppVersionName(Context context){
        return getVersionName(context, context.getPackageName());
    }

    public static String getDeviceSeriesNo(Context mContext) {
        // Joins the three build constants and the ANDROID_ID with underscores, giving
        // ABAX_D000_M046_ followed by the id.
        return AppBuildConfig.IC_CHIP + "_" + AppBuildConfig.SOLUTION_PROVIDER + "_" + AppBuildConfig.MANUFACTURER
                + "_" + StatsUtil.getDeviceID(mContext);
    }

    public static String getIdentifyCode(Context mContext) {
        // App version without "." and "-debug"
        String mAppVersion = StatsUtil.getAppVersion(mContext);

        StringBuffer mIdentifyCode = new StringBuffer();
        // Parts are concatenated with no separators. An installed version of 3.0.7 gives
        // MRL00ABAXD00000M046307.
        mIdentifyCode.append("M")
                .append("R")
                .append("L00")
                .append(AppBuildConfig.IC_CHIP)
                .append(AppBuildConfig.SOLUTION_PROVIDER)
                .append("00")
                .append(AppBuildConfig.MANUFACTURER)
                .append(mAppVersion);
        return mIdentifyCode.toString();
    }

    /**
     * Hashes a JSON object of build properties plus ANDROID_ID. Any exception returns the empty
     * string instead of a hash.
     */
    public static String getMobileSeriesNo(Context mContext) {
        String MD5_key = "";
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("product", Build.PRODUCT);
            jsonObject.put("model", Build.MODEL);
            jsonObject.put("serial", Build.SERIAL);
            jsonObject.put("brand", Build.BRAND);
            jsonObject.put("id", Build.ID);
            jsonObject.put("manufacturer", Build.MANUFACTURER);
            jsonObject.put("device_id", getDeviceID(mContext));
            MD5_key = md5Hex(jsonObject.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return MD5_key;
    }



}
