// Stand-in for the VK API server: the methods of the in-process VK world (VKWorld), answered from its data.
package com.vk.sdk;

import com.vk.sdk.VKWorld.ApiError;
import com.vk.sdk.VKWorld.Conv;
import com.vk.sdk.VKWorld.Group;
import com.vk.sdk.VKWorld.Post;
import com.vk.sdk.VKWorld.User;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import static com.vk.sdk.VKWorld.json;
import static com.vk.sdk.VKWorld.put;

/** The "response" of each method, shaped as VK API 5.131 answers; called under VKWorld's lock. */
final class VKMethods {
    private static final int CHATS = 2000000000;

    private VKMethods() {
    }

    static Object answer(String method, int owner, Map<String, String> p) {
        Set<String> fields = new LinkedHashSet<>();
        if (p.get("fields") != null) for (String field : p.get("fields").split(",")) fields.add(field.trim());
        switch (method) {
            case "users.get": {
                List<Integer> ids = blank(p.get("user_ids"))
                        ? (owner > 0 ? Collections.singletonList(owner) : Collections.<Integer>emptyList())
                        : ids(p.get("user_ids"));
                JSONArray found = new JSONArray();
                for (int id : ids) if (VKWorld.users.containsKey(id)) found.put(user(VKWorld.users.get(id), fields));
                if (found.length() == 0 && !blank(p.get("user_ids"))) throw new ApiError(113, null);
                return found;
            }
            case "users.getFollowers": {
                int id = num(p, "user_id", owner);
                // With a community's token, or on a community's id: group auth.
                if (!VKWorld.users.containsKey(id) && VKWorld.groups.containsKey(id)) userAuth(-id);
                userAuth(owner);
                return list(users(user(id).followers, fields), p, 100);
            }
            case "friends.get":
                userAuth(owner);
                return list(users(user(num(p, "user_id", owner)).friends, fields), p, 5000);
            case "friends.getRequests":
                userAuth(owner);
                return list(new ArrayList<Object>(user(owner).requests), p, 100);
            case "friends.add": {
                userAuth(owner);
                User other = VKWorld.users.get(num(p, "user_id", 0));
                if (other == null) throw new ApiError(177, null);
                User me = user(owner);
                if (me.requests.remove(other.id)) {
                    me.followers.remove(other.id);
                    me.friends.add(other.id);
                    other.friends.add(owner);
                    return 2;
                }
                other.requests.add(owner);
                other.followers.add(owner);
                return 1;
            }
            case "account.setOnline":
            case "account.setOffline":
                userAuth(owner);
                user(owner).online = method.equals("account.setOnline");
                return 1;
            case "groups.getById": {
                String asked = p.get("group_ids") != null ? p.get("group_ids") : p.get("group_id");
                List<Integer> ids = blank(asked)
                        ? (owner < 0 ? Collections.singletonList(-owner) : Collections.<Integer>emptyList())
                        : ids(asked);
                JSONArray found = new JSONArray();
                for (int id : ids) if (VKWorld.groups.containsKey(Math.abs(id))) found.put(group(VKWorld.groups.get(Math.abs(id)), fields));
                if (found.length() == 0) throw new ApiError(100, "One of the parameters specified was missing or invalid: group_ids is undefined");
                return found;
            }
            case "groups.getMembers": {
                Group group = VKWorld.groups.get(num(p, "group_id", 0));
                if (group == null) throw new ApiError(125, null);
                return list(users(group.members, fields), p, 1000);
            }
            case "groups.setLongPollSettings":
                // This only checks that the token belongs to that community, then answers 1. The
                // settings sent are not stored, whereas VK switches the listed Long Poll events on
                // or off for the community.
                if (owner != -num(p, "group_id", 0)) throw new ApiError(15, null);
                return 1;
            case "messages.getConversations":
                return conversations(owner, p, fields);
            case "messages.getConversationMembers": {
                Conv conv = convs(owner).get(num(p, "peer_id", 0));
                if (conv == null) throw new ApiError(917, "You don't have access to this chat");
                List<Integer> ids = conv.title != null ? conv.members : Arrays.asList(owner, conv.peer);
                JSONArray items = new JSONArray();
                for (int id : ids) items.put(json("member_id", id, "invited_by", owner, "join_date", 0));
                JSONObject answer = json("count", ids.size(), "items", items);
                extended(answer, ids, fields);
                return answer;
            }
            case "messages.getHistory": {
                Conv conv = convs(owner).get(num(p, "peer_id", num(p, "user_id", 0)));
                List<Object> newestFirst = conv != null ? new ArrayList<Object>(conv.messages) : new ArrayList<>();
                Collections.reverse(newestFirst);
                return list(newestFirst, p, 20);
            }
            case "messages.send": {
                int peer = num(p, "peer_id", num(p, "user_id", 0));
                if (peer == 0) throw new ApiError(100, "One of the parameters specified was missing or invalid: peer_id is undefined");
                if (blank(p.get("random_id"))) throw new ApiError(100, "One of the parameters specified was missing or invalid: random_id is a required parameter");
                if (blank(p.get("message")) && blank(p.get("attachment")) && blank(p.get("sticker_id")) && blank(p.get("forward_messages"))) {
                    throw new ApiError(100, "One of the parameters specified was missing or invalid: message is empty or invalid");
                }
                JSONObject message = VKWorld.message(owner, peer, owner, p.get("message") != null ? p.get("message") : "");
                // Sending reads the conversation.
                VKWorld.conv(owner, peer).inRead = message.optInt("id");
                return message.optInt("id");
            }
            case "messages.markAsRead": {
                Conv conv = convs(owner).get(num(p, "peer_id", 0));
                if (conv != null) conv.inRead = Math.max(conv.inRead, num(p, "start_message_id", lastId(conv)));
                return 1;
            }
            case "messages.setActivity":
                // This answers 1 and records nothing, so the peer never sees a typing or recording
                // status, unlike on VK.
                return 1;
            case "photos.getMessagesUploadServer":
                return json("upload_url", VKWorld.uploadUrl(), "album_id", -3,
                        "user_id", Math.max(owner, 0), "group_id", Math.max(-owner, 0));
            case "photos.saveMessagesPhoto": {
                String photo = p.get("photo");
                if (photo == null || !VKWorld.uploads.containsKey(photo) || !("hash" + photo).equals(p.get("hash"))) {
                    throw new ApiError(100, "One of the parameters specified was missing or invalid: photo is undefined");
                }
                int id = ++VKWorld.lastId;
                // Only one size is returned, type x at 604 by 604, whereas VK lists several sizes
                // of a saved photo.
                JSONObject size = json("type", "x", "url", "https://sun.userapi.com/" + owner + "_" + id + ".jpg", "width", 604, "height", 604);
                return new JSONArray().put(json("id", id, "album_id", -3, "owner_id", owner, "date", VKWorld.now(),
                        "text", "", "sizes", new JSONArray().put(size)));
            }
            case "wall.get": {
                int wallOwner = num(p, "owner_id", owner);
                List<Object> newestFirst = new ArrayList<>();
                for (Post post : VKWorld.walls(wallOwner)) {
                    // Every post gets the current time as its date, whereas VK gives each post the
                    // time it was published.
                    newestFirst.add(0, json("id", post.id, "owner_id", wallOwner, "from_id", post.from, "date", VKWorld.now(),
                            "text", post.text, "comments", json("count", post.comments.size(), "can_post", 1)));
                }
                return list(newestFirst, p, 20);
            }
            case "wall.getComments": {
                Post post = VKWorld.post(num(p, "owner_id", owner), num(p, "post_id", 0));
                List<Object> comments = new ArrayList<Object>(post.comments);
                if ("desc".equals(p.get("sort"))) Collections.reverse(comments);
                JSONObject answer = list(comments, p, 10);
                put(answer, "current_level_count", comments.size());
                return put(answer, "can_post", true);
            }
            case "wall.createComment": {
                int wallOwner = num(p, "owner_id", owner);
                Post post = VKWorld.post(wallOwner, num(p, "post_id", 0));
                if (blank(p.get("message")) && blank(p.get("attachments")) && blank(p.get("sticker_id"))) {
                    throw new ApiError(100, "One of the parameters specified was missing or invalid: message is empty");
                }
                int from = owner > 0 && num(p, "from_group", 0) > 0 ? -num(p, "from_group", 0) : owner;
                JSONObject comment = VKWorld.comment(wallOwner, post, from, p.get("message") != null ? p.get("message") : "");
                int replyTo = num(p, "reply_to_comment", 0);
                for (JSONObject other : post.comments) {
                    if (replyTo != 0 && other.optInt("id") == replyTo) {
                        put(put(comment, "reply_to_comment", replyTo), "reply_to_user", other.optInt("from_id"));
                    }
                }
                return json("comment_id", comment.optInt("id"), "parents_stack", new JSONArray());
            }
            default:
                throw new ApiError(3, null);
        }
    }

