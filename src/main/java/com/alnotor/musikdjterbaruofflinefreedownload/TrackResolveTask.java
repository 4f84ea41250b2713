package com.alnotor.musikdjterbaruofflinefreedownload;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads the SHOUTcast v1 status page, /7.html, of a live stream and hands it to its listener as a
 * ShoutcastInfo. Run as execute(new String[]{streamUrl}).
 */
final class TrackResolveTask extends TrackInfoTask<String, ShoutcastInfo> {
    /** The status page could not be fetched. */
    static final int ERROR_FETCH = -1;
    /** The status page is in another format. */
    static final int ERROR_FORMAT = -3;

    private static final int TIMEOUT_MILLIS = 10000;

    private final ResultListener listener;
    private String url;
    private int errorCode;

    TrackResolveTask(ResultListener listener) {
        this.listener = listener;
    }

    @Override
    protected ShoutcastInfo doInBackground(String... params) {
        url = params[0];
        String page;
        try {
            page = fetchStatusPage(url);
        } catch (IOException e) {
            errorCode = ERROR_FETCH;
            return null;
        }
        ShoutcastInfo info = parse(page);
        if (info == null) {
            errorCode = ERROR_FORMAT;
        }
        return info;
    }

    /**
     * Runs only when the task was not cancelled. A failure is reported first, then the empty
     * status, so the waiting dialog closes with the item's own info.
     */
    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        if (info == null) {
            listener.onFailed(url, errorCode);
            info = ShoutcastInfo.empty();
        }
        listener.onResolved(info);
    }

    /**
     * Fetches &lt;scheme://host[:port]&gt;/7.html of the stream. The server serves that page only
     * to browsers, hence the browser User-Agent. Any status but 200 is a failure.
     */
    private static String fetchStatusPage(String streamUrl) throws IOException {
        URL stream = new URL(streamUrl);
        URL page = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");

        HttpURLConnection connection = (HttpURLConnection) page.openConnection();
        try {
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + connection.getResponseCode());
            }

            InputStream in = connection.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = in.read(buffer)) != -1) {
                out.write(buffer, 0, count);
            }
            in.close();
            return out.toString("UTF-8");
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Parses the tag-stripped page, CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,
     * UNIQUELISTENERS,BITRATE,SONGTITLE. The split stops at the seventh field, so the title may
     * contain commas. Returns null for a page in another format.
     */
    private static ShoutcastInfo parse(String page) {
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        if (fields.length < 7) {
            return null;
        }

        ShoutcastInfo info = new ShoutcastInfo();
        try {
            info.currentListeners = Integer.parseInt(fields[0].trim());
            info.status = Integer.parseInt(fields[1].trim());
            info.peakListeners = Integer.parseInt(fields[2].trim());
            info.maxListeners = Integer.parseInt(fields[3].trim());
            info.uniqueListeners = Integer.parseInt(fields[4].trim());
            info.bitrate = Integer.parseInt(fields[5].trim());
        } catch (NumberFormatException e) {
            return null;
        }
        info.title = fields[6];
        return info;
    }
}
