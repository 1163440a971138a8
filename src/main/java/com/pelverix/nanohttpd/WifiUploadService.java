/*
 * Runs a small NanoHTTPD server on the device so a browser on the same network can upload, delete
 * and download books. startUpload stores the listener, then on a new thread starts or reuses the
 * server under the class lock and sends an event with the started flag and the Wi-Fi address and
 * port. serve dispatches by path: POST /upload copies each posted file into the upload folder,
 * /delete removes one file there, /download streams a file the listener names, and every other
 * request gets the HTML page. stopUpload clears the listener and stops the server.
 */
package com.pelverix.nanohttpd;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Event;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.service.SettingService;
import com.pelverix.util.AnalyticsUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import fi.iki.elonen.NanoHTTPD;

/**
 * WiFi传书：在本机开一个网页服务（NanoHTTPD），同一局域网的电脑打开地址即可上传、删除、下载书。
 * 启动的结果以 SettingService.eventCodeWifiStart 事件告诉书架（extras：started 为 "true"/"false"，url 为地址）；
 * 收下、删除书的回调在主线程上交给 ServerListener，列书与取文件路径在服务的线程上
 */
public class WifiUploadService {

    private static final String TAG = "WifiUploadService";

    /**
     * Preferred port; if binding fails, start falls back to a port the system picks, and the event
     * reports the real one.
     */
    private static final int PORT = 8090;

    /**
     * Both fields are volatile because HTTP threads and the starter thread read them outside the
     * synchronized methods.
     */
    private static volatile UploadServer server;

    private static volatile ServerListener listener;