    /** messages.getConversations: filter all or unread, newest first, count/offset, extended. */
    private static JSONObject conversations(int owner, Map<String, String> p, Set<String> fields) {
        List<Conv> shown = new ArrayList<>();
        for (Conv conv : convs(owner).values()) if (!"unread".equals(p.get("filter")) || unread(conv) > 0) shown.add(conv);
        Collections.sort(shown, new Comparator<Conv>() {
            @Override
            public int compare(Conv a, Conv b) {
                return Integer.compare(lastId(b), lastId(a));
            }
        });
        List<Object> items = new ArrayList<>();
        List<Integer> peers = new ArrayList<>();
        for (Conv conv : shown) {
            JSONObject peer = json("id", conv.peer, "type", conv.peer > CHATS ? "chat" : conv.peer < 0 ? "group" : "user",
                    "local_id", conv.peer > CHATS ? conv.peer - CHATS : Math.abs(conv.peer));
            // can_write is always allowed here. VK sets it from the peer's privacy settings and
            // blocks, and adds a reason code when writing is not allowed.
            JSONObject conversation = json("peer", peer, "in_read", conv.inRead, "out_read", lastId(conv),
                    "last_message_id", lastId(conv), "can_write", json("allowed", true));
            if (unread(conv) > 0) put(conversation, "unread_count", unread(conv));
            if (conv.title != null) {
                put(conversation, "chat_settings", json("title", conv.title, "state", "in", "members_count", conv.members.size(),
                        "owner_id", owner, "active_ids", new JSONArray(conv.members)));
            }
            JSONObject item = json("conversation", conversation);
            if (!conv.messages.isEmpty()) put(item, "last_message", conv.messages.get(conv.messages.size() - 1));
            items.add(item);
        }
        JSONObject answer = list(items, p, 20);
        for (int i = 0; i < answer.optJSONArray("items").length(); i++) peers.add(shown.get(num(p, "offset", 0) + i).peer);
        if ("1".equals(p.get("extended"))) extended(answer, peers, fields);
        return answer;
    }

