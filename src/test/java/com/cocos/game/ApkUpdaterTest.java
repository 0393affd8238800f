package com.cocos.game;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.DownloadManager;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import com.android.providers.downloads.SystemDownloadService;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = SystemDownloadService.class)
public class ApkUpdaterTest {

    private static final byte[] APK = "PK\u0003\u0004 game update".getBytes();
    private Application app;
    private Intent launch;
    private HttpServer server;
    private String base;

    @Before
    public void startApp() throws Exception {
        // ApkUpdater's statics outlive a test, while Robolectric drops its registered receivers
        Field receiver = ApkUpdater.class.getDeclaredField("sReceiver");
        receiver.setAccessible(true);
        receiver.set(null, null);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/update.apk", exchange -> {
            exchange.sendResponseHeaders(200, APK.length);
            exchange.getResponseBody().write(APK);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        app = RuntimeEnvironment.getApplication();
        launch = app.getPackageManager().getLaunchIntentForPackage("com.cocos.game");
        Robolectric.buildActivity(AppActivity.class, launch).setup();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void launcherStartsAppActivityWhichListensForDownloads() {
        assertEquals(AppActivity.class.getName(), launch.getComponent().getClassName());
        assertFalse(shadowOf(app).getReceiversForIntent(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)).isEmpty());
    }

    @Test
    public void openUrlViewsLinkInNewTask() {
        ApkUpdater.openUrl("https://example.com/game");
        idle();
        Intent view = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/game", view.getDataString());
        assertTrue((view.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
    }

    @Test
    public void downloadWithMatchingSha256OpensInstaller() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ApkUpdater.downloadAndInstall(base + "/update.apk", " " + sha256(APK).toUpperCase(), "game.apk");
        idle();
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("content", install.getData().getScheme());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        File apk = new File(app.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "game.apk");
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
    }

    @Test
    public void withoutInstallPermissionOpensSettingsAndDownloadsNothing() {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(false);
        ApkUpdater.downloadAndInstall(base + "/update.apk", "", null);
        idle();
        Intent settings = shadowOf(app).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals("package:com.cocos.game", settings.getDataString());
        assertEquals("请先允许本应用安装其他应用，然后重新点击更新", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void badDownloadsNeverReachInstaller() throws Exception {
        shadowOf(app.getPackageManager()).setCanRequestPackageInstalls(true);
        ApkUpdater.downloadAndInstall(base + "/update.apk", sha256("other".getBytes()), null);
        idle();
        assertEquals("安装包校验失败，请重新下载", ShadowToast.getTextOfLatestToast());
        assertEquals(0, shadowOf(app.getSystemService(DownloadManager.class)).getRequestCount());

        ApkUpdater.downloadAndInstall(base + "/missing.apk", "", null);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("下载失败"));

        ApkUpdater.downloadAndInstall("ftp://127.0.0.1/update.apk", "", null);
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("更新失败："));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle(); // ApkUpdater posts its work to the main looper
    }

    private static String sha256(byte[] data) throws Exception {
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data));
    }
}
