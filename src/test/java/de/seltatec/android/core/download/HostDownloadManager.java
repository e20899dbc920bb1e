/*
 * Plays the part of the system's download service for the tests: it reads the request that
 * Robolectric recorded, downloads its URL over HTTP with the request's headers and writes the body
 * to the request's destination. It then sets the final status and sends the completion broadcast.
 * finish idles the main looper before returning, so the app's receivers have already run.
 */
package de.seltatec.android.core.download;

import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.util.Pair;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDownloadManager;

/**
 * Test helper, not a test: the host's part of a download. Robolectric's DownloadManager only
 * records requests; finish(id) fetches the request's URL (with its headers) to its destination,
 * marks it successful (HTTP 200) or failed and sends ACTION_DOWNLOAD_COMPLETE, as the system does.
 * Create it before the app enqueues: the system numbers downloads from 1, Robolectric from 0,
 * which is every Book's unset downloadId, so the constructor uses up id 0.
 */
public class HostDownloadManager {

    private final Context context = RuntimeEnvironment.getApplication();
    private final DownloadManager downloadManager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);

    public HostDownloadManager() {
        // A throwaway request is queued and removed again, so id 0 is used up before the app
        // queues anything.
        downloadManager.remove(downloadManager.enqueue(new DownloadManager.Request(Uri.parse("http://127.0.0.1/"))));
    }

    public DownloadManager.Request getRequest(long id) {
        return shadowOf(downloadManager).getRequest(id);
    }

    /** Returns the DownloadManager status it set. */
    public int finish(long id) {
        ShadowDownloadManager.ShadowRequest request = shadowOf(getRequest(id));
        // The status stays failed unless the server answers 200 and the file is written.
        int status = DownloadManager.STATUS_FAILED;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(request.getUri().toString()).openConnection();
            // The request's headers are sent along, as the app set them.
            for (Pair<String, String> header : request.getRequestHeaders()) {
                connection.setRequestProperty(header.first, header.second);
            }
            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // The destination URI's path is taken as a local file path.
                File target = new File(request.getDestination().getPath());
                // Missing parent folders are created so the copy can write the file.
                target.getParentFile().mkdirs();
                try (InputStream in = connection.getInputStream()) {
                    // Total and downloaded sizes are both set to the bytes copied, so the download
                    // counts as complete.
                    long size = Files.copy(in, target.toPath(), StandardCopyOption.REPLACE_EXISTING);
                    request.setTotalSize(size);
                    request.setBytesSoFar(size);
                }
                status = DownloadManager.STATUS_SUCCESSFUL;
            }
            connection.disconnect();
        } catch (IOException e) {
            // unreachable server: the download fails
        }
        // The status is set, and the broadcast sent, whether the download succeeded or failed.
        request.setStatus(status);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        // Idling here lets the app's completion receivers run before finish returns.
        shadowOf(Looper.getMainLooper()).idle();
        return status;
    }
}
