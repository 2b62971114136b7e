// Stand-in for the device endpoint (a server that commands other devices, not to be had here): an in-process HTTP server on 127.0.0.1 that keeps the account's devices and the pushes sent to them in memory and answers the DeviceClient calls the app makes (device delete, push).
package com.velraria.endpoint;

import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velraria.client.model.PushMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.GZIPInputStream;

/**
 * Any bearer token is accepted. A push or delete for a device it does not keep answers 404.
 */
public class DeviceEndpointServer {
    private static final JsonFactory JSON = new GsonFactory();
    private static final String BASE = "/endpoint/v1/";

    private HttpServer server;
    private final Set<String> devices = new LinkedHashSet<String>();
    private final List<PushMessage> pushes = new ArrayList<PushMessage>();

    /**
     * Starts the server on a free port and returns its root URL, e.g. "http://127.0.0.1:4711/".
     */
    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    exchange.sendResponseHeaders(serve(exchange), -1);
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /**
     * Registers a device of the account.
     */
    public synchronized void addDevice(String serial) {
        devices.add(serial);
    }

    public synchronized Set<String> getDevices() {
        return new LinkedHashSet<String>(devices);
    }

    /**
     * The pushes delivered so far, oldest first.
     */
    public synchronized List<PushMessage> getPushes() {
        return new ArrayList<PushMessage>(pushes);
    }

    /**
     * Returns the status code of the answer, which has no body.
     */
    private synchronized int serve(HttpExchange exchange) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        if (auth == null || !auth.startsWith("Bearer ")) {
            return 401;
        }
        String path = exchange.getRequestURI().getRawPath();
        if (!exchange.getRequestMethod().equals("POST") || !path.startsWith(BASE)) {
            return 404;
        }
        path = path.substring(BASE.length());

        if (path.startsWith("device/")) {
            return devices.remove(URLDecoder.decode(path.substring(7), "UTF-8")) ? 204 : 404;
        }
        if (path.equals("push")) {
            InputStream body = exchange.getRequestBody();
            if ("gzip".equalsIgnoreCase(exchange.getRequestHeaders().getFirst("Content-Encoding"))) {
                body = new GZIPInputStream(body);
            }
            PushMessage message = JSON.fromInputStream(body, PushMessage.class);
            if (message.getDeviceSerial() == null || !devices.contains(message.getDeviceSerial())) {
                return 404;
            }
            pushes.add(message);
            return 204;
        }
        return 404;
    }
}
