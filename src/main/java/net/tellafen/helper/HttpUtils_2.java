/*
 * Each call starts a new thread that opens the connection, writes the body and reads the whole
 * reply. For status 400 and above, the reply is read from the error stream. The text is posted to
 * the main looper, so the callback runs on the UI thread. An HTTP error body and an I/O failure
 * text both arrive as plain strings.
 */
package net.tellafen.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import net.tsz.afinal.FinalHttp;

/**
 * 以表单正文 POST 一个接口(带当前用户的 x-token), 在主线程把回复交给回调; 网络出错时交出错误说明
 */
public class HttpUtils_2 {

    public interface getResultCallback {
        void getMessage(String message);
    }

    /** params: 已拼好的 a=1&b=2 正文, 原样发送 */
    public static void getPostResult(final String url, final String params, Context context,
            final getResultCallback callback) {
        // The token is read on the calling thread before the worker starts; when it is null, the
        // header is left out.
        final String token = CommonTools.getUserToken(context);
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                String message;
                try {
                    // 与 FinalHttp 发往同一地址(设置了 api.base 时发往该地址)
                    HttpURLConnection conn = (HttpURLConnection) new URL(FinalHttp.redirect(url)).openConnection();
                    conn.setConnectTimeout(15000);
                    conn.setReadTimeout(30000);
                    conn.setRequestMethod("POST");
                    conn.setDoOutput(true);
                    conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                    if (token != null) {
                        conn.setRequestProperty("x-token", token);
                    }
                    OutputStream out = conn.getOutputStream();
                    // Only converts the text to UTF-8 bytes, so params must already be
                    // URL-encoded.
                    out.write(params.getBytes("UTF-8"));
                    out.close();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    // The error stream can be null when there is no body; the null checks then
                    // give an empty message.
                    InputStream in = conn.getResponseCode() < 400 ? conn.getInputStream() : conn.getErrorStream();
                    try {
                        byte[] buf = new byte[8192];
                        for (int n; in != null && (n = in.read(buf)) != -1; ) {
                            body.write(buf, 0, n);
                        }
                    } finally {
                        if (in != null) {
                            in.close();
                        }
                    }
                    message = body.toString("UTF-8");
                } catch (IOException e) {
                    // On failure the callback gets the exception's string form in place of a
                    // reply, so callers parsing JSON must expect that.
                    message = String.valueOf(e);
                }
                final String result = message;
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.getMessage(result);
                    }
                });
            }
        }).start();
    }
}
