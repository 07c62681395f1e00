package com.selbedex;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;
import java.util.Map;

/**
 * Opens HTTP connections and copies their bodies into files (FileDownloader and the playlist
 * expander).
 */
public class HttpConnector {

    /** Told the size first, then the bytes so far about every getBufferSize() bytes. */
    public interface DownloadCallback {
        int getBufferSize();

        void setTotalBytes(long totalBytes);

        /** Returns true to cancel the transfer. */
        boolean onProgress(long progressBytes);
    }

    /**
     * Returns a connection whose response code is below 400; anything else, or a failure to
     * connect, throws IOException.
     */
    static HttpURLConnection connect(String uri, String acceptHeader, Map<String, String> headers,
                                     int connectTimeout, int readTimeout) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
        connection.setConnectTimeout(connectTimeout);
        connection.setReadTimeout(readTimeout);
        connection.setInstanceFollowRedirects(true);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (headers != null) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
        }
        int code = connection.getResponseCode();
        if (code >= 400) {
            connection.disconnect();
            throw new IOException("HTTP " + code + " for " + uri);
        }
        return connection;
    }

    /** Whether the MIME type of the response's Content-Type is one of the given ones. */
    static boolean isUnacceptableType(HttpURLConnection connection, Collection<String> unacceptableTypes) {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        String mime = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
        for (String type : unacceptableTypes) {
            if (type != null && mime.equals(type.trim().toLowerCase(Locale.US))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Copies the body into file. When the callback cancels, or on an I/O error, the partial file
     * is removed; a cancel returns normally.
     */
    static void download(HttpURLConnection connection, File file, DownloadCallback callback) throws IOException {
        boolean complete = false;
        try {
            long total = connection.getContentLength();
            callback.setTotalBytes(total > 0 ? total : 0);
            int step = callback.getBufferSize();
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long bytes = 0;
                long nextReport = step;
                int n;
                while ((n = in.read(buffer)) != -1) {
                    out.write(buffer, 0, n);
                    bytes += n;
                    if (bytes >= nextReport) {
                        nextReport = bytes + step;
                        if (callback.onProgress(bytes)) {
                            return;
                        }
                    }
                }
                complete = !callback.onProgress(bytes);
            } finally {
                out.close();
                in.close();
            }
        } finally {
            if (!complete) {
                file.delete();
            }
            connection.disconnect();
        }
    }
}
