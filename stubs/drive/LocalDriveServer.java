// Stand-in for the Google Drive server (www.googleapis.com, Drive REST API v3), which can't be had here: a small
// loopback HTTP server that keeps the app folder's files in a local folder. It serves the calls audio.BackupManager
// makes: list (GET /drive/v3/files), download (GET /drive/v3/files/{id}?alt=media) and multipart upload
// (POST /upload/drive/v3/files?uploadType=multipart); every call needs an "Authorization: Bearer" token.
// A file's id is its name in hex. Runs on the JVM (com.sun.net.httpserver), not on Android:
//   java -cp <classes> drive.LocalDriveServer <port> <folder>
// and the app's "drive_base_url" setting (string resource or preference) points at http://127.0.0.1:<port>.
package drive;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class LocalDriveServer {
    private final HttpServer server;
    private final File folder;

    public LocalDriveServer(int port, File folder) throws IOException {
        this.folder = folder;
        folder.mkdirs();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static void main(String[] args) throws IOException {
        LocalDriveServer s = new LocalDriveServer(Integer.parseInt(args[0]), new File(args[1]));
        System.out.println("Drive stand-in on " + s.getBaseUrl() + ", files in " + args[1]);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String auth = ex.getRequestHeaders().getFirst("Authorization");
            String path = ex.getRequestURI().getPath();
            String query = String.valueOf(ex.getRequestURI().getQuery());
            // Any non-empty bearer token passes here, while Drive itself checks the OAuth token
            // and answers 401 when it is invalid or expired.
            if (auth == null || !auth.startsWith("Bearer ") || auth.length() <= 7) {
                send(ex, 401, "{\"error\":{\"code\":401,\"message\":\"Login Required\"}}".getBytes(StandardCharsets.UTF_8));
            } else if (ex.getRequestMethod().equals("GET") && path.equals("/drive/v3/files")) {
                StringBuilder json = new StringBuilder("{\"files\":[");
                File[] files = folder.listFiles();
                Arrays.sort(files);
                for (int i = 0; i < files.length; i++) {
                    String name = files[i].getName().replace("\\", "\\\\").replace("\"", "\\\"");
                    json.append(i > 0 ? "," : "").append("{\"id\":\"").append(hex(files[i].getName()))
                            .append("\",\"name\":\"").append(name).append("\"}");
                }
                send(ex, 200, json.append("]}").toString().getBytes(StandardCharsets.UTF_8));
            } else if (ex.getRequestMethod().equals("GET") && path.startsWith("/drive/v3/files/") && query.contains("alt=media")) {
                File f = new File(folder, unhex(path.substring("/drive/v3/files/".length())));
                if (f.isFile()) {
                    send(ex, 200, Files.readAllBytes(f.toPath()));
                } else {
                    send(ex, 404, "{\"error\":{\"code\":404}}".getBytes(StandardCharsets.UTF_8));
                }
            } else if (ex.getRequestMethod().equals("POST") && path.equals("/upload/drive/v3/files") && query.contains("uploadType=multipart")) {
                upload(ex);
            } else {
                send(ex, 404, "{\"error\":{\"code\":404}}".getBytes(StandardCharsets.UTF_8));
            }
        } catch (RuntimeException e) {
            send(ex, 400, ("{\"error\":{\"code\":400,\"message\":\"" + e + "\"}}").getBytes(StandardCharsets.UTF_8));
        }
    }

    // multipart/related: a JSON metadata part (name, parents) then the media part.
    private void upload(HttpExchange ex) throws IOException {
        String type = ex.getRequestHeaders().getFirst("Content-Type");
        byte[] body = ex.getRequestBody().readAllBytes();
        byte[] delimiter = ("--" + type.substring(type.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
        int metaDelimiter = indexOf(body, delimiter, 0);
        int mediaDelimiter = indexOf(body, delimiter, metaDelimiter + delimiter.length);
        int closeDelimiter = indexOf(body, delimiter, mediaDelimiter + delimiter.length);
        String meta = new String(partBody(body, metaDelimiter + delimiter.length, mediaDelimiter), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"name\"\\s*:\\s*\"((?:[^\"\\\\]|\\\\.)*)\"").matcher(meta);
        if (!m.find()) {
            throw new IllegalArgumentException("no name in metadata");
        }
        // The parents field is not read, and an upload whose name already exists overwrites that
        // file under the same id, where Drive would create a second file with a new id.
        String name = new File(m.group(1).replace("\\\"", "\"").replace("\\\\", "\\")).getName();
        Files.write(new File(folder, name).toPath(), partBody(body, mediaDelimiter + delimiter.length, closeDelimiter));
        send(ex, 200, ("{\"id\":\"" + hex(name) + "\",\"name\":\"" + m.group(1) + "\"}").getBytes(StandardCharsets.UTF_8));
    }

    // The bytes between a part's blank line after its headers and the CRLF before the next delimiter.
    private static byte[] partBody(byte[] body, int start, int end) {
        int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start) + 4;
        return Arrays.copyOfRange(body, headersEnd, end - 2);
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
        throw new IllegalArgumentException("malformed multipart body");
    }

    private static void send(HttpExchange ex, int code, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", code == 200 && body.length > 0 && body[0] != '{' ? "application/octet-stream" : "application/json");
        ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    private static String hex(String s) {
        StringBuilder sb = new StringBuilder();
        for (byte b : s.getBytes(StandardCharsets.UTF_8)) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }

    private static String unhex(String h) {
        byte[] b = new byte[h.length() / 2];
        for (int i = 0; i < b.length; i++) {
            b[i] = (byte) Integer.parseInt(h.substring(2 * i, 2 * i + 2), 16);
        }
        return new String(b, StandardCharsets.UTF_8);
    }
}
