/*
 * Stand-in for Twitpic's upload server, which can't be reached here: a small HTTPS server on
 * loopback, with the TLS context its caller gives, and a CONNECT tunnel on loopback that leads a
 * caller whose address for twitpic.com or api.twitpic.com is fixed to it (point a proxy setting at
 * tunnel()). It serves POST /api/2/upload.json and /2/upload.json: the multipart key, message and
 * media are read, and the image is kept, only when X-Verify-Credentials-Authorization is an OAuth
 * header signed, for the URL in X-Auth-Service-Provider, with an access token that the Twitter
 * stand-in issued; the answer carries the image's url. Anything else gets 401.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class TwitpicServer {

    private static final Pattern PART_NAME = Pattern.compile("name=\"([^\"]*)\"");

    /** The images uploaded, in order; the n-th is at http://twitpic.com/n. */
    public final List<byte[]> images = new ArrayList<byte[]>();
    private final TwitterServer twitter;
    private final HttpsServer server;
    private final ServerSocket tunnel;

    public TwitpicServer(SSLContext tls, TwitterServer twitter) throws IOException {
        this.twitter = twitter;
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/api/2/upload.json", this::upload);
        server.createContext("/2/upload.json", this::upload);
        server.start();
        tunnel = new ServerSocket(0, 0, InetAddress.getLoopbackAddress());
        daemon(() -> {
            try {
                while (true) {
                    Socket caller = tunnel.accept();
                    daemon(() -> connect(caller));
                }
            } catch (IOException closed) {
                // stop() closed the tunnel.
            }
        });
    }

    /** The CONNECT tunnel's port on loopback. */
    public int tunnel() {
        return tunnel.getLocalPort();
    }

    public void stop() throws IOException {
        tunnel.close();
        server.stop(0);
    }

    private static void daemon(Runnable work) {
        Thread thread = new Thread(work);
        thread.setDaemon(true);
        thread.start();
    }

    /** Answers a CONNECT to (api.)twitpic.com:443, then carries the bytes both ways to the upload server. */
    private void connect(Socket caller) {
        try (Socket in = caller; Socket upload = new Socket(InetAddress.getLoopbackAddress(), server.getAddress().getPort())) {
            StringBuilder head = new StringBuilder();
            for (int b; head.indexOf("\r\n\r\n") < 0 && (b = in.getInputStream().read()) >= 0; ) {
                head.append((char) b);
            }
            boolean twitpic = head.toString().matches("CONNECT (api\\.)?twitpic\\.com:443 (?s).*");
            in.getOutputStream().write((twitpic ? "HTTP/1.1 200 Connection established\r\n\r\n"
                : "HTTP/1.1 403 Forbidden\r\nContent-Length: 0\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
            if (!twitpic) return;
            daemon(() -> {
                try {
                    in.getInputStream().transferTo(upload.getOutputStream());
                    upload.shutdownOutput();
                } catch (IOException closed) {
                    // Either side went away.
                }
            });
            upload.getInputStream().transferTo(in.getOutputStream());
        } catch (IOException closed) {
            // Either side went away.
        }
    }

    private void upload(HttpExchange exchange) throws IOException {
        Map<String, String> oauth = new HashMap<String, String>();
        TwitterServer.oauthParams(exchange.getRequestHeaders().getFirst("X-Verify-Credentials-Authorization"), oauth);
        String provider = exchange.getRequestHeaders().getFirst("X-Auth-Service-Provider");
        Map<String, byte[]> parts = multipart(exchange);
        String answer = "Not authorized";
        int code = 401;
        if ("POST".equals(exchange.getRequestMethod()) && provider != null && twitter.authorized("GET", provider, oauth)
                && parts.containsKey("key") && parts.containsKey("media")) {
            synchronized (images) {
                images.add(parts.get("media"));
                answer = "{\"id\":\"" + images.size() + "\",\"url\":\"http://twitpic.com/" + images.size() + "\"}";
            }
            code = 200;
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    /** The parts of a multipart/form-data body, by name. */
    private static Map<String, byte[]> multipart(HttpExchange exchange) throws IOException {
        Map<String, byte[]> parts = new HashMap<String, byte[]>();
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        String body;
        try (InputStream in = exchange.getRequestBody()) {
            body = new String(in.readAllBytes(), StandardCharsets.ISO_8859_1);
        }
        int boundary = type.indexOf("boundary=");
        if (!type.startsWith("multipart/form-data") || boundary < 0) return parts;
        for (String part : body.split(Pattern.quote("--" + type.substring(boundary + 9)))) {
            int head = part.indexOf("\r\n\r\n");
            Matcher name = PART_NAME.matcher(part);
            if (head >= 0 && name.find() && name.start() < head && part.endsWith("\r\n")) {
                parts.put(name.group(1), part.substring(head + 4, part.length() - 2).getBytes(StandardCharsets.ISO_8859_1));
            }
        }
        return parts;
    }
}
