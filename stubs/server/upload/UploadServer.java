/*
 * Stand-in for the app's upload server, which can't be had here: one file on the JDK alone.
 * It takes a multipart/form-data POST with the field "file", keeps the file in its folder and answers
 * JSON with the file's name and its size in bytes.
 * Run: java stubs/server/upload/UploadServer.java [port, 8090] [folder, uploads]
 */
package upload;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;

public class UploadServer {

    public static HttpServer start(int port, Path folder) throws IOException {
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            int code = 200;
            String answer;
            try {
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                byte[] body = exchange.getRequestBody().readAllBytes();
                answer = keepFile(type.substring(type.indexOf("boundary=") + 9), body, folder);
            } catch (RuntimeException e) {
                code = 400;
                answer = "{\"error\":\"no file field\"}";
            }
            byte[] out = answer.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            exchange.sendResponseHeaders(code, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        return server;
    }

    private static String keepFile(String boundary, byte[] body, Path folder) {
        // ISO-8859-1 keeps one char per byte, so string positions are byte positions.
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split("--" + boundary)) {
            int headerEnd = part.indexOf("\r\n\r\n");
            if (headerEnd < 0 || !part.substring(0, headerEnd).contains("name=\"file\"")) {
                continue;
            }
            String headers = part.substring(0, headerEnd);
            int at = headers.indexOf("filename=\"");
            String name = at < 0 ? "upload" : headers.substring(at + 10, headers.indexOf('"', at + 10));
            name = Paths.get(new String(name.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8)).getFileName().toString();
            int start = text.indexOf(part) + headerEnd + 4;
            byte[] content = Arrays.copyOfRange(body, start, text.indexOf(part) + part.length() - 2);
            try {
                Files.write(folder.resolve(name), content);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            return "{\"name\":\"" + name.replace("\\", "\\\\").replace("\"", "\\\"") + "\",\"size\":" + content.length + "}";
        }
        throw new IllegalArgumentException("no file field");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path folder = Paths.get(args.length > 1 ? args[1] : "uploads");
        start(port, folder);
        System.out.println("Upload server on http://127.0.0.1:" + port + "/ keeping files in " + folder.toAbsolutePath());
    }
}
