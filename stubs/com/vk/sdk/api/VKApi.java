// Stand-in for the VK Android SDK (VKApi); the VK API server is VKWorld.
package com.vk.sdk.api;

/** The method groups the app builds requests with. */
public class VKApi {
    public static Friends friends() {
        return new Friends();
    }

    public static Groups groups() {
        return new Groups();
    }

    public static Users users() {
        return new Users();
    }

    public static class Friends {
        /** friends.get, answered as a list of users. */
        public VKRequest get(VKParameters params) {
            VKRequest request = new VKRequest("friends.get", params);
            request.users = true;
            return request;
        }
    }

    public static class Groups {
        public VKRequest getById(VKParameters params) {
            return new VKRequest("groups.getById", params);
        }

        public VKRequest getMembers(VKParameters params) {
            return new VKRequest("groups.getMembers", params);
        }
    }

    public static class Users {
        /** users.get, answered as a list of users. */
        public VKRequest get(VKParameters params) {
            VKRequest request = new VKRequest("users.get", params);
            request.users = true;
            return request;
        }

        public VKRequest getFollowers(VKParameters params) {
            return new VKRequest("users.getFollowers", params);
        }
    }
}
