package com.ixredex.mypersonalchatbot;

import android.content.Context;
import android.view.View;
import android.widget.Toast;

import java.io.File;

/**
 * FileBrowserDialog's action button: the current folder plus the entered name goes to the
 * dialog's callback and the dialog closes. An empty name, or a file to load that does not exist,
 * only shows a toast.
 */
public class ActionClickListener implements View.OnClickListener {
    private final FileOperation operation;
    private final FileBrowserDialog browser;
    private final Context context;

    public ActionClickListener(FileOperation operation, FileBrowserDialog browser, Context context) {
        this.operation = operation;
        this.browser = browser;
        this.context = context;
    }

    @Override
    public void onClick(View v) {
        String name = browser.getEnteredName();
        if (name.isEmpty()) {
            Toast.makeText(context, "Введите имя файла", Toast.LENGTH_SHORT).show();
            return;
        }
        File file = new File(browser.getCurrentDir(), name);
        if (operation != FileOperation.SAVE && !file.exists()) {
            Toast.makeText(context, "Файл не найден", Toast.LENGTH_SHORT).show();
            return;
        }
        browser.dismiss();
        browser.callback.onResult(file.getAbsolutePath());
    }
}
