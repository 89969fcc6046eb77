// Stand-in for the anti-captcha service (the JSON API of api.anti-captcha.com), a captcha-solving
// service that no served package replaces: a small HTTP server on the loopback address.
package com.anticaptcha;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.vk.sdk.VKWorld;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Answers createTask (an ImageToTextTask with the picture in base64) and getTaskResult in the
 * service's JSON shapes, refuses a client key it was not given, and "solves" a captcha picture of
 * the VK world stand-in by reading the answer it carries.
 */
public final class AntiCaptchaServer {
    private final HttpServer server;
    private final Set<String> clientKeys;
    /** The picture of each task; its taskId is its place plus 1. */
    private final List<byte[]> tasks = new ArrayList<>();
    /** The methods asked so far, oldest first. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    /** Starts the server; it accepts only these client keys. */
    public AntiCaptchaServer(String... clientKeys) throws IOException {
        this.clientKeys = new HashSet<>(Arrays.asList(clientKeys));
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                InputStream in = exchange.getRequestBody();
                for (int c = in.read(); c != -1; c = in.read()) body.write(c);
                byte[] answer;
                try {
                    answer = answer(exchange.getRequestURI().getPath().substring(1),
                            new JSONObject(body.toString("UTF-8"))).toString().getBytes(StandardCharsets.UTF_8);
                } catch (JSONException e) {
                    throw new IOException(e);
                }
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, answer.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(answer);
                }
            }
        });
        server.start();
    }

    /** Its address, for the bot's "AnticaptchaUrl" setting. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private synchronized JSONObject answer(String method, JSONObject request) throws JSONException {
        requests.add(method);
        if (!clientKeys.contains(request.optString("clientKey"))) {
            return error(1, "ERROR_KEY_DOES_NOT_EXIST", "The client key is unknown");
        }
        if (method.equals("createTask")) {
            JSONObject task = request.optJSONObject("task");
            if (task == null || !"ImageToTextTask".equals(task.optString("type"))) {
                return error(23, "ERROR_TASK_NOT_SUPPORTED", "Only ImageToTextTask is solved here");
            }
            tasks.add(Base64.getDecoder().decode(task.optString("body")));
            return new JSONObject().put("errorId", 0).put("taskId", tasks.size());
        }
        if (method.equals("getTaskResult")) {
            int id = request.optInt("taskId");
            if (id < 1 || id > tasks.size()) return error(16, "ERROR_NO_SUCH_CAPCHA_ID", "No such task");
            String picture = new String(tasks.get(id - 1), StandardCharsets.UTF_8);
            // Any known task is ready at the first getTaskResult, and its text is read from the
            // picture itself. The anti-captcha service instead answers status processing until a
            // worker has solved the image.
            if (!picture.startsWith(VKWorld.CAPTCHA_TEXT)) return error(12, "ERROR_CAPTCHA_UNSOLVABLE", "The captcha was not solved");
            return new JSONObject().put("errorId", 0).put("status", "ready")
                    .put("solution", new JSONObject().put("text", picture.substring(VKWorld.CAPTCHA_TEXT.length())));
        }
        return error(14, "ERROR_NO_SUCH_METHOD", "No such method");
    }

    private static JSONObject error(int id, String code, String description) throws JSONException {
        return new JSONObject().put("errorId", id).put("errorCode", code).put("errorDescription", description);
    }
}
