/*
 * Orders browser entries by type number first and then by name, ignoring case, so "Docs" sorts
 * before "notes" and "b" equals "B".
 */
package com.ixredex.mypersonalchatbot;

/**
 * One row of FileBrowserDialog: type 0 is "../", 1 a folder, 2 a file. Sorting puts "../" first,
 * then folders, then files, each by name.
 */
public class FileEntry implements Comparable<FileEntry> {
    private final String name;
    private final int type;

    public FileEntry(String name, int type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    @Override
    public int compareTo(FileEntry other) {
        if (type != other.type) {
            return Integer.compare(type, other.type);
        }
        return name.compareToIgnoreCase(other.name);
    }
}
