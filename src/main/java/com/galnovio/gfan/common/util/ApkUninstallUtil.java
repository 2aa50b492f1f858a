/*
 * Scans a file tree for .apk archives, reads each archive's package data through PackageManager,
 * and compares it with the installed packages. The two public scanners recurse depth first and
 * append one map per accepted archive to the instance list data. That list is never cleared, so
 * repeated or mixed calls on one instance keep adding to the same list. FindSDOfAPKFile instead
 * searches a fixed storage root for the first archive of a given package and reports its path and
 * size. getFileSize formats every byte count as megabytes, and each parsed archive overwrites the
 * fields packageInfo, FileSize, apk_icon and filepath.
 */
package com.galnovio.gfan.common.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApkUninstallUtil {

    private String filepath;
    private Context context;
    private String FileSize;
    private PackageInfo packageInfo;
    private Drawable apk_icon;
    /**
     * Result list shared by both public scanners and every recursive call; each of those calls
     * returns this same list object.
     */
    private ArrayList<HashMap<String, Object>> data = new ArrayList<HashMap<String, Object>>();

    /**
     * Install states returned by getInstallState; FindAllAPKFile tests the literal 1, which equals
     * UNINSTALLED.
     */
    private static int INSTALLED = 0;
    private static int UNINSTALLED = 1;
    private static int INSTALLED_UPDATE = 2;

    public ApkUninstallUtil(Context context) {
        this.context = context;
    }

    //判断是否是已安装、未安装、新版本
    private int getInstallState(PackageManager pm, String name, int version) {
        // Starts from UNINSTALLED and walks every package pm reports; the GET_UNINSTALLED_PACKAGES
        // flag also lists packages that were removed but kept their data.
        int type = UNINSTALLED;
        List<PackageInfo> packages = pm.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
        for (int i = 0; i < packages.size(); i++) {
            String name_new = packages.get(i).packageName;
            int version_new = packages.get(i).versionCode;
            // Matches the archive's package name exactly.
            if (name.equals(name_new)) {
                // Equal version codes mean this archive is already installed; a higher archive
                // version code, such as 12 against an installed 10, means the archive is an
                // update.
                if (version == version_new) {
                    return INSTALLED;
                } else if (version > version_new) {
                    return INSTALLED_UPDATE;
                }
            }
        }
        return type;
    }

    //查找目录下未安装的apk文件
    public ArrayList<HashMap<String, Object>> FindAllAPKFile(File path) {
        // A fresh map per call; it is added to data only when this call handles an .apk whose
        // package is reported as uninstalled.
        HashMap<String, Object> map = new HashMap<String, Object>();
        // A file counts only when its name ends in .apk in any letter case; anything that is not a
        // file is treated as a directory and recursed into.
        if (path.isFile()) {
            if (path.getName().toLowerCase().endsWith(".apk")) {
                String filePath = path.getAbsolutePath();
                PackageManager pm = null;
                try {
                    pm = context.getPackageManager();
                    packageInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                } catch (Exception e) {
                    packageInfo = null;
                }
                // An archive that cannot be parsed ends this call with null; nested calls ignore
                // their return value, so only a top-level call on an unreadable .apk returns null.
                if (packageInfo == null) {
                    return null;
                }
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                // Pointing sourceDir and publicSourceDir at the archive lets loadIcon and
                // loadLabel read resources from a file that is not installed.
                appInfo.sourceDir = filePath;
                appInfo.publicSourceDir = filePath;
                //编写并设置apk的大小
                long filesize = new File(appInfo.publicSourceDir).length();//安装包大小
                FileSize = getFileSize(filesize) + "M";
                apk_icon = appInfo.loadIcon(pm);
                String name = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                String packname = packageInfo.packageName;
                filepath = path.getAbsolutePath();
                String version_name = packageInfo.versionName;
                int version_new = packageInfo.versionCode;
                int result = getInstallState(pm, packname, version_new);
                // Only archives whose state is UNINSTALLED, value 1, are recorded here.
                if (result == 1) {
                    map.put("name", name);
                    map.put("packagename", packname);
                    map.put("version_name", version_name);
                    map.put("app_size", FileSize);
                    map.put("fileName", filepath);
                    // The icon_url key holds the loaded Drawable itself, not a URL string.
                    map.put("icon_url", apk_icon);
                    data.add(map);
                }

            }
        } else {
            // listFiles gives null for unreadable directories, so those are skipped rather than
            // throwing.
            File[] listFile = path.listFiles();
            if (listFile != null && listFile.length > 0) {
                for (File file : listFile) {
                    FindAllAPKFile(file);
                }
            }
        }
        // Returns the shared list, which also holds entries gathered by earlier calls on this
        // instance.
        return data;
    }

    /**
     * get package info maps : [int version_type, long last_modify,
     * String name, String packagename, String version_name,
     * String app_size, String fileName, Drawable icon_url]
     */
    public ArrayList<HashMap<String, Object>> FindAllOfAPKFile(File path) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        if (path.isFile()) {
            if (path.getName().toLowerCase().endsWith(".apk")) {
                String filePath = path.getAbsolutePath();
                PackageManager pm = null;
                try {
                    pm = context.getPackageManager();
                    packageInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                } catch (Exception e) {
                    packageInfo = null;
                }
                if (packageInfo == null) {
                    return null;
                }
                ApplicationInfo appInfo = packageInfo.applicationInfo;
                appInfo.sourceDir = filePath;
                appInfo.publicSourceDir = filePath;
                //编写并设置apk的大小
                File file = new File(appInfo.publicSourceDir);
                long filesize = file.length();//安装包大小
                FileSize = getFileSize(filesize) + "M";
                // Modification time in epoch milliseconds, stored boxed as a Long under
                // last_modify.
                long last_modify = file.lastModified();
                apk_icon = appInfo.loadIcon(pm);
                String name = packageInfo.applicationInfo.loadLabel(context.getPackageManager()).toString();
                String packname = packageInfo.packageName;
                filepath = path.getAbsolutePath();
                String version_name = packageInfo.versionName;
                int version_new = packageInfo.versionCode;
                // Archives of the package com.gfan.filesharing are left out; every other parsed
                // archive is kept, whatever its install state.
                if (!"com.gfan.filesharing".equals(packname)) {
                    // Holds 0, 1 or 2 from getInstallState: installed, uninstalled or newer than installed.
                    map.put("version_type", getInstallState(pm, packname, version_new));
                    map.put("last_modify", last_modify);
                    map.put("name", name);
                    map.put("packagename", packname);
                    map.put("version_name", version_name);
                    map.put("app_size", FileSize);
                    map.put("fileName", filepath);
                    map.put("icon_url", apk_icon);
                    data.add(map);
                }
            }
        } else {
            File[] listFile = path.listFiles();
            if (listFile != null && listFile.length > 0) {
                for (File file : listFile) {
                    FindAllOfAPKFile(file);
                }
            }
        }
        return data;
    }

    private String getFileSize(long filesize) {
        // The pattern always prints two decimals but no leading zero, so 0.5 comes out as ".50";
        // the branch below prepends "0" to give "0.50", and 0 bytes gives "0.00".
        DecimalFormat df = new DecimalFormat("###.00");
        // Dividing to whole kilobytes first drops any remainder under 1024 bytes; 1572864 bytes
        // gives 1536 KB, then 1.5, formatted as "1.50".
        double sizeMb = (filesize / 1024) / 1024.00;
        String text = "";
        if (sizeMb < 1.0) {
            text = text + "0" + df.format(sizeMb);
        } else {
            text = df.format(sizeMb);
        }
        return text;
    }

    /**
     * 取得安装包位置
     */
    private String getFilepath(String filePath) {
        // Adding 8 to the index skips the seven characters of "/sdcard" and the separator after
        // them; the rest is appended to the external storage directory, and the result also
        // overwrites the filepath field.
        int index_sdactivity = filePath.indexOf("/sdcard");
        filepath = Environment.getExternalStorageDirectory()
                + filePath.substring(index_sdactivity + 8, filePath.length());
        return filepath;
    }

    /**
     * @param pakename ： string[2] -> at 0 represented for sdcard path,
     *         1 for file size
     */
    public String[] FindSDOfAPKFile(String pakename) {// 查看SD卡是否有此软件
        HashMap<String, Object> map = new HashMap<String, Object>();
        String[] return_str = null;
        // The search root is the fixed path /mnt/sdcard; when it does not exist the method returns
        // null instead of an array.
        File path = new File("/mnt/sdcard");
        if (!path.exists()) {
            return null;
        }
        // Both slots start null and stay null when no archive of pakename is found; findSdApk
        // fills them in place.
        return_str = new String[2];
        findSdApk(path, return_str, pakename);
        return return_str;
    }

    /**
     * Depth-first search that writes the first archive of pakename into slot 0 and its formatted
     * size into slot 1; because each call checks slot 0 first, the rest of the tree is skipped
     * after a match, so listFiles order decides which copy wins.
     */
    private void findSdApk(File path, String[] str_filepath, String pakename) {
        //如果已经获取到了安装路径，则直接退出
        if (!TextUtils.isEmpty(str_filepath[0])) {
            return;
        }

        if (path.isFile()) {
            if (path.getName().toLowerCase().endsWith(".apk")) {
                String filePath = path.getAbsolutePath();
                long filesize = path.length();
                // The size is formatted before parsing, so it is computed even for archives that
                // turn out not to match.
                String sdFileSize = getFileSize(filesize) + "M";
                PackageManager pm;
                try {
                    pm = context.getPackageManager();
                    packageInfo = pm.getPackageArchiveInfo(filePath, PackageManager.GET_ACTIVITIES);
                } catch (Exception e) {
                    packageInfo = null;
                }
                // An unparsable archive only ends this branch; the caller's loop goes on with the
                // next sibling file.
                if (packageInfo == null) {
                    return;
                }
                String packname = packageInfo.packageName;
                if (packname.equals(pakename)) {//发现sd卡目录存在此软件
                    str_filepath[0] = filePath;
                    str_filepath[1] = sdFileSize;
                    return;
                }
            }
        } else {
            File[] listFile = path.listFiles();
            if (listFile != null && listFile.length > 0) {
                for (File file : listFile) {
                    findSdApk(file, str_filepath, pakename);
                }
            }
        }
    }

}