    /**
     * Returns at once; binding happens on a new thread, and the outcome arrives only through the
     * event, never as a return value.
     */
    public static synchronized void startUpload(ServerListener serverListener, final Activity activity) {
        listener = serverListener;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean started;
                int port = PORT;
                try {
                    // Locks the class, the same lock as the synchronized static methods, so
                    // stopUpload cannot interleave with this check-and-start.
                    synchronized (WifiUploadService.class) {
                        // A live server is reused, so a second startUpload only replaces the
                        // listener and sends the event again.
                        if (server == null || !server.isAlive()) {
                            server = start(PORT);
                        }
                        port = server.getListeningPort();
                    }
                    started = true;
                } catch (IOException e) {
                    Logger.e(TAG, "startUpload()", e);
                    started = false;
                }
                Event event = new Event(new EventType(BookShelfFragment.class.getName()), SettingService.eventCodeWifiStart);
                HashMap<String, String> extra = new HashMap<String, String>();
                extra.put("started", String.valueOf(started));
                // The URL is built even when startup failed.
                extra.put("url", "http://" + getWifiIp(activity) + ":" + port);
                event.setExtra(extra);
                BaseApplication.getDefaultMessageSender().sendEvent(event);
            }
        }).start();
    }

    /**
     * Requests that begin after this see a null listener, while requests already running keep the
     * listener they read.
     */
    public static synchronized void stopUpload(Activity activity) {
        listener = null;
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * 在给出的端口上启动，端口被占用时换一个空闲的
     */
    private static UploadServer start(int port) throws IOException {
        // Tries the given port first; the true passed to start makes the server threads daemon
        // threads, so they don't keep the process alive.
        UploadServer s = new UploadServer(port);
        try {
            s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        } catch (IOException e) {
            // Port 0 lets the OS pick a free port, and a failure here propagates to startUpload.
            s = new UploadServer(0);
            s.start(NanoHTTPD.SOCKET_READ_TIMEOUT, true);
        }
        return s;
    }

    private static String getWifiIp(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // The Wi-Fi address comes as an int with the first octet in the lowest byte, so the
            // bytes are printed from low to high; the & 0xff after each shift also clears the sign
            // bits that >> copies in.
            int ip = wm.getConnectionInfo().getIpAddress();
            return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
        } catch (Exception e) {
            // Any failure, such as a missing Wi-Fi service, falls back to the loopback address.
            return "127.0.0.1";
        }
    }

    private static class UploadServer extends NanoHTTPD {

        UploadServer(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            // Read once so that the whole request uses one listener even if stopUpload clears the
            // field meanwhile.
            final ServerListener l = listener;
            String path = session.getUri();
            try {
                // Upload requires POST, but delete and download match on the path alone, under any
                // method.
                if (Method.POST.equals(session.getMethod()) && "/upload".equals(path)) {
                    receiveFile(session, l);
                    return redirect();
                } else if ("/delete".equals(path)) {
                    final String name = param(session, "name");
                    if (name != null) {
                        // Only the last path element of name is used, joined to the upload folder;
                        // the delete result is ignored, and the callback is posted whether or not
                        // a file existed.
                        new File(AnalyticsUtil.getWifiUploadDir(), new File(name).getName()).delete();
                        if (l != null) {
                            // Posted to the main looper so the listener runs on the UI thread, not
                            // on the server thread.
                            new Handler(Looper.getMainLooper()).post(new Runnable() {
                                @Override
                                public void run() {
                                    l.onBookDeletedByWifi(name);
                                }
                            });
                        }
                    }
                    return redirect();
                } else if ("/download".equals(path)) {
                    String name = param(session, "name");
                    // Without a listener or a name, the lookup is skipped and the request gets
                    // 404.
                    String file = l != null && name != null ? l.getBookFilePath(name) : null;
                    if (file == null || !new File(file).isFile()) {
                        return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
                    }
                    File f = new File(file);
                    // Sends the file as a fixed-length binary body of f.length() bytes.
                    return newFixedLengthResponse(Response.Status.OK, "application/octet-stream", new FileInputStream(f), f.length());
                }
                // Every other path, including GET /upload, gets the HTML page.
                return newFixedLengthResponse(Response.Status.OK, "text/html; charset=utf-8", page(l));
            } catch (Exception e) {
                Logger.e(TAG, "serve()", e);
                // Any failure becomes a 500 with the exception message, and valueOf turns a null
                // message into "null".
                return newFixedLengthResponse(Response.Status.INTERNAL_ERROR, MIME_PLAINTEXT, String.valueOf(e.getMessage()));
            }
        }

        /**
         * 存下表单里的文件（NanoHTTPD 的临时文件在回应后删去，所以先拷到上传目录）
         */
        private void receiveFile(IHTTPSession session, final ServerListener l) throws Exception {
            String type = session.getHeaders().get("content-type");
            // Adds a charset only when none is present; a header that already names one is left as
            // sent.
            if (type != null && !type.toLowerCase(Locale.US).contains("charset")) {
                // 浏览器按 UTF-8 发文件名，不带 charset 时 NanoHTTPD 按 ASCII 读
                session.getHeaders().put("content-type", type + "; charset=UTF-8");
            }
            Map<String, String> files = new HashMap<String, String>();
            // parseBody maps each form field name to a temporary file path, and the sent file name
            // is found in the parameters under the same field name.
            session.parseBody(files);
            for (Map.Entry<String, String> e : files.entrySet()) {
                List<String> names = session.getParameters().get(e.getKey());
                // Keeps only the last path element of the sent name, and an entry with no name is
                // skipped.
                String name = names == null || names.isEmpty() ? "" : new File(names.get(0)).getName();
                if (name.length() == 0) {
                    continue;
                }
                final File file = new File(AnalyticsUtil.getWifiUploadDir(), name);
                // An existing file with the same name is overwritten.
                copy(new File(e.getValue()), file);
                if (l != null) {
                    final String title = name;
                    // One main-thread callback for each copied file, carrying the name and the
                    // absolute saved path.
                    new Handler(Looper.getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            l.onFileImported(title, file.getAbsolutePath());
                        }
                    });
                }
            }
        }

        private static void copy(File from, File to) throws IOException {
            // try-with-resources closes both streams even when a read or write throws.
            try (InputStream in = new FileInputStream(from); FileOutputStream out = new FileOutputStream(to)) {
                byte[] buf = new byte[8192];
                int n;
                // read with a non-empty buffer returns at least one byte or -1, so > 0 stops only
                // at the end of the file.
                while ((n = in.read(buf)) > 0) {
                    out.write(buf, 0, n);
                }
            }
        }

        private static String param(IHTTPSession session, String key) {
            List<String> values = session.getParameters().get(key);
            // First value of the query or form parameter, or null when it is absent.
            return values == null || values.isEmpty() ? null : values.get(0);
        }

        private static Response redirect() {
            // 303 See Other sends the browser back to the page with a GET, so a refresh does not
            // resubmit the form.
            Response r = newFixedLengthResponse(Response.Status.REDIRECT_SEE_OTHER, MIME_PLAINTEXT, "");
            r.addHeader("Location", "/");
            return r;
        }

        /**
         * 网页：上传表单与已传的书
         */
        private static String page(ServerListener l) {
            StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>WiFi传书</title></head><body>");
            sb.append("<h3>WiFi传书</h3><form method=\"post\" action=\"/upload\" enctype=\"multipart/form-data\">")
                    .append("<input type=\"file\" name=\"file\"/><input type=\"submit\" value=\"上传\"/></form>");
            String list = l != null ? l.getWifiUploadBookList() : null;
            // The listener's JSON is shown as text, and replacing < keeps tags inside it from
            // being read as HTML; a missing list shows as [].
            sb.append("<pre id=\"books\">").append(list == null ? "[]" : list.replace("<", "&lt;")).append("</pre>");
            sb.append("</body></html>");
            return sb.toString();
        }
    }
}
