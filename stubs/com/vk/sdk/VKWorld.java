// Stand-in for the VK API server: a small in-process VK world that the VK Android SDK stand-in asks.
package com.vk.sdk;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

/**
 * Users, communities, tokens, friends, followers, members, conversations and chats, messages, wall
 * posts and comments, friend requests, captchas. Tests fill it with the static calls below
 * (reset() first: it outlives a test); every request of the SDK stand-in goes through call(), which VKMethods
 * answers from and into this data. An owner is a user id, or minus a community id.
 */
public final class VKWorld {
    static final class User {
        int id;
        String first, last, deactivated;
        boolean online;
        final Set<Integer> friends = new LinkedHashSet<>(), followers = new LinkedHashSet<>(), requests = new LinkedHashSet<>();
    }

    static final class Group {
        int id;
        String name, deactivated;
        final Set<Integer> members = new LinkedHashSet<>();
    }

    /** One owner's conversation with a peer; a chat has a title and members. */
    static final class Conv {
        int peer, inRead;
        String title;
        final List<Integer> members = new ArrayList<>();
        /** Oldest first. */
        final List<JSONObject> messages = new ArrayList<>();
    }

    static final class Post {
        int id, from;
        String text;
        /** Oldest first. */
        final List<JSONObject> comments = new ArrayList<>();
    }

    static final Map<Integer, User> users = new LinkedHashMap<>();
    static final Map<Integer, Group> groups = new LinkedHashMap<>();
    static final Map<String, Integer> tokens = new HashMap<>();
    /** owner -> peer -> conversation. */
    static final Map<Integer, Map<Integer, Conv>> convs = new HashMap<>();
    /** owner -> wall posts, oldest first. */
    static final Map<Integer, List<Post>> walls = new HashMap<>();
    /** Uploaded photos by the "photo" value the upload answered. */
    static final Map<String, byte[]> uploads = new HashMap<>();
    /** The answer of each captcha not yet tried, by its captcha_sid. */
    static final Map<String, String> captchas = new HashMap<>();
    /** What the picture of a captcha holds, as text: this, then its answer. */
    public static final String CAPTCHA_TEXT = "VK captcha: ";
    private static final Map<String, Deque<Integer>> failures = new HashMap<>();
    private static final Map<String, List<Map<String, String>>> calls = new HashMap<>();
    /** The last message, post, comment, photo or token number. */
    static int lastId;
    private static ServerSocket httpServer;

    private VKWorld() {
    }

    /** Empties the world and signs the SDK out of its last sign-in. */
    public static synchronized void reset() {
        users.clear();
        groups.clear();
        tokens.clear();
        convs.clear();
        walls.clear();
        uploads.clear();
        captchas.clear();
        failures.clear();
        calls.clear();
        lastId = 0;
        VKSdk.lastToken = null;
    }

    public static synchronized void addUser(int id, String firstName, String lastName) {
        User user = new User();
        user.id = id;
        user.first = firstName;
        user.last = lastName;
        users.put(id, user);
    }

    public static synchronized void addGroup(int id, String name) {
        Group group = new Group();
        group.id = id;
        group.name = name;
        groups.put(id, group);
    }

    /** Marks a user (or, with minus its id, a community) "deleted" or "banned". */
    public static synchronized void deactivate(int ownerId, String how) {
        if (ownerId > 0) users.get(ownerId).deactivated = how;
        else groups.get(-ownerId).deactivated = how;
    }

    /** A new access token of the user, or with minus its id of the community. */
    public static synchronized String issueToken(int ownerId) {
        String token = "vk1.a." + (++lastId) + "." + ownerId;
        tokens.put(token, ownerId);
        return token;
    }

    public static synchronized void addFriend(int userId, int friendId) {
        users.get(userId).friends.add(friendId);
        if (users.containsKey(friendId)) users.get(friendId).friends.add(userId);
    }

    public static synchronized void addFollower(int userId, int followerId) {
        users.get(userId).followers.add(followerId);
    }

    /** fromId asks userId to be friends (and so follows userId). */
    public static synchronized void addFriendRequest(int userId, int fromId) {
        users.get(userId).requests.add(fromId);
        users.get(userId).followers.add(fromId);
    }

    public static synchronized void addMember(int groupId, int userId) {
        groups.get(groupId).members.add(userId);
    }

