/*
 * Downloads an update APK through the system DownloadManager, optionally checks its SHA-256, then
 * opens the system package installer. init must run first: it stores the Activity and registers a
 * single completion receiver. downloadAndInstall posts doDownload to the main thread, which
 * records the expected hash and the download id in static fields. When the completion broadcast
 * for that id arrives, onDownloadComplete checks the status and the hash, then hands off to
 * installDownloaded. All state is static, so only the most recently enqueued download is tracked.
 */
package com.cocos.game;

import android.app.Activity;
import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.security.MessageDigest;

/**
 * APK 内更新：通过 DownloadManager 下载 → 校验 SHA-256（可选）→ 拉起系统安装界面。
 */
public class ApkUpdater {

    private static final String TAG = "ApkUpdater";
    /**
     * Set by init and replaced on each call. Every entry point reads it, so calls made before init
     * either return silently or fail with IllegalStateException.
     */
    private static Activity sActivity;
    /**
     * -1 means nothing is queued. Each enqueue overwrites it, so completion events for older
     * downloads are ignored by the receiver.
     */
    private static long sDownloadId = -1L;
    /**
     * Holds the trimmed, lowercased expected hash. Any length other than 64, such as an empty
     * string from a null argument, turns verification off.
     */
    private static String sSha256 = "";
    private static String sFileName = "";
    private static BroadcastReceiver sReceiver;