    /** Adds "profiles" and "groups" of the ids to answer. */
    private static void extended(JSONObject answer, List<Integer> ids, Set<String> fields) {
        JSONArray profiles = new JSONArray();
        JSONArray groups = new JSONArray();
        for (int id : ids) {
            if (VKWorld.users.containsKey(id)) profiles.put(user(VKWorld.users.get(id), fields));
            if (VKWorld.groups.containsKey(-id)) groups.put(group(VKWorld.groups.get(-id), fields));
        }
        put(put(answer, "profiles", profiles), "groups", groups);
    }

    private static JSONObject user(User user, Set<String> fields) {
        JSONObject json = json("id", user.id, "first_name", user.first, "last_name", user.last,
                "can_access_closed", true, "is_closed", false);
        if (user.deactivated != null) put(json, "deactivated", user.deactivated);
        // photo_50 and photo_100 are the same placeholder image for every user, as the community
        // images below are for every community. VK gives each account's own photo and uses these
        // images only when there is none.
        if (fields.contains("photo_50")) put(json, "photo_50", "https://vk.com/images/camera_50.png");
        if (fields.contains("photo_100")) put(json, "photo_100", "https://vk.com/images/camera_100.png");
        if (fields.contains("online")) put(json, "online", user.online ? 1 : 0);
        if (fields.contains("counters")) {
            put(json, "counters", json("friends", user.friends.size(), "followers", user.followers.size()));
        }
        return json;
    }

