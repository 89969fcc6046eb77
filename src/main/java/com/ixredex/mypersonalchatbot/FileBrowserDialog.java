/*
 * Runs a file chooser for saving or loading. The constructor picks a start folder, inflates the
 * layout, fills the list and wires the buttons according to the FileOperation. A click on a row
 * either walks the tree, by replacing currentDir and rebuilding the adapter through populateList
 * with the extension tied to the mode, or copies a file name into the name field. The action
 * button hands the work to ActionClickListener, which receives this object and can read
 * getCurrentDir and getEnteredName.
 */
package com.ixredex.mypersonalchatbot;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;
import android.view.Gravity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileBrowserDialog {

    private final Dialog dialog;
    /**
     * Folder being listed; navigation replaces it, and new paths are built by appending names to
     * its absolute path.
     */
    private File currentDir;
    /**
     * Same operation as the constructor argument, kept for selectItem, which has no parameter to
     * pick its filter from.
     */
    private FileOperation mode;
    private Button actionButton;
    private Button cancelButton;
    private Button newFolderButton;
    private Context context;
    private ListView fileList;
    final BrowserCallback callback;

    public FileBrowserDialog(Context context, FileOperation fileOperation, BrowserCallback callback) {
        this.context = context;
        this.callback = callback;
        this.mode = fileOperation;
        // External storage is preferred; when it can't be read, the listing starts at the system
        // root directory instead.
        File storageRoot = Environment.getExternalStorageDirectory();
        if (storageRoot.canRead())
            currentDir = storageRoot;
        else currentDir = Environment.getRootDirectory();
        dialog = new Dialog(context);
        // The layout must be set here, before the init methods below look up their views by id,
        // and currentDir is already assigned for the first listing.
        dialog.setContentView(R.layout.file_browser_dialog);
        dialog.setTitle(currentDir.getAbsolutePath());
        dialog.getWindow().getAttributes().windowAnimations = R.style.AnimationAlert;
        initFileList(fileOperation);
        initActionButton(fileOperation);
        initNewFolderButton(fileOperation);
        initCancelButton();
    }

    /*Initiates action button*/
    private void initActionButton(final FileOperation fileOperation) {
        actionButton = dialog.findViewById(R.id.actionButton);
        switch (fileOperation) {
            case SAVE:
                actionButton.setText(R.string.button_save);
                break;
            case LOAD_BIN:
                actionButton.setText(R.string.button_load);
                break;
            case LOAD_RBT:
                actionButton.setText(R.string.button_load);
                break;
            case LOAD_TXT:
                actionButton.setText(R.string.button_load);
                break;
        }
        // The listener gets this dialog together with the operation, so it can read the chosen
        // folder and name when pressed.
        actionButton.setOnClickListener(new ActionClickListener(fileOperation, this, context));
    }

    /*Initiates cancel button*/
    private void initCancelButton() {
        cancelButton = dialog.findViewById(R.id.cancelButton);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.cancel();
            }
        });
    }

    /*Initiates file list*/
    private void initFileList(final FileOperation fileOperation) {
        fileList = dialog.findViewById(R.id.fileList);
        fileList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                EditText editName = dialog.findViewById(R.id.editName);
                // The name field is cleared on every click; only a click on a readable file fills
                // it again.
                editName.setText("");
                // An item id of 0 is handled as the up row: with a parent it climbs one level, and
                // at the top it falls back to selecting the row like any other.
                if (id == 0) {
                    String parentDir = currentDir.getParent();
                    if (parentDir != null) {
                        String filterName = "";
                        // Each load mode maps to its extension, while SAVE keeps the empty
                        // pattern, which no file suffix equals, so only folders are shown.
                        switch (fileOperation) {
                            case LOAD_BIN:
                                filterName = ".bin";
                                break;
                            case LOAD_RBT:
                                filterName = ".rbt";
                                break;
                            case LOAD_TXT:
                                filterName = ".txt";
                                break;
                        }
                        currentDir = new File(parentDir);
                        populateList(currentDir, filterName);
                    } else {
                        selectItem(parent, position);
                    }
                } else {
                    selectItem(parent, position);
                }
            }
        });
        String filterName = "";
        switch (fileOperation) {
            case LOAD_BIN:
                filterName = ".bin";
                break;
            case LOAD_RBT:
                filterName = ".rbt";
                break;
            case LOAD_TXT:
                filterName = ".txt";
                break;
        }
        populateList(currentDir, filterName);
    }

    private void initNewFolderButton(final FileOperation fileOperation) {
        newFolderButton = dialog.findViewById(R.id.newFolderButton);
        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showNewFolderDialog(fileOperation);
            }
        };
        switch (fileOperation) {
            case SAVE:
                // Only saving lets the user create folders; in the load modes the button is
                // removed from the layout and never gets a listener.
                newFolderButton.setVisibility(View.VISIBLE);
                newFolderButton.setOnClickListener(listener);
                break;
            case LOAD_BIN:
                newFolderButton.setVisibility(View.GONE);
                break;
            case LOAD_RBT:
                newFolderButton.setVisibility(View.GONE);
                break;
            case LOAD_TXT:
                newFolderButton.setVisibility(View.GONE);
                break;
            default:
                break;
        }

    }

    /**
     * Builds a fresh adapter: a "../" entry of type 0 when the folder has a parent, then type 1
     * for each subfolder and type 2 for each file the pattern accepts, ordered by FileEntry's
     * comparison.
     */
    private void populateList(File directory, String pattern) {
        List<FileEntry> dir = new ArrayList<>();
        String parentDir = directory.getParent();
        if (parentDir != null)
            dir.add(0, new FileEntry("../", 0));
        List<FileEntry> fls = new ArrayList<>();
        File[] files = directory.listFiles();
        // listFiles returns null for a folder that can't be listed; the list then holds only the
        // up entry and is not sorted.
        if (files != null) {
            for (int i = 0; i < files.length; i++) {
                if (ExtensionFilter.accept(files[i], pattern)) {
                    int fileType = files[i].isDirectory() ? 1 : 2;
                    fls.add(new FileEntry(files[i].getName(), fileType));
                }
            }
            dir.addAll(fls);
            Collections.sort(dir);
        }
        if (fileList != null) {
            FileListAdapter fileListAdapter = new FileListAdapter(context, dir);
            fileList.setAdapter(fileListAdapter);
        }
    }

    /**
     * Reflects every navigation so far, so callers get the folder the user is currently looking
     * at.
     */
    public File getCurrentDir() {
        return currentDir;
    }

    public void show() {
        dialog.show();
    }

    /**
     * Returns whatever is in the name field, typed by the user or copied there by selectItem; it
     * is empty right after any click on a folder row.
     */
    public String getEnteredName() {
        return (((EditText) dialog.findViewById(R.id.editName)).getText()).toString();
    }

    /* opens the selected directory or puts the selected file's name into the name field */
    private void selectItem(AdapterView<?> parent, int position) {
        // The row's name is joined to currentDir, so a folder /sdcard and the name notes.txt give
        // /sdcard/notes.txt.
        FileEntry fileEntry = (FileEntry) parent.getItemAtPosition(position);
        String name = fileEntry.getName();
        String selectedFileString = currentDir.getAbsolutePath() + File.separator + name;
        File selectedFile = new File(selectedFileString);
        // An unreadable entry only shows a toast; currentDir stays as it is, and the name field
        // stays empty because the click already cleared it.
        if (!selectedFile.canRead()) {
            Toast.makeText(context, "Access denied!!!", Toast.LENGTH_SHORT).show();
        } else if (selectedFile.isDirectory()) {
            currentDir = selectedFile;
            String filterName = "";
            switch (mode) {
                case LOAD_BIN:
                    filterName = ".bin";
                    break;
                case LOAD_RBT:
                    filterName = ".rbt";
                    break;
                case LOAD_TXT:
                    filterName = ".txt";
                    break;
            }
            populateList(currentDir, filterName);
        } else if (selectedFile.isFile()) {
            ((EditText) dialog.findViewById(R.id.editName)).setText(name);
        }
    }

    /*Shows new folder dialog*/
    private void showNewFolderDialog(final FileOperation fileOperation) {
        AlertDialog.Builder alert = new AlertDialog.Builder(context);
        alert.setTitle(R.string.new_folder_dialog_title);
        alert.setMessage(R.string.new_folder_dialog_message);
        final EditText nameInput = new EditText(context);
        alert.setView(nameInput);
        alert.setPositiveButton(R.string.dialog_positive_button, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The typed name is appended to currentDir; mkdir makes only this one level and
                // returns false if the folder already exists, so an empty name, which points back
                // at currentDir, reports failure.
                File newDir = new File(currentDir.getAbsolutePath() + File.separator + nameInput.getText().toString());
                if (newDir.mkdir()) {
                    Toast toast = Toast.makeText(context, R.string.make_dir_success, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    Toast toast = Toast.makeText(context, R.string.make_dir_fail, Toast.LENGTH_SHORT);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
                // The list is rebuilt after either outcome so a new folder appears at once; the
                // button is wired only in SAVE, so the pattern stays empty here.
                String filterName = "";
                switch (fileOperation) {
                    case LOAD_BIN:
                        filterName = ".bin";
                        break;
                    case LOAD_RBT:
                        filterName = ".rbt";
                        break;
                    case LOAD_TXT:
                        filterName = ".txt";
                        break;
                }
                populateList(currentDir, filterName);
            }
        });
        alert.show();
    }

    public void dismiss() {
        // Closes without raising the cancel event that the cancel button's dialog.cancel()
        // triggers.
        dialog.dismiss();
    }
}