    public static void init(Activity activity) {
        sActivity = activity;
        // The receiver is registered only once. Later calls only swap the Activity, so completions
        // do not trigger duplicate install prompts.
        if (sReceiver != null) return;
        sReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    long id = intent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, -1);
                    // Skips completions of other downloads, and skips the -1 default returned when
                    // the extra is missing.
                    if (id != sDownloadId || id < 0) return;
                    onDownloadComplete(context, id);
                } catch (Throwable t) {
                    Log.e(TAG, "onReceive error", t);
                }
            }
        };
        IntentFilter filter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        try {
            // From Android 13, receivers registered at runtime must pass an export flag. This
            // broadcast is sent by the system download service.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                activity.getApplicationContext().registerReceiver(sReceiver, filter, Context.RECEIVER_EXPORTED);
            } else {
                activity.getApplicationContext().registerReceiver(sReceiver, filter);
            }
        } catch (Throwable t) {
            Log.e(TAG, "registerReceiver failed", t);
        }
    }

    /**
     * 参数：
     *   - url：APK 直链
     *   - sha256：可空；为 64 位十六进制时安装前做校验，否则跳过
     *   - fileName：可空；默认 "update.apk"
     */
    public static void downloadAndInstall(final String url, final String sha256, final String fileName) {
        // Posting to the main looper lets callers on any thread invoke this. An exception from
        // doDownload is logged and its message is shown in a toast.
        runOnUi(new Runnable() {
            @Override
            public void run() {
                try {
                    doDownload(url, sha256, fileName);
                } catch (Throwable t) {
                    Log.e(TAG, "downloadAndInstall error", t);
                    toast("更新失败：" + t.getMessage());
                }
            }
        });
    }

    /** 用系统默认方式打开 URL（不在 App 内下载）。 */
    public static void openUrl(final String url) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                try {
                    if (sActivity == null) return;
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // NEW_TASK lets the viewer start as its own task, outside this app's back
                    // stack.
                    i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    sActivity.startActivity(i);
                } catch (Throwable t) {
                    Log.e(TAG, "openUrl failed", t);
                }
            }
        });
    }

    // ============================================================
    // 实现
    // ============================================================

    private static void doDownload(String url, String sha256, String fileName) {
        if (sActivity == null) {
            throw new IllegalStateException("ApkUpdater 未初始化");
        }
        // Android 8+ 安装未知来源应用前必须用户授权，未开启时引导去设置
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                && !sActivity.getPackageManager().canRequestPackageInstalls()) {
            toast("请先允许本应用安装其他应用，然后重新点击更新");
            Intent i = new Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES);
            i.setData(Uri.parse("package:" + sActivity.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sActivity.startActivity(i);
            // Returns without enqueueing anything, so the user must trigger the update again after
            // granting the permission.
            return;
        }

        DownloadManager dm = (DownloadManager) sActivity.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) throw new IllegalStateException("DownloadManager 不可用");

        Uri uri = Uri.parse(url);
        DownloadManager.Request req = new DownloadManager.Request(uri);
        req.setTitle("超级玩家 更新");
        req.setDescription("正在下载安装包…");
        req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
        req.setMimeType("application/vnd.android.package-archive");
        try {
            // A null or empty name falls back to update.apk. If the app-specific external
            // directory cannot be set, the request keeps DownloadManager's default destination.
            String name = (fileName == null || fileName.length() == 0) ? "update.apk" : fileName;
            req.setDestinationInExternalFilesDir(sActivity, Environment.DIRECTORY_DOWNLOADS, name);
        } catch (Throwable t) {
            Log.w(TAG, "setDestination failed, fallback default", t);
        }

        // The hash is lowercased to match the digest's %02x output. For example, a 64-character
        // uppercase hash with surrounding spaces still compares equal to the computed one.
        sSha256 = sha256 == null ? "" : sha256.trim().toLowerCase();
        sFileName = fileName == null ? "update.apk" : fileName;
        sDownloadId = dm.enqueue(req);
        Log.i(TAG, "enqueued download id=" + sDownloadId + ", url=" + url);
        toast("开始下载更新，完成后会自动安装");
    }

    private static void onDownloadComplete(Context context, long id) {
        DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        if (dm == null) return;

        // 状态校验
        Cursor c = null;
        try {
            DownloadManager.Query q = new DownloadManager.Query().setFilterById(id);
            c = dm.query(q);
            // No row means DownloadManager no longer knows this id.
            if (c == null || !c.moveToFirst()) {
                toast("更新包状态未知，请重试");
                return;
            }
            int status = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS));
            if (status != DownloadManager.STATUS_SUCCESSFUL) {
                // For failed downloads, COLUMN_REASON holds DownloadManager's error code, and it
                // is shown raw in the toast.
                int reason = c.getInt(c.getColumnIndex(DownloadManager.COLUMN_REASON));
                Log.e(TAG, "download failed status=" + status + " reason=" + reason);
                toast("下载失败（" + reason + "），请检查网络后重试");
                return;
            }
        } finally {
            if (c != null) c.close();
        }

        // SHA-256 校验（提供了 64 位十六进制值时）
        if (sSha256 != null && sSha256.length() == 64) {
            String actual = "";
            android.os.ParcelFileDescriptor pfd = null;
            java.io.FileInputStream fis = null;
            try {
                pfd = dm.openDownloadedFile(id);
                fis = new java.io.FileInputStream(pfd.getFileDescriptor());
                MessageDigest md = MessageDigest.getInstance("SHA-256");
                byte[] buf = new byte[8192];
                int n;
                while ((n = fis.read(buf)) > 0) md.update(buf, 0, n);
                StringBuilder sb = new StringBuilder();
                for (byte b : md.digest()) sb.append(String.format("%02x", b));
                actual = sb.toString();
            } catch (Throwable t) {
                Log.e(TAG, "sha256 calc failed", t);
            } finally {
                try { if (fis != null) fis.close(); } catch (Throwable ignored) {}
                try { if (pfd != null) pfd.close(); } catch (Throwable ignored) {}
            }
            if (!actual.equals(sSha256)) {
                Log.e(TAG, "sha256 mismatch: expect=" + sSha256 + " actual=" + actual);
                // Removing the download also deletes its file, so the rejected package is not left
                // for later installation.
                try { dm.remove(id); } catch (Throwable ignored) {}
                toast("安装包校验失败，请重新下载");
                return;
            }
            Log.i(TAG, "sha256 ok: " + actual);
        }

        installDownloaded(context, dm, id);
    }

    private static void installDownloaded(Context context, DownloadManager dm, long id) {
        try {
            // DownloadManager supplies a content URI. FLAG_GRANT_READ_URI_PERMISSION lets the
            // installer read it without needing a file path.
            Uri uri = dm.getUriForDownloadedFile(id);
            if (uri == null) {
                toast("找不到安装包，请重试");
                return;
            }
            Intent install = new Intent(Intent.ACTION_VIEW);
            install.setDataAndType(uri, "application/vnd.android.package-archive");
            install.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
            context.startActivity(install);
        } catch (Throwable t) {
            Log.e(TAG, "install failed", t);
            toast("打开安装程序失败：" + t.getMessage());
        }
    }

    // ============================================================
    // UI helpers
    // ============================================================

    private static void runOnUi(Runnable r) {
        // Always posts rather than running inline, so even a call made on the main thread runs
        // after the current message finishes.
        new Handler(Looper.getMainLooper()).post(r);
    }

    private static void toast(final String msg) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                try {
                    // Uses the stored Activity as the context. If init never ran, the resulting
                    // error is swallowed and no toast appears.
                    Toast.makeText(sActivity, msg, Toast.LENGTH_LONG).show();
                } catch (Throwable ignored) {}
            }
        });
    }
}
