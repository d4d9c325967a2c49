package com.renmelin.popularacudedicatii;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Reads the statistics page (/7.html) of the server a live stream comes from. Its body holds seven
 * comma-separated fields: CURRENTLISTENERS, STREAMSTATUS, PEAKLISTENERS, MAXLISTENERS, UNIQUELISTENERS,
 * BITRATE and SONGTITLE (which may hold commas itself).
 */
public class StreamInfoTask extends TrackInfoTask<String> {

    /**
     * onResult always comes last: with the statistics, or with ListenerStats.empty() after onError. The error
     * codes: ERROR_HTTP and ERROR_FORMAT mean the server gives no statistics for this stream (callers remember
     * the URL and do not ask again); ERROR_IO is a network failure that may pass.
     */
    public interface ResultListener {
        void onResult(ListenerStats stats);

        void onError(String url, int code);
    }

    public static final int ERROR_HTTP = -1;
    public static final int ERROR_IO = -2;
    public static final int ERROR_FORMAT = -3;

    private final ResultListener listener;
    private String url;
    private int errorCode;

    public StreamInfoTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected Object doInBackground(String... urls) {
        // Only the first url is used. It and errorCode are kept in fields for onPostExecute.
        url = urls[0];
        try {
            URL page = new URL(new URL(url), "/7.html");
            HttpURLConnection connection = (HttpURLConnection) page.openConnection();
            // A stalled connect or read throws SocketTimeoutException, an IOException, so it ends
            // as ERROR_IO.
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);
            // Such servers answer the page only to a browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    errorCode = ERROR_HTTP;
                    return null;
                }
                try (InputStream in = connection.getInputStream()) {
                    ListenerStats stats = parse(readAll(in));
                    if (stats == null) errorCode = ERROR_FORMAT;
                    return stats;
                }
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            errorCode = ERROR_IO;
            return null;
        }
    }

    @Override
    protected void onPostExecute(Object result) {
        if (result == null) {
            // The error is reported before the empty result, in the order the listener's contract
            // gives.
            listener.onError(url, errorCode);
            listener.onResult(ListenerStats.empty());
        } else {
            listener.onResult((ListenerStats) result);
        }
    }

    /** The statistics on a 7.html page, or null when the page does not hold them. */
    static ListenerStats parse(String page) {
        String body = page;
        int start = body.toLowerCase().indexOf("<body>");
        if (start >= 0) body = body.substring(start + "<body>".length());
        int end = body.toLowerCase().indexOf("</body>");
        if (end >= 0) body = body.substring(0, end);
        // A limit of 7 keeps commas in the title: "5,1,9,100,4,128,Artist, Song" yields the title
        // "Artist, Song".
        String[] fields = body.trim().split(",", 7);
        if (fields.length < 7) return null;
        try {
            // Each of the first six fields must parse as an int after trimming. Otherwise the page
            // counts as ERROR_FORMAT.
            return new ListenerStats(Integer.parseInt(fields[0].trim()), Integer.parseInt(fields[1].trim()),
                    Integer.parseInt(fields[2].trim()), Integer.parseInt(fields[3].trim()),
                    Integer.parseInt(fields[4].trim()), Integer.parseInt(fields[5].trim()), fields[6].trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int count;
        while ((count = in.read(buffer)) != -1) out.write(buffer, 0, count);
        // The page is always decoded as UTF-8, whatever charset the server declares.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }
}
