/*
 * Unlike the system service, enqueue returns only after the file is written; the id from
 * super.enqueue ties the broadcast to the provider's URI path.
 */
package com.android.providers.downloads;

import android.app.DownloadManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

/**
 * Stand-in for Android's system download service, which Robolectric does not run. Use it with
 * {@code @Config(shadows = SystemDownloadService.class)}: each enqueued request is fetched over
 * HTTP into its destination file, marked successful or failed, served to
 * {@code DownloadManager.openDownloadedFile} through the {@code downloads} provider, and announced
 * with {@code ACTION_DOWNLOAD_COMPLETE}, as the system does. The fetch runs within {@code enqueue};
 * the broadcast reaches receivers later, through the main looper.
 */
@Implements(DownloadManager.class)
public class SystemDownloadService extends ShadowDownloadManager {

    @Implementation
    @Override
    protected long enqueue(DownloadManager.Request request) {
        long id = super.enqueue(request);
        ShadowRequest shadow = Shadow.extract(request);
        try {
            File file = new File(shadow.getDestination().getPath());
            try (InputStream in = new URL(shadow.getUri().toString()).openStream();
                    OutputStream out = new FileOutputStream(file)) {
                in.transferTo(out);
            }
            shadow.setStatus(DownloadManager.STATUS_SUCCESSFUL);
        } catch (Exception e) {
            // Any exception only sets STATUS_FAILED here, while the system service also records a
            // failure reason.
            shadow.setStatus(DownloadManager.STATUS_FAILED);
        }
        Robolectric.setupContentProvider(Provider.class, "downloads");
        Context context = RuntimeEnvironment.getApplication();
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE)
                .setPackage(context.getPackageName())
                .putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        return id;
    }

    /** The download service's provider: serves each finished download's file by its id. */
    public static class Provider extends ContentProvider {

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            ShadowDownloadManager downloads = Shadow.extract(getContext().getSystemService(DownloadManager.class));
            DownloadManager.Request request = downloads.getRequest(Long.parseLong(uri.getLastPathSegment()));
            if (request == null) throw new FileNotFoundException(uri.toString());
            ShadowRequest shadow = Shadow.extract(request);
            return ParcelFileDescriptor.open(new File(shadow.getDestination().getPath()),
                    ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override public boolean onCreate() { return true; }
        /**
         * Queries give null in this stub, unlike the system provider, which returns download rows.
         */
        @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }
}
