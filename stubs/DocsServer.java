// STAND-IN for the documents server, not the real one: it serves the app's uploads and downloads
// on this machine only (127.0.0.1), with the JDK alone. The web pages (init, login/setari.php)
// are the real server's and are not here.
//
//   java stubs/DocsServer.java <port> <folder>      (port 0: a free one; the first line printed names it)
//
// POST /api/documente      the JSON of MainActivity.SendPictureToServer, the API key in X-Api-Key:
//                          stores the decoded "bin" as <folder>/<key>.<extensie> and the other fields
//                          in <folder>/<key>.properties; answers {"isError":"false","message":...}
// GET  /fisiere/<key>.<ext> the file <folder>/<key>.<ext>, or 404 with the reason as text
// any other path            404 with {"isError":"true","message":...}
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.Properties;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DocsServer {
    private static final Pattern MEMBER = Pattern.compile("\"(\\w+)\"\\s*:\\s*\"");
    private static final Pattern FILE = Pattern.compile("/fisiere/([\\w-]+\\.\\w+)");

    public static void main(String[] args) throws IOException {
        Path folder = Path.of(args[1]);
        Files.createDirectories(folder);
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), Integer.parseInt(args[0])), 0);
        server.createContext("/api/documente", exchange -> upload(exchange, folder));
        server.createContext("/fisiere/", exchange -> download(exchange, folder));
        server.createContext("/", exchange -> send(exchange, 404, json("true", "Adresă necunoscută: " + exchange.getRequestURI().getPath()), "application/json"));
        server.start();
        System.out.println("DocsServer http://127.0.0.1:" + server.getAddress().getPort() + "/ " + folder.toAbsolutePath());
    }

    private static void upload(HttpExchange exchange, Path folder) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8).trim();
        Properties fields = new Properties();
        Matcher m = MEMBER.matcher(body);
        for (int from = 0; m.find(from); ) {
            StringBuilder value = new StringBuilder();
            from = readString(body, m.end(), value);
            fields.setProperty(m.group(1), value.toString());
        }
        String ext = fields.getProperty("extensie", "jpg");
        String error = !body.startsWith("{") || !body.endsWith("}") ? "Cererea nu este un obiect JSON"
                : fields.getProperty("bin", "").isEmpty() ? "Lipseşte imaginea (bin)"
                : !ext.matches("\\w+") ? "Extensie incorectă: " + ext : null;
        byte[] image = null;
        if (error == null) {
            try {
                image = Base64.getDecoder().decode(fields.getProperty("bin"));
            } catch (IllegalArgumentException e) {
                error = "Imaginea nu este în base64";
            }
        }
        if (error != null) {
            send(exchange, 400, json("true", error), "application/json");
            return;
        }
        String key = UUID.randomUUID().toString().replace("-", "");
        Files.write(folder.resolve(key + "." + ext), image);
        fields.remove("bin");
        fields.setProperty("apikey", String.valueOf(exchange.getRequestHeaders().getFirst("X-Api-Key")));
        try (Writer out = Files.newBufferedWriter(folder.resolve(key + ".properties"))) {
            fields.store(out, null);
        }
        send(exchange, 200, json("false", "Document salvat cu cheia " + key), "application/json");
    }

    private static void download(HttpExchange exchange, Path folder) throws IOException {
        Matcher m = FILE.matcher(exchange.getRequestURI().getPath());
        Path file = m.matches() ? folder.resolve(m.group(1)) : null;
        if (file == null || !Files.isRegularFile(file))
            send(exchange, 404, ("Nu există fişierul " + exchange.getRequestURI().getPath()).getBytes(StandardCharsets.UTF_8), "text/plain; charset=UTF-8");
        else send(exchange, 200, Files.readAllBytes(file), "application/octet-stream");
    }

    private static byte[] json(String isError, String message) {
        return ("{\"isError\":\"" + isError + "\",\"message\":\"" + message.replace("\\", "\\\\").replace("\"", "\\\"") + "\"}")
                .getBytes(StandardCharsets.UTF_8);
    }

    private static void send(HttpExchange exchange, int status, byte[] body, String type) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    // reads the JSON string that starts at i, after its opening quote, into out; returns the index after it
    private static int readString(String s, int i, StringBuilder out) {
        for (; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') return i + 1;
            if (c != '\\') {
                out.append(c);
                continue;
            }
            c = s.charAt(++i);
            switch (c) {
                case 'n': out.append('\n'); break;
                case 't': out.append('\t'); break;
                case 'r': out.append('\r'); break;
                case 'b': out.append('\b'); break;
                case 'f': out.append('\f'); break;
                case 'u': out.append((char) Integer.parseInt(s.substring(i + 1, i + 5), 16)); i += 4; break;
                default: out.append(c);
            }
        }
        return i;
    }
}