    /** A chat (peer id above 2000000000) of the owner, state "in", with its members. */
    public static synchronized void addChat(int ownerId, int chatPeerId, String title, int... memberIds) {
        Conv chat = conv(ownerId, chatPeerId);
        chat.title = title;
        for (int id : memberIds) chat.members.add(id);
    }

    /**
     * A message in the owner's conversation with the peer, from fromId (the owner: its own, else
     * incoming and unread); its id.
     */
    public static synchronized int addMessage(int ownerId, int peerId, int fromId, String text) {
        return message(ownerId, peerId, fromId, text).optInt("id");
    }

    /** A post on the owner's wall; its id. */
    public static synchronized int addWallPost(int ownerId, int fromId, String text) {
        Post post = new Post();
        post.id = ++lastId;
        post.from = fromId;
        post.text = text;
        walls(ownerId).add(post);
        return post.id;
    }

    /** A comment under a post of the owner's wall; its id. */
    public static synchronized int addComment(int ownerId, int postId, int fromId, String text) {
        return comment(ownerId, post(ownerId, postId), fromId, text).optInt("id");
    }

    /**
     * The next call of method fails with code (14 is a captcha: a new one, which a repeat of the
     * request with its captcha_sid and the right captcha_key passes); each call queues one failure.
     */
    public static synchronized void failNext(String method, int code) {
        Deque<Integer> queue = failures.get(method);
        if (queue == null) failures.put(method, queue = new ArrayDeque<>());
        queue.add(code);
    }

    /**
     * The parameters of every call of method so far, oldest first, as strings; "_owner" is the
     * owner of a valid token.
     */
    public static synchronized List<Map<String, String>> calls(String method) {
        List<Map<String, String>> made = calls.get(method);
        return made != null ? new ArrayList<>(made) : new ArrayList<Map<String, String>>();
    }

    /** Answers one request as the VK API does: {"response": ...} or {"error": {...}}. */
    public static synchronized JSONObject call(String method, Map<String, Object> params) {
        Map<String, String> p = new LinkedHashMap<>();
        for (Map.Entry<String, Object> param : params.entrySet()) {
            p.put(param.getKey(), param.getValue() != null ? String.valueOf(param.getValue()) : null);
        }
        Integer owner = tokens.get(p.get("access_token"));
        if (owner != null) p.put("_owner", String.valueOf(owner));
        if (!calls.containsKey(method)) calls.put(method, new ArrayList<Map<String, String>>());
        calls.get(method).add(p);
        try {
            String sid = p.get("captcha_sid");
            if (sid != null && !(captchas.containsKey(sid) && captchas.remove(sid).equals(p.get("captcha_key")))) throw new ApiError(14, null);
            Deque<Integer> queue = failures.get(method);
            if (queue != null && !queue.isEmpty()) throw new ApiError(queue.poll(), null);
            if (p.get("access_token") == null) throw new ApiError(5, "User authorization failed: no access_token passed.");
            if (owner == null) throw new ApiError(5, null);
            return json("response", VKMethods.answer(method, owner, p));
        } catch (ApiError e) {
            // Unlike the VK API, whose error object also lists request_params, this error holds
            // only error_code and error_msg, plus captcha_sid and captcha_img for code 14.
            JSONObject error = json("error_code", e.code, "error_msg", e.getMessage());
            if (e.code == 14) {
                String sid = String.valueOf(++lastId);
                captchas.put(sid, Integer.toString(new Random().nextInt(Integer.MAX_VALUE), 36));
                put(put(error, "captcha_sid", sid), "captcha_img", server() + "/captcha.php?sid=" + sid);
            }
            return json("error", error);
        }
    }

    /** An error of the VK API. */
    static final class ApiError extends RuntimeException {
        final int code;

        ApiError(int code, String message) {
            super(message != null ? message : text(code));
            this.code = code;
        }

        private static String text(int code) {
            switch (code) {
                case 3: return "Unknown method passed.";
                case 5: return "User authorization failed: invalid access_token (4).";
                case 6: return "Too many requests per second.";
                case 14: return "Captcha needed.";
                case 15: return "Access denied.";
                case 27: return "Group authorization failed: method is unavailable with group auth.";
                case 100: return "One of the parameters specified was missing or invalid.";
                case 113: return "Invalid user id.";
                case 125: return "Invalid group id.";
                case 177: return "Cannot add this user to friends as user not found.";
                default: return "Error " + code + ".";
            }
        }
    }

