package com.galnovio.gfan.common.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ShortcutInfo;
import android.content.pm.ShortcutManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Icon;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.galnovio.gfan.R;
import com.galnovio.gfan.Session;
import com.galnovio.gfan.StatisticsConstants;
import com.galnovio.gfan.common.network.ApiAsyncTask;
import com.galnovio.gfan.common.network.ApiAsyncTask.ApiRequestListener;
import com.galnovio.gfan.common.network.HttpConnectionManager;
import com.galnovio.gfan.common.network.MarketAPI;
import com.galnovio.gfan.common.service.AlarmNotificationService;
import com.galnovio.gfan.common.service.FloatWindowService;
import com.galnovio.gfan.common.service.InstallService;
import com.galnovio.gfan.ui.FloatWindowManager;
import com.galnovio.gfan.ui.activity.HomeActivity;
import com.galnovio.gfan.ui.activity.LoginActivity;
import com.galnovio.gfan.ui.widget.FloatWindowRecommandView;
import com.galnovio.gfan.vo.CampaignInfo;

import org.apache.http.HttpHost;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Static helpers used across the app.
 */
public final class Utils {

    /** Set by Session from the gfan_debug meta-data; gates all log output. */
    public static boolean sDebug = false;

    /** Set by Session to the app label. */
    public static String sLogTag = "gfan";

    private static final int ACTION_GET_DOWNLOAD_URL = 12;

    private static final String ADVERT_IMAGE = "advert.png";

    private static final String SPLASH_IMAGE = "splash.png";

    private static final String ADVERT_OBJECT = "advert.obj";

    private Utils() {
    }

    // ---------------------------------------------------------------- logging

    public static void E(String msg) {
        if (sDebug) {
            Log.e(sLogTag, String.valueOf(msg));
        }
    }

    public static void E(String msg, Throwable t) {
        if (sDebug) {
            Log.e(sLogTag, String.valueOf(msg), t);
        }
    }

    public static void D(String msg) {
        if (sDebug) {
            Log.d(sLogTag, String.valueOf(msg));
        }
    }

    public static void D(String msg, Throwable t) {
        if (sDebug) {
            Log.d(sLogTag, String.valueOf(msg), t);
        }
    }

    public static void I(String msg) {
        if (sDebug) {
            Log.i(sLogTag, String.valueOf(msg));
        }
    }

    public static void I(String msg, Throwable t) {
        if (sDebug) {
            Log.i(sLogTag, String.valueOf(msg), t);
        }
    }

    public static void W(String msg, Throwable t) {
        if (sDebug) {
            Log.w(sLogTag, String.valueOf(msg), t);
        }
    }

    public static void V(String msg) {
        if (sDebug) {
            Log.v(sLogTag, String.valueOf(msg));
        }
    }

    // ---------------------------------------------------------------- parsing and conversion

