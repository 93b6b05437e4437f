/*
 * Stand-in for Twitter's servers, which can't be reached here: a small HTTPS server on loopback
 * (twitter4j sends xAuth over https whatever it is given), with the TLS context its caller gives.
 * It issues request tokens, lets /oauth/authorize approve one (redirecting to its callback with
 * a verifier), trades a verified request token, or an xAuth user name and password, for an
 * access token, and records each status posted with an access token it issued.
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
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.SSLContext;

public class TwitterServer {

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    public final List<String> statuses = new ArrayList<String>();
    private final Map<String, String> callbacks = new HashMap<String, String>();
    private final Map<String, String> verifiers = new HashMap<String, String>();
    private final Map<String, String> accessTokens = new HashMap<String, String>();
    private final HttpsServer server;

    public TwitterServer(SSLContext tls) throws IOException {
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
    }

    /** The server's base address, such as https://127.0.0.1:port */
    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth != null) {
            Matcher m = OAUTH_PARAM.matcher(auth);
            while (m.find()) params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
        }
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), "UTF-8"), params);
        }
        String path = exchange.getRequestURI().getPath();
        String token = params.get("oauth_token");

        if (path.endsWith("/oauth/request_token")) {
            String request = newToken();
            callbacks.put(request, params.get("oauth_callback"));
            reply(exchange, 200, "oauth_token=" + request + "&oauth_token_secret=" + newToken()
                + "&oauth_callback_confirmed=true");
        } else if (path.endsWith("/oauth/authorize") && callbacks.containsKey(token)) {
            String verifier = newToken();
            verifiers.put(token, verifier);
            exchange.getResponseHeaders().add("Location",
                callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
            reply(exchange, 302, "");
        } else if (path.endsWith("/oauth/access_token")) {
            String user = params.get("x_auth_username");
            boolean verified = token != null && verifiers.containsKey(token)
                && verifiers.remove(token).equals(params.get("oauth_verifier"));
            boolean xAuth = "client_auth".equals(params.get("x_auth_mode")) && user != null
                && !user.isEmpty() && params.get("x_auth_password") != null;
            if (verified || xAuth) {
                // Twitter access tokens start with the user id.
                String access = "1-" + newToken();
                accessTokens.put(access, xAuth ? user : "player");
                reply(exchange, 200, "oauth_token=" + access + "&oauth_token_secret=" + newToken()
                    + "&user_id=1&screen_name=" + accessTokens.get(access));
            } else {
                reply(exchange, 401, "Invalid request token");
            }
        } else if (path.endsWith("/statuses/update.json") && accessTokens.containsKey(token)) {
            String status = params.get("status");
            statuses.add(status);
            reply(exchange, 200, "{\"id\":" + statuses.size() + ",\"text\":\"" + status.replace("\"", "\\\"")
                + "\",\"created_at\":\"Sat Jan 01 00:00:00 +0000 2011\",\"source\":\"web\","
                + "\"user\":{\"id\":1,\"screen_name\":\"" + accessTokens.get(token) + "\"}}");
        } else {
            reply(exchange, 401, "Not authorized");
        }
    }

    private static void parseForm(String form, Map<String, String> params) throws IOException {
        if (form == null || form.isEmpty()) return;
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
    }

    private static String newToken() {
        return UUID.randomUUID().toString().replace("-", "");
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
