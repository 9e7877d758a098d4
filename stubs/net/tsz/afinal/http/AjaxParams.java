// Stand-in for afinal's AjaxParams: a request's form fields and files; FinalHttp sends them
// url-encoded, or as multipart when a file is among them.
package net.tsz.afinal.http;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;

public class AjaxParams {
    /**
     * Fields keep insertion order here; afinal's AjaxParams holds them in a ConcurrentHashMap,
     * whose order is not fixed.
     */
    private final Map<String, String> urlParams = new LinkedHashMap<String, String>();
    private final Map<String, File> fileParams = new LinkedHashMap<String, File>();

    public void put(String key, String value) {
        if (key != null && value != null) {
            urlParams.put(key, value);
        }
    }

    /**
     * afinal opens a FileInputStream in put and keeps the stream; this stub keeps the File and
     * opens it only while writing the body.
     */
    public void put(String key, File file) throws FileNotFoundException {
        if (!file.isFile()) {
            throw new FileNotFoundException(file.getPath());
        }
        fileParams.put(key, file);
    }

    /** Writes the fields as the body of a POST: url-encoded, or multipart when there are files. */
    public void writeTo(HttpURLConnection conn) throws IOException {
        OutputStream out;
        if (fileParams.isEmpty()) {
            byte[] body = encoded().getBytes("UTF-8");
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            conn.setFixedLengthStreamingMode(body.length);
            out = conn.getOutputStream();
            out.write(body);
            out.close();
            return;
        }
        String boundary = "----afinal" + System.nanoTime();
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        out = conn.getOutputStream();
        for (Map.Entry<String, String> e : urlParams.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"\r\nContent-Type: text/plain; charset=UTF-8\r\n\r\n" + e.getValue() + "\r\n").getBytes("UTF-8"));
        }
        byte[] buf = new byte[8192];
        for (Map.Entry<String, File> e : fileParams.entrySet()) {
            out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + e.getKey()
                    + "\"; filename=\"" + e.getValue().getName()
                    + "\"\r\nContent-Type: application/octet-stream\r\n\r\n").getBytes("UTF-8"));
            InputStream in = new FileInputStream(e.getValue());
            try {
                for (int n; (n = in.read(buf)) != -1; ) {
                    out.write(buf, 0, n);
                }
            } finally {
                in.close();
            }
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        out.close();
    }

    private String encoded() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, String> e : urlParams.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
        return sb.toString();
    }
}
