// Stand-in for the app's service at tv.example, the IPv6 look-up host and the stream, logo and APK
// hosts, none of which can be reached here. A small HTTP server on 127.0.0.1 that the app's fixed
// hosts reach through the JVM proxy settings (http.proxyHost/http.proxyPort); it reads everything
// it serves from a data folder and encrypts with the project's own PayloadCodec.
package host;

import app.channel.PayloadCodec;

import com.google.gson.Gson;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ServiceStub {

    /** One request as it arrived. */
    public static final class Hit {
        public final String method;
        public final String url;
        public final Headers headers;
        public final String body;

        Hit(String method, String url, Headers headers, String body) {
            this.method = method;
            this.url = url;
            this.headers = headers;
            this.body = body;
        }
    }

    public final File data;
    /** "409", "406" or "401" makes the channel list answer with that code; empty serves the list. */
    public volatile String answer = "";
    /** "403" refuses play logs. */
    public volatile String logAnswer = "";
    /** "maybe" answers the IPv6 look-up without an ip, "none" drops its connection. */
    public volatile String ipv6 = "";
    public final List<Hit> hits = new CopyOnWriteArrayList<>();
    private HttpServer server;

    public ServiceStub(File data) {
        this.data = data;
    }

    /** Starts on a free port of 127.0.0.1 and points the JVM's HTTP proxy at it. */
    public ServiceStub start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            try {
                handle(exchange);
            } catch (Exception e) {
                System.out.println("[stub] " + e);
            } finally {
                exchange.close();
            }
        });
        server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
        server.start();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
        return this;
    }

    public void stop() {
        server.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    public Hit last(String pathPart) {
        for (int i = hits.size() - 1; i >= 0; i--) {
            if (hits.get(i).url.contains(pathPart)) {
                return hits.get(i);
            }
        }
        return null;
    }

    private void handle(HttpExchange exchange) throws Exception {
        Headers headers = exchange.getRequestHeaders();
        URI uri = exchange.getRequestURI();
        String host = uri.getHost() != null ? uri.getHost() : headers.getFirst("Host");
        String url = "http://" + host + uri.getRawPath() + (uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery());
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        Hit hit = new Hit(exchange.getRequestMethod(), url, headers, body);
        hits.add(hit);
        StringBuilder line = new StringBuilder("[stub] " + hit.method + " " + url);
        for (String name : new String[]{"TVAPP-VERSION", "TVAPP-ID", "APP-CHANNEL", "TVAPP-FLAG", "TVAPP-UPGRADE-FLAG", "Referer", "User-Agent"}) {
            if (headers.getFirst(name) != null) {
                line.append("\n         ").append(name).append(": ").append(headers.getFirst(name));
            }
        }
        System.out.println(line);

        String key = new String(PayloadCodec.keySeed) + headers.getFirst("TVAPP-VERSION");
        String path = uri.getPath();
        if (host.startsWith("ipv6.lookup.")) {
            if ("none".equals(ipv6)) {
                throw new IOException("IPv6 look-up dropped (no IPv6)");
            }
            Map<String, String> answer = new HashMap<>();
            if (!"maybe".equals(ipv6)) {
                answer.put("ip", exchange.getRemoteAddress().getAddress().getHostAddress());
            }
            send(exchange, 200, new Gson().toJson(answer).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/tvapp-service/channel")) {
            String code = answer;
            if (code.equals("406") && !"1".equals(headers.getFirst("TVAPP-UPGRADE-FLAG"))) {
                code = "";
            }
            if (!code.isEmpty()) {
                Map<String, String> error = new HashMap<>();
                error.put("msg", code.equals("401") ? "此设备未获授权" : "发现新版本");
                error.put("latestUrl", "http://tv.example/tvapp.apk");
                send(exchange, Integer.parseInt(code), new Gson().toJson(error).getBytes(StandardCharsets.UTF_8));
                return;
            }
            String list = new String(Files.readAllBytes(new File(data, "channels.json").toPath()), StandardCharsets.UTF_8);
            Map<String, Object> wrapped = new HashMap<>();
            wrapped.put("cctv", JsonParser.parseString(list));
            send(exchange, 200, PayloadCodec.encrypt(new Gson().toJson(wrapped), key).getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/tvapp-service/channel/log")) {
            if ("403".equals(logAnswer)) {
                send(exchange, 403, new byte[0]);
                return;
            }
            System.out.println("[stub] play log: " + PayloadCodec.decrypt(body, key));
            send(exchange, 200, new byte[0]);
        } else {
            File file = new File(data, path);
            if (!file.isFile() || !file.getCanonicalPath().startsWith(data.getCanonicalPath())) {
                send(exchange, 404, new byte[0]);
                return;
            }
            send(exchange, 200, Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, int code, byte[] body) throws IOException {
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
