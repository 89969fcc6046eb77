package com.ixredex.mypersonalchatbot;

/**
 * Receives the full path FileBrowserDialog's action button chose.
 */
public interface BrowserCallback {
    void onResult(String path);
}
