/*
 * Shows and manages the reply templates stored for one contact under the currently selected
 * account, and edits that contact's default answer. The contact id comes from the launching Intent
 * and the account id from getSelectedId. Together they name the SQLite file
 * contactId_accountId_yourself.db, which every import, export, count and delete opens through
 * MessageCounterDb. Most menu items open a FileBrowserDialog whose callback starts one of the
 * AsyncTask inner classes; each import writes its rows in one transaction on a worker thread, then
 * on the UI thread swaps in a fresh PatternsFragment and recounts. The history task pages through
 * messages.getHistory instead of a file and turns adjacent outgoing/incoming message pairs into
 * templates. Failures become toasts and are saved through ErrorLogger under dateText, which
 * onCreate moves to today once more than three whole days have passed, clearing the cache at the
 * same time.
 */
package com.ixredex.mypersonalchatbot;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.SpannableString;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.appodeal.ads.Appodeal;
import com.vk.sdk.VKAccessToken;
import com.vk.sdk.VKUIHelper;
import com.vk.sdk.api.VKError;
import com.vk.sdk.api.VKParameters;
import com.vk.sdk.api.VKRequest;
import com.vk.sdk.api.VKResponse;
import com.vk.sdk.api.model.VKApiMessage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;

public class TemplatesActivity extends AppCompatActivity {
    /**
     * Label passed to ErrorLogger.save for every import and export error. The constructor sets
     * today's date, and onCreate replaces it with either today or the stored last-log date, so
     * errors logged within one window share one label.
     */
    String dateText;
    /**
     * Cached result of the last refreshPatternCount call, not a live count; it changes only when
     * that method runs.
     */
    public int patternCount;
    /**
     * Contact whose templates are shown, read from the Intent extra "ID". It prefixes the database
     * file name and is the key used in the default-answer map and the accuracy map.
     */
    public String contactId;
    /**
     * Holds only the first PatternsFragment shown in onCreate; later refreshes pass new fragments
     * straight to replaceFragment without updating this field.
     */
    Fragment currentFragment;
    /**
     * Assigned at the end of onCreate, so refreshPatternCount must not run before that point.
     */
    TextView counterView;
    /**
     * Each task is kept in a field so the cancel button of its progress dialog can reach the
     * running instance; starting the same kind of task again replaces the reference.
     */
    ExportBinTask binExportTask;
    ExportRbtTask rbtExportTask;
    ImportBinTask binImportTask;
    ImportTxtTask txtImportTask;
    ImportRbtTask rbtImportTask;
    ImportHistoryTask historyImportTask;

    /**
     * Gives dateText a value before onCreate runs; onCreate overwrites it once the stored log date
     * has been read from preferences.
     */
    public TemplatesActivity() {
        super();
        dateText = new SimpleDateFormat("dd MMM yy", Locale.ENGLISH).format(new Date());
    }

    private void showFragment(Fragment fragment) {
        replaceFragment(fragment);
    }

    /**
     * Asks for a save path, then writes the backslash-separated format through ExportBinTask. The
     * extension is added only when missing, so "backup" becomes "backup.bin" while "backup.bin" is
     * kept as it is.
     */
    private void exportBin() {
        BrowserCallback callback = new BrowserCallback() {
            @Override
            public void onResult(String data) {
                binExportTask = new ExportBinTask();
                if (!data.endsWith(".bin")) {
                    data += ".bin";
                }
                binExportTask.execute(data);
            }
        };

        FileBrowserDialog fileBrowserDialog = new FileBrowserDialog(this, FileOperation.SAVE, callback);
        fileBrowserDialog.show();
    }

