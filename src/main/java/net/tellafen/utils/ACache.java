/*
 * Stores strings as one UTF-8 file per key, in a directory under the app's files dir that get
 * creates on each call. put overwrites the key's file, getAsString reads it back whole, and remove
 * deletes it. I/O errors are printed and swallowed, so put gives no sign of failure and
 * getAsString returns null for a read error exactly as for a missing key.
 */
package net.tellafen.utils;

import android.content.Context;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 本地键值缓存: 每个键一个文件, 存放在应用的 files/ACache 目录下
 */
public class ACache {
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        // mkdirs returns false when the directory already exists, which is the normal case on
        // every get after the first; the result is not needed.
        dir.mkdirs();
    }

    public static ACache get(Context ctx) {
        return new ACache(new File(ctx.getFilesDir(), "ACache"));
    }

    public void put(String key, String value) {
        try {
            // Opening a FileOutputStream truncates an existing file, so a shorter value fully
            // replaces a longer one.
            FileOutputStream out = new FileOutputStream(new File(dir, key));
            try {
                out.write(value.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 键不存在时返回 null */
    public String getAsString(String key) {
        File file = new File(dir, key);
        try {
            if (!file.exists()) {
                return null;
            }
            // The buffer is sized once from the file length; readFully must then fill exactly that
            // many bytes, and if the file shrank meanwhile the EOFException it throws ends in the
            // null branch.
            byte[] bytes = new byte[(int) file.length()];
            DataInputStream in = new DataInputStream(new FileInputStream(file));
            try {
                in.readFully(bytes);
            } finally {
                in.close();
            }
            return new String(bytes, "UTF-8");
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Returns false when there was no file for the key.
     */
    public boolean remove(String key) {
        return new File(dir, key).delete();
    }
}
