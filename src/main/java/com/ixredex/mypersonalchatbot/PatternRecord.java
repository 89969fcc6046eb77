package com.ixredex.mypersonalchatbot;

/**
 * One row of the Patterns table of MessageCounterDb.
 */
public class PatternRecord {
    private final int checked;
    private final String message;
    private final String stickerId;
    private final String answer;
    private final String content;
    private final String vkContent;
    private final int notify;
    private final String tag;
    private final int forward;
    private final int patternType;
    private final int accuracy;

    PatternRecord(int checked, String message, String stickerId, String answer, String content,
                  String vkContent, int notify, String tag, int forward, int patternType, int accuracy) {
        this.checked = checked;
        this.message = message;
        this.stickerId = stickerId;
        this.answer = answer;
        this.content = content;
        this.vkContent = vkContent;
        this.notify = notify;
        this.tag = tag;
        this.forward = forward;
        this.patternType = patternType;
        this.accuracy = accuracy;
    }

    public int getChecked() {
        return checked;
    }

    public String getMessage() {
        return message;
    }

    public String getStickerId() {
        return stickerId;
    }

    public String getAnswer() {
        return answer;
    }

    public String getContent() {
        return content;
    }

    public String getVkContent() {
        return vkContent;
    }

    public int getNotify() {
        return notify;
    }

    public String getTag() {
        return tag;
    }

    public int getForward() {
        return forward;
    }

    public int getPatternType() {
        return patternType;
    }

    public int getAccuracy() {
        return accuracy;
    }
}
