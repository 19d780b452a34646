/*
 * Runs each download on the IntentService worker thread, one at a time. It announces the start,
 * opens an HTTP connection and rejects bad status codes and refused media types. It then streams
 * the body to the target file while reporting progress, and finally announces success or the
 * error. newBroadcast builds every broadcast, so each one carries the source URI and the cache
 * file name a receiver needs to find the map entry. The connection is disconnected in the finally
 * block whichever way the download ends.
 */
package com.belvevia.christmassonginstrumental;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH with an HTTP GET, sending ACCEPT_HEADER as Accept. An HTTP error,
 * or a Content-Type listed in UNACCEPTABLE_MIME_TYPES, is refused. It broadcasts DOWNLOADING,
 * PROGRESS as bytes arrive, then DOWNLOADED with all the extras it was started with, or ERROR with
 * ERROR_MESSAGE. Every broadcast carries FROM_URI and AUDIO_CACHE_FILENAME.
 */
public class FileDownloader extends IntentService {

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fromUri = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.FROM_URI");
        String toPath = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.TO_PATH");
        String cacheFileName = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.AUDIO_CACHE_FILENAME");
        // DOWNLOADING is sent before the connection is tried, so a receiver hears of the start
        // even when the download fails at once.
        Intent downloadingIntent = newBroadcast("DOWNLOADING", fromUri, cacheFileName);
        downloadingIntent.putExtra("com.belvevia.christmassonginstrumental.extra.TO_PATH", toPath);
        broadcast(downloadingIntent);
        HttpURLConnection connection = null;
        try {
            // A malformed URI makes new URL throw MalformedURLException, which is an IOException,
            // so that case also ends as an ERROR broadcast.
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            String accept = intent.getStringExtra("com.belvevia.christmassonginstrumental.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // getResponseCode sends the request, so it must come after setRequestProperty; headers
            // cannot be set once the connection is made.
            int responseCode = connection.getResponseCode();
            // Only 2xx codes pass. For example, 304 or 404 becomes an IOException and is reported
            // as ERROR.
            if (responseCode < 200 || responseCode >= 300) {
                throw new IOException("HTTP " + responseCode + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            // Only the media type counts, not parameters such as the charset.
            String contentType = connection.getContentType();
            // For example, "Text/HTML; charset=UTF-8" gives "text/html". The list is matched
            // exactly, so its entries must be lowercase media types.
            String mimeType = (contentType != null) ? contentType.split(";")[0].trim().toLowerCase() : "";
            ArrayList<String> unacceptable = intent.getStringArrayListExtra("com.belvevia.christmassonginstrumental.extra.UNACCEPTABLE_MIME_TYPES");
            if (unacceptable != null && unacceptable.contains(mimeType)) {
                throw new IOException("Unacceptable content type " + contentType + ": " + fromUri);
            }
            // The value is -1 when the server sends no length, and receivers then get -1 as
            // TOTAL_BYTES.
            long totalBytes = connection.getContentLengthLong();
            long progressBytes = 0;
            InputStream input = connection.getInputStream();
            // Passing false opens the file for overwriting, so a file left from an earlier try is
            // replaced rather than appended to.
            OutputStream output = new FileOutputStream(toPath, false);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                    progressBytes += count;
                    // One broadcast is sent per read. A 1 MiB body read in chunks of at most 8192
                    // bytes therefore sends at least 128 PROGRESS broadcasts, each with the
                    // running total.
                    Intent progressIntent = newBroadcast("PROGRESS", fromUri, cacheFileName);
                    progressIntent.putExtra("com.belvevia.christmassonginstrumental.extra.PROGRESS_BYTES", progressBytes);
                    progressIntent.putExtra("com.belvevia.christmassonginstrumental.extra.TOTAL_BYTES", totalBytes);
                    progressIntent.putExtra("com.belvevia.christmassonginstrumental.extra.TO_PATH", toPath);
                    broadcast(progressIntent);
                }
            } finally {
                // The streams are closed before DOWNLOADED is sent, so a receiver that opens the
                // file finds all the bytes written.
                output.close();
                input.close();
            }
            Intent downloadedIntent = newBroadcast("DOWNLOADED", fromUri, cacheFileName);
            // putExtras copies every extra of the starting intent, so TO_PATH and any caller
            // extras come back. FROM_URI and AUDIO_CACHE_FILENAME are overwritten with the same
            // values.
            downloadedIntent.putExtras(intent);
            broadcast(downloadedIntent);
        } catch (IOException e) {
            Intent errorIntent = newBroadcast("ERROR", fromUri, cacheFileName);
            // e.toString() gives the exception class and its message, such as the HTTP line built
            // above.
            errorIntent.putExtra("com.belvevia.christmassonginstrumental.extra.ERROR_MESSAGE", e.toString());
            broadcast(errorIntent);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    /**
     * Each action is the class prefix plus the name. The default category is added so that intent
     * filters that declare it will match.
     */
    private static Intent newBroadcast(String name, String fromUri, String cacheFileName) {
        Intent intent = new Intent("com.belvevia.christmassonginstrumental.FileDownloader.broadcast." + name);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.belvevia.christmassonginstrumental.extra.FROM_URI", fromUri);
        intent.putExtra("com.belvevia.christmassonginstrumental.extra.AUDIO_CACHE_FILENAME", cacheFileName);
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
