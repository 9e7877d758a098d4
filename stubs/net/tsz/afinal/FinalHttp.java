// Stand-in for afinal's FinalHttp: runs each request off the main thread and calls its
// AjaxCallBack on the main thread. With the system property api.base set, every request goes
// to that base with the URL's own path and query.
package net.tsz.afinal;

import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.tsz.afinal.http.AjaxCallBack;
import net.tsz.afinal.http.AjaxParams;

public class FinalHttp {
    static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    static final Handler MAIN = new Handler(Looper.getMainLooper());
    /** Requests sent whose callback is not yet posted to the main thread (tests wait for none). */
    public static final AtomicInteger IN_FLIGHT = new AtomicInteger();

    private final Map<String, String> headers = new LinkedHashMap<String, String>();

    public void addHeader(String header, String value) {
        headers.put(header, value);
    }

    public void post(String url, AjaxCallBack<? extends Object> callBack) {
        post(url, null, callBack);
    }

    public void post(final String url, final AjaxParams params, final AjaxCallBack<? extends Object> callBack) {
        final Map<String, String> sent = new LinkedHashMap<String, String>(headers);
        run(callBack, new Request<Object>() {
            public Object call() throws IOException {
                HttpURLConnection conn = open(url, sent);
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                if (params == null) {
                    conn.setFixedLengthStreamingMode(0);
                    conn.getOutputStream().close();
                } else {
                    params.writeTo(conn);
                }
                return new String(read(conn, null), "UTF-8");
            }
        });
    }

    public void download(final String url, final String target, final AjaxCallBack<File> callBack) {
        final Map<String, String> sent = new LinkedHashMap<String, String>(headers);
        run(callBack, new Request<Object>() {
            public Object call() throws IOException {
                File file = new File(target);
                if (file.getParentFile() != null) {
                    file.getParentFile().mkdirs();
                }
                // The whole reply is held in memory and written to the file only at the end, and a
                // partial file is never resumed, whereas afinal streams a download to its target
                // and can resume it.
                byte[] data = read(open(url, sent), callBack);
                OutputStream out = new FileOutputStream(file);
                try {
                    out.write(data);
                } finally {
                    out.close();
                }
                return file;
            }
        });
    }

    /** The URL a request really goes to: the api.base setting's host, when it is set. */
    public static String redirect(String url) {
        String base = System.getProperty("api.base");
        if (base == null || base.isEmpty()) {
            return url;
        }
        URI uri = URI.create(url.replace(" ", "%20"));
        String rest = uri.getRawPath() == null ? "" : uri.getRawPath();
        if (uri.getRawQuery() != null) {
            rest += "?" + uri.getRawQuery();
        }
        return base.replaceAll("/+$", "") + rest;
    }

    static HttpURLConnection open(String url, Map<String, String> headers) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(redirect(url)).openConnection();
        // These timeouts are fixed here, whereas afinal's FinalHttp lets configTimeout change
        // them.
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(30000);
        for (Map.Entry<String, String> h : headers.entrySet()) {
            if (h.getValue() != null) {
                conn.setRequestProperty(h.getKey(), h.getValue());
            }
        }
        return conn;
    }

    /** Reads the whole reply; a status that is not 2xx is an HttpException. */
    static byte[] read(HttpURLConnection conn, final AjaxCallBack<?> progress) throws IOException {
        int code = conn.getResponseCode();
        if (code < 200 || code >= 300) {
            InputStream err = conn.getErrorStream();
            String body = err == null ? "" : new String(readAll(err, -1, null), "UTF-8");
            throw new HttpException(code, body.isEmpty() ? conn.getResponseMessage() : body);
        }
        return readAll(conn.getInputStream(), conn.getContentLength(), progress);
    }

    private static byte[] readAll(InputStream in, final long total, final AjaxCallBack<?> progress) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            for (int n; (n = in.read(buf)) != -1; ) {
                out.write(buf, 0, n);
                if (progress != null) {
                    final long current = out.size();
                    MAIN.post(new Runnable() {
                        public void run() {
                            progress.onLoading(total, current);
                        }
                    });
                }
            }
        } finally {
            in.close();
        }
        return out.toByteArray();
    }

    interface Request<T> {
        T call() throws IOException;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static void run(final AjaxCallBack callBack, final Request<Object> request) {
        IN_FLIGHT.incrementAndGet();
        EXECUTOR.execute(new Runnable() {
            public void run() {
                try {
                    final Object result = request.call();
                    MAIN.post(new Runnable() {
                        public void run() {
                            callBack.onSuccess(result);
                        }
                    });
                } catch (final IOException e) {
                    final int code = e instanceof HttpException ? ((HttpException) e).code : 0;
                    MAIN.post(new Runnable() {
                        public void run() {
                            callBack.onFailure(e, code, e.getMessage());
                        }
                    });
                } finally {
                    IN_FLIGHT.decrementAndGet();
                }
            }
        });
    }

    static class HttpException extends IOException {
        final int code;

        HttpException(int code, String message) {
            super(message);
            this.code = code;
        }
    }
}
