/*
 * Selects the browser's mode: saving, or loading one of three extensions.
 */
package com.ixredex.mypersonalchatbot;

public enum FileOperation {
    SAVE,
    LOAD_BIN,
    LOAD_RBT,
    LOAD_TXT,
}
