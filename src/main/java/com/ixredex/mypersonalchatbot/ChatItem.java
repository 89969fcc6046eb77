/*
 * Plain data holder for one chat row in a checkable list: whether it is checked, an image URL, a
 * title and a chat id, with the title doubling as its text form.
 */
package com.ixredex.mypersonalchatbot;

public class ChatItem {
    private boolean checked = false;
    private String imageUrl = "";
    private String title = "";
    private String chatId = "";

    /**
     * The checked argument is a boxed Boolean, so passing null throws a NullPointerException when
     * it is unboxed into the primitive field.
     */
    public ChatItem(Boolean checked, String imageUrl, String title, String chatId ) {
        this.checked = checked;
        this.imageUrl = imageUrl;
        this.title = title;
        this.chatId = chatId;
    }

    public void setChecked(boolean checked) {
        this.checked = checked;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTitle() {
        return title;
    }

    public boolean isChecked() {
        return checked;
    }

    @Override
    public String toString() {
        return title;
    }

    public String getChatId() {
        return this.chatId;
    }
}
