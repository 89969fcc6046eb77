package com.ixredex.mypersonalchatbot;

/**
 * One account or community as AccountsFragment lists it.
 */
public class AccountInfo {
    private String id;
    private String firstName;
    private String lastName;
    private String photoUrl;
    private long followersCount;
    private long messagesSent;
    private long friendsAccepted;
    private boolean selected;
    private int dialogsCount;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getPhotoUrl() {
        return photoUrl;
    }

    public void setPhotoUrl(String photoUrl) {
        this.photoUrl = photoUrl;
    }

    public long getFollowersCount() {
        return followersCount;
    }

    public void setFollowersCount(long followersCount) {
        this.followersCount = followersCount;
    }

    public long getMessagesSent() {
        return messagesSent;
    }

    public void setMessagesSent(long messagesSent) {
        this.messagesSent = messagesSent;
    }

    public long getFriendsAccepted() {
        return friendsAccepted;
    }

    public void setFriendsAccepted(long friendsAccepted) {
        this.friendsAccepted = friendsAccepted;
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * The number of dialog ids stored for the account.
     */
    public int getDialogsCount() {
        return dialogsCount;
    }

    public void setDialogsCount(int dialogsCount) {
        this.dialogsCount = dialogsCount;
    }
}
