/*
 * Tests whether a file belongs in the browser list: "*.*" and directories always pass, while other
 * files pass only if their lowercased suffix from the last dot equals extension.
 */
package com.ixredex.mypersonalchatbot;

import java.io.File;

public class ExtensionFilter {
    public static boolean accept(File file, String extension) {
        if (extension.compareTo("*.*") == 0) return true;
        if (file.isDirectory()) return true;
        /*Проверка расширения файлов
         * находим точку в имени файла*/
        int i = file.getName().lastIndexOf('.');
        if (i == -1) return false;
        else {
            String nExt = (file.getName().substring(i)).toLowerCase();
            if (nExt.compareTo(extension) == 0) return true;
        }
        return false;
    }
}
