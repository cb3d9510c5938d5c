/*
 * Performs HTTP with HttpURLConnection: get and post call the private request on the calling
 * thread and decode the body as UTF-8, while download runs request on a new named thread and
 * passes the bytes or the error to a TaskListener. request chooses GET or POST by whether a body
 * is given, applies 15-second connect and read timeouts, and always disconnects.
 */
package app.task;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Plain HTTP for the SDK: a blocking GET and POST, and a download on a background thread that
 * reports to a TaskListener. A status outside 2xx is an IOException.
 */
public class HttpClient {
    private static final HttpClient instance = new HttpClient();
    private static final int TIMEOUT_MS = 15000;

    public static HttpClient getInstance() {
        return instance;
    }

    /** Blocking GET; the body as UTF-8 text. */
    public String get(String url) throws IOException {
        return new String(request(url, null, null), StandardCharsets.UTF_8);
    }

    /** Blocking POST of a UTF-8 body; the response body as text. */
    public String post(String url, String body, String contentType) throws IOException {
        // A null body becomes an empty array rather than null, because request reads null as GET;
        // this keeps post a POST.
        return new String(request(url, body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8), contentType),
                StandardCharsets.UTF_8);
    }

    /** Downloads the URL's bytes on a new thread; the listener is called on that thread. */
    public void download(final String url, final TaskListener listener) {
        final TaskRequest request = new TaskRequest(url);
        new Thread(new Runnable() {
            @Override
            public void run() {
                byte[] bytes;
                try {
                    bytes = request(url, null, null);
                } catch (IOException e) {
                    listener.onFailure(request, e);
                    return;
                } catch (RuntimeException e) {
                    listener.onFailure(request, new IOException(e));
                    return;
                }
                // Non-2xx statuses have already thrown, so the code is reported as HTTP_OK even
                // for, say, a 204.
                listener.onSuccess(new TaskResponse(request, HttpURLConnection.HTTP_OK, bytes));
            }
        }, "HttpClient-download").start();
    }

    private byte[] request(String url, byte[] body, String contentType) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        try {
            conn.setConnectTimeout(TIMEOUT_MS);
            conn.setReadTimeout(TIMEOUT_MS);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                // Without a given type the body is sent as UTF-8 JSON.
                conn.setRequestProperty("Content-Type", contentType == null ? "application/json; charset=utf-8" : contentType);
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            }
            // getResponseCode sends the request and reads the status; codes 200 to 299 pass, and
            // anything else throws before the body is read.
            int code = conn.getResponseCode();
            if (code < 200 || code >= 300) {
                throw new IOException("HTTP " + code + " for " + url);
            }
            return readAll(conn.getInputStream());
        } finally {
            // Runs on success and on every exception, releasing the connection.
            conn.disconnect();
        }
    }

    /** Reads the stream to its end and closes it. */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        byte[] chunk = new byte[8192];
        int n;
        while ((n = in.read(chunk)) != -1) {
            buffer.write(chunk, 0, n);
        }
        in.close();
        return buffer.toByteArray();
    }
}
