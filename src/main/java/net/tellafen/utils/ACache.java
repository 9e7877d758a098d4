package net.tellafen.utils;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * 本地键值缓存: 每个键一个文件, 存放在应用的 files/ACache 目录下
 */
public class ACache {
    private final File dir;

    private ACache(File dir) {
        this.dir = dir;
        dir.mkdirs();
    }

    public static ACache get(Context ctx) {
        return new ACache(new File(ctx.getFilesDir(), "ACache"));
    }

    public void put(String key, String value) {
        try {
            Files.write(new File(dir, key).toPath(), value.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /** 键不存在时返回 null */
    public String getAsString(String key) {
        File file = new File(dir, key);
        try {
            return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    public boolean remove(String key) {
        return new File(dir, key).delete();
    }
}
