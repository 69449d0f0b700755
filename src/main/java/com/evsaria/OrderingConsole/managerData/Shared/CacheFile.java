package com.evsaria.OrderingConsole.managerData.Shared;

import android.os.Environment;

import com.evsaria.OrderingConsole.managerData.http.Constants;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/**
 * Text files on the SD card: named files (receipt header/footer, day logs) in Constants.sdroot
 * (/sdcard/OrderManager), and the upload queue that UploadService.postFile sends to the cloud.
 */
public class CacheFile {

    /**
     * The folder UploadService.postFile uploads from, oldest file first, deleting each once accepted. Read on
     * each call, as postFile does, so both always name the same folder.
     */
    private static String uploadDir() {
        return Environment.getExternalStorageDirectory() + "/Android/data/com.evsaria.com/upload";
    }

    private CacheFile() {
    }

    /** The whole content of sdroot/name, or null when the file does not exist or cannot be read. */
    public static String readSDFile(String name) {
        File file = new File(Constants.sdroot, name);
        if (!file.isFile()) {
            return null;
        }
        byte[] data = new byte[(int) file.length()];
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            in.readFully(data);
            return new String(data, StandardCharsets.UTF_8);
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Replaces sdroot/name with content. */
    public static void saveToSDCard(String name, String content) throws IOException {
        saveToSDCard(name, content, false);
    }

    /** Writes content to sdroot/name, after the existing text when append is true. */
    public static void saveToSDCard(String name, String content, boolean append) throws IOException {
        write(new File(Constants.sdroot, name), content, append);
    }

    /**
     * Queues upload records (callers end each JSON record with "\r\n"). Every call writes a file
     * named after the current millisecond, so a file is never extended while postFile is sending
     * it; records of the same millisecond share one file.
     */
    public static void saveContentToSDCard(String record) throws IOException {
        write(new File(uploadDir(), System.currentTimeMillis() + ".txt"), record, true);
    }

    private static synchronized void write(File file, String content, boolean append) throws IOException {
        File dir = file.getParentFile();
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create " + dir);
        }
        try (OutputStream out = new FileOutputStream(file, append)) {
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