    /**
     * Swaps whatever fragment is in rct_container for the given one. commitAllowingStateLoss lets
     * the task callbacks call this even after the activity has saved its state, without the
     * IllegalStateException a plain commit would throw; the change can then be lost if the
     * activity is restored from that saved state.
     */
    public void replaceFragment(Fragment fragment) {
        FragmentManager fragmentManager = getSupportFragmentManager();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.rct_container, fragment);
        fragmentTransaction.commitAllowingStateLoss();
    }

    /**
     * Same flow as exportBin, but for the '#'-separated format of ExportRbtTask and the .rbt
     * extension.
     */
    protected void exportRbt() {
        BrowserCallback callback = new BrowserCallback() {
            @Override
            public void onResult(String data) {
                rbtExportTask = new ExportRbtTask();
                if (!data.endsWith(".rbt")) {
                    data += ".rbt";
                }
                rbtExportTask.execute(data);
            }
        };
        FileBrowserDialog fileBrowserDialog = new FileBrowserDialog(this, FileOperation.SAVE, callback);
        fileBrowserDialog.show();
    }

    /**
     * Runs on the shared thread pool rather than the serial executor that execute() uses for the
     * file tasks, so it does not queue behind them. No arguments are passed; the task reads
     * contactId and the selected account itself.
     */
    public void startHistoryImport() {
        historyImportTask = new ImportHistoryTask();
        historyImportTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, new String[0]);
    }

    /**
     * The chosen path goes to ImportBinTask unchanged; unlike export, no extension is checked or
     * added when loading.
     */
    public void importBin() {
        BrowserCallback callback = new BrowserCallback() {
            @Override
            public void onResult(String data) {
                binImportTask = new ImportBinTask();
                binImportTask.execute(data);
            }
        };
        FileBrowserDialog fileBrowserDialog = new FileBrowserDialog(this, FileOperation.LOAD_BIN, callback);
        fileBrowserDialog.show();
    }

    /**
     * Same as importBin, with the browser in LOAD_RBT mode and ImportRbtTask doing the work.
     */
    public void importRbt() {
        BrowserCallback callback = new BrowserCallback() {
            @Override
            public void onResult(String data) {
                rbtImportTask = new ImportRbtTask();
                rbtImportTask.execute(data);
            }
        };
        FileBrowserDialog fileBrowserDialog = new FileBrowserDialog(this, FileOperation.LOAD_RBT, callback);
        fileBrowserDialog.show();
    }

    /**
     * Explains the expected file format first (message, backslash, answer, one template per line).
     * The file browser opens only from the neutral button; closing the dialog any other way starts
     * no import.
     */
    public void importTxt() {
        final AlertDialog.Builder dialog = new AlertDialog.Builder(this);
        final AlertDialog alert = dialog.create();
        alert.setTitle("Импорт шаблонов из txt-файла");
        alert.setMessage("Данная функция загружает шаблоны из текстового файла, содержащего пары \"Сообщение\\Ответ\". " +
                "Каждый новый шаблон должен начинаться с новой строки.\n\n" +
                "Пример содержимого файла:\n\n" +
                "Привет\\Привет, я бот\n" +
                "Как дела?\\Хорошо\n" +
                "Что делаешь?\\Отвечаю на сообщения");
        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "Понятно", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                BrowserCallback callback = new BrowserCallback() {
                    @Override
                    public void onResult(String data) {
                        txtImportTask = new ImportTxtTask();
                        txtImportTask.execute(data);
                    }
                };
                FileBrowserDialog fileBrowserDialog = new FileBrowserDialog(TemplatesActivity.this, FileOperation.LOAD_TXT, callback);
                fileBrowserDialog.show();
            }
        });
        alert.show();
    }

    /**
     * Resolves the account whose templates are used. Tokens are read from the VK SDK's stored
     * preferences and keyed by account id. With no saved "selectedId", or a saved one that no
     * longer has a token, the first key the map yields is saved and returned. A saved id that
     * still has a token is returned as is. When the map is empty neither loop runs and null is
     * returned.
     */
    String getSelectedId() {
        Map<String, String> accessTokens =
                VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");
        SharedPreferences preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        if (!preferences.contains("selectedId")) {
            // The body returns on its first pass, so this loop only ever takes the first entry.
            for (Map.Entry<String, String> entry : accessTokens.entrySet()) {
                String tmp = entry.getKey();
                saveSelectedId(tmp);
                return tmp;
            }
        } else {
            String id = preferences.getString("selectedId", null);
            if (accessTokens.containsKey(id)) {
                return id;
            } else {
                for (Map.Entry<String, String> entry : accessTokens.entrySet()) {
                    String tmp = entry.getKey();
                    saveSelectedId(tmp);
                    return tmp;
                }
            }
        }

        return null;
    }

    /**
     * The reverse slide animation must be set after super.onBackPressed, which starts finishing
     * the activity.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        overridePendingTransition(R.anim.activity_move_back_in, R.anim.activity_move_back_out);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature has to come before setContentView, so the window is made title-less
        // and fullscreen first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_templates);

        // Ads are shown only when the plus purchase is absent.
        if (!AppSettings.hasPlusPurchase(this)) {
            Appodeal.show(this, 64);
        }

        //логирование
        Date savedDate = getLastLogDate(new Date());
        Date currentDate = new Date();
        long startTime = savedDate.getTime();
        long endTime = currentDate.getTime();
        long diffTime = endTime - startTime;
        // Whole days since the stored log date, truncated by integer division. For example, 5 days
        // is 432,000,000 ms divided by 86,400,000, giving 5, while 3 days 23 hours still gives 3.
        long diffDays = diffTime / (1000 * 60 * 60 * 24);

        int days = (int) diffDays;

        // Four or more whole days start a new label, store today and empty the cache directory.
        // Otherwise errors keep being saved under the stored date. On the first launch
        // getLastLogDate stores now and returns it, so days is 0 and nothing is cleared.
        if (days > 3) {
            dateText = new SimpleDateFormat("dd MMM yy", Locale.ENGLISH).format(currentDate);
            saveLastLogDate(currentDate);
            clearCache(this);
        } else {
            dateText = new SimpleDateFormat("dd MMM yy", Locale.ENGLISH).format(savedDate);
        }
        //конец логирования

        String name = getIntent().getStringExtra("NAME");
        String image = getIntent().getStringExtra("IMAGE");
        contactId = getIntent().getStringExtra("ID");

        Toolbar toolbar = findViewById(R.id.templates_toolbar);
        toolbar.setTitle(name);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back);
        setSupportActionBar(toolbar);
        // The toolbar arrow finishes with the same reverse animation as the back button.
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
                overridePendingTransition(R.anim.activity_move_back_in, R.anim.activity_move_back_out);
            }
        });

        // The answers map is per account and keyed by contact id. The watcher below saves it back
        // under selectedId captured here.
        final String selectedId = getSelectedId();
        final Map<String, String> answers = AppSettings.getDefaultAnswers(this, getSelectedId());

        EditText e = findViewById(R.id.dfeault_contact_answer);
        // Every edit rewrites the whole default-answer map for the account. The watcher is
        // attached before setText below, so filling the field also triggers one save.
        e.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                //nothing
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                //nothing
            }

            @Override
            public void afterTextChanged(Editable s) {
                answers.remove(contactId);
                answers.put(contactId, s.toString());
                AppSettings.saveDefaultAnswers(TemplatesActivity.this, answers, selectedId);
            }
        });

        //если для контакта ещё нет ответа по умолчанию, сохраняем пустой
        if (answers.get(contactId) == null) {
            answers.put(contactId, "");
            AppSettings.saveDefaultAnswers(TemplatesActivity.this, answers, selectedId);
        }

        e.setText(answers.get(contactId));

        //create and show fragment with template list
        currentFragment = new PatternsFragment();
        showFragment(currentFragment);

        // Must be found before refreshPatternCount, which writes into it.
        counterView = findViewById(R.id.templates_counter);
        refreshPatternCount(contactId);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.templates_menu, menu);
        // The history import item is hidden for the contact id "0000". contactId must be non-null
        // here, or equals throws.
        if (contactId.equals("0000")) {
            menu.findItem(R.id.action_import_syncher_templates).setVisible(false);
        }

        //Закрасим красным пункт "Удалить все шаблоны"
        MenuItem m = menu.findItem(R.id.action_delete_all_templates);
        // A span from 0 to the full length paints the whole title opaque red (ARGB 0xFFFF0000).
        SpannableString s = new SpannableString(m.getTitle());
        s.setSpan(new ForegroundColorSpan(0xFFFF0000), 0, s.length(), 0);
        m.setTitle(s);

        return true;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Dispatches by item id. Every path, including unknown ids, returns true, so the menu
        // event always counts as handled.
        if (item.getItemId() == R.id.action_import_bin_templates) {
            importBin();
        } else if (item.getItemId() == R.id.action_import_rbt_templates) {
            importRbt();
        } else if (item.getItemId() == R.id.action_import_txt_templates) {
            importTxt();
        } else if (item.getItemId() == R.id.action_export_rbt_templates) {
            exportRbt();
        } else if (item.getItemId() == R.id.action_export_bin_templates) {
            exportBin();
        } else if (item.getItemId() == R.id.action_add_templates) {
            startActivity(new Intent(this, InstructionActivity.class));
        } else if (item.getItemId() == R.id.action_import_syncher_templates) {
            // Non-cancelable confirmation: only the positive button starts the history import, and
            // the negative button just closes the dialog.
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.AppTheme_Dialog));
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.import_history_msg));
            builder.setPositiveButton(getString(R.string.positive_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    startHistoryImport();
                }
            });
            builder.setNegativeButton(getString(R.string.negative_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            // The animation style is set on the created dialog's window before show, so the
            // opening animation already uses it.
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            alertDialog.show();

        } else if (item.getItemId() == R.id.action_delete_all_templates) {
            // Deleting all templates also needs confirmation. The database is opened just for
            // clearPatterns and closed right after; then a fresh PatternsFragment and a recount
            // show the empty list.
            AlertDialog.Builder builder = new AlertDialog.Builder(
                    new ContextThemeWrapper(this, R.style.AppTheme_Dialog));
            builder.setTitle(getString(R.string.app_name));
            builder.setMessage(getString(R.string.delete_patterns_warning));
            builder.setPositiveButton(getString(R.string.positive_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    MessageCounterDb tmp = new MessageCounterDb(TemplatesActivity.this, contactId + "_" + getSelectedId() + "_yourself.db");
                    tmp.clearPatterns();
                    tmp.close();
                    replaceFragment(new PatternsFragment());
                    refreshPatternCount(contactId);
                }
            });
            builder.setNegativeButton(getString(R.string.negative_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                }
            });
            builder.setCancelable(false);
            AlertDialog alertDialog = builder.create();
            alertDialog.getWindow().getAttributes().windowAnimations = R.style.DialogAnimation;
            alertDialog.show();
        }

        return true;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Opens the current account's database for the given contact, counts its templates and writes
     * the number into counterView through a formatted string. It touches a view, so callers run it
     * on the UI thread; the tasks call it from onPostExecute, onCancelled or button clicks.
     */
    public void refreshPatternCount(String contactId) {
        patternCount = countPatterns(contactId, getSelectedId());
        counterView.setText(getString(R.string.templates_counter_label, patternCount));
    }

    private void saveLastLogDate(Date date) {
        SharedPreferences preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        // apply writes to disk asynchronously; the in-memory preferences see the new value at
        // once.
        preferences.edit().putLong("LAST_LOG_DATE", date.getTime()).apply();
    }

    /**
     * vkChoose is the account id part of the database file name. The result is whatever
     * MessageCounterDb.count returns for that file.
     */
    int countPatterns(String contactId, String vkChoose) {
        MessageCounterDb tmpCounter = new MessageCounterDb(this, contactId + "_" + vkChoose + "_yourself.db");
        int patternCount = tmpCounter.count();
        return patternCount;
    }

    void saveSelectedId(String id) {
        SharedPreferences.Editor editor = getSharedPreferences("Preferences", MODE_PRIVATE).edit();
        editor.putString("selectedId", id);
        // commit blocks until the value is written, unlike the apply used for the log date.
        editor.commit();
    }

    /**
     * Returns the stored log date, kept as epoch milliseconds. When none exists yet, it stores
     * currentDate and returns it, so the first call yields a zero-day difference.
     */
    private Date getLastLogDate(Date currentDate) {
        SharedPreferences preferences = getSharedPreferences("Preferences", MODE_PRIVATE);
        if (!preferences.contains("LAST_LOG_DATE")) {
            saveLastLogDate(currentDate);
            return currentDate;
        }
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(preferences.getLong("LAST_LOG_DATE", 0));
        return cal.getTime();
    }

    /**
     * Deletes the app cache directory together with all its contents. The boolean from
     * deleteRecursively is ignored, and any exception is only printed.
     */
    public static void clearCache(Context context) {
        try {
            File dir = context.getCacheDir();
            deleteRecursively(dir);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Depth-first: children are deleted before their directory, because File.delete fails on a
     * non-empty directory. The first child that cannot be deleted stops the walk with false and
     * leaves the rest in place. A null or nonexistent path also returns false. Example:
     * cache/a/b.txt removes b.txt, then a, then cache.
     */
    public static boolean deleteRecursively(File dir) {
        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteRecursively(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
            return dir.delete();
        } else if (dir != null && dir.isFile()) {
            return dir.delete();
        } else {
            return false;
        }
    }
    //import/export templates methods
    class ImportTxtTask extends AsyncTask<String, Integer, Void> {
        ProgressDialog progressDialog;
        @Override
        protected void onCancelled() {
            super.onCancelled();
            replaceFragment(new PatternsFragment());
            refreshPatternCount(contactId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TemplatesActivity.this);
            progressDialog.setTitle(getString(R.string.import_templates_process_txt));
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            // cancel(false) only marks the task. doInBackground never checks isCancelled, so it
            // runs to the end and the rows are still written. The refresh here shows the table as
            // it is at the moment of the click, and onCancelled refreshes again when the work
            // finishes.
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (txtImportTask == null) return;
                    txtImportTask.cancel(false);
                    replaceFragment(new PatternsFragment());
                    refreshPatternCount(contactId);
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            replaceFragment(new PatternsFragment());
            refreshPatternCount(contactId);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            // The default maximum is 100, so values[0] is a percentage.
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected Void doInBackground(String... params) {
            // i counts the lines read and is the progress divisor; here every line becomes one
            // entry, so it equals patterns.size().
            File in = new File(params[0]);
            ArrayList<String[]> patterns = new ArrayList<>();
            int i = 0;
            MessageCounterDb tmpCounter = new MessageCounterDb(TemplatesActivity.this, contactId + "_"
                    + getSelectedId() + "_yourself.db");
            SQLiteDatabase tmpDatabase = tmpCounter.getWritableDatabase();
            tmpDatabase.setLockingEnabled(false);

            try {
                // The outer catch handles a file that FileReader cannot open. The inner catch
                // handles reading, splitting and inserting, and also closes the reader.
                BufferedReader reader = new BufferedReader(new FileReader(in));
                String line;

                try {
                    while ((line = reader.readLine()) != null) {
                        i++;
                        String expandedLine = line.replaceAll(Pattern.quote("\\"), "\\\\");
                        // split takes a regex, so "\\\\" is one literal backslash. "Как
                        // дела?\Хорошо" gives ["Как дела?", "Хорошо"]. Extra backslashes produce
                        // more parts, and only the first two are stored.
                        String[] splittedText = expandedLine.split("\\\\");
                        patterns.add(splittedText);
                    }
                    reader.close();

                    // One compiled statement is reused for every row, and clearBindings resets it
                    // between rows.
                    String sql = "INSERT INTO Patterns (message, answer) VALUES (?,?);";
                    SQLiteStatement insertStmt = tmpDatabase.compileStatement(sql);
                    // A single transaction makes the batch fast. It also means endTransaction
                    // without setTransactionSuccessful discards every row inserted so far.
                    tmpDatabase.beginTransaction();
                    for (int j = 0; j < patterns.size(); j++) {
                        try {
                            insertStmt.clearBindings();
                            // A line with no backslash splits into one part, so index 1 throws
                            // here and the import stops.
                            insertStmt.bindString(2, patterns.get(j)[1]);
                            insertStmt.bindString(1, patterns.get(j)[0]);
                            insertStmt.execute();
                        } finally {
                            // Progress percentage: with 3 lines it reports 33, 66 and 100. Because
                            // this runs in finally, it also reports for a row whose insert threw,
                            // just before the exception leaves the loop.
                            publishProgress(((int) ((j + 1) * 100 / i)));
                        }
                    }
                    // Only after this mark does endTransaction commit; closing the database
                    // follows the commit.
                    tmpDatabase.setTransactionSuccessful();
                    tmpDatabase.endTransaction();
                    tmpDatabase.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        reader.close();
                    } catch (IOException e1) {
                    }

                    // endTransaction here rolls back. It throws IllegalStateException when the
                    // failure came before beginTransaction, and that is ignored.
                    try {
                        tmpDatabase.endTransaction();
                    } catch (IllegalStateException e1) {
                    }

                    tmpDatabase.close();

                    // doInBackground is off the UI thread, so the toast is posted through
                    // runOnUiThread.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.exeption_occured) + ": " + e.getMessage() +
                                    ". Проверьте, что он соответствует описанному формату", Toast.LENGTH_LONG).show();
                        }
                    });
                    // The same message is also saved to the error log under the current dateText
                    // label.
                    ErrorLogger.log("Ошибка импорта файла: " + e.getMessage() +
                            ". Проверьте, что он соответствует описанному формату").save(TemplatesActivity.this.getApplicationContext(), dateText);
                }
            } catch (Exception e) {
                // Reached when the file cannot be opened. There is no reader to close and no
                // transaction has begun, so endTransaction only throws and the exception is
                // ignored.
                e.printStackTrace();

                try {
                    tmpDatabase.endTransaction();
                } catch (IllegalStateException e1) {
                }

                tmpDatabase.close();

                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.exeption_occured) + ": " + e.getMessage() +
                                ". Проверьте, что он соответствует описанному формату", Toast.LENGTH_LONG).show();
                    }
                });
                ErrorLogger.log("Ошибка импорта файла: " + e.getMessage() +
                        ". Проверьте, что он соответствует описанному формату").save(TemplatesActivity.this.getApplicationContext(), dateText);
            }
            return null;
        }
    }

    /**
     * Imports the full-field format written by ExportRbtTask: eleven '#'-separated fields ending
     * in ';', or ten fields without the accuracy field. A record may span several physical lines,
     * because message and answer text can contain line breaks.
     */
    class ImportRbtTask extends AsyncTask<String, Integer, Void> {
        ProgressDialog progressDialog;
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            replaceFragment(new PatternsFragment());
            refreshPatternCount(contactId);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            replaceFragment(new PatternsFragment());
            refreshPatternCount(contactId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TemplatesActivity.this);
            progressDialog.setTitle(getString(R.string.import_templates_process_rbt));
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (rbtImportTask == null) return;
                    // As with the other imports, cancel(false) does not stop the background loop;
                    // the list refresh only shows what is stored at that moment.
                    rbtImportTask.cancel(false);
                    replaceFragment(new PatternsFragment());
                    refreshPatternCount(contactId);
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected Void doInBackground(String... params) {
            File in = new File(params[0]);
            ArrayList<String[]> patterns = new ArrayList<>();
            // Here i counts records, not physical lines, since several lines may join into one
            // record.
            int i = 0;
            MessageCounterDb tmpCounter = new MessageCounterDb(TemplatesActivity.this, contactId + "_"
                    + getSelectedId() + "_yourself.db");
            SQLiteDatabase tmpDatabase = tmpCounter.getWritableDatabase();
            tmpDatabase.setLockingEnabled(false);

            try {
                BufferedReader reader = new BufferedReader(new FileReader(in));
                String line;

                try {
                    while ((line = reader.readLine()) != null) {
                        //Все шаблоны отделены ; , но внутри шаблонов могут быть разрывы строк
                        //А мы эти разрывы должны сохранить как \n. Данный участок кода
                        //делает разрыв шаблона не разрывом, а записью \n
                        //Матчер ищет по тексту паттерн #число;
                        Pattern pattern = Pattern.compile("#[0|1|2|3|4]#(\\-?[0-9]|[1-9][0-9]|100);$");
                        Matcher matcher = pattern.matcher(line);
                        int k = 0;
                        // Following lines are joined with "\n" until the end marker appears. At
                        // end of file the partial record is kept as it is. Once more than 1000
                        // extra lines have been joined, the exception aborts and rolls back the
                        // whole import.
                        while (!matcher.find()) {
                            ++k;
                            String tmp = reader.readLine();
                            if (tmp == null) {
                                break;
                            }
                            line = line + "\n" + tmp;
                            matcher = pattern.matcher(line);
                            //если число строк вышло за 1000 - ошибка
                            if (k > 1000) {
                                throw new Exception("Слишком много строк в одном шаблоне (>1000). Возможно, неправильный формат файла");
                            }
                        }

                        // Splitting on '#' gives the fields in export order: checked, message,
                        // sticker id, answer, content, VK content, notify, tag, forward, pattern
                        // type, accuracy. The export strips '#' from text fields, so they cannot
                        // shift this order.
                        String[] splittedText = line.split("#");
                        //В шаблоне без поля точности дописываем точность контакта (или 40 по умолчанию)
                        if (splittedText.length == 10) {
                            splittedText = Arrays.copyOf(splittedText, splittedText.length + 1);
                            splittedText[9] = splittedText[9].replace(";", "");
                            Map<String, Integer> accuracyList = AppSettings.getAccuracyMap(TemplatesActivity.this, getSelectedId());

                            if (accuracyList.get(contactId) == null) {
                                splittedText[10] = "40";
                            } else {
                                splittedText[10] = accuracyList.get(contactId).toString();
                            }
                        }
                        patterns.add(splittedText);
                        i++;
                    }
                    reader.close();

                    // Twelve columns: columns 1 to 4 take fields 0 to 3, column 5 is the computed
                    // with_content flag, and columns 6 to 12 take fields 4 to 10.
                    String sql = "INSERT INTO Patterns (checked, message, sticker_id, answer," +
                            " with_content, content, VKcontent, notife, tag, forward, pattern_type, accuracy) VALUES (?,?,?,?,?,?,?,?,?,?,?,?);";
                    SQLiteStatement insertStmt = tmpDatabase.compileStatement(sql);
                    tmpDatabase.beginTransaction();
                    for (int j = 0; j < patterns.size(); j++) {
                        //код для проверки - использует ли паттерн адрес из Content
                        boolean with_content = true;

                        insertStmt.clearBindings();
                        if (patterns.get(j)[4].isEmpty() && patterns.get(j)[5].isEmpty()) {
                            with_content = false;
                        } else {
                            //устанавливаем разрешения на файлы в паттерне
                            if (!patterns.get(j)[4].isEmpty()) {
                                try {
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                                        final int takeFlags = Intent.FLAG_GRANT_READ_URI_PERMISSION
                                                | Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                                        getContentResolver().takePersistableUriPermission(Uri.parse(patterns.get(j)[4]), takeFlags);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                        // Integer.valueOf throws NumberFormatException on a non-numeric field,
                        // which aborts the loop and rolls back the whole file.
                        insertStmt.bindLong(1, Integer.valueOf(patterns.get(j)[0]));
                        insertStmt.bindString(2, patterns.get(j)[1]);
                        insertStmt.bindString(3, patterns.get(j)[2]);
                        insertStmt.bindString(4, patterns.get(j)[3]);
                        insertStmt.bindLong(5, (with_content) ? 1 : 0);
                        insertStmt.bindString(6, patterns.get(j)[4]);
                        insertStmt.bindString(7, patterns.get(j)[5]);
                        insertStmt.bindLong(8, Integer.valueOf(patterns.get(j)[6]));
                        insertStmt.bindString(9, patterns.get(j)[7]);
                        insertStmt.bindLong(10, Integer.valueOf(patterns.get(j)[8]));
                        insertStmt.bindLong(11, Integer.valueOf(patterns.get(j)[9]));
                        // In the eleven-field form the trailing ';' is still on accuracy and is
                        // stripped here, so "40;" becomes 40.
                        insertStmt.bindLong(12, Integer.valueOf(patterns.get(j)[10].replace(";", "")));
                        insertStmt.execute();
                        // Progress example: 4 records report 25, 50, 75 and 100.
                        publishProgress(((int) ((j + 1) * 100 / i)));
                    }
                    tmpDatabase.setTransactionSuccessful();
                    tmpDatabase.endTransaction();
                    tmpDatabase.close();
                } catch (final Exception e) {
                    e.printStackTrace();
                    try {
                        reader.close();
                    } catch (IOException e1) {
                    }

                    try {
                        tmpDatabase.endTransaction();
                    } catch (IllegalStateException e1) {
                    }

                    tmpDatabase.close();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.exeption_occured) + ": " + e.getMessage() +
                                    ". Проверьте, что он соответствует описанному формату", Toast.LENGTH_LONG).show();
                        }
                    });
                    ErrorLogger.log("Ошибка импорта файла: " + e.getMessage() +
                            ". Проверьте, что он соответствует описанному формату").save(TemplatesActivity.this.getApplicationContext(), dateText);
                }
            } catch (Exception e) {
                // Reached when the file cannot be opened, before any transaction exists.
                e.printStackTrace();

                try {
                    tmpDatabase.endTransaction();
                } catch (IllegalStateException e1) {
                }

                tmpDatabase.close();

                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.exeption_occured) + ": " + e.getMessage() +
                                ". Проверьте, что он соответствует описанному формату", Toast.LENGTH_LONG).show();
                    }
                });
                ErrorLogger.log("Ошибка импорта файла: " + e.getMessage() +
                        ". Проверьте, что он соответствует описанному формату").save(TemplatesActivity.this.getApplicationContext(), dateText);
            }
            return null;
        }
    }

    /**
     * Imports the format written by ExportBinTask: message, backslash, answer, backslash, number.
     * Only message and answer are kept; the other columns get fixed values.
     */
    class ImportBinTask extends AsyncTask<String, Integer, Void> {
        ProgressDialog progressDialog;
        @Override
        protected void onCancelled() {
            super.onCancelled();
            replaceFragment(new PatternsFragment());
            refreshPatternCount(contactId);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TemplatesActivity.this);
            progressDialog.setTitle(getString(R.string.import_templates_process_bin));
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (binImportTask == null) return;
                    binImportTask.cancel(false);
                    replaceFragment(new PatternsFragment());
                    refreshPatternCount(contactId);
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            replaceFragment(new PatternsFragment());
            refreshPatternCount(contactId);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected Void doInBackground(String... params) {
            File in = new File(params[0]);
            ArrayList<String[]> patterns = new ArrayList<>();
            int i = 0;

            MessageCounterDb tmpCounter = new MessageCounterDb(TemplatesActivity.this, contactId + "_"
                    + getSelectedId() + "_yourself.db");
            SQLiteDatabase tmpDatabase = tmpCounter.getWritableDatabase();
            tmpDatabase.setLockingEnabled(false);

            try {
                BufferedReader reader = new BufferedReader(new FileReader(in));
                String line;

                try {
                    while ((line = reader.readLine()) != null) {
                        //Шаблон может занимать несколько строк и заканчивается на \(число),
                        //поэтому склеиваем строки, пока не найдём конец шаблона
                        Pattern pattern = Pattern.compile("\\\\[0-9]+");
                        Matcher matcher = pattern.matcher(line);
                        int k = 0;
                        while (!matcher.find()) {
                            ++k;
                            String tmp = reader.readLine();
                            if (tmp == null) {
                                break;
                            }
                            line = line + "\n" + tmp;
                            matcher = pattern.matcher(line);
                            //если число строк вышло за 1000 - ошибка
                            if (k > 1000) {
                                throw new Exception("Слишком много строк в одном шаблоне (>1000). Возможно, неправильный формат файла");
                            }
                        }
                        String expandedLine = line.replaceAll(Pattern.quote("\\"), "\\\\");
                        // That example splits into ["Line one\nline two", "Ответ", "0"]; the
                        // trailing number is not stored.
                        String[] splittedText = expandedLine.split("\\\\");
                        patterns.add(splittedText);
                        i++;
                    }
                    reader.close();

                    String sql = "INSERT INTO Patterns (checked, message, answer," +
                            " with_content, content, notife) VALUES (?,?,?,?,?,?);";
                    SQLiteStatement insertStmt = tmpDatabase.compileStatement(sql);
                    tmpDatabase.beginTransaction();
                    for (int j = 0; j < patterns.size(); j++) {
                        insertStmt.clearBindings();
                        // Imported rows always get checked 1, with_content 0, empty content and
                        // notife 0; other columns keep the table's defaults.
                        insertStmt.bindLong(1, 1);
                        insertStmt.bindString(2, patterns.get(j)[0]);
                        insertStmt.bindString(3, patterns.get(j)[1]);
                        insertStmt.bindLong(4, 0);
                        insertStmt.bindString(5, "");
                        insertStmt.bindLong(6, 0);

                        insertStmt.execute();
                        // i counts joined records, so the last record reports 100.
                        publishProgress(((int) ((j + 1) * 100 / i)));
                    }
                    tmpDatabase.setTransactionSuccessful();
                    tmpDatabase.endTransaction();
                    tmpDatabase.close();
                } catch (Exception e) {
                    e.printStackTrace();
                    try {
                        reader.close();
                    } catch (IOException e1) {
                    }

                    try {
                        tmpDatabase.endTransaction();
                    } catch (IllegalStateException e1) {
                    }

                    tmpDatabase.close();

                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.exeption_occured) + ": " + e.getMessage() +
                                    ". Проверьте, что он соответствует описанному формату", Toast.LENGTH_LONG).show();
                        }
                    });
                    ErrorLogger.log("Ошибка импорта файла: " + e.getMessage() +
                            ". Проверьте, что он соответствует описанному формату").save(TemplatesActivity.this.getApplicationContext(), dateText);
                }
            } catch (Exception e) {
                e.printStackTrace();

                try {
                    tmpDatabase.endTransaction();
                } catch (IllegalStateException e1) {
                }

                tmpDatabase.close();

                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.exeption_occured) + ": " + e.getMessage() +
                                ". Проверьте, что он соответствует описанному формату", Toast.LENGTH_LONG).show();
                    }
                });
                ErrorLogger.log("Ошибка импорта файла: " + e.getMessage() +
                        ". Проверьте, что он соответствует описанному формату").save(TemplatesActivity.this.getApplicationContext(), dateText);
            }
            return null;
        }
    }

    /**
     * Writes each template as "message\answer\0" on its own line, the layout ImportBinTask reads
     * back; every other column is left out.
     */
    class ExportBinTask extends AsyncTask<String, Integer, Void> {
        ProgressDialog progressDialog;
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            Toast.makeText(TemplatesActivity.this, getString(R.string.exported_templates_info), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TemplatesActivity.this);
            progressDialog.setTitle(getString(R.string.export_templates_process));
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (binExportTask == null) return;
                    // The write loop does not check isCancelled, so the file is still fully
                    // written; only the completion callback changes to onCancelled.
                    binExportTask.cancel(false);
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected Void doInBackground(String... params) {
            // All templates are loaded before writing starts, and their number becomes the
            // progress divisor.
            File out = new File(params[0]);
            MessageCounterDb tmpCounter = new MessageCounterDb(TemplatesActivity.this, contactId + "_"
                    + getSelectedId() + "_yourself.db");
            List<PatternRecord> patterns = tmpCounter.getAllPatterns();
            int i = 0;
            int patternCount = patterns.size();

            // A missing file is created first. If that fails, the task cancels itself and returns
            // before any writing.
            if (!out.exists()) {
                try {
                    out.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.exeption_occured), Toast.LENGTH_LONG).show();
                        }
                    });
                    ErrorLogger.log("Ошибка экспорта файла: " + e.getMessage()).save(TemplatesActivity.this.getApplicationContext(), dateText);
                    cancel(false);
                    return null;
                }
            }

            try {
                // FileWriter is opened in append mode, so saving onto an existing file adds the
                // templates after its current content instead of replacing it.
                BufferedWriter writer = new BufferedWriter(new FileWriter(out, true));
                for (PatternRecord p : patterns) {
                    writer.append(p.getMessage() + "\\" + p.getAnswer() + "\\" + "0");
                    writer.newLine();
                    i++;
                    // Progress example: 8 templates report 12, 25, 37, 50, 62, 75, 87 and 100.
                    // With no templates the loop never runs, so there is no division by zero.
                    publishProgress(i * 100 / patternCount);
                }
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.exeption_occured), Toast.LENGTH_LONG).show();
                    }
                });
                ErrorLogger.log("Ошибка экспорта файла: " + e.getMessage()).save(TemplatesActivity.this.getApplicationContext(), dateText);
                // Cancelling routes completion through onCancelled, so the user sees only the
                // error toast.
                cancel(false);
            }

            return null;
        }
    }

    /**
     * Writes each template as one '#'-separated record ending in ';', the eleven-field layout
     * ImportRbtTask expects.
     */
    class ExportRbtTask extends AsyncTask<String, Integer, Void> {
        ProgressDialog progressDialog;
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            Toast.makeText(TemplatesActivity.this, getString(R.string.exported_templates_info), Toast.LENGTH_SHORT).show();
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            progressDialog.dismiss();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TemplatesActivity.this);
            progressDialog.setTitle(getString(R.string.export_templates_process));
            progressDialog.setIndeterminate(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (rbtExportTask == null) return;
                    rbtExportTask.cancel(false);
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            progressDialog.setProgress(values[0]);
        }

        @Override
        protected Void doInBackground(String... params) {
            File out = new File(params[0]);
            MessageCounterDb tmpCounter = new MessageCounterDb(TemplatesActivity.this, contactId + "_"
                    + getSelectedId() + "_yourself.db");
            List<PatternRecord> patterns = tmpCounter.getAllPatterns();
            int i = 0;
            int patternCount = patterns.size();

            if (!out.exists()) {
                try {
                    out.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                    runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getApplicationContext(), getString(R.string.exeption_occured), Toast.LENGTH_LONG).show();
                        }
                    });
                    ErrorLogger.log("Ошибка экспорта файла: " + e.getMessage())
                            .save(TemplatesActivity.this.getApplicationContext(), dateText);
                    cancel(false);
                    return null;
                }
            }
            try {
                BufferedWriter writer = new BufferedWriter(new FileWriter(out, true));
                for (PatternRecord tmp : patterns) {
                    // '#' is removed from message, answer, content, VK content and tag, so the
                    // importer's split on '#' stays aligned; numeric fields are written as they
                    // are. Line breaks in message or answer are kept, which is why the importer
                    // joins lines until the end marker. Example: "1#Hi#0#Hello###0#NONE#0#0#40;".
                    writer.append(tmp.getChecked() + "#" + tmp.getMessage().replaceAll("#", "")
                            + "#" + tmp.getStickerId() + "#" + tmp.getAnswer().replaceAll("#", "") + "#"
                            + tmp.getContent().replaceAll("#", "") + "#" + tmp.getVkContent().replaceAll("#", "")
                            + "#" + tmp.getNotify() + "#" + tmp.getTag().replaceAll("#", "") + "#"
                            + tmp.getForward() + "#" + tmp.getPatternType() + "#" + tmp.getAccuracy() + ";");
                    writer.newLine();
                    i++;
                    // Same percentage rule as the bin export.
                    publishProgress(i * 100 / patternCount);
                }
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
                runOnUiThread(new Runnable() {
                    public void run() {
                        Toast.makeText(getApplicationContext(), getString(R.string.exeption_occured), Toast.LENGTH_LONG).show();
                    }
                });
                ErrorLogger.log("Ошибка экспорта файла: " + e.getMessage())
                        .save(TemplatesActivity.this.getApplicationContext(), dateText);
                cancel(false);
            }
            return null;
        }
    }

    /**
     * Builds templates from the VK message history with this contact. It first asks for the total
     * message count, then fetches pages of 200 and stores each outgoing message as the answer to
     * the incoming message next to it.
     */
    class ImportHistoryTask extends AsyncTask<String, Integer, Void> {
        ProgressDialog progressDialog;
        /**
         * totalCount is filled in by the first request's listener, savedCount counts inserted
         * templates, and offset is the page start. They are fields because the anonymous listeners
         * assign them, which they cannot do to method locals.
         */
        int totalCount, savedCount, offset;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            progressDialog = new ProgressDialog(TemplatesActivity.this);
            progressDialog.setTitle(getString(R.string.history_creating_progress));
            progressDialog.setMessage(getString(R.string.create_history_templates, 0));
            progressDialog.setIndeterminate(false);
            // The bar is a percentage of the history already paged, not of templates saved.
            progressDialog.setMax(100);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            progressDialog.setCancelable(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.cancel_btn), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (historyImportTask == null) return;
                    // cancel(false) does not stop the paging loop, which never checks isCancelled.
                    // The task then ends through onCancelled instead of onPostExecute, so the list
                    // is not refreshed by this task.
                    historyImportTask.cancel(false);
                }
            });
            progressDialog.show();
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            replaceFragment(new PatternsFragment());
            refreshPatternCount(contactId);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            super.onProgressUpdate(values);
            Log.i("RaBot", "Created " + values[0] + " patterns");
            progressDialog.setMessage(getString(R.string.create_history_templates, values[0]));
            progressDialog.setProgress(values[1]);
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }

        @Override
        protected Void doInBackground(String... params) {
            // Both counters start from zero for this run; totalCount stays 0 until the first
            // request answers.
            offset = 0;
            savedCount = 0;

            //получим access_token
            final Map<String, String> accessTokens =
                    VKAccessToken.tokensFromSharedPreferences(VKUIHelper.getApplicationContext(), "VK_SDK_ACCESS_TOKEN_PLEASE_DONT_TOUCH");

            final MessageCounterDb tmpCounter = new MessageCounterDb(TemplatesActivity.this, contactId + "_"
                    + getSelectedId() + "_yourself.db");

            // Page size sent as "count" on every request; offset advances by the same step.
            final int maxcount = 200;

            //запрашиваем общее количество сообщений в диалоге
            final VKRequest request = new VKRequest(
                    "messages.getHistory", VKParameters.from("count", maxcount, "user_id", contactId,
                    "offset", offset, "access_token", VKAccessToken.tokenFromUrlString(accessTokens.get(getSelectedId())).accessToken,
                    "v", getString(R.string.api_version)));
            request.executeSyncWithListener(new VKRequest.VKRequestListener() {
                @Override
                public void onComplete(VKResponse response) {
                    super.onComplete(response);

                    try {
                        totalCount = response.json.getJSONObject("response").getInt("count");
                    } catch (JSONException e) {
                        e.printStackTrace();

                        runOnUiThread(() -> Toast.makeText(TemplatesActivity.this, getString(R.string.history_import_error, e.getMessage()), Toast.LENGTH_SHORT).show());
                    }
                }

                @Override
                public void onError(VKError error) {
                    super.onError(error);
                    runOnUiThread(() -> Toast.makeText(TemplatesActivity.this, getString(R.string.history_import_error, error.errorMessage), Toast.LENGTH_SHORT).show());
                }
            });

            // Pages advance by 200 whether or not a page succeeded, so 450 messages are fetched at
            // offsets 0, 200 and 400.
            while (offset < totalCount) {
                final VKRequest r = new VKRequest(
                        "messages.getHistory", VKParameters.from("count", maxcount,
                        "user_id", contactId, "offset", offset, "access_token",
                        VKAccessToken.tokenFromUrlString(accessTokens.get(getSelectedId())).accessToken, "v", getString(R.string.api_version)));
                // The listener is not dispatched through a Looper for this request; the toasts
                // inside it still go through runOnUiThread.
                r.setUseLooperForCallListener(false);
                r.executeSyncWithListener(new VKRequest.VKRequestListener() {

                    @Override
                    public void onComplete(VKResponse response) {
                        super.onComplete(response);

                        JSONArray array;

                        try {
                            array = response.json.getJSONObject("response").getJSONArray("items");
                            // Each JSON item is wrapped in VKApiMessage, whose out flag and text
                            // drive the pairing below.
                            VKApiMessage[] messages = new VKApiMessage[array.length()];

                            for (int i = 0; i < array.length(); i++) {
                                messages[i] = new VKApiMessage(array.getJSONObject(i));
                            }

                            //Перебираем сообщения на наличие пар "Вам-От вас"
                            for (int i = 0; i < messages.length - 1; i++) {
                                if (messages[i].out && !messages[i + 1].out) {
                                    if (!messages[i].text.isEmpty() && !messages[i + 1].text.isEmpty()) {
                                        // Stored with checked 1, tag NONE and accuracy 40; the
                                        // other fields get zeros or empty strings.
                                        tmpCounter.insertPattern(1, messages[i + 1].text, messages[i].text, 0, "", "", 0, "NONE", 0, 0, "", 40);
                                        savedCount++;
                                    }
                                }
                                // The percentage uses the page start, so with 450 messages the bar
                                // shows 0, 44 and 88 and does not reach 100 before the dialog
                                // closes.
                                publishProgress(savedCount, offset * 100 / totalCount);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();

                            runOnUiThread(() -> Toast.makeText(TemplatesActivity.this, getString(R.string.history_import_error, e.getMessage()), Toast.LENGTH_SHORT).show());
                        }
                    }

                    @Override
                    public void onError(VKError error) {
                        super.onError(error);
                        // For this error code, the code waits one second and calls repeat() on the same
                        // request object. Any other error closes the database and shows the error
                        // text.
                        if (error.errorCode == 6) {
                            //Если перегружен, то перезапуск
                            try {
                                Log.i("RaBot", "Wait 1 second");
                                Thread.sleep(1000);
                                r.repeat();
                            } catch (InterruptedException e) {
                                e.printStackTrace();

                                tmpCounter.close();
                                runOnUiThread(() -> Toast.makeText(TemplatesActivity.this, getString(R.string.history_import_error, e.getMessage()), Toast.LENGTH_SHORT).show());
                                // Setting offset to totalCount ends the loop once the step below
                                // adds maxcount.
                                offset = totalCount;
                            }
                        } else {
                            // For any other error the database is closed, but the loop itself
                            // still moves on to the next offset.
                            tmpCounter.close();
                            runOnUiThread(() -> Toast.makeText(TemplatesActivity.this, getString(R.string.history_import_error, error.toString()), Toast.LENGTH_SHORT).show());
                        }
                    }
                });

                offset += maxcount;
            }
            // Closes the database opened for the whole run once all pages have been requested.
            tmpCounter.close();
            return null;
        }
    }
}
