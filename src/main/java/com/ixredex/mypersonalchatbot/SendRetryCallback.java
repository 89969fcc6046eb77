package com.ixredex.mypersonalchatbot;

import com.vk.sdk.api.VKApi;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;

// --- Callback для обработки результата отправки с retry ---

class SendRetryCallback extends VKRequest.VKRequestListener {

    final DelayedSendTask task;
    /**
     * Shared with the task run. It counts errors across every retry of this request.
     */
    final int[] i;

    SendRetryCallback(DelayedSendTask task, int[] i) {
        this.task = task;
        this.i = i;
    }

    @Override
    public void onError(VKError error) {
        super.onError(error);
        ErrorLogger.error("(" + task.botWorker.nameById.get(task.botWorker.groupKey) + ") Ошибка отправки сообщения/комментария: " + error.toString())
                .save(task.botWorker.service.getApplicationContext(), task.botWorker.service.todayDate);
        // With maxRetries 3, errors 1 to 3 retry and the fourth stops; with IgnoreCaptcha a
        // captcha (14) stops at once. Replies to incoming or basic messages still get their
        // typing flag set to true.
        i[0]++;
        if (i[0] > task.botWorker.maxRetries || (error.errorCode == 14 && task.botWorker.ignoreCaptcha)) {
            if ((task.message instanceof ChatBotService_v3.IncomingMessage) ||
                    (task.message instanceof ChatBotService_v3.BasicMessage)) {
                task.botWorker.typingFlags.put(task.key + "_" + task.peerId, true);
            }
            return;
        }
        // A captcha that the anti-captcha service solves is answered at once in the same request.
        String captchaKey = error.errorCode == 14 ? task.botWorker.solveCaptcha(error.captchaImg) : null;
        if (captchaKey != null) {
            task.request.getMethodParameters().put("captcha_sid", error.captchaSid);
            task.request.getMethodParameters().put("captcha_key", captchaKey);
            task.request.repeat();
            return;
        }
        ErrorLogger.warning("(" + task.botWorker.nameById.get(task.botWorker.groupKey) + ") Повтор запроса. Попытка: [" + i[0] + "/" + task.botWorker.maxRetries + "]")
                .save(task.botWorker.service.getApplicationContext(), task.botWorker.service.todayDate);
        // Pause between attempts before the stored request is sent again with this same callback.
        task.botWorker.sleepFor(10000);
        task.request.repeat();
    }

    @Override
    public void onComplete(VKResponse response) {
        super.onComplete(response);
        // Only replies to incoming or basic messages update the typing flag and register an answer
        // for the group.
        if ((task.message instanceof ChatBotService_v3.IncomingMessage) ||
                (task.message instanceof ChatBotService_v3.BasicMessage)) {
            task.botWorker.typingFlags.put(task.key + "_" + task.peerId, true);
            AppSettings.registerAnswer(task.botWorker.service, task.botWorker.groupKey);
        }
        // Notify mode 1 looks up the recipient's name, in the dative case, for a notification.
        if (task.record.getNotify() == 1) {
            VKApi.users().get(VKParameters.from(
                    "user_ids", task.peerId,
                    "name_case", "dat",
                    "access_token", task.botWorker.accessToken,
                    "v", task.botWorker.service.getString(R.string.vkDisplayVersion)))
                    .executeWithListener(new UserLookupCallback(this));
        }
    }
}
