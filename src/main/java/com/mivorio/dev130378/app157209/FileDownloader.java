/*
 * Downloads a URL to a local file on the IntentService worker thread, one queued request at a
 * time, and reports each stage as local broadcasts that carry the request's own extras. Cancel
 * requests are handled at once in onStartCommand on the main thread. They are matched against the
 * URI and timestamp that onHandleIntent recorded for the running download, and they set volatile
 * flags that the worker reads. downloadFile holds a Wi-Fi lock while HttpUtils fetches the body.
 * ProgressListener turns chunk callbacks into progress broadcasts and hands the cancel flag back
 * to HttpUtils.
 */
package com.mivorio.dev130378.app157209;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {

    /**
     * A cancel intent names the download by EXTRA_FROM_URI and may add EXTRA_TIMESTAMP to reject
     * cancels that are older than the running request.
     */
    public static final String ACTION_CANCEL = "com.mivorio.dev130378.app157209.FileDownloader.action.CANCEL";

    /**
     * Sent through LocalBroadcastManager, so only receivers inside this process see them.
     */
    public static final String BROADCAST_DOWNLOADING = "com.mivorio.dev130378.app157209.FileDownloader.broadcast.DOWNLOADING";
    public static final String BROADCAST_PROGRESS = "com.mivorio.dev130378.app157209.FileDownloader.broadcast.PROGRESS";
    public static final String BROADCAST_CANCELLED = "com.mivorio.dev130378.app157209.FileDownloader.broadcast.CANCELLED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev130378.app157209.FileDownloader.broadcast.ERROR";
    public static final String BROADCAST_DOWNLOADED = "com.mivorio.dev130378.app157209.FileDownloader.broadcast.DOWNLOADED";

    public static final String EXTRA_FROM_URI = "com.mivorio.dev130378.app157209.extra.FROM_URI";
    public static final String EXTRA_TO_PATH = "com.mivorio.dev130378.app157209.extra.TO_PATH";
    public static final String EXTRA_TIMESTAMP = "com.mivorio.dev130378.app157209.extra.TIMESTAMP";
    public static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev130378.app157209.extra.ACCEPT_HEADER";
    public static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev130378.app157209.extra.UNACCEPTABLE_MIME_TYPES";
    public static final String EXTRA_OVERWRITE = "com.mivorio.dev130378.app157209.extra.OVERWRITE";
    public static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev130378.app157209.extra.PROGRESS_BYTES";
    public static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev130378.app157209.extra.TOTAL_BYTES";
    public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev130378.app157209.extra.ERROR_MESSAGE";

    /**
     * Written by the worker thread and read by onStartCommand on the main thread, hence volatile.
     */
    private volatile String fromUri;
    private volatile long requestTimestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager localBroadcastManager;
    /**
     * Replaced for each download; onStartCommand and onDestroy flag it so the transfer in progress
     * learns of the cancel.
     */
    ProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast helper uses it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals(ACTION_CANCEL)) {
                String rFromUri = intent.getStringExtra(EXTRA_FROM_URI);
                // A timestamp of 0 means none was given.
                long rTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);

                boolean ok = true;
                // The age check runs only when both timestamps are set: a cancel stamped 100
                // against a running request stamped 200 leaves ok false and is ignored, so a stale
                // cancel cannot stop a newer download of the same URI.
                if (rTimestamp != 0 && requestTimestamp != 0) {
                    if (rTimestamp < requestTimestamp) {
                        ok = false;
                    }
                }

                // a cancel request without a URI cancels whatever is running
                if (rFromUri == null || (rFromUri.length() > 0 && rFromUri.equals(fromUri) && ok)) {
                    // An empty URI never matches; a non-empty one must equal the running fromUri
                    // and pass the age check.
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // Reports the running URI rather than the requested one, with the cancel
                    // intent's extras.
                    broadcastCancelled(fromUri, intent);
                    // Stops the service as a whole, not only the current request.
                    stopSelf();
                }
            }
        }
        // Cancel intents still go to the super call and are queued, so the start bookkeeping stays
        // intact; onHandleIntent skips them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A worker still inside downloadFile sees this at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Cancel intents arrive here only because onStartCommand still queued them.
        if (ACTION_CANCEL.equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra(EXTRA_FROM_URI);
        requestTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String toPath = intent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = intent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Existing files are overwritten unless the request says otherwise.
        boolean overwrite = intent.getBooleanExtra(EXTRA_OVERWRITE, true);

        // With either extra missing, an error is broadcast instead, and its fromUri may be null.
        if (fromUri != null && toPath != null) {
            final File file = downloadFile(fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // The cancel flag wins, so a transfer that returned a file after being cancelled is
            // still reported as cancelled. A null file means an error was already broadcast inside
            // downloadFile.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (file != null) {
                broadcastDownloaded(fromUri, file.getAbsolutePath(), intent);
            }
        } else {
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        }
    }

    /**
     * Resolves the target: a toPath that is an existing directory gets a name guessed from the
     * URL, so "/sdcard/Download" with ".../report.pdf" becomes "/sdcard/Download/report.pdf".
     * Returns null after an I/O failure, and throws when no name can be guessed.
     */
    private File downloadFile(String urlSpec, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwrite, final Intent intent) {
        if (urlSpec != null && toPath != null) {
            File file = new File(toPath);
            if (file.isDirectory()) {
                String filename = URLUtil.guessFileName(urlSpec, null, null);
                if (filename != null) {
                    file = new File(file, filename);
                } else {
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
            }

            final String absolutePath = file.getAbsolutePath();

            // No network access and no downloading broadcast happen here, yet the caller still
            // reports the file as downloaded.
            if (!overwrite && file.exists()) {
                return file;
            }

            // A full-mode lock keeps Wi-Fi active during the transfer.
            WifiManager.WifiLock wifiLock = ((WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE))
                    .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
            try {
                if (wifiLock != null) {
                    // Without reference counting, the single release in finally frees the lock
                    // however many acquires ran.
                    wifiLock.setReferenceCounted(false);
                    try {
                        wifiLock.acquire();
                    } catch(UnsupportedOperationException e) {
                        e.printStackTrace();
                    }
                }

                broadcastDownloading(urlSpec, absolutePath, intent);
                // The listener gets a copy of the request intent; it is the object that the cancel
                // paths flag.
                progressListener = new ProgressListener(urlSpec, new Intent(intent));
                try {
                    HttpURLConnection conn = HttpUtils.openConnection(urlSpec, acceptHeader, null, 30000, 60000);
                    if (conn != null) {
                        // The content type is checked only when a list was given. A rejected type
                        // becomes a FileNotFoundException, an IOException, so it takes the same
                        // error path as network failures.
                        if (unacceptableMimeTypes == null || !HttpUtils.hasUnacceptableContentType(conn, unacceptableMimeTypes)) {
                            HttpUtils.downloadToFile(conn, file, progressListener);
                        } else {
                            throw new FileNotFoundException("Unacceptable content-type.");
                        }
                    }
                    return file;
                } catch (IOException e) {
                    e.printStackTrace();
                    // After the error broadcast, control falls through to return null.
                    broadcastError(urlSpec, e.getMessage(), intent);
                }
            } finally {
                // Runs on every exit, exceptions included; isHeld covers a lock whose acquire
                // failed.
                if (wifiLock != null && wifiLock.isHeld()) {
                    wifiLock.release();
                }
            }
        }
        return null;
    }

    /**
     * Like the other helpers, it builds a fresh intent with the default category and copies the
     * request's extras so receivers can correlate. Fields set afterwards override copied ones with
     * the same key.
     */
    private void broadcastDownloading(String urlSpec, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADING);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, urlSpec);
        // The resolved absolute path replaces the requested one; the two differ when a directory
        // was requested.
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastDownloaded(String urlSpec, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_DOWNLOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, urlSpec);
        intent.putExtra(EXTRA_TO_PATH, toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String urlSpec, String message, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, urlSpec);
        intent.putExtra(EXTRA_ERROR_MESSAGE, message);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * urlSpec is the running fromUri, which is null if no download has been handled yet.
     */
    private void broadcastCancelled(String urlSpec, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            // Copies extras through the Intent overload rather than a Bundle.
            intent.putExtras(originalIntent);
        }

        intent.putExtra(EXTRA_FROM_URI, urlSpec);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callback for one download, tying HttpUtils chunk events to progress broadcasts.
     */
    private final class ProgressListener implements HttpUtils.ProgressCallback {
        private String fromUri;
        private long totalBytes;
        private Intent originalIntent;
        boolean cancelled;

        ProgressListener(String fromUri, Intent originalIntent) {
            super();
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public void setTotalBytes(long totalBytes) {
            // Stays 0 until HttpUtils supplies a size.
            this.totalBytes = totalBytes;
        }

        @Override
        public int getChunkSize() {
            // 5% of the total size, but at least 2 MiB
            int value = (int) (totalBytes * 0.05);
            // A 104,857,600-byte total gives 5,242,880, so chunks are 5 MiB; a 10,485,760-byte
            // total gives 524,288, raised to 2 MiB. Totals of 0 or below also yield 2 MiB.
            return Math.max(value, 2097152);
        }

        @Override
        public boolean onProgress(long progressBytes) {
            // Once cancelled, progress broadcasts stop, and the returned true tells HttpUtils of
            // the cancel.
            if (!cancelled) {
                FileDownloader.this.broadcastProgress(fromUri, progressBytes, totalBytes, originalIntent);
            }
            return cancelled;
        }
    }

    /**
     * Adds bytes done and the total to the request's extras.
     */
    private void broadcastProgress(String urlSpec, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PROGRESS);
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }

        intent.putExtra(EXTRA_FROM_URI, urlSpec);
        intent.putExtra(EXTRA_PROGRESS_BYTES, progressBytes);
        intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
        localBroadcastManager.sendBroadcast(intent);
    }
}
