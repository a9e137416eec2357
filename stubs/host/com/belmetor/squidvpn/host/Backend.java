// Stand-in for the app's backend servers, which can't be had: on loopback it answers the Firebase
// stand-ins over HTTP (functions register, ipinfo, servers, detectinfo, admob_revenue and the
// remote config) and the framed, MD5-checked, encrypted TCP API of net/tcpsocket, from its own
// data files in stubs/backend; what the app sends it keeps in the lists below.
package com.belmetor.squidvpn.host;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.belmetor.squidvpn.utils.AesUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.ArrayList;
import java.util.List;

/**
 * Starts an HTTP server on a free loopback port, whose base address url() gives, and a TCP
 * listener on the given port served by one daemon thread that handles one connection at a time,
 * reading one framed request and writing one framed reply before closing it. The four public lists
 * are synchronized because server threads add to them while callers read them. An unknown HTTP
 * function gets 404 and a failing one 400 with the exception message; an unknown TCP route still
 * gets a framed reply, with code 404 in its JSON. close() stops the HTTP server and closes the
 * listener, which ends the accept loop without logging.
 */
public final class Backend implements AutoCloseable {
    public final List<Object> registrations = Collections.synchronizedList(new ArrayList<>());
    public final List<JSONObject> detections = Collections.synchronizedList(new ArrayList<>());
    public final List<Object> revenues = Collections.synchronizedList(new ArrayList<>());
    public final List<String> routes = Collections.synchronizedList(new ArrayList<>());
    private final Path dir;
    private final HttpServer http;
    private final ServerSocket tcp;

    /**
     * Serves the data files in dir over HTTP on a free port and the TCP API on tcpPort.
     */
    public Backend(Path dir, int tcpPort) throws IOException {
        this.dir = dir;
        InetAddress lo = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(lo, 0), 0);
        http.createContext("/functions/", this::function);
        http.createContext("/remoteconfig", exchange -> {
            JSONObject values = new JSONObject();
            values.put("ad_config", read("ad_config.json"));
            reply(exchange, 200, values.toJSONString());
        });
        http.start();
        tcp = new ServerSocket(tcpPort, 50, lo);
        Thread accept = new Thread(this::acceptLoop, "backend-tcp");
        accept.setDaemon(true);
        accept.start();
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    private String read(String name) throws IOException {
        return Files.readString(dir.resolve(name));
    }

    private static void reply(HttpExchange exchange, int code, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private void function(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/functions/".length());
        Object data = JSON.parseObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).get("data");
        Object result;
        try {
            switch (name) {
                case "register":
                    registrations.add(data);
                    result = ok();
                    break;
                case "ipinfo":
                    result = JSON.parseObject(read("location.json"));
                    break;
                case "servers":
                    decrypt((JSONObject) data);
                    result = Base64.getEncoder().encodeToString(AesUtil.Encrypt(read("servers.json").getBytes(StandardCharsets.UTF_8)));
                    break;
                case "detectinfo":
                    detections.add(decrypt((JSONObject) data));
                    result = ok();
                    break;
                case "admob_revenue":
                    revenues.add(data);
                    result = ok();
                    break;
                default:
                    reply(exchange, 404, "{\"error\":\"no function " + name + "\"}");
                    return;
            }
        } catch (Exception e) {
            reply(exchange, 400, "{\"error\":\"" + e.getMessage() + "\"}");
            return;
        }
        JSONObject body = new JSONObject();
        body.put("result", result);
        reply(exchange, 200, body.toJSONString());
    }

    private static JSONObject ok() {
        JSONObject ok = new JSONObject();
        ok.put("code", 0);
        return ok;
    }

