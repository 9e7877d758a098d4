/*
 * Turns a picked image Uri into a local file path. A file Uri passes straight through as its path.
 * Any other scheme is streamed through the ContentResolver into a new cache file, and that copy's
 * absolute path is returned. A null Uri, a null stream, or an I/O or permission failure returns
 * null.
 */
package net.tellafen.utils;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageUtils {

    /**
     * 选中图片的本地文件路径. content:// 的图片先复制到缓存目录, 返回副本的路径; 读取失败返回 null
     */
    public static String getPath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equals(uri.getScheme())) {
            return uri.getPath();
        }
        // Each call writes a new file named by the current millisecond, whatever the picture's
        // real format is.
        File file = new File(context.getCacheDir(), "pick_" + System.currentTimeMillis() + ".jpg");
        try {
            InputStream in = context.getContentResolver().openInputStream(uri);
            if (in == null) {
                return null;
            }
            try {
                OutputStream out = new FileOutputStream(file);
                try {
                    byte[] buf = new byte[8192];
                    // Copies in 8 KB chunks until read returns -1; out is closed before in, and
                    // both are closed even when the copy throws.
                    for (int n; (n = in.read(buf)) != -1; ) {
                        out.write(buf, 0, n);
                    }
                } finally {
                    out.close();
                }
            } finally {
                in.close();
            }
            return file.getAbsolutePath();
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        }
    }
}
