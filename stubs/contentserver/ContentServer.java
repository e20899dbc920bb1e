/*
 * Stand-in for the app's content server, which can't be had here: a small HTTP server on this
 * machine (the host and port that res/raw/appsettings names) that answers every request from a
 * folder and from the request itself. The sample content ships in stubs/contentserver/www.
 * The README start command starts it; tests start it with ContentServer.start(...).
 * /newsletter?email=..&liste=..&checksum=.. signs an address up when the checksum is the MD5 of
 * "email" + email + "liste" + liste + "code" + the secret in the folder's file newsletter.secret:
 * it answers "OK" and keeps the address (getNewsletterAddresses), else 403.
 * /login?username=..&password=..&..&checksum=.. answers a login document (DefaultLoginParser's
 * format): success with the user's permissions when the name and password are in the folder's
 * users.xml and the checksum is the MD5 of the secret in login.secret + each other parameter's
 * name and value, sorted by name; else success false with an errorMessage.
 * /subscriptions (POST, form field data = the app's subscriptions request) answers access="false"
 * for every catalog of the request.
 * The server's own files (*.secret, users.xml) are not served.
 */
package contentserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class ContentServer {

    public static final int PORT = 18080;
    public static final File SAMPLE_CONTENT = new File("stubs/contentserver/www");

    private final HttpServer server;
    private final File root;
    private final List<String> newsletterAddresses = new CopyOnWriteArrayList<>();

    private ContentServer(File root, int port) throws IOException {
        this.root = root.getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.createContext("/newsletter", this::newsletter);
        server.createContext("/login", this::login);
        server.createContext("/subscriptions", this::subscriptions);
        server.start();
    }

    /** Serves the given folder on 127.0.0.1:port until stop() is called. */
    public static ContentServer start(File root, int port) throws IOException {
        return new ContentServer(root, port);
    }

    public void stop() {
        server.stop(0);
    }

    public File getRoot() {
        return root;
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            File file = new File(root, exchange.getRequestURI().getPath()).getCanonicalFile();
            if (!file.toPath().startsWith(root.toPath()) || !file.isFile() || file.getName().endsWith(".secret") || file.getName().equals("users.xml")) {
                send(exchange, 404, "text/plain", ("not found: " + exchange.getRequestURI().getPath()).getBytes("UTF-8"));
                return;
            }
            send(exchange, 200, contentType(file.getName()), Files.readAllBytes(file.toPath()));
        } finally {
            exchange.close();
        }
    }

    public List<String> getNewsletterAddresses() {
        return newsletterAddresses;
    }

    private void newsletter(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new HashMap<>();
            String rawQuery = exchange.getRequestURI().getRawQuery();
            for (String pair : (rawQuery == null ? "" : rawQuery).split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
            }
            String secret = new String(Files.readAllBytes(new File(root, "newsletter.secret").toPath()), "UTF-8").trim();
            String text = "email" + query.get("email") + "liste" + query.get("liste") + "code" + secret;
            String checksum = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
            boolean accepted = checksum.equals(query.get("checksum"));
            if (accepted) {
                newsletterAddresses.add(query.get("email"));
            }
            send(exchange, accepted ? 200 : 403, "text/plain", (accepted ? "OK" : "checksum mismatch").getBytes("UTF-8"));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        } finally {
            exchange.close();
        }
    }

    private void login(HttpExchange exchange) throws IOException {
        try {
            Map<String, String> query = new TreeMap<>(parameters(exchange.getRequestURI().getRawQuery()));
            String text = new String(Files.readAllBytes(new File(root, "login.secret").toPath()), "UTF-8").trim();
            for (Map.Entry<String, String> parameter : query.entrySet()) {
                if (!parameter.getKey().equals("checksum")) text += parameter.getKey() + parameter.getValue();
            }
            boolean signed = md5(text).equals(query.get("checksum"));
            String error = signed ? "Benutzername oder Passwort sind falsch." : "Die Anfrage ist nicht gültig signiert.";
            StringBuilder permissions = new StringBuilder();
            NodeList users = xml(Files.readAllBytes(new File(root, "users.xml").toPath())).getElementsByTagName("user");
            for (int i = 0; signed && i < users.getLength(); i++) {
                Element user = (Element) users.item(i);
                if (user.getAttribute("name").equals(query.get("username")) && user.getAttribute("password").equals(query.get("password"))) {
                    error = null;
                    NodeList granted = user.getElementsByTagName("permission");
                    for (int j = 0; j < granted.getLength(); j++) {
                        Element permission = (Element) granted.item(j);
                        permissions.append("<permission><key>").append(permission.getAttribute("key")).append("</key><value>").append(permission.getAttribute("value")).append("</value></permission>");
                    }
                }
            }
            String body = error == null ? "<login><success>true</success><permissions>" + permissions + "</permissions></login>"
                    : "<login><success>false</success><errorMessage>" + error + "</errorMessage></login>";
            send(exchange, 200, "text/xml; charset=utf-8", body.getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    private void subscriptions(HttpExchange exchange) throws IOException {
        try {
            String data = parameters(new String(exchange.getRequestBody().readAllBytes(), "UTF-8")).get("data");
            StringBuilder body = new StringBuilder("<subscriptions><success>true</success><catalogs>");
            NodeList catalogs = xml(data == null ? new byte[0] : data.getBytes("UTF-8")).getElementsByTagName("catalog");
            for (int i = 0; i < catalogs.getLength(); i++) {
                body.append("<catalog id=\"").append(((Element) catalogs.item(i)).getAttribute("id")).append("\" access=\"false\"/>");
            }
            send(exchange, 200, "text/xml; charset=utf-8", body.append("</catalogs></subscriptions>").toString().getBytes("UTF-8"));
        } catch (IOException e) {
            send(exchange, 200, "text/xml; charset=utf-8", "<subscriptions><success>false</success></subscriptions>".getBytes("UTF-8"));
        } finally {
            exchange.close();
        }
    }

    private static Map<String, String> parameters(String encoded) throws IOException {
        Map<String, String> parameters = new HashMap<>();
        for (String pair : (encoded == null ? "" : encoded).split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) parameters.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return parameters;
    }

    private static Document xml(byte[] bytes) throws IOException {
        try {
            return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(bytes));
        } catch (ParserConfigurationException | SAXException e) {
            throw new IOException(e);
        }
    }

    private static String md5(String text) throws IOException {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".xml")) return "text/xml; charset=utf-8";
        if (lower.endsWith(".html")) return "text/html; charset=utf-8";
        if (lower.endsWith(".png")) return "image/png";
        if (lower.endsWith(".jpg") || lower.endsWith(".jpeg")) return "image/jpeg";
        if (lower.endsWith(".pdf")) return "application/pdf";
        if (lower.endsWith(".zip")) return "application/zip";
        if (lower.endsWith(".epub")) return "application/epub+zip";
        return "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        File folder = args.length > 0 ? new File(args[0]) : SAMPLE_CONTENT;
        start(folder, PORT);
        System.out.println("Content server on http://127.0.0.1:" + PORT + "/ serving " + folder.getCanonicalPath());
    }
}