    private static JSONObject group(Group group, Set<String> fields) {
        JSONObject json = json("id", group.id, "name", group.name, "screen_name", "club" + group.id, "is_closed", 0,
                "type", "group", "photo_50", "https://vk.com/images/community_50.png",
                "photo_100", "https://vk.com/images/community_100.png", "photo_200", "https://vk.com/images/community_200.png");
        if (group.deactivated != null) put(json, "deactivated", group.deactivated);
        if (fields.contains("members_count")) put(json, "members_count", group.members.size());
        return json;
    }

    /** The ids, or with fields the known users among them. */
    private static List<Object> users(Collection<Integer> ids, Set<String> fields) {
        List<Object> items = new ArrayList<>();
        for (int id : ids) {
            if (fields.isEmpty()) items.add(id);
            else if (VKWorld.users.containsKey(id)) items.add(user(VKWorld.users.get(id), fields));
        }
        return items;
    }

    /** {"count": all, "items": the page of offset and count}. */
    private static JSONObject list(List<Object> all, Map<String, String> p, int defaultCount) {
        // The page is not capped at each method's maximum count, such as 200 for
        // messages.getHistory, as VK caps it. Asking for 500 returns up to 500 items.
        int from = Math.min(num(p, "offset", 0), all.size());
        int to = Math.min(from + num(p, "count", defaultCount), all.size());
        return json("count", all.size(), "items", new JSONArray(all.subList(from, to)));
    }

    private static User user(int id) {
        User user = VKWorld.users.get(id);
        if (user == null) throw new ApiError(113, null);
        return user;
    }

    private static void userAuth(int owner) {
        if (owner < 0) throw new ApiError(27, null);
    }

    private static Map<Integer, Conv> convs(int owner) {
        Map<Integer, Conv> convs = VKWorld.convs.get(owner);
        return convs != null ? convs : Collections.<Integer, Conv>emptyMap();
    }

    private static int unread(Conv conv) {
        int unread = 0;
        for (JSONObject message : conv.messages) if (message.optInt("out") == 0 && message.optInt("id") > conv.inRead) unread++;
        return unread;
    }

    private static int lastId(Conv conv) {
        return conv.messages.isEmpty() ? 0 : conv.messages.get(conv.messages.size() - 1).optInt("id");
    }

    private static List<Integer> ids(String csv) {
        List<Integer> ids = new ArrayList<>();
        for (String id : csv.split(",")) if (id.trim().matches("-?\\d+")) ids.add(Integer.parseInt(id.trim()));
        return ids;
    }

    private static int num(Map<String, String> p, String key, int defaultValue) {
        if (blank(p.get(key))) return defaultValue;
        try {
            return Integer.parseInt(p.get(key).trim());
        } catch (NumberFormatException e) {
            throw new ApiError(100, "One of the parameters specified was missing or invalid: " + key + " not integer");
        }
    }

    private static boolean blank(String value) {
        return value == null || value.trim().isEmpty();
    }
}