    /**
     * A request's "data" is the Base64 of the encrypted JSON and its "key" the MD5 of those bytes.
     */
    private static JSONObject decrypt(JSONObject request) throws Exception {
        byte[] encrypted = Base64.getMimeDecoder().decode(request.getString("data"));
        if (!md5Hex(encrypted).equals(request.getString("key"))) {
            throw new IOException("key does not match data");
        }
        return JSON.parseObject(new String(AesUtil.Decrypt(encrypted), StandardCharsets.UTF_8));
    }

    static String md5Hex(byte[] data) {
        try {
            StringBuilder sb = new StringBuilder();
            for (byte b : MessageDigest.getInstance("MD5").digest(data)) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private void acceptLoop() {
        while (!tcp.isClosed()) {
            try (Socket socket = tcp.accept()) {
                socket.setSoTimeout(5000);
                JSONObject request = readFrame(socket.getInputStream());
                socket.getOutputStream().write(frame(answer(request.getString("route"), request.getString("body"))));
            } catch (Exception e) {
                if (!tcp.isClosed()) {
                    System.out.println("[backend] TCP API: " + e);
                }
            }
        }
    }

    /**
     * Reads an encrypted request: MD5 of the length, the length, MD5 of the message, and the
     * message (0x01, route and body, each after its u16 length).
     */
    private static JSONObject readFrame(InputStream in) throws Exception {
        ByteArrayOutputStream received = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) != -1; ) {
            received.write(buffer, 0, n);
            if (received.size() % 16 != 0) {
                continue;
            }
            byte[] plain;
            try {
                plain = AesUtil.Decrypt(received.toByteArray());
            } catch (Exception incomplete) {
                continue;
            }
            if (plain.length < 34 || 34 + u16(plain, 32) != plain.length) {
                continue;
            }
            byte[] length = Arrays.copyOfRange(plain, 32, 34);
            byte[] message = Arrays.copyOfRange(plain, 66, plain.length);
            if (!md5Hex(length).equals(new String(plain, 0, 32, StandardCharsets.US_ASCII))
                    || !md5Hex(message).equals(new String(plain, 34, 32, StandardCharsets.US_ASCII)) || message[0] != 1) {
                throw new IOException("bad request frame");
            }
            int routeLength = u16(message, 1);
            JSONObject request = new JSONObject();
            request.put("route", new String(message, 3, routeLength, StandardCharsets.UTF_8));
            request.put("body", new String(message, 5 + routeLength, u16(message, 3 + routeLength), StandardCharsets.UTF_8));
            return request;
        }
        throw new IOException("request ended early");
    }

    private static int u16(byte[] bytes, int at) {
        return ((bytes[at] & 0xff) << 8) | (bytes[at + 1] & 0xff);
    }

    private String answer(String route, String body) throws IOException {
        routes.add(route);
        switch (route) {
            case "/api/cv2/servers-v2":
                return read("servers.json");
            case "/api/cv2/detectinfo":
                detections.add(JSON.parseObject(body));
                return ok().toJSONString();
            case "vpnmask-pro:///api/v2/device/register":
                registrations.add(JSON.parseObject(body));
                return ok().toJSONString();
            case "vpnmask-pro:///api/v2/app/ad-config2":
                JSONObject config = ok();
                config.put("data", JSON.parseObject(read("ad_config.json")));
                return config.toJSONString();
            default:
                return "{\"code\":404,\"message\":\"no route " + route + "\"}";
        }
    }

    /**
     * An encrypted reply: MD5 of the length, the length, MD5 of the body, and the body.
     */
    public static byte[] frame(String body) throws Exception {
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        byte[] length = {(byte) ((content.length + 32) >> 8), (byte) (content.length + 32)};
        ByteBuffer plain = ByteBuffer.allocate(66 + content.length);
        plain.put(md5Hex(length).getBytes(StandardCharsets.US_ASCII)).put(length)
                .put(md5Hex(content).getBytes(StandardCharsets.US_ASCII)).put(content);
        return AesUtil.Encrypt(plain.array());
    }

    @Override
    public void close() throws IOException {
        http.stop(0);
        tcp.close();
    }
}
