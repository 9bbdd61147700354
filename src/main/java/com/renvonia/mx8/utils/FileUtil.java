package com.renvonia.mx8.utils;

import java.io.File;
import java.io.IOException;

public class FileUtil {

    /**
     * Moves oldPath to newPath; an existing target is replaced only when replace is true.
     */
    public static void renameFile(String oldPath, String newPath, boolean replace) throws IOException {
        File target = new File(newPath);
        if (target.exists() && (!replace || !target.delete())) {
            throw new IOException("File already exists: " + newPath);
        }
        if (!new File(oldPath).renameTo(target)) {
            throw new IOException("Rename failed: " + oldPath + " -> " + newPath);
        }
    }

    /**
     * Creates the folder and its parents when missing.
     */
    public static boolean checkDir(String path) {
        File dir = new File(path);
        return dir.isDirectory() || dir.mkdirs();
    }

    public static boolean checkFile(String path) {
        return new File(path).isFile();
    }

    public static boolean deleteSingleFile(String path) {
        File file = new File(path);
        return file.isFile() && file.delete();
    }
}
