// Stand-in for the upload service library's BinaryUploadRequest: sends one file as the body of a
// POST, with HttpURLConnection on a background thread, and reports to the delegate on the main
// thread.
package net.gotev.uploadservice;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class BinaryUploadRequest {
    private final String serverUrl;
    private final Map<String, String> headers = new HashMap<>();
    private String path;
    private UploadStatusDelegate delegate;

    /**
     * The context is ignored here; the library uses it to start its upload service.
     */
    public BinaryUploadRequest(Context context, String serverUrl) {
        this.serverUrl = serverUrl;
    }

    public BinaryUploadRequest setFileToUpload(String path) {
        this.path = path;
        return this;
    }

    public BinaryUploadRequest addHeader(String name, String value) {
        headers.put(name, value);
        return this;
    }

    public BinaryUploadRequest setDelegate(UploadStatusDelegate delegate) {
        this.delegate = delegate;
        return this;
    }

    public String startUpload() {
        final UploadInfo info = new UploadInfo(UUID.randomUUID().toString());
        final Handler main = new Handler(Looper.getMainLooper());
        // A plain thread does the upload here instead of the library's Android service, and
        // nothing here ever calls onCancelled.
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl).openConnection();
                    connection.setRequestMethod("POST");
                    connection.setDoOutput(true);
                    connection.setRequestProperty("Content-Type", "application/octet-stream");
                    for (Map.Entry<String, String> header : headers.entrySet()) {
                        connection.setRequestProperty(header.getKey(), header.getValue());
                    }
                    OutputStream out = connection.getOutputStream();
                    out.write(Files.readAllBytes(new File(path).toPath()));
                    out.close();
                    // Progress is reported once, after the whole file is written, whereas the
                    // library reports it repeatedly as bytes go out.
                    report(main, info, null, null);

                    int code = connection.getResponseCode();
                    InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
                    ByteArrayOutputStream body = new ByteArrayOutputStream();
                    if (in != null) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            body.write(buffer, 0, n);
                        }
                        in.close();
                    }
                    if (code < 400) {
                        report(main, info, new ServerResponse(body.toByteArray()), null);
                    } else {
                        report(main, info, null, new Exception("HTTP " + code + ": " + body));
                    }
                } catch (Exception e) {
                    report(main, info, null, e);
                }
            }
        }).start();
        return info.getUploadId();
    }

    /**
     * Progress when there is neither a response nor an error, else completion or the error.
     */
    private void report(Handler main, final UploadInfo info, final ServerResponse response, final Exception error) {
        main.post(new Runnable() {
            @Override
            public void run() {
                if (delegate == null) {
                    return;
                }
                if (error != null) {
                    delegate.onError(info, error);
                } else if (response != null) {
                    delegate.onCompleted(info, response);
                } else {
                    delegate.onProgress(info);
                }
            }
        });
    }
}
