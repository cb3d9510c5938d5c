// Stand-in for the SDK's server: a small HTTP server on loopback that serves the files of a
// folder (the app data, task page templates, pictures) and keeps what is posted to it.
package sdkserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class SdkServer implements HttpHandler {
    /** What was posted, as "path body", oldest first. */
    public final List<String> posted = new CopyOnWriteArrayList<String>();

    private final File root;
    private HttpServer server;

    public SdkServer(File root) {
        this.root = root;
    }

    public SdkServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this);
        server.start();
        return this;
    }

    /** host:port, the form the SDK's host setting takes. */
    public String host() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        int status = 200;
        if ("POST".equals(exchange.getRequestMethod())) {
            posted.add(exchange.getRequestURI() + " " + new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8));
            body = "ok".getBytes(StandardCharsets.UTF_8);
        } else {
            File file = new File(root, path).getCanonicalFile();
            if (file.isFile() && file.getPath().startsWith(root.getCanonicalPath())) {
                body = Files.readAllBytes(file.toPath());
            } else {
                status = 404;
                body = new byte[0];
            }
        }
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }
}
