/*
 * Has no behaviour of its own; everything comes from SendTimeClickListener.
 */
package com.ixredex.mypersonalchatbot;

import android.widget.Button;

/**
 * The end time is picked the same way as the send time.
 */
class EndTimeClickListener extends SendTimeClickListener {
    EndTimeClickListener(ScheduledMessagesFragment fragment, Button button) {
        super(fragment, button);
    }
}