    /** 0 for null, empty or unparsable text. */
    public static int getInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        } catch (NullPointerException e) {
            return 0;
        }
    }

    /** 0 for null, empty or unparsable text. */
    public static long getLong(String s) {
        try {
            return Long.parseLong(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        } catch (NullPointerException e) {
            return 0;
        }
    }

    /** 0 for null, empty or unparsable text. */
    public static float getFloat(String s) {
        try {
            return Float.parseFloat(s.trim());
        } catch (NumberFormatException e) {
            return 0;
        } catch (NullPointerException e) {
            return 0;
        }
    }

    public static String getUTF8String(byte[] b) {
        try {
            return new String(b, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(b);
        }
    }

    /**
     * Two hex digits per byte; a trailing odd digit is ignored.
     */
    public static byte[] hexString2Bytes(String hex) {
        if (hex == null) {
            return new byte[0];
        }
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            int high = Math.max(0, Character.digit(hex.charAt(2 * i), 16));
            int low = Math.max(0, Character.digit(hex.charAt(2 * i + 1), 16));
            bytes[i] = (byte) ((high << 4) | low);
        }
        return bytes;
    }

    /**
     * Reads the whole stream, in UTF-8 when charset is null. The stream is left open.
     */
    public static String convertToString(InputStream is, String charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int len;
        while ((len = is.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
        return out.toString(TextUtils.isEmpty(charset) ? "UTF-8" : charset);
    }

    public static void closeStreamSilently(Closeable stream) {
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException e) {
                // ignored
            }
        }
    }

    /** The charset of the response Content-Type, or null. */
    public static String getContentCharSet(HttpURLConnection conn) {
        String type = conn.getContentType();
        if (type == null) {
            return null;
        }
        for (String part : type.split(";")) {
            part = part.trim();
            if (part.toLowerCase(Locale.US).startsWith("charset=")) {
                return part.substring("charset=".length()).replace("\"", "").trim();
            }
        }
        return null;
    }

    /** Whether the whole input matches the regex. */
    public static boolean regexCheck(String input, String regex) {
        return input != null && Pattern.compile(regex).matcher(input).matches();
    }

    /** The query parameters of the uri, or null when it has none. */
    public static HashMap<String, String> parserUri(Uri uri) {
        if (uri == null || uri.isOpaque()) {
            return null;
        }
        HashMap<String, String> map = new HashMap<String, String>();
        for (String name : uri.getQueryParameterNames()) {
            map.put(name, uri.getQueryParameter(name));
        }
        return map;
    }

    // ---------------------------------------------------------------- network

    private static NetworkInfo getConnectedNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isNetworkAvailable(Context context) {
        return getConnectedNetwork(context) != null;
    }

    public static boolean isMobileNetwork(Context context) {
        NetworkInfo info = getConnectedNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
    }

    public static boolean isWifiNetwork(Context context) {
        NetworkInfo info = getConnectedNetwork(context);
        return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
    }

    /** The carrier proxy of a mobile connection, or null. */
    public static HttpHost detectProxy(Context context) {
        Proxy proxy = HttpConnectionManager.detectProxy(context);
        if (proxy == Proxy.NO_PROXY || !(proxy.address() instanceof InetSocketAddress)) {
            return null;
        }
        InetSocketAddress address = (InetSocketAddress) proxy.address();
        return new HttpHost(address.getHostName(), address.getPort());
    }

    // ---------------------------------------------------------------- packages

    /**
     * Hands an APK or a data package (.zip) to InstallService, which installs silently with root
     * when the auto-install setting is on and otherwise opens the system installer.
     */
    public static void installApk(Context context, File file) {
        // The installer reads the file as another app.
        file.setReadable(true, false);
        Intent intent = new Intent(context, InstallService.class);
        intent.putExtra(InstallService.PATH, file.getAbsolutePath());
        intent.putExtra(InstallService.IS_ROOT_AUTO_INSTALL, Session.get(context).isAutoInstall());
        context.startService(intent);
    }

    public static void uninstallApk(Context context, String packageName) {
        Intent intent = new Intent(Intent.ACTION_DELETE, Uri.parse("package:" + packageName));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            E("no uninstaller", e);
        }
    }

    /** Launches the installed app; does nothing when it has no launcher activity. */
    public static void openApk(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent == null) {
            return;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    /**
     * Installs the APK through su; blocks until done. False when root or the install fails.
     */
    public static boolean rootInstall(Context context, String apkPath, String packageName) {
        // the install location setting: default, phone memory (-f) or SD card (-s)
        String location = new String[] { "", " -f", " -s" }[Session.get(context).getAppPosition()];
        String output = runAsRoot("pm install -r" + location + " \"" + apkPath + "\"");
        boolean success = output != null && output.contains("Success");
        E("rootInstall " + packageName + ": " + output);
        return success;
    }

    /** Whether su grants root; blocks while the user is asked. */
    public static boolean getRootAhth() {
        return runAsRoot("id") != null;
    }

    /** The output of the command run through su, or null when it could not run or failed. */
    private static String runAsRoot(String command) {
        Process process = null;
        try {
            process = new ProcessBuilder("su").redirectErrorStream(true).start();
            OutputStream os = process.getOutputStream();
            os.write((command + "\nexit\n").getBytes("UTF-8"));
            os.close();
            String output = convertToString(process.getInputStream(), null);
            return process.waitFor() == 0 ? output : null;
        } catch (IOException e) {
            E("su failed", e);
            return null;
        } catch (InterruptedException e) {
            return null;
        } finally {
            if (process != null) {
                process.destroy();
            }
        }
    }

    /** The package name declared by the APK file, or null. */
    public static String getPackageName(Context context, String apkPath) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info == null ? null : info.packageName;
    }

    /** "version_code" (Integer) and "version_name" of the APK file, or null. */
    public static HashMap<String, Object> getApkInfo(Context context, File apk) {
        PackageInfo info = context.getPackageManager().getPackageArchiveInfo(
                apk.getAbsolutePath(), 0);
        if (info == null) {
            return null;
        }
        HashMap<String, Object> map = new HashMap<String, Object>();
        map.put("version_code", Integer.valueOf(info.versionCode));
        map.put("version_name", info.versionName);
        return map;
    }

    /** The installed package, or null. */
    public static PackageInfo getPackageInfo(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    /**
     * The row Session keeps for an installed app, or null when it is not installed.
     */
    public static HashMap<String, Object> getAppInfo(Context context, String packageName) {
        PackageInfo info = getPackageInfo(context, packageName);
        return info == null ? null : buildAppInfo(context, context.getPackageManager(), info);
    }

    private static HashMap<String, Object> buildAppInfo(Context context, PackageManager pm,
            PackageInfo info) {
        HashMap<String, Object> item = new HashMap<String, Object>();
        item.put("packagename", info.packageName);
        item.put("ldpi_icon_url", info);
        item.put("name", info.applicationInfo.loadLabel(pm));
        item.put("version_name", context.getString(R.string.current_version, info.versionName));
        item.put("version_code", Integer.valueOf(info.versionCode));
        return item;
    }

    /**
     * All installed packages with their signatures. Also refills Session's set of installed
     * package names and its rows of installed apps.
     */
    public static List<PackageInfo> getInstalledApps(Context context) {
        PackageManager pm = context.getPackageManager();
        List<PackageInfo> packages = new ArrayList<PackageInfo>(
                pm.getInstalledPackages(PackageManager.GET_SIGNATURES));
        HashSet<String> names = new HashSet<String>();
        Session session = Session.get(context);
        synchronized (session.mPreloadInstalled) {
            session.mPreloadInstalled.clear();
            for (PackageInfo info : packages) {
                names.add(info.packageName);
                session.mPreloadInstalled.put(info.packageName, buildAppInfo(context, pm, info));
            }
        }
        session.setInstalledApps(names);
        return packages;
    }

    public static boolean isSystemApp(PackageInfo info) {
        return (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0;
    }

    /**
     * Whether the installed package is signed with the certificate whose MD5 the server sent.
     * True when it is not installed or no MD5 was sent.
     */
    public static boolean isSameSign(Context context, String packageName, String signatureMd5) {
        if (TextUtils.isEmpty(signatureMd5)) {
            return true;
        }
        byte[] md5 = getFileSignatureMd5_1(context, packageName);
        return md5 == null || signatureMd5.equalsIgnoreCase(StringUtils.toHexString(md5, false));
    }

    /**
     * Whether the APK file can replace the installed package: true when the package is not
     * installed or the file cannot be read (the installer then reports it), false when the file
     * holds another package or is signed with another certificate.
     */
    public static boolean compareFileWithPathAndPkg(Context context, String apkPath,
            String packageName) {
        PackageManager pm = context.getPackageManager();
        PackageInfo installed;
        try {
            installed = pm.getPackageInfo(packageName, PackageManager.GET_SIGNATURES);
        } catch (PackageManager.NameNotFoundException e) {
            return true;
        }
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        if (archive == null || archive.signatures == null || archive.signatures.length == 0
                || installed.signatures == null || installed.signatures.length == 0) {
            return true;
        }
        return packageName.equals(archive.packageName)
                && archive.signatures[0].equals(installed.signatures[0]);
    }

    // ---------------------------------------------------------------- hashes

    /** Lowercase hex MD5 of the UTF-8 text. */
    public static String getMD5(String s) {
        try {
            return StringUtils.toHexString(getMd5(s.getBytes("UTF-8")), false);
        } catch (UnsupportedEncodingException e) {
            return StringUtils.toHexString(getMd5(s.getBytes()), false);
        }
    }

    public static byte[] getMd5(byte[] data) {
        try {
            return MessageDigest.getInstance("MD5").digest(data);
        } catch (NoSuchAlgorithmException e) {
            return null;
        }
    }

    /** MD5 of the installed package's first signature, or null. */
    public static byte[] getFileSignatureMd5_1(Context context, String packageName) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(packageName,
                    PackageManager.GET_SIGNATURES);
            if (info.signatures == null || info.signatures.length == 0) {
                return null;
            }
            return getMd5(info.signatures[0].toByteArray());
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- statistics and toasts

    /** Analytics event; the analytics service is a stand-in, so the event is logged. */
    public static void trackEvent(Context context, String eventId) {
        D("trackEvent " + eventId);
    }

    public static void trackEvent(Context context, String eventId, String label) {
        D("trackEvent " + eventId + " : " + label);
    }

    /** Campaign event for the market's own statistics. */
    public static void gfanTrackEvent(Context context, int type, String campaignId) {
        MarketAPI.ClientEventReport(context, StatisticsConstants.PAGE_CAMPAIGN_DETAIL, type, null,
                campaignId);
    }

    /** The label of the page group the code belongs to, "" when it has none. */
    public static String getFirstPageInfo(int pageCode) {
        switch (pageCode / 1000) {
            case 1:
                return StatisticsConstants.PAGE_HOME_STRING;
            case 2:
                return StatisticsConstants.PAGE_APP_STRING;
            case 3:
                return StatisticsConstants.PAGE_GAME_STRING;
            case 4:
                return StatisticsConstants.PAGE_GFAN_HAPPY_STRING;
            case 5:
                return StatisticsConstants.PAGE_CAMPAIGN_LIST_STRING;
            case 6:
                return StatisticsConstants.PAGE_SEARCH_STRING;
            case 7:
                return pageCode == StatisticsConstants.PAGE_BANNER
                        ? StatisticsConstants.PAGE_BANNER_STRING : "";
            case 8:
                return StatisticsConstants.PAGE_MANAGER_STRING;
            default:
                return "";
        }
    }

    /** The label paired with the page code, "" when it has none. */
    public static String getSecondPageInfo(int pageCode) {
        switch (pageCode) {
            case StatisticsConstants.PAGE_HOME:
                return StatisticsConstants.PAGE_HOME_STRING;
            case StatisticsConstants.PAGE_HOME_RECOMMEND:
                return StatisticsConstants.PAGE_HOME_RECOMMEND_STRING;
            case StatisticsConstants.PAGE_HOME_HOT:
                return StatisticsConstants.PAGE_HOME_HOT_STRING;
            case StatisticsConstants.PAGE_HOME_LATEST:
                return StatisticsConstants.PAGE_HOME_LATEST_STRING;
            case StatisticsConstants.PAGE_HOME_REQUIRE:
                return StatisticsConstants.PAGE_HOME_REQUIRE_STRING;
            case StatisticsConstants.PAGE_APP:
                return StatisticsConstants.PAGE_APP_STRING;
            case StatisticsConstants.PAGE_APP_RECOMMEND:
                return StatisticsConstants.PAGE_APP_RECOMMEND_STRING;
            case StatisticsConstants.PAGE_APP_LOCALIZATION:
                return StatisticsConstants.PAGE_APP_LOCALIZATION_STRING;
            case StatisticsConstants.PAGE_APP_CATEGORY:
                return StatisticsConstants.PAGE_APP_CATEGORY_STRING;
            case StatisticsConstants.PAGE_APP_HOT:
                return StatisticsConstants.PAGE_APP_HOT_STRING;
            case StatisticsConstants.PAGE_APP_FENGSHENBANG:
                return StatisticsConstants.PAGE_APP_FENGSHENBANG_STRING;
            case StatisticsConstants.PAGE_GAME:
                return StatisticsConstants.PAGE_GAME_STRING;
            case StatisticsConstants.PAGE_GAME_RECOMMEND:
                return StatisticsConstants.PAGE_GAME_RECOMMEND_STRING;
            case StatisticsConstants.PAGE_GAME_LOCALIZATION:
                return StatisticsConstants.PAGE_GAME_LOCALIZATION_STRING;
            case StatisticsConstants.PAGE_GAME_CATEGORY:
                return StatisticsConstants.PAGE_GAME_CATEGORY_STRING;
            case StatisticsConstants.PAGE_GAME_HOT:
                return StatisticsConstants.PAGE_GAME_HOT_STRING;
            case StatisticsConstants.PAGE_GAME_LARGE:
                return StatisticsConstants.PAGE_GAME_LARGE_STRING;
            case StatisticsConstants.PAGE_GFAN_HAPPY:
                return StatisticsConstants.PAGE_GFAN_HAPPY_STRING;
            case StatisticsConstants.PAGE_TOPIC_LIST:
                return StatisticsConstants.PAGE_TOPIC_LIST_STRING;
            case StatisticsConstants.PAGE_TOPIC_DETAIL:
                return StatisticsConstants.PAGE_TOPIC_DETAIL_STRING;
            case StatisticsConstants.PAGE_CAMPAIGN_LIST:
                return StatisticsConstants.PAGE_CAMPAIGN_LIST_STRING;
            case StatisticsConstants.PAGE_CAMPAIGN_DETAIL:
                return StatisticsConstants.PAGE_CAMPAIGN_DETAIL_STRING;
            case StatisticsConstants.PAGE_SEARCH:
                return StatisticsConstants.PAGE_SEARCH_STRING;
            case StatisticsConstants.PAGE_SEARCH_APP_RESULT:
            case StatisticsConstants.PAGE_SEARCH_ANNEX_RESULT:
                return StatisticsConstants.PAGE_SEARCH_RESULT_STRING;
            case StatisticsConstants.PAGE_BANNER:
                return StatisticsConstants.PAGE_BANNER_STRING;
            case StatisticsConstants.PAGE_MANAGER:
                return StatisticsConstants.PAGE_MANAGER_STRING;
            case StatisticsConstants.PAGE_MANAGER_ALERADE_INSTALL:
                return StatisticsConstants.PAGE_MANAGER_ALERADE_INSTALL_STRING;
            case StatisticsConstants.PAGE_MANAGER_DOWNLOADING:
                return StatisticsConstants.PAGE_MANAGER_DOWNLOADING_STRING;
            case StatisticsConstants.PAGE_MANAGER_LOCAL_FILE:
                return StatisticsConstants.PAGE_MANAGER_LOCAL_FILE_STRING;
            default:
                return "";
        }
    }

    /** Shows a toast, long when longDuration is set; the thread needs a looper. */
    public static void makeEventToast(Context context, String text, boolean longDuration) {
        Toast.makeText(context, text, longDuration ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT)
                .show();
    }

    // ---------------------------------------------------------------- dates

    public static String formatTime(long millis) {
        return formatTime(millis, "yyyy-MM-dd HH:mm");
    }

    public static String formatTime(long millis, String pattern) {
        return new SimpleDateFormat(pattern, Locale.getDefault()).format(new Date(millis));
    }

    public static String formatDate(long millis) {
        return formatTime(millis, "yyyy-MM-dd");
    }

    /** Parses "yyyy-MM-dd HH:mm:ss" or "yyyyMMddHHmmss"; null when neither fits. */
    public static Date stringToDate(String text) {
        Date date = stringToDate(text, "yyyy-MM-dd HH:mm:ss");
        return date != null ? date : stringToDate(text, "yyyyMMddHHmmss");
    }

    public static Date stringToDate(String text, String pattern) {
        if (text == null) {
            return null;
        }
        try {
            return new SimpleDateFormat(pattern, Locale.getDefault()).parse(text.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    // ---------------------------------------------------------------- files

    public static boolean isFileExist(String path) {
        return !TextUtils.isEmpty(path) && new File(path).exists();
    }

    /** Deletes the file, or the directory with its content. */
    public static boolean deleteFile(String path) {
        return !TextUtils.isEmpty(path) && deleteFile(new File(path));
    }

    private static boolean deleteFile(File file) {
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteFile(child);
            }
        }
        return file.delete();
    }

    public static boolean isSdcardWritable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /** Whether external storage has room for bytes; an unknown size (0 or less) fits. */
    public static boolean enoughSpaceOnSdCard(long bytes) {
        return bytes <= 0 || Environment.getExternalStorageDirectory().getUsableSpace() >= bytes;
    }

    /** "剩余" and the size still to download, "" when it cannot be told. */
    public static String calculateRemainBytes(Context context, long currentBytes, long totalBytes) {
        if (totalBytes <= 0 || currentBytes > totalBytes) {
            return "";
        }
        return "剩余" + StringUtils.formatSize(totalBytes - currentBytes);
    }

    /**
     * Extracts the asset archive into destDir; files that already exist are kept.
     */
    public static void unZip(Context context, String assetName, String destDir) {
        ZipInputStream zis = null;
        try {
            File dir = new File(destDir);
            String base = dir.getCanonicalPath() + File.separator;
            zis = new ZipInputStream(context.getAssets().open(assetName));
            ZipEntry entry;
            byte[] buffer = new byte[8192];
            while ((entry = zis.getNextEntry()) != null) {
                File out = new File(dir, entry.getName());
                if (!out.getCanonicalPath().startsWith(base)) {
                    throw new IOException("Entry is outside of the target dir: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    out.mkdirs();
                } else if (!out.exists()) {
                    out.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(out);
                    try {
                        int len;
                        while ((len = zis.read(buffer)) != -1) {
                            fos.write(buffer, 0, len);
                        }
                    } finally {
                        fos.close();
                    }
                }
            }
        } catch (IOException e) {
            E("unZip " + assetName + " failed", e);
        } finally {
            closeStreamSilently(zis);
        }
    }

    /** The object stored with the current advert image, or null. */
    public static Object readObjectFromSdcard(Context context) {
        FileInputStream file = null;
        ObjectInputStream in = null;
        try {
            file = new FileInputStream(new File(context.getFilesDir(), ADVERT_OBJECT));
            in = new ObjectInputStream(file);
            return in.readObject();
        } catch (Exception e) {
            return null;
        } finally {
            closeStreamSilently(in);
            closeStreamSilently(file);
        }
    }

    /**
     * Puts the downloaded image of the advert, "advert_<id>.png" in the files dir, in place as
     * advert.png.
     */
    public static void udpateAdvert(String advertId, Context context) {
        promoteImage(context, "advert_" + advertId + ".png", ADVERT_IMAGE);
    }

    /**
     * Puts the downloaded image of the splash, "splash_<id>.png" in the files dir, in place as
     * splash.png.
     */
    public static void udpateSplash(String splashId, Context context) {
        promoteImage(context, "splash_" + splashId + ".png", SPLASH_IMAGE);
    }

    private static void promoteImage(Context context, String pendingName, String name) {
        File pending = new File(context.getFilesDir(), pendingName);
        if (pending.exists()) {
            File target = new File(context.getFilesDir(), name);
            target.delete();
            pending.renameTo(target);
        }
    }

    // ---------------------------------------------------------------- memory and white list

    /**
     * Kills the background processes of apps outside the white list. result[0] receives the
     * number of processes, result[1] the memory they used in KB.
     */
    public static void killProcesses(Context context, int[] result) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        String whiteList = "-" + Session.get(context).getWhiteList() + "-";
        String self = context.getPackageName();
        int count = 0;
        int freed = 0;
        List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
        if (processes != null) {
            for (ActivityManager.RunningAppProcessInfo process : processes) {
                if (process.importance <= ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE
                        || process.pkgList == null) {
                    continue;
                }
                Debug.MemoryInfo[] memory = am.getProcessMemoryInfo(new int[] { process.pid });
                boolean killed = false;
                for (String pkg : process.pkgList) {
                    if (!pkg.equals(self) && !whiteList.contains("-" + pkg + "-")) {
                        am.killBackgroundProcesses(pkg);
                        killed = true;
                    }
                }
                if (killed) {
                    count++;
                    if (memory != null && memory.length > 0) {
                        freed += memory[0].getTotalPss();
                    }
                }
            }
        }
        result[0] = count;
        result[1] = freed;
    }

    /** Available memory in bytes. */
    public static long getAvailMem(Context context) {
        return getMemoryInfo(context).availMem;
    }

    /** Total memory in bytes. */
    public static long getTotalMemory(Context context) {
        return getMemoryInfo(context).totalMem;
    }

    private static ActivityManager.MemoryInfo getMemoryInfo(Context context) {
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
        return info;
    }

    /**
     * Adds the installed games to the white list when games go there automatically.
     */
    public static void initWhiteList(Context context) {
        Session session = Session.get(context);
        if (!session.isGameAutoIntoWhiteList()) {
            return;
        }
        for (PackageInfo info : session.getInstalledAppsInfo()) {
            if (!isSystemApp(info) && isGameStart(context, info.packageName)
                    && !("-" + session.getWhiteList() + "-").contains("-" + info.packageName + "-")) {
                session.addWhiteList(info.packageName);
            }
        }
    }

    /** Whether the installed package declares itself a game. */
    @SuppressWarnings("deprecation")
    public static boolean isGameStart(Context context, String packageName) {
        try {
            ApplicationInfo info = context.getPackageManager().getApplicationInfo(packageName, 0);
            return (info.flags & ApplicationInfo.FLAG_IS_GAME) != 0
                    || (Build.VERSION.SDK_INT >= 26 && info.category == ApplicationInfo.CATEGORY_GAME);
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------- float window and games

    /**
     * Starts FloatWindowService, which shows the small floating window; unless force is set only
     * when the float window setting is on.
     */
    public static void startFloatWindow(Context context, boolean force) {
        if (force || Session.get(context).isFloatWindowSet()) {
            try {
                context.startService(new Intent(context, FloatWindowService.class));
            } catch (IllegalStateException e) {
                E("float window not started", e);
            }
        }
    }

    /** Stops FloatWindowService, which removes the floating windows, and turns the setting off. */
    public static void stopFloatWindow(Context context) {
        Session.get(context).setFloatWindow(false);
        context.stopService(new Intent(context, FloatWindowService.class));
    }

    /**
     * Turns the game speed-up on. Which app is in front is not visible to a normal app on
     * current Android, so no launch is watched.
     */
    public static void startGameMonitor(Context context) {
        Session.get(context).setGameSpeedUp(true);
    }

    public static void stopGameMonitor(Context context) {
        Session.get(context).setGameSpeedUp(false);
        FloatWindowManager.removeSpeedWindow(context);
    }

    // ---------------------------------------------------------------- desktop shortcuts

    /** Whether a pinned shortcut of this app has the title. */
    public static boolean hasShortcut(Context context, String title) {
        if (Build.VERSION.SDK_INT >= 26) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            if (manager != null) {
                for (ShortcutInfo info : manager.getPinnedShortcuts()) {
                    if (title.equals(String.valueOf(info.getShortLabel()))) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Asks the launcher for a shortcut that opens target. HomeActivity shortcuts carry the
     * navigation code of the app or the search shortcut.
     */
    @SuppressWarnings("deprecation")
    public static void createDesktopIcon(Context context, String title, int iconResId,
            Class<?> target) {
        Intent launch = new Intent(Intent.ACTION_MAIN);
        launch.setClass(context, target);
        if (target == HomeActivity.class) {
            boolean search = title.equals(context.getString(R.string.shortcut_search));
            launch.putExtra(FloatWindowRecommandView.FLOAT_NAVIGATION,
                    search ? StatisticsConstants.EVENT_DESKTOP_SHORT_SEARCH_CLICK
                            : StatisticsConstants.EVENT_DESKTOP_SHORT_APP_CLICK);
        }
        if (Build.VERSION.SDK_INT >= 26) {
            ShortcutManager manager = context.getSystemService(ShortcutManager.class);
            if (manager != null && manager.isRequestPinShortcutSupported()) {
                ShortcutInfo info = new ShortcutInfo.Builder(context, title).setShortLabel(title)
                        .setIcon(Icon.createWithResource(context, iconResId)).setIntent(launch)
                        .build();
                manager.requestPinShortcut(info, null);
                return;
            }
        }
        Intent shortcut = new Intent("com.android.launcher.action.INSTALL_SHORTCUT");
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        shortcut.putExtra("duplicate", false);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, launch);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE,
                Intent.ShortcutIconResource.fromContext(context, iconResId));
        context.sendBroadcast(shortcut);
    }

    // ---------------------------------------------------------------- alarms

    /**
     * Arms the periodic AlarmNotificationService alarms that are not armed yet, and the push
     * alarm.
     */
    public static void startAlarm(Context context) {
        AlarmManageUtils.startServiceAlarm(context,
                AlarmNotificationService.ALARM_ACTION_CHECK_UPDATE, false);
        AlarmManageUtils.startServiceAlarm(context,
                AlarmNotificationService.ALARM_ACTION_DOWNLOAD_UPDATE, false);
        AlarmManageUtils.startServiceAlarm(context,
                AlarmNotificationService.ALARM_ACTION_ENABLED_FLOAT_CACHE, false);
        AlarmManageUtils.notifyPushService(context, false);
    }

    /** Re-arms the alarm of a periodic action from now; other actions are ignored. */
    public static void startAlarm(Context context, String action) {
        AlarmManageUtils.startServiceAlarm(context, action, true);
    }

    // ---------------------------------------------------------------- UI helpers

    public static int dip2px(Context context, float dip) {
        return FloatWindowManager.dp2px(context, dip);
    }

    public static int getStatusBarHeight(Context context) {
        int id = context.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return id > 0 ? context.getResources().getDimensionPixelSize(id) : 0;
    }

    /** The widest image, in CSS pixels, that fits the screen; defaultValue when unknown. */
    public static int getXDPI(Context context, int defaultValue) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        int width = (int) (metrics.widthPixels / metrics.density) - 20;
        return width > 0 ? width : defaultValue;
    }

    /** Whether the view is already visible (or not) as asked. */
    public static boolean isSameStatus(View view, boolean visible) {
        return (view.getVisibility() == View.VISIBLE) == visible;
    }

    /** Whether the address is on the host of the site's address, or on one of its subdomains. */
    public static boolean isSameSite(String url, String site) {
        String host = url == null ? null : Uri.parse(url).getHost();
        String siteHost = Uri.parse(site).getHost();
        return host != null && siteHost != null
                && (host.equalsIgnoreCase(siteHost) || host.toLowerCase().endsWith("." + siteHost.toLowerCase()));
    }

    public static void copyCampaignToBundle(Bundle bundle, CampaignInfo info) {
        bundle.putString("id", info.getId());
        bundle.putString("name", info.getName());
        bundle.putString("start_time", info.getStartTime());
        bundle.putString("end_time", info.getEndTime());
        bundle.putString("introduction", info.getIntroduction());
        bundle.putString("rule", info.getRule());
        bundle.putString("picurl", info.getPicurl());
        bundle.putString("rulepic", info.getRulepic());
        bundle.putString("share_pic1", info.getSharePic1());
        bundle.putString("share_pic2", info.getSharePic2());
        bundle.putString("share_pic3", info.getSharePic3());
        bundle.putInt("joinpeople", info.getJoinpeople());
        bundle.putInt("iswin", info.getIswin());
    }

    public static void gotoLogin(Context context) {
        Intent intent = new Intent(context, LoginActivity.class);
        if (!(context instanceof Activity)) {
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /** PNG bytes of the bitmap, which is recycled afterwards when recycle is set. */
    public static byte[] getBitmapBytes(Bitmap bitmap, boolean recycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (recycle) {
            bitmap.recycle();
        }
        return out.toByteArray();
    }

    /** Downloads and decodes the image; null on failure. Call off the UI thread. */
    public static Bitmap returnBitMap(String url) {
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            return BitmapFactory.decodeStream(conn.getInputStream());
        } catch (IOException e) {
            E("returnBitMap " + url, e);
            return null;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // ---------------------------------------------------------------- avatar

    /** Asks for the user's avatar; reports action 2 with {state, url} on the UI thread. */
    public static void getHeadPhoto(Context context, ApiRequestListener listener) {
        requestHeadPhoto(context, listener, 2, null);
    }

    /** Uploads the JPEG as the user's avatar; reports action 1 with {state, url} on the UI thread. */
    public static void uploadHeadPhoto(Context context, ApiRequestListener listener, File image) {
        requestHeadPhoto(context, listener, 1, image);
    }

    private static void requestHeadPhoto(final Context context, final ApiRequestListener listener,
            final int action, final File image) {
        final String url = MarketAPI.API_HOST + "user/avatar?uid="
                + Uri.encode(Session.get(context).getUid());
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread() {
            @Override
            public void run() {
                HashMap<String, Object> result = null;
                int errorCode = ApiAsyncTask.TIMEOUT_ERROR;
                HttpURLConnection conn = null;
                try {
                    conn = (HttpURLConnection) new URL(url).openConnection(
                            HttpConnectionManager.detectProxy(context));
                    if (image != null) {
                        conn.setDoOutput(true);
                        conn.setRequestMethod("POST");
                        conn.setRequestProperty("Content-Type", "image/jpeg");
                        InputStream in = new FileInputStream(image);
                        OutputStream out = null;
                        try {
                            out = conn.getOutputStream();
                            byte[] buffer = new byte[4096];
                            int len;
                            while ((len = in.read(buffer)) != -1) {
                                out.write(buffer, 0, len);
                            }
                        } finally {
                            closeStreamSilently(in);
                            if (out != null) {
                                out.close();
                            }
                        }
                    }
                    if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                        JSONObject json = new JSONObject(convertToString(conn.getInputStream(),
                                getContentCharSet(conn)));
                        result = new HashMap<String, Object>();
                        result.put("state", Integer.valueOf(json.optInt("state")));
                        if (json.has("url")) {
                            result.put("url", json.getString("url"));
                        }
                    } else {
                        errorCode = conn.getResponseCode();
                    }
                } catch (IOException e) {
                    E("avatar request failed", e);
                } catch (JSONException e) {
                    errorCode = ApiAsyncTask.BUSINESS_ERROR;
                } finally {
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
                final HashMap<String, Object> data = result;
                final int code = errorCode;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (data != null) {
                            listener.onSuccess(action, data);
                        } else {
                            listener.onError(action, code, null);
                        }
                    }
                });
            }
        }.start();
    }

    // ---------------------------------------------------------------- downloads

    /**
     * Clears the "download started" mark of the package after a failed download-url request
     * (action 12), whose tag is the package name.
     */
    public static void removeStarted(int requestAction, Object tag, Session session) {
        if (requestAction == ACTION_GET_DOWNLOAD_URL) {
            session.removeStarted(tag);
        }
    }
}
