/*
 * Exercises the templates screen for one contact of signed-in owner 1. Templates are loaded from
 * that contact's database file. The screen imports and exports txt, rbt and bin files through an
 * in-app file browser dialog, builds templates from message history and can delete them all. Tests
 * seed the database or write files under external storage, then trigger a toolbar menu item and
 * answer its dialog or the browser. They then wait on the activity's AsyncTask field for that
 * action before checking the list rows, the counter text, the stored records or the written file
 * lines. Each contact's data lives in its own file, so opening the same contact id again sees the
 * same templates.
 */
package com.ixredex.mypersonalchatbot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Environment;
import android.text.Spanned;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.appodeal.ads.Appodeal;
import com.vk.sdk.VKWorld;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TemplatesScreenTest {
    /**
     * This id is used both to sign in and in the database file name. The two must match for open()
     * to show seeded data.
     */
    private static final int OWNER = 1;
    /**
     * The malformed-import toast ends with this text, whatever comes before it.
     */
    private static final String FORMAT_ERROR = ". Проверьте, что он соответствует описанному формату";
    /**
     * A content URI placed in an rbt record. Importing that record is expected to persist a read
     * permission for it.
     */
    private static final String PHOTO = "content://media/external/images/media/12";
    private File root;

    @Before
    public void setUp() {
        TestSupport.newWorld();
        TestSupport.signIn(OWNER);
        // Resets the recorded ad type so a test sees only ads shown during that test.
        Appodeal.lastShownAdTypes = 0;
        root = Environment.getExternalStorageDirectory();
    }

    private static TemplatesActivity open(String contactId) {
        // The activity reads the contact id from the ID extra. NAME and IMAGE are filled only so
        // the screen can set up.
        Intent intent = new Intent(TestSupport.context(), TemplatesActivity.class)
                .putExtra("NAME", "Иван Петров").putExtra("IMAGE", "").putExtra("ID", contactId);
        TemplatesActivity activity = Robolectric.buildActivity(TemplatesActivity.class, intent).setup().get();
        // The idle lets the initial load fill the list and the counter before the caller reads
        // them.
        TestSupport.idle();
        return activity;
    }

    private static MessageCounterDb db(String contactId) {
        // For contact "5" and owner 1 this opens "5_1_yourself.db", the same file the activity
        // uses.
        return new MessageCounterDb(TestSupport.context(), contactId + "_" + OWNER + "_yourself.db");
    }

    /**
     * Arguments come in message-answer pairs, so an odd count overruns the array on its last pair.
     * Every other field is fixed, so seeded records differ only in message and answer.
     */
    private static void seed(String contactId, String... messageAnswer) {
        MessageCounterDb db = db(contactId);
        for (int i = 0; i < messageAnswer.length; i += 2) {
            db.insertPattern(1, messageAnswer[i], messageAnswer[i + 1], 0, "", "", 0, "NONE", 0, 0, "", 40);
        }
        // The database is closed so the activity opened afterwards reads the committed rows.
        db.close();
    }

    private static List<String> records(String contactId) {
        List<String> records = new ArrayList<>();
        for (PatternRecord p : db(contactId).getAllPatterns()) {
            // Comparing two of these lists compares eight fields of every record, in stored order,
            // without ids.
            records.add(p.getChecked() + " " + p.getMessage() + " " + p.getStickerId() + " " + p.getAnswer() + " "
                    + p.getNotify() + " " + p.getTag() + " " + p.getPatternType() + " " + p.getAccuracy());
        }
        return records;
    }

    /** The list's rows as "message|answer". */
    private static List<String> shown(TemplatesActivity activity) {
        // The fragment in rct_container has the ListView as its root view.
        ListView list = (ListView) activity.getSupportFragmentManager().findFragmentById(R.id.rct_container).getView();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // A null convertView makes the adapter build every row fresh, including rows that are
            // off screen.
            View row = list.getAdapter().getView(i, null, list);
            rows.add(((TextView) row.findViewById(android.R.id.text1)).getText() + "|"
                    + ((TextView) row.findViewById(android.R.id.text2)).getText());
        }
        return rows;
    }

    private static String counter(TemplatesActivity activity) {
        return ((TextView) activity.findViewById(R.id.templates_counter)).getText().toString();
    }

    private static void menu(TemplatesActivity activity, int itemId) {
        ((Toolbar) activity.findViewById(R.id.templates_toolbar)).getMenu().performIdentifierAction(itemId, 0);
        TestSupport.idle();
    }

    private static void press(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        TestSupport.idle();
    }

    private static List<String> listed(Dialog browser) {
        // Names come back in the browser's display order, with "../" listed first.
        ListAdapter adapter = ((ListView) browser.findViewById(R.id.fileList)).getAdapter();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) names.add(((FileEntry) adapter.getItem(i)).getName());
        return names;
    }

    private static void tap(Dialog browser, String name) {
        ListView list = browser.findViewById(R.id.fileList);
        // The entry is found by its displayed name, so the name must be on the current list.
        int position = listed(browser).indexOf(name);
        list.performItemClick(null, position, list.getAdapter().getItemId(position));
        TestSupport.idle();
    }

    /** Types the name (null keeps the field's) and presses the browser's action button. */
    private static void choose(String name) {
        Dialog browser = ShadowDialog.getLatestDialog();
        // Tapping a file fills the name field, which is why null keeps what a tap put there.
        if (name != null) ((EditText) browser.findViewById(R.id.editName)).setText(name);
        browser.findViewById(R.id.actionButton).performClick();
        TestSupport.idle();
    }

    private static void await(AsyncTask<?, ?, ?> task) throws Exception {
        // get() blocks until the background work ends. The idle then runs the result step posted
        // to the main looper, so the list is updated before assertions. A null task field means
        // the action never started.
        task.get();
        TestSupport.idle();
    }

    private void write(String name, String text) throws Exception {
        // Paths are relative to external storage, and a parent folder must exist before a file is
        // written into it.
        Files.write(new File(root, name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private List<String> lines(String name) throws Exception {
        return Files.readAllLines(new File(root, name).toPath());
    }

    @Test
    public void showsTheDialogsTemplatesAndKeepsItsDefaultAnswer() {
        seed("5", "Привет", "Здравствуй", "Как дела?", "Хорошо");
        TemplatesActivity activity = open("5");
        assertEquals(Arrays.asList("Привет|Здравствуй", "Как дела?|Хорошо"), shown(activity));
        assertEquals("Шаблонов: 2", counter(activity));

        ((EditText) activity.findViewById(R.id.dfeault_contact_answer)).setText("Я занят");

        // The default answer typed for contact "5" is back on the next opening of "5", while
        // contact "6" starts empty.
        assertEquals("Я занят", ((EditText) open("5").findViewById(R.id.dfeault_contact_answer)).getText().toString());
        assertEquals("", ((EditText) open("6").findViewById(R.id.dfeault_contact_answer)).getText().toString());
    }

    @Test
    public void importsATxtFileChosenInTheBrowser() throws Exception {
        new File(root, "backup").mkdir();
        // In txt files each line holds a message and its answer, separated by a backslash.
        write("backup/chat.txt", "Hi\\Hello\nHow are you?\\Fine\n");
        write("backup/chat.rbt", "");
        write("notes.txt", "");
        TemplatesActivity activity = open("5");
        menu(activity, R.id.action_import_txt_templates);
        // The import item first shows a dialog, and its neutral button opens the file browser.
        press(DialogInterface.BUTTON_NEUTRAL);
        Dialog browser = ShadowDialog.getLatestDialog();
        // The txt browser lists folders and .txt files only, which is why chat.rbt never appears.
        assertEquals(Arrays.asList("../", "backup", "notes.txt"), listed(browser));

        tap(browser, "backup");
        assertEquals(Arrays.asList("../", "chat.txt"), listed(browser));
        tap(browser, "../");
        assertEquals(Arrays.asList("../", "backup", "notes.txt"), listed(browser));
        tap(browser, "backup");
        tap(browser, "chat.txt");
        // The name field already holds chat.txt from the tap, so it is sent as it is.
        choose(null);
        await(activity.txtImportTask);

        assertEquals(Arrays.asList("Hi|Hello", "How are you?|Fine"), shown(activity));
        assertEquals("Шаблонов: 2", counter(activity));
    }

    @Test
    public void exportedFilesImportIntoAnotherDialogAsTheSameTemplates() throws Exception {
        seed("5", "Hi", "Hello");
        MessageCounterDb db = db("5");
        // A second record with every field differing from the seeded values, so the rbt round trip
        // is tested on non-default data.
        db.insertPattern(0, "Bye", "See you", 0, "", "", 1, "FAREWELL", 0, 2, "7", 70);
        db.close();
        TemplatesActivity activity = open("5");
        menu(activity, R.id.action_export_rbt_templates);
        // The rbt export adds its extension when the name has none ("saved" becomes saved.rbt). A
        // name that already ends in .bin is kept as typed.
        choose("saved");
        await(activity.rbtExportTask);
        menu(activity, R.id.action_export_bin_templates);
        choose("saved.bin");
        await(activity.binExportTask);
        assertEquals(Arrays.asList("1#Hi##Hello###0#NONE#0#0#40;", "0#Bye#7#See you###1#FAREWELL#0#2#70;"),
                lines("saved.rbt"));
        // A bin line keeps only message, answer and a "0" terminator. That is why the bin copy in
        // contact "7" is compared by shown rows, while the rbt copy in contact "6" must match
        // every stored field.
        assertEquals(Arrays.asList("Hi\\Hello\\0", "Bye\\See you\\0"), lines("saved.bin"));

        TemplatesActivity rbt = open("6");
        menu(rbt, R.id.action_import_rbt_templates);
        choose("saved.rbt");
        await(rbt.rbtImportTask);
        TemplatesActivity bin = open("7");
        menu(bin, R.id.action_import_bin_templates);
        choose("saved.bin");
        await(bin.binImportTask);

        assertEquals(records("5"), records("6"));
        assertEquals(shown(activity), shown(bin));
    }

    @Test
    public void buildsTemplatesFromTheHistoryPages() throws Exception {
        VKWorld.addUser(OWNER, "Анна", "Смирнова");
        VKWorld.addUser(5, "Иван", "Петров");
        // Builds 101 pairs: contact 5 sends a question and owner 1 answers it, 202 messages in
        // all.
        for (int i = 1; i <= 101; i++) {
            VKWorld.addMessage(OWNER, 5, 5, "q" + i);
            VKWorld.addMessage(OWNER, 5, OWNER, "a" + i);
        }
        TemplatesActivity activity = open("5");
        menu(activity, R.id.action_import_syncher_templates);
        press(DialogInterface.BUTTON_POSITIVE);
        await(activity.historyImportTask);

        // Each question is paired with the reply after it, and the newest pair comes first: q101
        // at row 0 and q1 at row 100.
        assertEquals("Шаблонов: 101", counter(activity));
        assertEquals("q101|a101", shown(activity).get(0));
        assertEquals("q1|a1", shown(activity).get(100));
        // Reading the 202 messages took exactly three history requests.
        assertEquals(3, VKWorld.calls("messages.getHistory").size());
    }

    @Test
    public void deleteAllEmptiesTheDialogOnlyAfterConfirmation() {
        seed("5", "Hi", "Hello", "Bye", "See you");
        TemplatesActivity activity = open("5");
        menu(activity, R.id.action_delete_all_templates);
        // Declining the confirmation leaves both templates in place.
        press(DialogInterface.BUTTON_NEGATIVE);
        assertEquals("Шаблонов: 2", counter(activity));

        menu(activity, R.id.action_delete_all_templates);
        press(DialogInterface.BUTTON_POSITIVE);

        assertEquals("Шаблонов: 0", counter(activity));
        assertEquals(Collections.emptyList(), shown(activity));
    }

    @Test
    public void addTemplatesOpensTheInstructionAndTheAdShowsOnlyWithoutPlus() {
        TemplatesActivity activity = open("5");
        // Opening without Plus shows an ad, and this records its type as 64.
        assertEquals(64, Appodeal.lastShownAdTypes);
        menu(activity, R.id.action_add_templates);
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(InstructionActivity.class.getName(), next.getComponent().getClassName());
        InstructionActivity instruction = Robolectric.buildActivity(InstructionActivity.class, next).setup().get();
        CharSequence text = ((TextView) instruction.findViewById(R.id.instruction)).getText();
        assertTrue(text.toString().startsWith("Как добавить шаблоны\n"));
        // The instruction text carries at least one StyleSpan, so it is styled text, not plain
        // text.
        assertTrue(((Spanned) text).getSpans(0, text.length(), StyleSpan.class).length > 0);

        Appodeal.lastShownAdTypes = 0;
        TestSupport.buyPlus();
        open("5");
        // Once Plus is bought, opening the screen shows no ad, so the reset value of 0 stays.
        assertEquals(0, Appodeal.lastShownAdTypes);
    }

    @Test
    public void savingCanMakeANewFolderAndSaveIntoIt() throws Exception {
        seed("5", "Hi", "Hello");
        TemplatesActivity activity = open("5");
        menu(activity, R.id.action_export_bin_templates);
        Dialog browser = ShadowDialog.getLatestDialog();
        browser.findViewById(R.id.newFolderButton).performClick();
        android.app.AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(ask).getView()).setText("exports");
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestSupport.idle();
        assertEquals("Папка создана", ShadowToast.getTextOfLatestToast());
        // The new folder appears in the browser at once, without reopening it.
        assertEquals(Arrays.asList("../", "exports"), listed(browser));

        tap(browser, "exports");
        ((EditText) browser.findViewById(R.id.editName)).setText("saved");
        browser.findViewById(R.id.actionButton).performClick();
        await(activity.binExportTask);

        // Exported from the new folder as "saved", which the bin export writes as saved.bin.
        assertEquals(Arrays.asList("Hi\\Hello\\0"), lines("exports/saved.bin"));
    }

    @Test
    public void rbtImportReadsTenAndElevenFieldRecordsOverSeveralLines() throws Exception {
        // The first record has 10 fields and no accuracy. The second has 11 fields, newlines
        // inside its message and answer, and the photo URI. Both are read by splitting on # up to
        // the closing ;.
        write("in.rbt", "1#Hi#5#Hello###0#NONE#0#0;\n0#Two\nlines#0#Answer\ntoo#" + PHOTO + "##1#TAG#0#1#75;\n");
        TemplatesActivity activity = open("5");
        menu(activity, R.id.action_import_rbt_templates);
        choose("in.rbt");
        await(activity.rbtImportTask);

        // The 10-field record gets accuracy 40, the same value seed() stores. The 11-field record
        // keeps its 75 and its embedded newlines.
        assertEquals(Arrays.asList("1 Hi 5 Hello 0 NONE 0 40", "0 Two\nlines 0 Answer\ntoo 1 TAG 1 75"), records("5"));
        // The first persisted permission must be for the imported photo URI.
        assertEquals(PHOTO, TestSupport.context().getContentResolver().getPersistedUriPermissions().get(0).getUri().toString());
    }

    @Test
    public void binImportJoinsARecordUntilItsTerminator() throws Exception {
        // A bin record runs until its "\0" terminator, so "Two" and "lines\Answer\0" join into one
        // record with a newline between.
        write("in.bin", "Hi\\Hello\\0\nTwo\nlines\\Answer\\0\n");
        TemplatesActivity activity = open("5");
        menu(activity, R.id.action_import_bin_templates);
        choose("in.bin");
        await(activity.binImportTask);

        assertEquals(Arrays.asList("Hi|Hello", "Two\nlines|Answer"), shown(activity));
    }

    @Test
    public void malformedFilesImportNothingAndShowTheFormatToast() throws Exception {
        // One line with no backslash makes the whole txt file invalid, so its valid first line is
        // not imported either.
        write("bad.txt", "Hi\\Hello\nno separator\n");
        // An rbt record whose first field is not a number makes that file invalid.
        write("bad.rbt", "x#Hi##Hello###0#NONE#0#0#40;\n");
        TemplatesActivity activity = open("5");
        menu(activity, R.id.action_import_txt_templates);
        press(DialogInterface.BUTTON_NEUTRAL);
        choose("bad.txt");
        await(activity.txtImportTask);
        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(FORMAT_ERROR));
        // Clearing the toasts ensures the second check sees only the rbt import's toast.
        ShadowToast.reset();
        menu(activity, R.id.action_import_rbt_templates);
        choose("bad.rbt");
        await(activity.rbtImportTask);

        assertTrue(ShadowToast.getTextOfLatestToast().endsWith(FORMAT_ERROR));
        // The counter stays at 0, so neither file added anything.
        assertEquals("Шаблонов: 0", counter(activity));
    }

    @Test
    public void theBrowserOnlyWarnsOfAnEmptyNameOrAMissingFile() {
        TemplatesActivity activity = open("5");
        menu(activity, R.id.action_import_bin_templates);
        choose("");
        assertEquals("Введите имя файла", ShadowToast.getTextOfLatestToast());
        choose("missing.bin");
        assertEquals("Файл не найден", ShadowToast.getTextOfLatestToast());

        // Neither warning closes the browser, and no import task is created.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertNull(activity.binImportTask);
    }

    @Test
    public void historyItemIsHiddenOnlyForTheZeroRow() {
        assertTrue(((Toolbar) open("5").findViewById(R.id.templates_toolbar)).getMenu()
                .findItem(R.id.action_import_syncher_templates).isVisible());
        // The history item is hidden for the "0000" contact and visible for a normal id.
        assertFalse(((Toolbar) open("0000").findViewById(R.id.templates_toolbar)).getMenu()
                .findItem(R.id.action_import_syncher_templates).isVisible());
    }

    @Test
    public void aFailedHistoryRequestShowsTheErrorAndAddsNothing() throws Exception {
        // The next history request fails with code 15.
        VKWorld.failNext("messages.getHistory", 15);
        TemplatesActivity activity = open("5");
        menu(activity, R.id.action_import_syncher_templates);
        press(DialogInterface.BUTTON_POSITIVE);
        await(activity.historyImportTask);

        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Ошибка импорта истории: "));
        // The error toast replaces the import, so the counter stays at 0.
        assertEquals("Шаблонов: 0", counter(activity));
    }
}
