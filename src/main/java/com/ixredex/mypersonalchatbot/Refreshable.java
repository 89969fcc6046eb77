package com.ixredex.mypersonalchatbot;

/**
 * A fragment that AppActivity refreshes when it resumes. Each method is a no-op unless the
 * fragment overrides it.
 */
public interface Refreshable {
    default void refresh() {
    }

    default void refreshAccess() {
    }
}
