// Stand-in for Google's OAuth 2.0 token endpoint (a sign-in service that can't be had here): an in-process HTTP server on 127.0.0.1 that exchanges authorization codes for tokens.
package com.google.api.client.auth.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Answers form POSTs with grant_type "authorization_code": a code that newCode() handed out is
 * exchanged once, for a new access and refresh token; an unknown or used code gets 400
 * "invalid_grant", a request without client_id 401 "invalid_client".
 */
public class TokenServer {
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private HttpServer server;
    private final Set<String> codes = Collections.synchronizedSet(new HashSet<String>());

    /**
     * Starts the server on a free port and returns its token URL, e.g. "http://127.0.0.1:4711/token".
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/token", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(exchange);
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/token";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * A new authorization code, as the sign-in page shows it once the user has agreed.
     */
    public String newCode() {
        String code = "code-" + UUID.randomUUID();
        codes.add(code);
        return code;
    }

    private void serve(HttpExchange exchange) throws IOException {
        Map<String, String> form = parseForm(read(exchange.getRequestBody()));
        int status = 400;
        String json;

        if (!"POST".equals(exchange.getRequestMethod())) {
            status = 405;
            json = error("invalid_request", "POST only");
        } else if (!"authorization_code".equals(form.get("grant_type"))) {
            json = error("unsupported_grant_type", "Only authorization codes are exchanged");
        } else if (form.get("client_id") == null) {
            status = 401;
            json = error("invalid_client", "No client_id given");
        } else if (!codes.remove(form.get("code"))) {
            json = error("invalid_grant", "Unknown or used code");
        } else {
            status = 200;
            json = "{\"access_token\":\"access-" + UUID.randomUUID() + "\",\"refresh_token\":\"refresh-"
                    + UUID.randomUUID() + "\",\"token_type\":\"Bearer\",\"expires_in\":3599}";
        }

        byte[] body = json.getBytes(UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private static String error(String error, String description) {
        return "{\"error\":\"" + error + "\",\"error_description\":\"" + description + "\"}";
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> form = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                form.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                        URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
        }
        return form;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), UTF_8);
    }
}
