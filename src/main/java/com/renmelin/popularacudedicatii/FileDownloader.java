package com.renmelin.popularacudedicatii;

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
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads one file at a time over HTTP into the TO_PATH it is given, and tells AudioCacheService how it goes with
 * local broadcasts (DOWNLOADING, PROGRESS, DOWNLOADED, CANCELLED, ERROR), each carrying the request's extras. A
 * response of a type among UNACCEPTABLE_MIME_TYPES is refused before anything is written, and the body goes to a
 * ".part" file first, so a file at TO_PATH is always whole; without OVERWRITE such a file is kept and reported as
 * downloaded. CANCEL stops the downloads of an address that were asked for before it.
 */
public class FileDownloader extends IntentService {
    private static final String PREFIX = "com.renmelin.popularacudedicatii.";
    private static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    private static final String BROADCAST_PREFIX = PREFIX + "FileDownloader.broadcast.";
    private static final String EXTRA_FROM_URI = PREFIX + "extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = PREFIX + "extra.TIMESTAMP";
    /** PROGRESS goes out at most this often (the first at once), as each one redraws the service's notification. */
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /** When each address was last cancelled: a download asked for before that time is dropped. */
    private final Map<String, Long> cancelTimes = new ConcurrentHashMap<>();

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel is noted at once, so that the download running on the worker thread sees it; the intent still
        // joins the queue, so that the service stops only once its queue is done.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction()) && intent.hasExtra(EXTRA_FROM_URI)) {
            long now = System.currentTimeMillis();
            // A cancel without a timestamp uses now, so it drops every download of that address
            // asked for up to this moment. A later cancel replaces the earlier time.
            cancelTimes.put(intent.getStringExtra(EXTRA_FROM_URI), intent.getLongExtra(EXTRA_TIMESTAMP, now));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private boolean isCancelled(Intent request) {
        Long cancelTime = cancelTimes.get(request.getStringExtra(EXTRA_FROM_URI));
        // A request without a timestamp counts as 0, so any cancel of its address drops it. The >=
        // also drops a request made at the very millisecond of the cancel.
        return cancelTime != null && cancelTime >= request.getLongExtra(EXTRA_TIMESTAMP, 0);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        // The cancel was already recorded in onStartCommand; here it only uses up its place in the
        // queue.
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        File target = new File(request.getStringExtra(PREFIX + "extra.TO_PATH"));
        // The ".part" file sits beside the target, so the final renameTo stays within one
        // directory.
        File part = new File(target.getPath() + ".part");
        // Checked before the existence test, so a cancelled request reports CANCELLED even when
        // the file is already there.
        if (isCancelled(request)) {
            send(reply("CANCELLED", request));
            return;
        }
        if (!request.getBooleanExtra(PREFIX + "extra.OVERWRITE", false) && target.exists()) {
            send(reply("DOWNLOADED", request));
            return;
        }
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(request.getStringExtra(EXTRA_FROM_URI)).openConnection();
            // These limit the connect and each stalled read, not the whole download.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(30000);
            String accept = request.getStringExtra(PREFIX + "extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Only 2xx passes; any other code, including a redirect that was not followed, ends as
            // ERROR.
            if (code / 100 != 2) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage());
            }
            String type = connection.getContentType() != null ? connection.getContentType() : "";
            // For example, "Audio/MPEG; charset=x" becomes "audio/mpeg", so the listed types must
            // be lower case with no parameters.
            type = type.split(";")[0].trim().toLowerCase(Locale.US);
            List<String> refused = request.getStringArrayListExtra(PREFIX + "extra.UNACCEPTABLE_MIME_TYPES");
            if (refused != null && refused.contains(type)) {
                throw new IOException("Refused content type " + type);
            }
            send(reply("DOWNLOADING", request));
            // This is -1 when the server gives no length, so receivers may get -1 as TOTAL_BYTES.
            long total = connection.getContentLength();
            long done = 0;
            // Starting at 0 lets the first PROGRESS go out after the first chunk.
            long lastProgress = 0;
            boolean cancelled = false;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                // read() returns -1 at the end of the body.
                for (int n; (n = in.read(buffer)) > 0; ) {
                    // Checked once per chunk of up to 8 KB, before writing it, so the chunk read
                    // when the cancel is seen never reaches the file.
                    if (isCancelled(request)) {
                        cancelled = true;
                        break;
                    }
                    out.write(buffer, 0, n);
                    done += n;
                    if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS) {
                        lastProgress = System.currentTimeMillis();
                        send(reply("PROGRESS", request).putExtra(PREFIX + "extra.PROGRESS_BYTES", done)
                                .putExtra(PREFIX + "extra.TOTAL_BYTES", total));
                    }
                }
            }
            if (cancelled) {
                // Only the partial file goes; a file already at TO_PATH stays untouched.
                part.delete();
                send(reply("CANCELLED", request));
            } else if (part.renameTo(target)) {
                send(reply("DOWNLOADED", request));
            } else {
                throw new IOException("Unable to write " + target);
            }
        } catch (IOException e) {
            // This also covers timeouts, a refused type and a failed rename, and removes any
            // partial file.
            part.delete();
            send(reply("ERROR", request).putExtra(PREFIX + "extra.ERROR_MESSAGE", e.toString()));
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static Intent reply(String name, Intent request) {
        // Every extra of the request is copied, so receivers can tell which address and path the
        // reply is about.
        return new Intent(BROADCAST_PREFIX + name).addCategory(Intent.CATEGORY_DEFAULT).putExtras(request);
    }

    private void send(Intent reply) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }
}
