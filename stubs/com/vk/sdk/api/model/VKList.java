// Stand-in for the VK Android SDK (VKList); the VK API server is VKWorld.
package com.vk.sdk.api.model;

import java.util.ArrayList;

/** A parsed list of an answer. */
public class VKList<T> extends ArrayList<T> {
}
