// Stand-in for Firebase (not served for plain Maven): the functions and remote config stand-ins
// send their calls over HTTP to the backend at the URL in the system property
// "firebase.backend.url"; without it every call fails at once. Answers come back on the main
// looper.
package com.google.firebase;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public class FirebaseBackend {
    public static final String URL_PROPERTY = "firebase.backend.url";
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    /**
     * POSTs body (GETs without one) to path and hands the reply's text to parse.
     */
    public static <T> Task<T> request(String path, String body, Function<String, T> parse) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        EXECUTOR.execute(() -> {
            try {
                String base = System.getProperty(URL_PROPERTY);
                if (base == null) {
                    throw new IOException("no backend: " + URL_PROPERTY + " is not set");
                }
                HttpURLConnection connection = (HttpURLConnection) new URL(base + path).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(10000);
                if (body != null) {
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/json");
                    try (OutputStream out = connection.getOutputStream()) {
                        out.write(body.getBytes(StandardCharsets.UTF_8));
                    }
                }
                int code = connection.getResponseCode();
                if (code != 200) {
                    throw new IOException("HTTP " + code + " from " + path);
                }
                ByteArrayOutputStream reply = new ByteArrayOutputStream();
                try (InputStream in = connection.getInputStream()) {
                    in.transferTo(reply);
                }
                source.setResult(parse.apply(reply.toString(StandardCharsets.UTF_8)));
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }
}
