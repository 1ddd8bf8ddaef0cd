/*
 * Serves files from a data folder and appends posted feedback to a file, all through one HTTP
 * handler bound to 127.0.0.1. handle picks the reply from the request path, and sendFile answers
 * 404 when a file is missing. A version that does not parse as a number gives 400. In saveFeedback
 * one bad escape clears the whole form, so the request gets 400, and writes to the file are
 * serialized on a class-wide lock.
 */
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Writer;
import java.io.OutputStreamWriter;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the app's backend, which can't be had here. The app reaches it through the JVM's
 * http.proxyHost/http.proxyPort, so each request line carries the full URL and only its path
 * matters:
 * <ul>
 * <li>GET /lock4whatsapp/get_more_apps: the data file more_apps.json;</li>
 * <li>GET /lock4whatsapp/icons/NAME: the file icons/NAME;</li>
 * <li>GET /lock4whatsapp/get_config?version=N: the data file config/N.json (404 when absent);</li>
 * <li>POST /lock4whatsapp/feedback (a form, mail=..&content=..): appends the decoded mail and
 * content to the feedback file and answers how many characters of content it stored.</li>
 * </ul>
 * Run: java stubs/backend/BackendStandIn.java [port] [data dir] [feedback file]
 */
public class BackendStandIn implements HttpHandler {

    private final File mDataDir;
    private final File mFeedbackFile;

    public BackendStandIn(File dataDir, File feedbackFile) {
        mDataDir = dataDir;
        mFeedbackFile = feedbackFile;
    }

    public static HttpServer start(int port, File dataDir, File feedbackFile) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/lock4whatsapp/", new BackendStandIn(dataDir, feedbackFile));
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 18080;
        File dataDir = new File(args.length > 1 ? args[1] : "stubs/backend");
        File feedbackFile = new File(args.length > 2 ? args[2] : "target/feedback.txt");
        start(port, dataDir, feedbackFile);
        System.out.println("backend stand-in on 127.0.0.1:" + port + ", data " + dataDir
                + ", feedback to " + feedbackFile);
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getQuery();
        try {
            if (path.equals("/lock4whatsapp/get_more_apps")) {
                sendFile(exchange, new File(mDataDir, "more_apps.json"), "application/json");
            } else if (path.startsWith("/lock4whatsapp/icons/")) {
                String name = new File(path).getName();
                sendFile(exchange, new File(new File(mDataDir, "icons"), name), "image/png");
            } else if (path.equals("/lock4whatsapp/get_config") && query != null
                    && query.startsWith("version=")) {
                int version = Integer.parseInt(query.substring("version=".length()));
                sendFile(exchange, new File(new File(mDataDir, "config"), version + ".json"),
                        "application/json");
            } else if (path.equals("/lock4whatsapp/feedback")
                    && "POST".equals(exchange.getRequestMethod())) {
                saveFeedback(exchange);
            } else {
                send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } catch (NumberFormatException e) {
            send(exchange, 400, "text/plain", "bad version".getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * The body is an application/x-www-form-urlencoded form with the fields mail and content.
     */
    private void saveFeedback(HttpExchange exchange) throws IOException {
        String body = new String(readAll(exchange.getRequestBody()), StandardCharsets.UTF_8);
        Map<String, String> form = new HashMap<>();
        try {
            for (String field : body.split("&")) {
                int equals = field.indexOf('=');
                if (equals > 0) {
                    form.put(URLDecoder.decode(field.substring(0, equals), StandardCharsets.UTF_8),
                            URLDecoder.decode(field.substring(equals + 1), StandardCharsets.UTF_8));
                }
            }
        } catch (IllegalArgumentException badEscape) {
            form.clear();
        }
        String mail = form.get("mail");
        String content = form.get("content");
        if (mail == null || content == null) {
            send(exchange, 400, "text/plain", "bad feedback".getBytes(StandardCharsets.UTF_8));
            return;
        }
        synchronized (BackendStandIn.class) {
            File dir = mFeedbackFile.getAbsoluteFile().getParentFile();
            dir.mkdirs();
            try (Writer out = new OutputStreamWriter(new FileOutputStream(mFeedbackFile, true),
                    StandardCharsets.UTF_8)) {
                out.write("mail: " + mail + "\ncontent: " + content + "\n\n");
            }
        }
        send(exchange, 200, "application/json",
                ("{\"code\":0,\"stored\":" + content.length() + "}").getBytes(StandardCharsets.UTF_8));
    }

    private void sendFile(HttpExchange exchange, File file, String type) throws IOException {
        if (file.isFile()) {
            send(exchange, 200, type, Files.readAllBytes(file.toPath()));
        } else {
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int len; (len = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, len);
        }
        return bytes.toByteArray();
    }
}
