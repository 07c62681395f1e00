/*
 * Downloads files over HTTP in the background, one request at a time, and reports each stage
 * through local broadcasts. onStartCommand runs on the main thread and handles CANCEL requests at
 * once, then queues every intent. onHandleIntent runs the queued intents on the worker thread,
 * reads their extras and calls downloadFile, which sends DOWNLOADING, connects with HttpConnector
 * and lets ProgressListener send PROGRESS. The outcome is broadcast as DOWNLOADED, ERROR or
 * CANCELLED. The cancelled, fromUri, timestamp and listener fields are shared between the two
 * threads, and broadcastManager must be set in onCreate before any broadcast is sent.
 */
package com.selbedex;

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
     * Per-download callback for HttpConnector.download. It sizes the read buffer from the total
     * length and turns each progress report into a PROGRESS broadcast that carries the request's
     * extras. It returns its cancelled flag on every report.
     */
    private final class ProgressListener implements HttpConnector.DownloadCallback {

        private long totalBytes;
        /**
         * Set from the main thread by onStartCommand and onDestroy while the download runs on the
         * worker thread, so it is volatile to make the change visible there.
         */
        volatile boolean cancelled;
        private Intent requestIntent;
        private String fromUri;

        ProgressListener(String fromUri, Intent requestIntent) {
            this.fromUri = fromUri;
            this.requestIntent = requestIntent;
        }

        /**
         * Worked numbers: for a 100 MiB file, 5% is 5,242,880 bytes and wins; for 10 MiB, 5% is
         * 524,288, so 2,097,152 is used. Before setTotalBytes runs, totalBytes is 0 and the result
         * is 2 MiB.
         */
        @Override
        public final int getBufferSize() {
            // at least 2 MiB, or 5% of the total size if that is larger
            return Math.max((int) (totalBytes * .05), 2 * 1024 * 1024);
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            this.totalBytes = totalBytes;
        }

        /**
         * Once cancelled, no broadcast is sent. Otherwise the request's extras are copied first,
         * so a receiver gets back whatever the requester put in, with FROM_URI and the byte counts
         * written on top.
         */
        @Override
        public final boolean onProgress(long progressBytes) {
            if (!cancelled) {
                Intent progress = new Intent();
                progress.setAction("com.selbedex.FileDownloader.broadcast.PROGRESS");
                progress.addCategory(Intent.CATEGORY_DEFAULT);
                if (requestIntent != null) {
                    progress.putExtras(requestIntent.getExtras());
                }
                progress.putExtra("com.selbedex.extra.FROM_URI", fromUri);
                progress.putExtra("com.selbedex.extra.PROGRESS_BYTES", progressBytes);
                progress.putExtra("com.selbedex.extra.TOTAL_BYTES", totalBytes);
                broadcastManager.sendBroadcast(progress);
            }

            // The current cancel state goes back to the caller on every progress call, whether or
            // not a broadcast was sent.
            return cancelled;
        }

    }

    /**
     * Job state shared with onStartCommand: cancelled marks the current job as cancelled, while
     * fromUri and timestamp identify the running job so a CANCEL request can be matched against
     * it.
     */
    private volatile boolean cancelled;
    private volatile String fromUri;
    private volatile long timestamp;
    /**
     * Listener of the running download, replaced at the start of each download and kept here so a
     * cancel from onStartCommand or onDestroy can reach it.
     */
    ProgressListener listener;
    LocalBroadcastManager broadcastManager;

    public FileDownloader() {
        super("FileDownloader");
    }

    // Downloads a file from a URL to the given location on the device.
    private File downloadFile(String fromUri, String toPath, String acceptHeader, Collection<String> unacceptableTypes, boolean overwriteExisting, Intent requestIntent) {
        // Returns null when either argument is null or on any IOException, after an ERROR
        // broadcast. It returns the existing file when overwriting is off. Otherwise it returns
        // the target File once HttpConnector.download has returned.
        if (fromUri == null || toPath == null) {
            return null;
        }

        // the file path we will use to store the file
        File file = new File(toPath);
        String toFileName = null;
        // if the toPath is a directory, we read the file name from the fromUri
        if (file.isDirectory()) {
            // With no content disposition or MIME type, guessFileName works from the URL path,
            // e.g. a URL ending in /docs/report.pdf saved to a directory becomes dir/report.pdf.
            toFileName = URLUtil.guessFileName(fromUri, null, null);
            if (toFileName == null) {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
            file = new File(file, toFileName);
        }

        // if we should not overwrite when file exists
        if (!overwriteExisting && file.exists()) {
            // keep the existing file
            return file;
        }

        // A full Wi-Fi lock keeps the radio on during the transfer; when the system returns no
        // WifiManager, the download runs without one.
        WifiManager.WifiLock wifiLock = null;
        // keep the wifi radio awake while downloading
        WifiManager wifi = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi != null) {
            wifiLock = wifi.createWifiLock(WifiManager.WIFI_MODE_FULL, "Andromo-FileDownloader");
        }
        if (wifiLock != null) {
            // Not reference-counted, so a single release frees the lock however often acquire ran.
            wifiLock.setReferenceCounted(false);
            // A device that refuses the lock only logs the exception, and the download continues
            // without it.
            try {
                wifiLock.acquire();
            } catch (UnsupportedOperationException uoe) {
                // acquiring the lock is not supported
                uoe.printStackTrace();
            }
        }

        // Everything from the first broadcast to the transfer sits inside the try, so the finally
        // block releases the Wi-Fi lock on every exit, including the error return.
        try {
            // tell everybody that we started:
            Intent downloading = new Intent();
            downloading.setAction("com.selbedex.FileDownloader.broadcast.DOWNLOADING");
            downloading.addCategory(Intent.CATEGORY_DEFAULT);
            if (requestIntent != null) {
                downloading.putExtras(requestIntent.getExtras());
            }
            downloading.putExtra("com.selbedex.extra.FROM_URI", fromUri);
            // TO_PATH is the resolved absolute path, so when a directory was given it already
            // includes the guessed file name.
            downloading.putExtra("com.selbedex.extra.TO_PATH", file.getAbsolutePath());
            broadcastManager.sendBroadcast(downloading);

            // The listener gets a copy of the request intent. Storing it in the field lets a
            // cancel on the main thread set its flag during the transfer.
            listener = new ProgressListener(fromUri, new Intent(requestIntent));
            if (fromUri == null) {
                throw new IllegalArgumentException("spec cannot be null");
            }
            HttpURLConnection connection = HttpConnector.connect(
                    fromUri,
                    acceptHeader,
                    null,
                    30000, // timeout: 30 seconds
                    60000); // timeout: 1 minute
            if (connection != null) {
                // Only checked when a list of rejected MIME types was passed. The
                // FileNotFoundException thrown here is an IOException, so the catch below turns it
                // into an ERROR broadcast with that message and a null result.
                if (unacceptableTypes != null && HttpConnector.isUnacceptableType(connection, unacceptableTypes)) {
                    // the content-type is not allowed, bail out
                    connection.disconnect();
                    throw new FileNotFoundException("Unacceptable content-type.");
                }
                HttpConnector.download(connection, file, listener);
            }
        } catch (IOException ioe) {
            ioe.printStackTrace();
            broadcastError(fromUri, ioe.getMessage(), requestIntent);
            return null;
        } finally {
            // isHeld guards against releasing a lock whose acquire failed above.
            if (wifiLock != null && wifiLock.isHeld()) {
                wifiLock.release();
            }
        }

        // done successfully:
        return file;
    }

    /**
     * ERROR broadcast carrying the request's extras plus FROM_URI and the message; fromUri may be
     * null when the request lacked one.
     */
    private void broadcastError(String fromUri, String errorMessage, Intent requestIntent) {
        Intent error = new Intent();
        error.setAction("com.selbedex.FileDownloader.broadcast.ERROR");
        error.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            error.putExtras(requestIntent.getExtras());
        }
        error.putExtra("com.selbedex.extra.FROM_URI", fromUri);
        error.putExtra("com.selbedex.extra.ERROR_MESSAGE", errorMessage);
        broadcastManager.sendBroadcast(error);
    }

    /**
     * CANCELLED broadcast, built like the error one but without a message.
     */
    private void broadcastCancelled(String fromUri, Intent requestIntent) {
        Intent cancelledIntent = new Intent();
        cancelledIntent.setAction("com.selbedex.FileDownloader.broadcast.CANCELLED");
        cancelledIntent.addCategory(Intent.CATEGORY_DEFAULT);
        if (requestIntent != null) {
            cancelledIntent.putExtras(requestIntent.getExtras());
        }
        cancelledIntent.putExtra("com.selbedex.extra.FROM_URI", fromUri);
        broadcastManager.sendBroadcast(cancelledIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Set before any intent is handled, since every broadcast helper and the listener send
        // through it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Marks the job cancelled and flags the live listener, so a download still running when
        // the service is destroyed sees the cancel on its next progress report.
        cancelled = true;
        if (listener != null) {
            listener.cancelled = true;
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // a cancel was handled in onStartCommand: it is no download
        if ("com.selbedex.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // read parameters and perform the download task; a cancel of an earlier job is over
        cancelled = false;
        // fromUri and timestamp are published to the fields so onStartCommand can match later
        // CANCEL requests against this job.
        fromUri = intent.getStringExtra("com.selbedex.extra.FROM_URI");
        timestamp = intent.getLongExtra("com.selbedex.extra.TIMESTAMP", 0L);
        String toPath = intent.getStringExtra("com.selbedex.extra.TO_PATH");
        String acceptHeader = intent.getStringExtra("com.selbedex.extra.ACCEPT_HEADER");
        ArrayList<String> unacceptableTypes = intent.getStringArrayListExtra("com.selbedex.extra.UNACCEPTABLE_MIME_TYPES");
        // OVERWRITE defaults to true when absent, so an existing file is replaced unless the
        // requester asks otherwise.
        boolean overwriteExisting = intent.getBooleanExtra("com.selbedex.extra.OVERWRITE",true);

        // do the work:
        if (fromUri == null || toPath == null) {
            // missing parameters, inform
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), intent);
        } else {
            File downloaded = downloadFile(fromUri, toPath, acceptHeader, unacceptableTypes, overwriteExisting, intent);
            // A cancel wins over the result: CANCELLED is sent even when downloadFile returned a
            // file. A null result with no cancel sends nothing here, because downloadFile
            // broadcast the error before returning null.
            if (cancelled) {
                broadcastCancelled(fromUri, intent);
            } else if (downloaded != null) {
                Intent downloadedIntent = new Intent();
                downloadedIntent.setAction("com.selbedex.FileDownloader.broadcast.DOWNLOADED");
                downloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    downloadedIntent.putExtras(intent.getExtras());
                }
                downloadedIntent.putExtra("com.selbedex.extra.FROM_URI", fromUri);
                downloadedIntent.putExtra("com.selbedex.extra.TO_PATH", downloaded.getAbsolutePath());
                broadcastManager.sendBroadcast(downloadedIntent);
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start, so a CANCEL takes effect at once instead of
        // waiting in the worker queue behind the job it targets.
        if (intent != null) {
            final String action = intent.getAction();
            if (action != null && action.equals("com.selbedex.FileDownloader.action.CANCEL")) {
                // A missing FROM_URI cancels whatever job is current. A given one must be
                // non-empty and equal to the running job's URI, and the timestamp check below must
                // pass too.
                final String fromUri = intent.getStringExtra("com.selbedex.extra.FROM_URI");
                // A zero timestamp on either side skips the check; otherwise the cancel must be no
                // older than the running job. Example: a job stamped 1000 is not matched by a
                // cancel stamped 900, but is matched by 1000 or 1200.
                long when = intent.getLongExtra("com.selbedex.extra.TIMESTAMP", 0L);
                // if timestamps are given, check it to match:
                boolean timestampsMatch = (when == 0L || this.timestamp == 0L || when >= this.timestamp);

                // if a filter is given:
                if (fromUri == null || (fromUri.length() > 0 && this.fromUri != null && this.fromUri.equals(fromUri) && timestampsMatch)) {
                    // by default we cancel when we have no filter
                    cancelled = true;
                    if (listener != null) {
                        // tell the listener to stop the running transfer
                        listener.cancelled = true;
                    }
                    // The broadcast names the running job's URI rather than the filter, and it
                    // carries the cancel intent's extras.
                    broadcastCancelled(this.fromUri, intent);
                    // The service is not stopped here: the downloads queued after this one still
                    // run, and the IntentService stops itself once its queue is empty.
                }
            }
        }

        // The CANCEL intent is still queued, and onHandleIntent drops it when it reaches the
        // worker.
        return super.onStartCommand(intent, flags, startId);
    }
}
