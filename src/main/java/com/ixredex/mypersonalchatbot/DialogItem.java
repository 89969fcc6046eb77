/*
 * Immutable holder of four strings set once in the constructor. count is text that ChatListAdapter
 * puts into a TextView as it is.
 */
package com.ixredex.mypersonalchatbot;

/**
 * One row of the dialogs list: picture, name, template count (as text) and the dialog id.
 */
public class DialogItem {
    private String imageUrl;
    private String name;
    private String count;
    private String chatId;

    public DialogItem(String imageUrl, String name, String count, String chatId) {
        this.imageUrl = imageUrl;
        this.name = name;
        this.count = count;
        this.chatId = chatId;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getName() {
        return name;
    }

    public String getCount() {
        return count;
    }

    public String getChatId() {
        return chatId;
    }
}
