/*
 * Stand-in for Twitter's servers, which can't be reached here: a small HTTPS server on loopback
 * (twitter4j sends xAuth over https whatever it is given), with the TLS context its caller gives.
 * It issues request tokens, lets /oauth/authorize approve one (redirecting to its callback with
 * a verifier), trades a verified request token, or a registered xAuth user name and password,
 * for an access token, and records each status posted with an access token it issued. Every
 * request but the approval must carry the consumer's key and an HMAC-SHA1 signature (RFC 5849)
 * made with the consumer's secret and the secret issued with its token; others get 401.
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
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.SSLContext;

public class TwitterServer {

    private static final Pattern OAUTH_PARAM = Pattern.compile("(\\w+)=\"([^\"]*)\"");

    public final List<String> statuses = new ArrayList<String>();
    /** The path of each request refused. */
    public final List<String> refused = new ArrayList<String>();
    private final String consumerKey;
    private final String consumerSecret;
    private final Map<String, String> passwords = new HashMap<String, String>();
    /** The secret issued with each request and access token. */
    private final Map<String, String> secrets = new HashMap<String, String>();
    private final Map<String, String> callbacks = new HashMap<String, String>();
    private final Map<String, String> verifiers = new HashMap<String, String>();
    private final Map<String, String> accessTokens = new HashMap<String, String>();
    private final HttpsServer server;

    public TwitterServer(SSLContext tls, String consumerKey, String consumerSecret) throws IOException {
        this.consumerKey = consumerKey;
        this.consumerSecret = consumerSecret;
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

    /** An account that xAuth takes. */
    public synchronized void register(String user, String password) {
        passwords.put(user, password);
    }

    /** Whether the OAuth parameters sign the request with an access token that this server issued. */
    public synchronized boolean authorized(String method, String url, Map<String, String> params) throws IOException {
        return accessTokens.containsKey(params.get("oauth_token")) && signed(method, url, params);
    }

    /** Adds the parameters of an OAuth Authorization header, decoded, to params. */
    public static void oauthParams(String header, Map<String, String> params) throws IOException {
        if (header == null) return;
        Matcher m = OAUTH_PARAM.matcher(header);
        while (m.find()) params.put(m.group(1), URLDecoder.decode(m.group(2), "UTF-8"));
    }

    /**
     * Checks no oauth_timestamp or oauth_nonce, unlike Twitter, which refuses requests whose
     * timestamp is too far from its clock.
     */
    private boolean signed(String method, String url, Map<String, String> params) throws IOException {
        String token = params.get("oauth_token");
        String tokenSecret = token == null ? "" : secrets.get(token);
        if (!consumerKey.equals(params.get("oauth_consumer_key")) || tokenSecret == null) return false;
        Map<String, String> sorted = new TreeMap<String, String>();
        for (Map.Entry<String, String> p : params.entrySet()) {
            if (!p.getKey().equals("oauth_signature") && !p.getKey().equals("realm")) {
                sorted.put(encode(p.getKey()), encode(p.getValue()));
            }
        }
        StringBuilder normalized = new StringBuilder();
        for (Map.Entry<String, String> p : sorted.entrySet()) {
            normalized.append(normalized.length() == 0 ? "" : "&").append(p.getKey()).append('=').append(p.getValue());
        }
        String base = method + "&" + encode(url) + "&" + encode(normalized.toString());
        try {
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec((encode(consumerSecret) + "&" + encode(tokenSecret)).getBytes("UTF-8"), "HmacSHA1"));
            return Base64.getEncoder().encodeToString(mac.doFinal(base.getBytes("UTF-8"))).equals(params.get("oauth_signature"));
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static String encode(String s) throws IOException {
        return URLEncoder.encode(s, "UTF-8").replace("+", "%20").replace("*", "%2A").replace("%7E", "~");
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<String, String>();
        oauthParams(exchange.getRequestHeaders().getFirst("Authorization"), params);
        parseForm(exchange.getRequestURI().getRawQuery(), params);
        try (InputStream in = exchange.getRequestBody()) {
            parseForm(new String(in.readAllBytes(), "UTF-8"), params);
        }
        String path = exchange.getRequestURI().getPath();
        String token = params.get("oauth_token");
        boolean signed = signed(exchange.getRequestMethod(), url() + path, params);

        if (path.endsWith("/oauth/request_token") && signed) {
            String request = newToken();
            callbacks.put(request, params.get("oauth_callback"));
            reply(exchange, 200, "oauth_token=" + request + "&oauth_token_secret=" + newSecret(request)
                + "&oauth_callback_confirmed=true");
        } else if (path.endsWith("/oauth/authorize") && callbacks.containsKey(token)) {
            String verifier = newToken();
            verifiers.put(token, verifier);
            exchange.getResponseHeaders().add("Location",
                callbacks.get(token) + "?oauth_token=" + token + "&oauth_verifier=" + verifier);
            reply(exchange, 302, "");
        } else if (path.endsWith("/oauth/access_token") && signed) {
            String user = params.get("x_auth_username");
            boolean verified = token != null && verifiers.containsKey(token)
                && verifiers.remove(token).equals(params.get("oauth_verifier"));
            boolean xAuth = "client_auth".equals(params.get("x_auth_mode")) && user != null
                && passwords.containsKey(user) && passwords.get(user).equals(params.get("x_auth_password"));
            if (verified || xAuth) {
                // Twitter access tokens start with the user id.
                String access = "1-" + newToken();
                // The screen name is the xAuth user name, or a fixed one for the verifier flow,
                // unlike Twitter, which gives each account its own; user_id is 1 for every
                // account.
                accessTokens.put(access, xAuth ? user : "player");
                reply(exchange, 200, "oauth_token=" + access + "&oauth_token_secret=" + newSecret(access)
                    + "&user_id=1&screen_name=" + accessTokens.get(access));
            } else {
                reply(exchange, 401, "Invalid request token");
            }
        } else if (path.endsWith("/statuses/update.json") && signed && accessTokens.containsKey(token)) {
            String status = params.get("status");
            statuses.add(status);
            // created_at, source and the user id are fixed values, unlike Twitter, where they
            // follow the posted status and its account.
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

    private String newSecret(String token) {
        secrets.put(token, newToken());
        return secrets.get(token);
    }

    private void reply(HttpExchange exchange, int code, String body) throws IOException {
        if (code == 401) refused.add(exchange.getRequestURI().getPath());
        byte[] bytes = body.getBytes("UTF-8");
        exchange.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
