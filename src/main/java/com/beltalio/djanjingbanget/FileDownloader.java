/*
 * Handles download requests sent as intents on the IntentService worker thread, one after another
 * in arrival order. A cancel intent is seen twice. First, onStartCommand runs on the main thread
 * and adds its URI to the shared synchronized set at once. Later, onHandleIntent removes the URI
 * when the cancel reaches its own turn. Between those two moments, any request for that URI is
 * answered CANCELLED, and a running copy loop stops after its current buffer. Each reply is a
 * local broadcast named by the BROADCAST prefix plus a status word.
 */
package com.beltalio.djanjingbanget;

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
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Downloads FROM_URI to TO_PATH, one request at a time, and reports each step with a local
 * broadcast that carries back the request's extras.
 */
@SuppressWarnings("deprecation")
public class FileDownloader extends IntentService {

    private static final String ACTION_CANCEL = "com.beltalio.djanjingbanget.FileDownloader.action.CANCEL";
    /**
     * Broadcast actions are this prefix plus DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED or
     * ERROR, so receivers must register these exact strings.
     */
    private static final String BROADCAST = "com.beltalio.djanjingbanget.FileDownloader.broadcast.";
    private static final String EXTRA = "com.beltalio.djanjingbanget.extra.";

    // URIs whose cancel came in but did not reach its turn in the queue yet
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A cancel is noted here, on arrival, so it reaches the download that is queued or running
     * before it. Its own turn in the queue clears the note, so a later download of the URI runs.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is passed on to the superclass without noting a cancel.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled.add(intent.getStringExtra(EXTRA + "FROM_URI"));
        }

        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fromUri = intent.getStringExtra(EXTRA + "FROM_URI");

        if (ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled.remove(fromUri);
            return;
        }

        // A cancel noted before this request's turn skips it without opening a connection.
        if (this.cancelled.contains(fromUri)) {
            send(reply(intent, "CANCELLED"));
            return;
        }

        File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));

        // Without OVERWRITE a file already there is kept as the download
        if (file.exists() && !intent.getBooleanExtra(EXTRA + "OVERWRITE", false)) {
            send(reply(intent, "DOWNLOADED"));
            return;
        }

        send(reply(intent, "DOWNLOADING"));

        HttpURLConnection connection = null;

        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();

            String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");

            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }

            // Any code other than 200, such as 206 or 304, ends the request with ERROR and writes
            // no file.
            int code = connection.getResponseCode();

            if (code != HttpURLConnection.HTTP_OK) {
                sendError(intent, "HTTP " + code + " " + connection.getResponseMessage());
                return;
            }

            String type = connection.getContentType();
            // Parameters after ';' are dropped and the rest is lower-cased, so "Audio/MPEG;
            // charset=x" is matched as "audio/mpeg". A missing header gives "", which matches only
            // if the list holds "".
            String mimeType = type != null ?
                type.split(";")[0].trim().toLowerCase(Locale.ROOT) : "";
            List<String> unacceptable = intent.getStringArrayListExtra(
                EXTRA + "UNACCEPTABLE_MIME_TYPES"
            );

            if (unacceptable != null && unacceptable.contains(mimeType)) {
                sendError(intent, "Unacceptable MIME type " + mimeType + " for " + fromUri);
                return;
            }

            // This is -1 when the server sends no length, and it is passed on unchanged as
            // TOTAL_BYTES.
            long total = connection.getContentLength();
            long progress = 0;
            byte[] buffer = new byte[8192];
            int count;

            try (InputStream in = connection.getInputStream();
                    OutputStream out = new FileOutputStream(file)) {
                // The cancel check runs before each read, so a cancel stops the copy within one
                // 8192-byte buffer. Each buffer written sends one PROGRESS broadcast with the
                // running byte count, e.g. 8192, then 16384.
                while (!this.cancelled.contains(fromUri) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    progress += count;

                    send(
                        reply(intent, "PROGRESS")
                            .putExtra(EXTRA + "PROGRESS_BYTES", progress)
                            .putExtra(EXTRA + "TOTAL_BYTES", total)
                    );
                }
            }

            // A partial file from a cancelled copy is deleted so that the existence check above
            // does not later treat it as a finished download.
            if (this.cancelled.contains(fromUri)) {
                file.delete();
                send(reply(intent, "CANCELLED"));
            }
            else {
                send(reply(intent, "DOWNLOADED"));
            }
        }
        catch (IOException ex) {
            // This also deletes whatever part was written before the failure. The error message is
            // the exception's toString.
            file.delete();
            sendError(intent, ex.toString());
        }
        finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    // A broadcast with all the request's extras
    private static Intent reply(Intent request, String name) {
        // putExtras copies every request extra, FROM_URI included, so a receiver can tell which
        // request the broadcast is about. The default category lets filters that name it match.
        return new Intent(BROADCAST + name)
            .addCategory(Intent.CATEGORY_DEFAULT)
            .putExtras(request);
    }

    private void sendError(Intent request, String message) {
        send(reply(request, "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
