/*
 * Stand-in for the app's servers, which this code only calls: the dictionary server
 * (LanguageDownloadService), the download server (SCDownloadService) and the sync server
 * (UserDataBackupService). One small HTTP server on 127.0.0.1 over a folder:
 *   /quickwrite/getLatestVersions.php?prefix=P  "name_version,..." for the files
 *                                               P_<name>_<version>.zip it holds, latest per name
 *   /quickwrite/getFile.php?name=N              the file N.zip
 *   /userdb/upload_user_db.php                  keeps the multipart part "filename" under its
 *                                               file name
 *   /userdb/download_user_db.php?filename=F     what was kept under F; nothing kept: 404
 * Start it with: java -cp target/test-classes com.fenlerel.server.FolderServer <folder> [port]
 */
package com.fenlerel.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FolderServer {

    private final File folder;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    public FolderServer(File folder, int port) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/quickwrite/getLatestVersions.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                send(exchange, latestVersions(query(exchange, "prefix")).getBytes("UTF-8"));
            }
        });
        server.createContext("/quickwrite/getFile.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                sendFile(exchange, query(exchange, "name") + ".zip");
            }
        });
        server.createContext("/userdb/download_user_db.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                sendFile(exchange, query(exchange, "filename"));
            }
        });
        server.createContext("/userdb/upload_user_db.php", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String stored = upload(exchange);
                send(exchange, (stored == null ? "no file" : "stored " + stored).getBytes("UTF-8"));
            }
        });
        server.setExecutor(executor);
        server.start();
    }

    /** The address to put in the apps' server settings. */
    public String getUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    private String latestVersions(String prefix) {
        Map latest = new TreeMap();
        String[] names = folder.list();
        for (int i = 0; prefix != null && i < names.length; i++) {
            String name = names[i];
            int last = name.lastIndexOf('_');
            if (name.startsWith(prefix + "_") && name.endsWith(".zip") && last > prefix.length() + 1) {
                try {
                    int version = Integer.parseInt(name.substring(last + 1, name.length() - 4));
                    String dict = name.substring(prefix.length() + 1, last);
                    Integer known = (Integer) latest.get(dict);
                    if (known == null || known.intValue() < version) {
                        latest.put(dict, Integer.valueOf(version));
                    }
                } catch (NumberFormatException e) {
                    // not a versioned dictionary
                }
            }
        }
        StringBuilder answer = new StringBuilder();
        for (Object entry : latest.entrySet()) {
            Map.Entry e = (Map.Entry) entry;
            answer.append(answer.length() > 0 ? "," : "").append(e.getKey()).append('_').append(e.getValue());
        }
        return answer.toString();
    }

    /** Keeps the part named "filename" under the file name it carries; returns that name. */
    private String upload(HttpExchange exchange) throws IOException {
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        int at = type == null ? -1 : type.indexOf("boundary=");
        if (at < 0) {
            return null;
        }
        byte[] boundary = ("--" + type.substring(at + 9).split(";")[0].replace("\"", "")).getBytes("ISO-8859-1");
        byte[] body = readAll(exchange.getRequestBody());
        int start = indexOf(body, boundary, 0);
        while (start >= 0) {
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes("ISO-8859-1"), start);
            int next = indexOf(body, boundary, headersEnd + 4);
            if (headersEnd < 0 || next < 0) {
                return null;
            }
            String headers = new String(body, start, headersEnd - start, "UTF-8");
            String fileName = attribute(headers, "filename");
            if ("filename".equals(attribute(headers, "name")) && fileName != null) {
                fileName = new File(fileName).getName();
                FileOutputStream out = new FileOutputStream(new File(folder, fileName));
                out.write(body, headersEnd + 4, next - 2 - (headersEnd + 4));
                out.close();
                return fileName;
            }
            start = next;
        }
        return null;
    }

    private static String attribute(String headers, String name) {
        String key = " " + name + "=\"";
        int at = headers.indexOf(key);
        return at < 0 ? null : headers.substring(at + key.length(), headers.indexOf('"', at + key.length()));
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            int j = 0;
            while (j < part.length && data[i + j] == part[j]) {
                j++;
            }
            if (j == part.length) {
                return i;
            }
        }
        return -1;
    }

    private void sendFile(HttpExchange exchange, String name) throws IOException {
        File file = name == null ? null : new File(folder, new File(name).getName());
        if (file == null || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
        } else {
            send(exchange, Files.readAllBytes(file.toPath()));
        }
    }

    private static void send(HttpExchange exchange, byte[] answer) throws IOException {
        exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
        OutputStream out = exchange.getResponseBody();
        out.write(answer);
        out.close();
    }

    private static String query(HttpExchange exchange, String key) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            if (pair.startsWith(key + "=")) {
                return URLDecoder.decode(pair.substring(key.length() + 1), "UTF-8");
            }
        }
        return null;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    public static void main(String[] args) throws IOException {
        FolderServer server = new FolderServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
        System.out.println("Serving " + args[0] + " at " + server.getUrl());
    }
}