    static Conv conv(int owner, int peer) {
        if (!convs.containsKey(owner)) convs.put(owner, new LinkedHashMap<Integer, Conv>());
        Conv conv = convs.get(owner).get(peer);
        if (conv == null) {
            convs.get(owner).put(peer, conv = new Conv());
            conv.peer = peer;
        }
        return conv;
    }

    static List<Post> walls(int owner) {
        if (!walls.containsKey(owner)) walls.put(owner, new ArrayList<Post>());
        return walls.get(owner);
    }

    static Post post(int owner, int postId) {
        for (Post post : walls(owner)) if (post.id == postId) return post;
        throw new ApiError(100, "One of the parameters specified was missing or invalid: post_id is invalid");
    }

    static JSONObject message(int owner, int peer, int from, String text) {
        Conv conv = conv(owner, peer);
        JSONObject message = json("id", ++lastId, "date", now(), "peer_id", peer, "from_id", from,
                "out", from == owner ? 1 : 0, "text", text, "conversation_message_id", conv.messages.size() + 1,
                "attachments", new org.json.JSONArray(), "fwd_messages", new org.json.JSONArray());
        conv.messages.add(message);
        return message;
    }

    static JSONObject comment(int owner, Post post, int from, String text) {
        JSONObject comment = json("id", ++lastId, "from_id", from, "post_id", post.id, "owner_id", owner,
                "date", now(), "text", text, "parents_stack", new org.json.JSONArray());
        post.comments.add(comment);
        return comment;
    }

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    /** {k: v, ...} from k, v, k, v, ... */
    static JSONObject json(Object... keysAndValues) {
        JSONObject json = new JSONObject();
        for (int i = 0; i + 1 < keysAndValues.length; i += 2) put(json, (String) keysAndValues[i], keysAndValues[i + 1]);
        return json;
    }

    static JSONObject put(JSONObject json, String key, Object value) {
        try {
            return json.put(key, value);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The upload_url of photos.getMessagesUploadServer. */
    static String uploadUrl() {
        return server() + "/upload";
    }

    /**
     * The world's HTTP server on 127.0.0.1: a POST with Content-Length (the multipart form with the
     * file) to /upload answers {"server": 1, "photo": "...", "hash": "..."} for
     * photos.saveMessagesPhoto; a GET of /captcha.php?sid=... answers that captcha's picture.
     */
    static synchronized String server() {
        if (httpServer == null) {
            try {
                httpServer = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
            } catch (IOException e) {
                throw new ApiError(10, "Internal server error: " + e.getMessage());
            }
            Thread thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    while (true) {
                        try (Socket socket = httpServer.accept()) {
                            serve(socket);
                        } catch (IOException ignored) {
                        }
                    }
                }
            }, "VKWorld server");
            thread.setDaemon(true);
            thread.start();
        }
        return "http://127.0.0.1:" + httpServer.getLocalPort();
    }

    private static void serve(Socket socket) throws IOException {
        DataInputStream in = new DataInputStream(socket.getInputStream());
        String request = line(in);
        int length = 0;
        for (String line = line(in); !line.isEmpty(); line = line(in)) {
            if (line.toLowerCase().startsWith("content-length:")) length = Integer.parseInt(line.substring(15).trim());
        }
        byte[] body = new byte[length];
        in.readFully(body);
        String status = "200 OK";
        String type = "application/json";
        byte[] answer;
        synchronized (VKWorld.class) {
            if (request.startsWith("GET /captcha.php?sid=")) {
                String captcha = captchas.get(request.split("[= ]")[2]);
                if (captcha == null) status = "404 Not Found";
                type = "text/plain";
                answer = (captcha != null ? CAPTCHA_TEXT + captcha : "").getBytes(StandardCharsets.UTF_8);
            } else {
                String photo = "photo" + (++lastId);
                uploads.put(photo, body);
                answer = json("server", 1, "photo", photo, "hash", "hash" + photo).toString().getBytes(StandardCharsets.UTF_8);
            }
        }
        OutputStream out = socket.getOutputStream();
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + answer.length
                + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        out.write(answer);
        out.flush();
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        for (int c = in.read(); c != -1 && c != '\n'; c = in.read()) if (c != '\r') line.write(c);
        return line.toString("UTF-8");
    }
}
