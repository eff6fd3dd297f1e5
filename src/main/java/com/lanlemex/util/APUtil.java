/*
 * Static helpers for an Android app: crash logging, package metadata and version lookup, screen
 * and keyboard settings, network and external-storage checks, hex, Base64 and MD5 encoding, share
 * and URL intents, and file extraction. They share no mutable state. The only fields are two
 * constant hex digit tables, an uppercase one used for parsing and a lowercase one used for
 * output. The asset installer copies through a private stream writer. Both zip extractors check
 * each entry against the archive's folder with isInFolder before they write it.
 */
package com.lanlemex.util;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Point;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.Enumeration;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;

/**
 * 工具类
 */
@SuppressLint("DefaultLocale")
public class APUtil {

    /**
     * Uppercase digits whose index equals the nibble value; charToByte relies on indexOf here, so
     * hexStringToBytes uppercases its input first.
     */
    private static final String STRING_HEX_DIGITS = "0123456789ABCDEF";
    /**
     * Lowercase digits indexed by nibble value 0-15, so toHexString and md5 emit lowercase hex.
     */
    private static final char[] ARRAY_HEX_DIGITS = {'0', '1', '2', '3', '4',
            '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'};

    /**
     * 捕获未捕获的异常，输出至console和文件
     */
    public static void catchUncaughtException() {
        // Replaces the process-wide default handler, so call it once, early, for example at
        // application start; any handler installed earlier is not chained.
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {

            @Override
            public void uncaughtException(Thread thread, Throwable ex) {
                Writer stringWriter = new StringWriter();
                PrintWriter writer = new PrintWriter(stringWriter, true);
                // Renders the full stack trace into the string buffer so it can be logged as a
                // single message.
                ex.printStackTrace(writer);
                String content = stringWriter.toString();
                LogUtil.logConsole(Log.ERROR, APConfig.TAG, "app crash: " + content);
                LogUtil.logFile(Log.ERROR, APConfig.TAG, "app crash: " + content);
                // Runs only after both logs are written, then ends the process immediately.
                android.os.Process.killProcess(android.os.Process.myPid());
            }
        });
    }

    private static byte charToByte(char c) {
        // Maps one hex digit to 0-15; a character outside 0-9 and A-F yields -1 because indexOf
        // finds no match.
        return (byte) STRING_HEX_DIGITS.indexOf(c);
    }

    /**
     * 计算图片缓存目录占用的空间
     *
     * @param context {@link Context}
     * @return 格式化后的文件大小信息
     */
    public static String calculateImageCacheSize(Context context) {
        // Same folder as clearImageCache; both must name the same path so the size reported is the
        // cache that gets cleared.
        String picassoPath = FileUtil.concatPath(FileUtil.getExternalPackageDir(context), "picasso/image");
        return FileSizeUtil.getAutoFileOrFilesSize(picassoPath);
    }

    /**
     * 清除图片缓存
     *
     * @param context {@link Context}
     */
    public static void clearImageCache(Context context) {
        String picassoPath = FileUtil.concatPath(FileUtil.getExternalPackageDir(context), "picasso/image");
        File picassoFile = new File(picassoPath);
        // Nothing is done when the cache folder was never created.
        if (picassoFile.exists()) {
            FileUtil.deleteFile(picassoFile);
        }
    }

    /**
     * Joins two path parts, adding a separator only when startPath lacks a trailing one: "a" + "b"
     * and "a/" + "b" both give "a/b". A leading separator on endPath is kept as is.
     */
    public static String concatPath(String startPath, String endPath) {
        StringBuilder sb = new StringBuilder();
        sb.append(startPath);
        if (!startPath.endsWith(File.separator)) {
            sb.append(File.separator);
        }
        sb.append(endPath);
        return sb.toString();
    }

    /**
     * 获取AndroidMenifest.xml中的预定义数据
     *
     * @param context {@link Context}
     * @param metaName meta-data的名称
     * @return meta-data的值
     */
    public static String getApplicationMeta(Context context, String metaName) {
        // Stays "" when the app has no meta-data bundle or the lookup throws; Bundle.getString
        // returns null when the key is missing or not a string, so callers can get either value.
        String value = "";
        ApplicationInfo appInfo;
        try {
            PackageManager pm = context.getPackageManager();
            // GET_META_DATA is required; without it metaData is not filled in.
            appInfo = pm.getApplicationInfo(context.getPackageName(),
                    PackageManager.GET_META_DATA);
            if (appInfo != null && appInfo.metaData != null) {
                value = appInfo.metaData.getString(metaName);
            }
        } catch (Exception e) {
        }
        return value;
    }

    /**
     * 获取写在assets目录下的文件,如果发生异常，直接返回""
     *
     * @param context {@link Context}
     * @return 指定在assets目录下的文件内容，默认不为null
     */
    public static String getAssetContent(Context context, String fileName) {
        // Any failure to open or read the asset leaves the empty string.
        String content = "";
        try {
            InputStream is = context.getAssets().open(fileName);
            byte[] b = IOUtil.convertInputStreamToBytes(is);
            // Decodes with the platform default charset, which is UTF-8 on Android.
            content = new String(b);
        } catch (Exception e) {
        }
        return content;
    }

    /**
     * 获取手机当前亮度
     *
     * @return 亮度值（0-255）
     */
    public static int getScreenBrightness(Activity activity) {
        // 0 is returned both for a real zero brightness and when the setting cannot be read.
        int value = 0;
        ContentResolver cr = activity.getContentResolver();
        try {
            // Reads the system-wide setting, not the per-window override applied by setBrightness.
            value = Settings.System.getInt(cr, Settings.System.SCREEN_BRIGHTNESS);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }

    /**
     * 获取屏幕尺寸
     */
    public static Point getScreenSize(Activity activity) {
        Point point = new Point();
        Display d = activity.getWindowManager().getDefaultDisplay();
        // Width and height in pixels, taken from the default display.
        point.set(d.getWidth(), d.getHeight());
        return point;
    }

    /**
     * 获取touch事件最短识别路程
     */
    public static int getTouchSlop(Context context) {
        // Distance in pixels a touch must travel before it counts as a scroll, scaled for the
        // device density.
        return ViewConfiguration.get(context).getScaledTouchSlop();
    }

    /**
     * 获取应用版本号
     */
    public static int getVersionCode(Context context) {
        // Stays 0 when the package lookup fails.
        int code = 0;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(),
                    0);
            code = info.versionCode;
        } catch (Exception e) {
        }
        return code;
    }

    /**
     * 获取应用版本名称
     *
     * @param context {@link Context}
     * @return 版本名称，可能为null
     */
    public static String getVersionName(Context context) {
        String appVersionName = null;
        try {
            PackageManager manager = context.getPackageManager();
            PackageInfo info = manager.getPackageInfo(context.getPackageName(),
                    0);
            // Stays null when the lookup fails or the manifest declares no versionName.
            appVersionName = info.versionName; // 版本名
        } catch (Exception e) {
        }
        return appVersionName;
    }

    /**
     * 退出应用程序
     */
    public static void handleExit() {
        // Ends the process at once, without finishing activities or running lifecycle callbacks.
        android.os.Process.killProcess(android.os.Process.myPid());
    }

    /**
     * 分享
     *
     * @param subject 请求主题
     * @param content 请求内容
     */
    public static void handleShare(Context context, String subject,
                                   String content) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, content);
        // NEW_TASK lets a non-Activity context, such as the application context, start the
        // chooser.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(Intent.createChooser(intent, "分享"));
    }

    /**
     * 将16进制字符串转化为byte数组
     *
     * @param hexString 16进制字符串
     * @return 与hexString对应的byte数组
     */
    public static byte[] hexStringToBytes(String hexString) {
        // Null and "" both give null rather than an empty array.
        if (hexString == null || hexString.equals("")) {
            return null;
        }
        // Uppercasing lets lowercase input, such as toHexString output, match the uppercase digit
        // table.
        hexString = hexString.toUpperCase();
        // Odd-length input ignores the final character: "ABC" gives one byte.
        int length = hexString.length() / 2;
        char[] hexChars = hexString.toCharArray();
        byte[] d = new byte[length];
        for (int i = 0; i < length; i++) {
            int pos = i * 2;
            // Combines two digits into one byte, for example "1F": 1 << 4 | 15 = 31.
            d[i] = (byte) (charToByte(hexChars[pos]) << 4 | charToByte(hexChars[pos + 1]));
        }
        return d;
    }

    /**
     * 隐藏键盘
     */
    @TargetApi(3)
    public static void hideSoftInputFromWindow(Context context, View view) {
        InputMethodManager manager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // view must be attached to a window, otherwise its window token is null.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * 安装apk
     */
    private static void installApk(Context context, String path) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // A file Uri for the APK with the package-archive MIME type, so the view intent reaches
        // the system package installer.
        intent.setDataAndType(Uri.fromFile(new File(path)),
                "application/vnd.android.package-archive");
        context.startActivity(intent);
    }

    /**
     * 从assets目录安装应用
     *
     * @return 是否安装成功
     */
    public static boolean installFromAssets(Context context, String apkFileName) {
        // External storage must be mounted because the APK is copied there before install.
        if (isSDCardMounted() == false) {
            return false;
        }
        InputStream is;
        try {
            is = context.getAssets().open(apkFileName);
            if (is == null) {
                Toast.makeText(context, "assets no apk", Toast.LENGTH_SHORT)
                        .show();
            } else {
                String sdcardPath = Environment.getExternalStorageDirectory()
                        .getPath();
                // Ensures the Android/data folder exists; mkdir creates only this last level.
                String uri = sdcardPath + "/Android/data";
                File file = new File(uri);
                if (!file.exists()) {
                    file.mkdir();
                }
                String pkgName = context.getPackageName();
                // Uses the last package name segment as the APK name: package a.b.demo gives
                // demo.apk under Android/data.
                String sub = pkgName.substring(pkgName.lastIndexOf('.') + 1);
                String apkPath = sdcardPath + "/Android/data/" + sub + ".apk";
                File apkFile = new File(apkPath);
                // Returns true once the installer intent is sent, not when installation completes;
                // a failed copy falls through to false.
                if (writeStreamToFile(is, apkFile)) {
                    installApk(context, apkPath);
                    return true;
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 网络是否连接
     */
    public static boolean isNetConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Only the active network is checked; having no active network counts as disconnected.
        return info == null ? false : info.isConnected();
    }

    public static boolean isSDCardAvailability() {
        if (isSDCardMounted()) {
            try {
                // A timestamped name makes a clash unlikely; if the file already exists,
                // createNewFile returns false and storage is reported unavailable.
                long currentTime = new Date().getTime();
                String testFileName = FileUtil.concatPath(
                        Environment.getExternalStorageDirectory()
                                .getAbsolutePath(), currentTime + ".test");
                File testFile = new File(testFileName);
                // Writability probe: the result is whether the file could be created, and the file
                // is removed right after.
                boolean result = testFile.createNewFile();
                testFile.delete();
                return result;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return false;
    }

    /**
     * 判断是否装有SD卡
     *
     * @return 结果
     */
    public static boolean isSDCardMounted() {
        // Only MEDIA_MOUNTED counts, so a read-only mount returns false.
        return Environment.MEDIA_MOUNTED.equals(Environment
                .getExternalStorageState());
    }

    /**
     * 是否是wifi网络
     */
    public static boolean isWifi(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (manager == null) {
            return false;
        }
        NetworkInfo info = manager.getActiveNetworkInfo();
        // Looks only at the active network's type, so it returns false with no connection even
        // when Wi-Fi is enabled.
        return info == null ? false : (info.getType() == ConnectivityManager.TYPE_WIFI);
    }

    /**
     * 进行md5加密
     *
     * @param text 待加密文本
     * @return 加密后的文本，默认不返回null
     */
    public static String md5(String text) {
        String out = "";
        MessageDigest messageDigest;
        try {
            messageDigest = MessageDigest.getInstance("MD5");
            // Hashes the text's bytes in the platform default charset.
            messageDigest.update(text.getBytes());
            byte[] bytes = messageDigest.digest();
            // Gives 32 lowercase hex characters for the 16-byte digest; out stays "" only if MD5
            // is unavailable.
            out = toHexString(bytes);
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return out;
    }

    /**
     * 打开url
     */
    public static void openUrl(Context context, String url) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_VIEW);
        // Uri.parse does not validate the string; startActivity throws ActivityNotFoundException
        // when no app handles the Uri.
        Uri uri = Uri.parse(url);
        intent.setData(uri);
        context.startActivity(intent);
    }

    /**
     * 设置亮度
     *
     * @param brightness 亮度值（0-255）
     */
    public static void setBrightness(Activity activity, int brightness) {
        WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
        // Maps 0-255 onto the window's 0.0-1.0 range, e.g. 128 gives about 0.502; only this window
        // changes, not the system setting.
        lp.screenBrightness = brightness / 255f;
        activity.getWindow().setAttributes(lp);
    }

    /**
     * 将byte[]转化为android Base64规定的字符串（base64编码）
     *
     * @param data byte数组
     * @return base64过的字符串
     */
    public static String toBase64String(byte[] data) {
        // DEFAULT mode wraps output every 76 characters; removing CRLF and LF yields one unbroken
        // line.
        return android.util.Base64.encodeToString(data,
                android.util.Base64.DEFAULT).replace("\r\n", "").replace("\n",
                "");
    }

    /**
     * 将byte[]转化为16进制字符串
     *
     * @param data byte数组
     * @return 与data对应的16进制字符串
     */
    public static String toHexString(byte[] data) {
        StringBuilder builder = new StringBuilder(data.length * 2);
        for (int i = 0; i < data.length; i++) {
            // High nibble first: byte 0xAB (-85) gives (0xAB & 0xf0) >>> 4 = 10, 'a', then 0x0B =
            // 11, 'b'. The masks keep the sign bits of negative bytes out of the index.
            builder.append(ARRAY_HEX_DIGITS[(data[i] & 0xf0) >>> 4]);
            builder.append(ARRAY_HEX_DIGITS[data[i] & 0x0f]);
        }
        return builder.toString();
    }

    /**
     * 显示Toast
     */
    public static void toast(Context context, String text, int length) {
        Toast.makeText(context, text, length).show();
    }


    /**
     * gzip解压缩
     *
     * @param zipFile 源文件
     * @param outFile 目标文件
     * @return 成功返回0，失败返回-1
     */
    public static int uncompressGzip(File zipFile, File outFile) {
        // Starts as success; only an IOException switches it to -1.
        int ret = 0;
        FileInputStream in = null;
        GZIPInputStream gzipin = null;
        FileOutputStream fileOutputStream = null;
        try {
            in = new FileInputStream(zipFile);
            gzipin = new GZIPInputStream(in);
            // Creates or truncates outFile; a partial file stays on disk if decompression fails
            // midway.
            fileOutputStream = new FileOutputStream(outFile);
            byte[] buffer = new byte[1024];// 定义数据缓冲区
            int len;
            // Copies in 1 KB chunks until read reports end of stream.
            while ((len = gzipin.read(buffer)) > 0) {
                fileOutputStream.write(buffer, 0, len);
            }
            gzipin.close();
            fileOutputStream.close();
        } catch (IOException e) {
            LogUtil.x(e);
            ret = -1;
        } finally {
            // The finally block closes the streams again in case an exception skipped the closes
            // above.
            IOUtil.closeInputStream(gzipin);
            IOUtil.closeInputStream(in);
            IOUtil.closeOutputStream(fileOutputStream);
        }
        return ret;
    }

    /**
     * zip解压缩
     *
     * @param zipFile 压缩文件
     * @return 成功返回0，失败返回-1
     */
    public static int uncompressZip(File zipFile) {
        // Entries are extracted next to the archive, into its parent folder.
        String targetFolder = zipFile.getParent();
        int success = -1;
        InputStream is = null;
        ZipFile zFile = null;
        try {
            zFile = new ZipFile(zipFile);
            Enumeration entries = zFile.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) entries.nextElement();
                if (entry.isDirectory()) {
                    String path = FileUtil.concatPath(targetFolder, entry.getName());
                    File dir = new File(path);
                    // isInFolder compares canonical paths, so a name like ../x that resolves
                    // outside the target folder stops extraction with -1.
                    if (!isInFolder(targetFolder, dir)) {
                        zFile.close();
                        return -1;
                    }
                    // Directory entries only create folders; file entries also create any missing
                    // parent folders.
                    dir.mkdirs();
                    continue;
                }
                is = new BufferedInputStream(zFile.getInputStream(entry));
                try {
                    File file = new File(FileUtil.concatPath(targetFolder,
                            entry.getName()));
                    if (!isInFolder(targetFolder, file)) {
                        throw new IOException(entry.getName());
                    }
                    // Existing files are replaced; entries extracted before a failure remain on
                    // disk.
                    if (file.exists()) {
                        file.delete();
                    }
                    file.getParentFile().mkdirs();
                    file.createNewFile();
                    // A copy failure is turned into an exception so the inner catch closes the
                    // archive and returns -1.
                    if (!IOUtil.writeStreamToFile(is, file)) {
                        throw new IOException(entry.getName());
                    }
                    is.close();
                } catch (Exception e) {
                    IOUtil.closeInputStream(is);
                    zFile.close();
                    return -1;
                }
            }
            // Success is set only after every entry has been written.
            zFile.close();
            success = 0;
        } catch (Exception e) {
            LogUtil.x(e);
            try {
                if (null != zFile) {
                    zFile.close();
                }
            } catch (IOException ignored) {
            }
        }
        // Closes the last entry stream if an exception left it open.
        IOUtil.closeInputStream(is);
        return success;
    }

    /**
     * 另一种zip解压方式
     *
     * @return 成功返回0，失败返回-1
     */
    public static int uncompressZipStream(File zipFile) {
        // Same result codes as uncompressZip, but reads the archive sequentially through
        // ZipInputStream instead of by random access.
        int success = -1;
        String outputDirectory = zipFile.getParent();
        ZipInputStream zin = null;
        OutputStream out = null;
        try {
            FileInputStream in = new FileInputStream(zipFile);
            // Open the ZIP file
            zin = new ZipInputStream(in);
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                // Open the file for writing and write to it
                File file = new File(concatPath(outputDirectory, ze.getName()));
                // Checked before the directory test, so directory and file entries alike must
                // resolve inside the folder; an escaping entry returns -1.
                if (!isInFolder(outputDirectory, file)) {
                    zin.close();
                    return success;
                }
                if (ze.isDirectory()) {
                    file.mkdirs();
                    continue;
                }
                file.getParentFile().mkdirs();
                out = new FileOutputStream(file);
                // Copies one byte per read call; the entry's data ends when read returns -1, and
                // closeEntry then moves on to the next entry.
                int read = zin.read();
                while (read != -1) {
                    out.write(read);
                    read = zin.read();
                }
                zin.closeEntry();
                out.close();
            }
            zin.close();
            // Reached only after all entries are written; any exception keeps -1, and finally
            // closes both streams.
            success = 0;
        } catch (Exception e) {
            LogUtil.x(e);
        } finally {
            IOUtil.closeQuietly(zin);
            IOUtil.closeOutputStream(out);
        }
        return success;
    }

    /**
     * 拼接url的请求query参数
     *
     * @param url        基础url
     * @param queryName  query名称
     * @param queryValue query值
     */
    public static String urlWithQuery(String url, String queryName, String queryValue) {
        StringBuilder sb = new StringBuilder();
        // An empty url yields just the query: "" with q and v gives "?q=v".
        if (!TextUtils.isEmpty(url)) {
            sb.append(url);
        }
        // A "?" already present means a query exists, so the pair is appended with "&": "a?x=1"
        // gives "a?x=1&q=v".
        if (!url.contains("?")) {
            sb.append("?");
        } else {
            sb.append("&");
        }
        // The one-argument encode uses the platform default charset; a space becomes +.
        sb.append(URLEncoder.encode(queryName));
        sb.append("=");
        sb.append(URLEncoder.encode(queryValue));
        return sb.toString();
    }

    /**
     * Canonical paths resolve .. and symlinks, so a file counts as inside only if its path equals
     * the folder or starts with the folder plus a separator; the separator keeps /data/app2 from
     * matching /data/app.
     */
    private static boolean isInFolder(String folder, File file) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String path = file.getCanonicalPath();
        // Avoids doubling the separator when base already ends with one, as the root folder does.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return path.equals(base) || path.startsWith(prefix);
    }

    /**
     * Copies the stream into file, creating or truncating it, and closes both the output and the
     * given input.
     */
    private static boolean writeStreamToFile(InputStream is, File file) {
        OutputStream os = null;
        boolean result = false;
        try {
            os = new FileOutputStream(file);
            byte[] data = new byte[1024];
            int len = 0;
            while (true) {
                len = is.read(data);
                if (len != -1) {
                    os.write(data, 0, len);
                } else {
                    os.flush();
                    break;
                }
            }
            result = true;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (os != null) {
                    os.close();
                }
                // The input is closed here too, so callers must not reuse it; a close failure
                // reports false even after a complete copy.
                is.close();
            } catch (IOException e) {
                e.printStackTrace();
                result = false;
            }
        }
        return result;
    }
}
