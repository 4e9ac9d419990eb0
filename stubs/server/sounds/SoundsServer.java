/*
 * Stand-in for the azan sounds server that SetAzan asks (http://azan-sounds.example): it lists the
 * sound files of a folder as the JSON list the app reads ({name, en_name, file, file_short}) at
 * /apps/get/athan and serves the files. The short version of X.mp3 is served as short/X-short.mp3:
 * that file of the folder where there is one, else the whole file. The app names a download by the
 * last part of its URL, so the two versions get files of their own.
 *
 * Run: java -cp target/test-classes sounds.SoundsServer FOLDER [PORT]  (port 80 by default)
 */

package sounds;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

public class SoundsServer {

    static final String HOST = "http://azan-sounds.example";

    private final File folder;
    private final HttpServer server;

    public SoundsServer(File folder, int port) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/apps/get/athan", this::list);
        server.createContext("/files/", this::file);
    }

    public SoundsServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    private void list(HttpExchange exchange) throws IOException {
        StringBuilder json = new StringBuilder("[");
        File[] files = folder.listFiles(File::isFile);
        if (files != null) {
            Arrays.sort(files);
            for (File f : files) {
                String title = f.getName().replaceFirst("\\.[^.]*$", "");
                String url = HOST + "/files/" + f.getName();
                String shortName = "short/" + title + "-short" + f.getName().substring(title.length());
                String shortUrl = HOST + "/files/" + shortName;
                if (json.length() > 1)
                    json.append(',');
                json.append(String.format("{\"name\":\"%s\",\"en_name\":\"%s\",\"file\":\"%s\",\"file_short\":\"%s\"}",
                        quote(title), quote(title), url, shortUrl));
            }
        }
        send(exchange, 200, "application/json", json.append(']').toString().getBytes(StandardCharsets.UTF_8));
    }

    private void file(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/files/".length());
        File f = new File(folder, name);
        if (!f.isFile() && name.startsWith("short/"))
            f = new File(folder, name.substring("short/".length()).replaceFirst("-short(\\.[^.]*)?$", "$1"));
        if (name.contains("..") || !f.isFile())
            send(exchange, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
        else
            send(exchange, 200, "audio/mpeg", Files.readAllBytes(f.toPath()));
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String quote(String s) {
        return s.replace("\\", "\\\\").replace("\"", "\\\"");
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 80;
        new SoundsServer(new File(args[0]), port).start();
        System.out.println("sounds server on port " + port + ", folder " + args[0]);
    }
}
