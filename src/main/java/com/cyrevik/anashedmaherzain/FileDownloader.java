/*
 * Downloads files over HTTP on the IntentService worker thread, one queued request at a time, and
 * reports each step as a local broadcast. onStartCommand runs on the main thread before a request
 * is queued and writes cancel times into the static cancelTimes map. The worker reads that map
 * before connecting, after every buffer it copies and once more after the copy. Data goes from the
 * connection into a ".part" file that is renamed onto TO_PATH only when complete. Every broadcast
 * is a copy of the request intent, so receivers get the request's own extras back.
 */
package com.cyrevik.anashedmaherzain;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI to TO_PATH over HTTP, one request after another. It broadcasts DOWNLOADING,
 * PROGRESS, DOWNLOADED, CANCELLED and ERROR, each with the extras of the request. CANCEL
 * (FROM_URI, TIMESTAMP) stops the download of that uri asked for before TIMESTAMP, running or
 * waiting.
 */
public class FileDownloader extends IntentService {
    /**
     * Cancel intents still reach the worker queue through super.onStartCommand; onHandleIntent
     * ignores them there.
     */
    private static final String CANCEL = "com.cyrevik.anashedmaherzain.FileDownloader.action.CANCEL";
    /**
     * Minimum gap between PROGRESS broadcasts, so a fast download sends about two per second at
     * most.
     */
    private static final long PROGRESS_INTERVAL_MS = 500;
    /** The time of the last cancel of each uri. */
    private static final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    /**
     * The name is given to the IntentService worker thread.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Runs on the main thread while the worker may be copying, so the map it writes to is a
     * ConcurrentHashMap.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel takes effect at once, while the worker is still busy with what it cancels.
        if (intent != null && CANCEL.equals(intent.getAction())) {
            String uri = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FROM_URI");
            // With no TIMESTAMP the cancel time is now, so it covers every request of that uri
            // made up to this moment; a later cancel replaces the earlier time.
            if (uri != null) cancelTimes.put(uri, intent.getLongExtra(
                    "com.cyrevik.anashedmaherzain.extra.TIMESTAMP", System.currentTimeMillis()));
        }
        // The superclass queues the intent for onHandleIntent, cancel intents included.
        return super.onStartCommand(intent, flags, startId);
    }

    /** Whether a cancel of the request's uri came after the request. */
    private static boolean isCancelled(Intent request) {
        // Example: a request stamped 1000 and a cancel at 1200 give cancelled; a request stamped
        // 1500 is not, since 1200 < 1500. Equal times count as cancelled, and a request with no
        // TIMESTAMP reads 0, so any recorded cancel of its uri applies.
        Long cancelTime = cancelTimes.get(request.getStringExtra("com.cyrevik.anashedmaherzain.extra.FROM_URI"));
        return cancelTime != null
                && cancelTime >= request.getLongExtra("com.cyrevik.anashedmaherzain.extra.TIMESTAMP", 0);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A cancel has already been recorded in onStartCommand and has nothing left to do.
        if (CANCEL.equals(intent.getAction())) return;
        String fromUri = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.TO_PATH");
        File target = new File(toPath);
        // Data goes to a sibling file first, so the target path only ever holds a complete
        // download.
        File part = new File(toPath + ".part");
        HttpURLConnection connection = null;
        try {
            // A request cancelled while it waited in the queue is dropped before any connection is
            // made.
            if (isCancelled(intent)) {
                this.broadcast(intent, "CANCELLED");
                return;
            }
            // An existing target is left alone and reported DOWNLOADED with no network use unless
            // OVERWRITE is set.
            if (!target.exists() || intent.getBooleanExtra("com.cyrevik.anashedmaherzain.extra.OVERWRITE", false)) {
                connection = (HttpURLConnection) new URL(fromUri).openConnection();
                String accept = intent.getStringExtra("com.cyrevik.anashedmaherzain.extra.ACCEPT_HEADER");
                if (accept != null) connection.setRequestProperty("Accept", accept);
                // Any status other than 200 becomes an ERROR broadcast carrying the code and
                // message.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK)
                    throw new IOException(connection.getResponseCode() + " " + connection.getResponseMessage());
                String type = connection.getContentType();
                ArrayList<String> refused = intent.getStringArrayListExtra(
                        "com.cyrevik.anashedmaherzain.extra.UNACCEPTABLE_MIME_TYPES");
                // Only the media type before ';' is compared, trimmed and lowercased: "Text/HTML;
                // charset=UTF-8" checks "text/html". Refused entries must be lowercase to match.
                if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase()))
                    throw new IOException(fromUri + ": " + type);
                this.broadcast(intent, "DOWNLOADING");
                // False means a cancel arrived during the copy; the partial file is removed and
                // CANCELLED is sent instead of ERROR.
                if (!this.copy(intent, connection, part)) {
                    part.delete();
                    this.broadcast(intent, "CANCELLED");
                    return;
                }
                // The old target is removed first because File.renameTo onto an existing file
                // depends on the platform.
                if (target.exists()) target.delete();
                if (!part.renameTo(target)) throw new IOException(toPath);
            }
            this.broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // Every IOException, a failed rename included, removes the partial file and sends
            // ERROR with the exception text.
            part.delete();
            Intent error = this.broadcastIntent(intent, "ERROR");
            error.putExtra("com.cyrevik.anashedmaherzain.extra.ERROR_MESSAGE", e.toString());
            LocalBroadcastManager.getInstance(this).sendBroadcast(error);
        } finally {
            // connection stays null when the request was cancelled or the target already existed.
            if (connection != null) connection.disconnect();
        }
    }

    /** Copies the response into the file; false when the download is cancelled meanwhile. */
    private boolean copy(Intent request, HttpURLConnection connection, File file) throws IOException {
        // -1 when the server sends no length; it is passed on as is in TOTAL_BYTES.
        long total = connection.getContentLengthLong();
        long done = 0;
        long lastProgress = 0;
        // Creates the target's directories before the output stream opens the file.
        file.getParentFile().mkdirs();
        try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
            byte[] buffer = new byte[8192];
            for (int read; (read = in.read(buffer)) >= 0; ) {
                // Checked once per read of up to 8192 bytes, so a cancel stops the copy within one
                // buffer.
                if (isCancelled(request)) return false;
                out.write(buffer, 0, read);
                done += read;
                // lastProgress starts at 0, so the first buffer always sends a PROGRESS broadcast.
                if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MS) {
                    lastProgress = System.currentTimeMillis();
                    Intent progress = this.broadcastIntent(request, "PROGRESS");
                    progress.putExtra("com.cyrevik.anashedmaherzain.extra.PROGRESS_BYTES", done);
                    progress.putExtra("com.cyrevik.anashedmaherzain.extra.TOTAL_BYTES", total);
                    LocalBroadcastManager.getInstance(this).sendBroadcast(progress);
                }
            }
        }
        // A cancel that arrives after the last buffer still counts, so that download is not
        // renamed into place.
        return !isCancelled(request);
    }

    /**
     * Copies the request so its extras go back to receivers; the component is cleared so the
     * intent is matched by action and category, not sent to this service.
     */
    private Intent broadcastIntent(Intent request, String name) {
        Intent intent = new Intent(request);
        intent.setComponent(null);
        intent.setAction("com.cyrevik.anashedmaherzain.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        return intent;
    }

    private void broadcast(Intent request, String name) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(this.broadcastIntent(request, name));
    }
}
