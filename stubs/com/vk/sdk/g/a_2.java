// Stand-in for the VK Android SDK (VKApi); the VK API server is VKWorld.
package com.vk.sdk.g;

/** The method groups the app builds requests with. */
public class a_2 {
    /** friends: a(p) friends.get. */
    public static Methods a() {
        return new Methods("friends.get", null);
    }

    /** groups: a(p) groups.getById, b(p) groups.getMembers. */
    public static Methods b() {
        return new Methods("groups.getById", "groups.getMembers");
    }

    /** users: a(p) users.get, b(p) users.getFollowers. */
    public static Methods d() {
        return new Methods("users.get", "users.getFollowers");
    }

    public static class Methods {
        private final String first;
        private final String second;

        Methods(String first, String second) {
            this.first = first;
            this.second = second;
        }

        public g_2 a(e_2 params) {
            g_2 request = new g_2(first, params);
            // users.get and friends.get answers are parsed into users.
            request.users = first.equals("users.get") || first.equals("friends.get");
            return request;
        }

        public g_2 b(e_2 params) {
            return new g_2(second, params);
        }
    }
}
