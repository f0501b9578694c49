/*
 * Downloads one requested URL at a time on the IntentService worker thread and reports each stage
 * as a local broadcast: downloading, progress, downloaded, error or cancelled. A cancel intent is
 * handled at once in onStartCommand on the main thread, and onDestroy does the same work. Both set
 * the volatile cancelled flags that onHandleIntent and the running DownloadProgressListener read.
 * The listener hands its flag back to DownloadUtils.download on each progress callback. Every
 * broadcast carries the extras of the intent that caused it, so receivers can tell requests apart.
 */
package com.mivorio.dev405493.app925706;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Describe the download in progress; onStartCommand reads them on the main thread to decide
     * whether a cancel applies, hence volatile.
     */
    private volatile String fromUri;
    private volatile long timestamp;
    private volatile boolean cancelled;
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download and reached from the main thread so a cancel can stop the
     * transfer already running.
     */
    volatile DownloadProgressListener progressListener;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel request was handled in onStartCommand; it is no download.
        if ("com.mivorio.dev405493.app925706.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        fromUri = intent.getStringExtra("com.mivorio.dev405493.app925706.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.mivorio.dev405493.app925706.extra.TIMESTAMP", 0);
        String toPath = intent.getStringExtra("com.mivorio.dev405493.app925706.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.mivorio.dev405493.app925706.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableMimeTypes = intent.getStringArrayListExtra("com.mivorio.dev405493.app925706.extra.UNACCEPTABLE_MIME_TYPES");
        // Without the extra, an existing target file is replaced.
        boolean overwrite = intent.getBooleanExtra("com.mivorio.dev405493.app925706.extra.OVERWRITE", true);
        if (fromUri == null || toPath == null) {
            sendErrorBroadcast(
                    fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File target = downloadFile(
                    fromUri, toPath, acceptHeader, unacceptableMimeTypes, overwrite, intent);
            // Checked first, so a transfer stopped partway reports cancelled and not downloaded; a
            // null target means downloadFile has already broadcast an error.
            if (cancelled) {
                sendCancelledBroadcast(fromUri, intent);
            } else if (target != null) {
                sendCompleteBroadcast(fromUri, target.getAbsolutePath(), intent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null
                    && action.equals("com.mivorio.dev405493.app925706.FileDownloader.action.CANCEL")) {
                String cancelFromUri = intent.getStringExtra("com.mivorio.dev405493.app925706.extra.FROM_URI");
                long cancelTimestamp = intent.getLongExtra("com.mivorio.dev405493.app925706.extra.TIMESTAMP", 0);
                // A cancel request older than the current download is ignored.
                boolean needCancel = cancelTimestamp == 0 || timestamp == 0 || !(cancelTimestamp < timestamp);
                // A null URI cancels whatever is running, an empty one cancels nothing, and
                // otherwise the URI must match the current download.
                if (cancelFromUri == null || (cancelFromUri.length() > 0 && cancelFromUri.equals(fromUri) && needCancel)) {
                    cancelled = true;
                    if (progressListener != null) {
                        progressListener.cancelled = true;
                    }
                    // This broadcast carries the cancel intent's extras.
                    sendCancelledBroadcast(fromUri, intent);
                    // Ending the service runs onDestroy, which sets the same flags again.
                    stopSelf();
                }
            }
        }
        // The cancel intent is still queued for onHandleIntent, which skips cancel actions.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every send method uses it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A transfer still running on the worker thread sees this at its next progress callback.
        cancelled = true;
        if (progressListener != null) {
            progressListener.cancelled = true;
        }
        super.onDestroy();
    }

    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableMimeTypes,
            boolean overwrite, Intent originalIntent) {
        File target = null;
        if (fromUri != null && toPath != null) {
            File targetPath = new File(toPath);
            String targetFilename = null;
            target = targetPath;
            // For a directory the name is guessed from the URL alone, with no content disposition
            // or MIME type, e.g. a URL ending in /report.pdf gives report.pdf.
            if (target.isDirectory()) {
                targetFilename = URLUtil.guessFileName(fromUri, null, null);
                if (targetFilename == null) {
                    // This exception is caught neither here nor in onHandleIntent, so no broadcast
                    // is sent for it.
                    throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
                }
                targetPath = new File(target, targetFilename);
                target = targetPath;
            }
            // When the file exists and overwrite is false nothing is fetched, yet the existing
            // file is returned and reported as downloaded.
            if (overwrite || !target.exists()) {
                WifiManager.WifiLock wifiLock = ((WifiManager)getApplicationContext()
                        .getSystemService(Context.WIFI_SERVICE))
                        .createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
                try {
                    if (wifiLock != null) {
                        // Not reference counted, so a single release frees the lock however often
                        // it was acquired.
                        wifiLock.setReferenceCounted(false);
                        try {
                            wifiLock.acquire();

                        } catch (UnsupportedOperationException e) {
                            e.printStackTrace();
                        }
                    }
                    sendDownloadingBroadcast(fromUri, targetPath.getAbsolutePath(), originalIntent);
                    // Stored in the field before the transfer starts so a cancel arriving
                    // meanwhile can reach it; it gets a copy of the request intent for its
                    // progress broadcasts.
                    progressListener = new DownloadProgressListener(fromUri, new Intent(originalIntent));
                    DownloadUtils.download(
                            fromUri, targetPath, acceptHeader,
                            unacceptableMimeTypes, progressListener);
                } catch (IOException e) {
                    e.printStackTrace();
                    sendErrorBroadcast(fromUri, e.getMessage(), originalIntent);
                    target = null;
                } finally {
                    // Runs on every exit, including unchecked exceptions from the download.
                    if (wifiLock != null) {
                        if (wifiLock.isHeld()) {
                            wifiLock.release();
                        }
                    }
                }
            }
        }
        return target;
    }

    /**
     * Like the other send methods, copies the request's extras first, then writes the URI and
     * stage values so they override any same-named request extras.
     */
    private void sendProgressBroadcast(
            String fromUri, long progressBytes, long totalBytes, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev405493.app925706.FileDownloader.broadcast.PROGRESS");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev405493.app925706.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev405493.app925706.extra.PROGRESS_BYTES", progressBytes);
        intent.putExtra("com.mivorio.dev405493.app925706.extra.TOTAL_BYTES", totalBytes);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCompleteBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev405493.app925706.FileDownloader.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev405493.app925706.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev405493.app925706.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendDownloadingBroadcast(String fromUri, String toPath, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev405493.app925706.FileDownloader.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev405493.app925706.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev405493.app925706.extra.TO_PATH", toPath);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendErrorBroadcast(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev405493.app925706.FileDownloader.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev405493.app925706.extra.FROM_URI", fromUri);
        intent.putExtra("com.mivorio.dev405493.app925706.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    private void sendCancelledBroadcast(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction("com.mivorio.dev405493.app925706.FileDownloader.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null) {
            intent.putExtras(originalIntent.getExtras());
        }
        intent.putExtra("com.mivorio.dev405493.app925706.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Turns DownloadUtils callbacks into progress broadcasts and answers each callback with
     * whether the download has been cancelled.
     */
    private final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        private String fromUri;
        volatile boolean cancelled;
        private Intent originalIntent;
        /**
         * Stays 0 until setTotalBytes is called, so earlier progress broadcasts report a total of
         * 0.
         */
        private long totalBytes;

        DownloadProgressListener(String fromUri, Intent originalIntent) {
            this.fromUri = fromUri;
            this.originalIntent = originalIntent;
        }

        @Override
        public final boolean onProgress(long bytes) {
            if (!cancelled) {
                sendProgressBroadcast(fromUri, bytes, totalBytes, originalIntent);
            }
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        @Override
        public final int computeChunkSize() {
            // 5% of the total size, but never less than 2 MiB
            return Math.max((int)(totalBytes * 0.05), 2 * 1024 * 1024);
        }
    }
}
