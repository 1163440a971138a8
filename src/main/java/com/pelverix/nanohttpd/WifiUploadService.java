package com.pelverix.nanohttpd;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;

import com.core.sdk.core.BaseApplication;
import com.core.sdk.core.Event;
import com.core.sdk.core.EventType;
import com.core.sdk.core.Logger;
import com.pelverix.fragment.BookShelfFragment;
import com.pelverix.service.SettingService;
import com.pelverix.util.AnalyticsUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Locale;

/**
 * WiFi传书：在本机开一个网页服务，同一局域网的电脑打开地址即可上传、删除、下载书。
 * 启动的结果以 SettingService.eventCodeWifiStart 事件告诉书架（extras：started 为 "true"/"false"，url 为地址）
 */
public class WifiUploadService {

    private static final String TAG = "WifiUploadService";

    private static final int PORT = 8090;

    private static final Charset UTF8 = Charset.forName("UTF-8");

    private static volatile ServerSocket serverSocket;

    private static volatile ServerListener listener;

    public static synchronized void startUpload(ServerListener serverListener, Activity activity) {
        listener = serverListener;
        final String url = "http://" + getWifiIp(activity) + ":" + PORT;
        new Thread(new Runnable() {
            @Override
            public void run() {
                boolean started;
                try {
                    synchronized (WifiUploadService.class) {
                        if (serverSocket == null || serverSocket.isClosed()) {
                            serverSocket = new ServerSocket(PORT);
                            final ServerSocket ss = serverSocket;
                            new Thread(new Runnable() {
                                @Override
                                public void run() {
                                    serve(ss);
                                }
                            }, "wifi-upload").start();
                        }
                    }
                    started = true;
                } catch (IOException e) {
                    Logger.e(TAG, "startUpload()", e);
                    started = false;
                }
                Event event = new Event(new EventType(BookShelfFragment.class.getName()), SettingService.eventCodeWifiStart);
                HashMap<String, String> extra = new HashMap<String, String>();
                extra.put("started", String.valueOf(started));
                extra.put("url", url);
                event.setExtra(extra);
                BaseApplication.getDefaultMessageSender().sendEvent(event);
            }
        }).start();
    }

    public static synchronized void stopUpload(Activity activity) {
        listener = null;
        if (serverSocket != null) {
            try {
                serverSocket.close();
            } catch (IOException ignored) {
            }
            serverSocket = null;
        }
    }

    private static String getWifiIp(Context context) {
        try {
            WifiManager wm = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            int ip = wm.getConnectionInfo().getIpAddress();
            return String.format(Locale.US, "%d.%d.%d.%d", ip & 0xff, ip >> 8 & 0xff, ip >> 16 & 0xff, ip >> 24 & 0xff);
        } catch (Exception e) {
            return "127.0.0.1";
        }
    }

    private static void serve(ServerSocket ss) {
        while (!ss.isClosed()) {
            try {
                final Socket s = ss.accept();
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        handle(s);
                    }
                }).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private static void handle(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            OutputStream out = socket.getOutputStream();
            String head = readHead(in);
            String[] lines = head.split("\r\n");
            String[] first = lines[0].split(" ");
            String method = first[0];
            String target = first.length > 1 ? first[1] : "/";
            String path = target.contains("?") ? target.substring(0, target.indexOf('?')) : target;
            String query = target.contains("?") ? target.substring(target.indexOf('?') + 1) : "";
            int length = 0;
            String contentType = "";
            for (String l : lines) {
                String lower = l.toLowerCase(Locale.US);
                if (lower.startsWith("content-length:")) {
                    length = Integer.parseInt(l.substring(15).trim());
                } else if (lower.startsWith("content-type:")) {
                    contentType = l.substring(13).trim();
                }
            }
            ServerListener l = listener;
            if ("POST".equals(method) && "/upload".equals(path)) {
                byte[] body = readBytes(in, length);
                receiveFile(body, contentType, l);
                redirect(out);
            } else if ("/delete".equals(path)) {
                String name = param(query, "name");
                if (name != null) {
                    new File(AnalyticsUtil.getWifiUploadDir(), new File(name).getName()).delete();
                    if (l != null) {
                        l.onBookDeletedByWifi(name);
                    }
                }
                redirect(out);
            } else if ("/download".equals(path)) {
                String name = param(query, "name");
                String file = l != null && name != null ? l.getBookFilePath(name) : null;
                if (file == null || !new File(file).isFile()) {
                    respond(out, "404 Not Found", "text/plain", "not found".getBytes(UTF8));
                } else {
                    respond(out, "200 OK", "application/octet-stream", readFile(new File(file)));
                }
            } else {
                respond(out, "200 OK", "text/html; charset=utf-8", page(l).getBytes(UTF8));
            }
        } catch (Exception e) {
            Logger.e(TAG, "handle()", e);
        } finally {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
    }

