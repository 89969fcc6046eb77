package com.ixredex.mypersonalchatbot;

import com.vk.sdk.api.VKRequest;

import java.util.TimerTask;

// --- Данные для отложенной отправки ---

/**
 * TimerTask для отложенной отправки сообщения/комментария в VK API.
 * Содержит данные, необходимые для повтора запроса при ошибке
 * и отметки обработанного сообщения.
 */
class DelayedSendTask extends TimerTask {

    /**
     * Everything the retry callback needs to resend, log and mark the message once the request
     * finishes.
     */
    final ChatBotService_v3.BotWorker botWorker;
    final VKRequest request;
    final ChatBotService_v3.Message message;
    final String key;
    final int peerId;
    final PatternRecord record;

    DelayedSendTask(ChatBotService_v3.BotWorker botWorker, VKRequest request,
                    ChatBotService_v3.Message message, String key, int peerId, PatternRecord record) {
        this.botWorker = botWorker;
        this.request = request;
        this.message = message;
        this.key = key;
        this.peerId = peerId;
        this.record = record;
    }

    @Override
    public void run() {
        // A fresh attempt counter for each run. It is an array so the callback can increment it
        // across retries.
        final int[] i = {0};
        // Throttled before every send.
        botWorker.throttleRequests();
        request.executeWithListener(new SendRetryCallback(this, i));
    }
}
