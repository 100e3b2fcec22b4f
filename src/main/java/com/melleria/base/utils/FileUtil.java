package com.melleria.base.utils;

import com.mtl.framework.log.MLog;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Text files kept by the SDK, e.g. the saved pay orders.
 */
public class FileUtil {

    /**
     * The file's text, or "" when it cannot be read.
     */
    public static String loadDataWithPath(String path) {
        try {
            return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
        } catch (Exception e) {
            MLog.e("FileUtil | not read " + path, e);
            return "";
        }
    }

    /**
     * Writes the text as the file dirPath/fileName, replacing what it held; makes the folders.
     */
    public static void saveDataNew(String data, String dirPath, String fileName) throws Exception {
        File dir = new File(dirPath);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IllegalStateException("no folder " + dirPath);
        }
        Files.write(new File(dir, fileName).toPath(), data.getBytes(StandardCharsets.UTF_8));
    }

    public static boolean deleteFile(String path) {
        return new File(path).delete();
    }

    public static boolean deleteFile(String dirPath, String fileName) {
        return new File(dirPath, fileName).delete();
    }

    /**
     * The files in the folder; none when it does not exist.
     */
    public static List<File> getDirAllFiles(String dirPath) {
        List<File> files = new ArrayList<>();
        File[] listed = new File(dirPath).listFiles();
        if (listed != null) {
            for (File file : listed) {
                if (file.isFile()) {
                    files.add(file);
                }
            }
        }
        return files;
    }
}