    /**
     * 网页：上传表单与已传的书
     */
    private static String page(ServerListener l) {
        StringBuilder sb = new StringBuilder("<html><head><meta charset=\"utf-8\"><title>WiFi传书</title></head><body>");
        sb.append("<h3>WiFi传书</h3><form method=\"post\" action=\"/upload\" enctype=\"multipart/form-data\">")
                .append("<input type=\"file\" name=\"file\"/><input type=\"submit\" value=\"上传\"/></form>");
        String list = l != null ? l.getWifiUploadBookList() : null;
        sb.append("<pre id=\"books\">").append(list == null ? "[]" : list.replace("<", "&lt;")).append("</pre>");
        sb.append("</body></html>");
        return sb.toString();
    }

    private static void receiveFile(byte[] body, String contentType, ServerListener l) throws IOException {
        int b = contentType.indexOf("boundary=");
        if (b < 0) {
            return;
        }
        byte[] boundary = ("\r\n--" + contentType.substring(b + 9).replace("\"", "")).getBytes(UTF8);
        int headEnd = indexOf(body, "\r\n\r\n".getBytes(UTF8), 0);
        if (headEnd < 0) {
            return;
        }
        String partHead = new String(body, 0, headEnd, UTF8);
        int fn = partHead.indexOf("filename=\"");
        if (fn < 0) {
            return;
        }
        String name = new File(partHead.substring(fn + 10, partHead.indexOf('"', fn + 10))).getName();
        if (name.length() == 0) {
            return;
        }
        int start = headEnd + 4;
        int end = indexOf(body, boundary, start);
        if (end < 0) {
            end = body.length;
        }
        File file = new File(AnalyticsUtil.getWifiUploadDir(), name);
        FileOutputStream fos = new FileOutputStream(file);
        try {
            fos.write(body, start, end - start);
        } finally {
            fos.close();
        }
        if (l != null) {
            l.onFileImported(name, file.getAbsolutePath());
        }
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = from; i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }

    private static String param(String query, String key) throws IOException {
        for (String kv : query.split("&")) {
            int eq = kv.indexOf('=');
            if (eq > 0 && kv.substring(0, eq).equals(key)) {
                return URLDecoder.decode(kv.substring(eq + 1), "UTF-8");
            }
        }
        return null;
    }

    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int state = 0;
        int c;
        while ((c = in.read()) != -1) {
            buf.write(c);
            state = (c == '\r' && (state == 0 || state == 2)) ? state + 1 : (c == '\n' && (state == 1 || state == 3)) ? state + 1 : 0;
            if (state == 4) {
                break;
            }
        }
        return new String(buf.toByteArray(), UTF8);
    }

    private static byte[] readBytes(InputStream in, int length) throws IOException {
        byte[] data = new byte[length];
        int off = 0;
        while (off < length) {
            int n = in.read(data, off, length - off);
            if (n < 0) {
                break;
            }
            off += n;
        }
        return data;
    }

    private static byte[] readFile(File f) throws IOException {
        FileInputStream in = new FileInputStream(f);
        try {
            return readBytes(in, (int) f.length());
        } finally {
            in.close();
        }
    }

    private static void redirect(OutputStream out) throws IOException {
        out.write(("HTTP/1.1 303 See Other\r\nLocation: /\r\nContent-Length: 0\r\nConnection: close\r\n\r\n").getBytes(UTF8));
        out.flush();
    }

    private static void respond(OutputStream out, String status, String type, byte[] body) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Type: " + type + "\r\nContent-Length: " + body.length
                + "\r\nConnection: close\r\n\r\n").getBytes(UTF8));
        out.write(body);
        out.flush();
    }
}
