// Stand-in for the app's API gateway (POST /gw.php), which can't be had here. It keeps its own
// users, VPN servers and invoices, and answers in JSON with "status" as the app reads it. Its key
// and certificate, for 127.0.0.1, are made by the JDK's keytool when it starts. Run alone, it
// prints its URL.
package apistandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class ApiServer implements HttpHandler {
    private static final char[] PASSWORD = "standin".toCharArray();
    private static final String NAME_CHARS = "abcdefghijklmnopqrstuvwxyz0123456789";
    private static ApiServer forApp;

    /** The VPN servers by location id: iso, name, then the servers' addresses. */
    private final Map<String, String[]> locations = new LinkedHashMap<String, String[]>();
    /** Settings that login hands out. */
    private final Map<String, String> settings = new LinkedHashMap<String, String>();
    /** Each user's chosen location id. */
    private final Map<String, String> users = new HashMap<String, String>();
    private final Map<Integer, String> invoices = new HashMap<Integer, String>();
    private final SecureRandom random = new SecureRandom();
    private int logins;

    private HttpsServer server;
    private String certificate;

    public ApiServer() {
        locations.put("1", new String[]{"US", "United States", "127.0.1.1", "127.0.1.2"});
        locations.put("2", new String[]{"DE", "Germany", "127.0.2.1"});
        locations.put("3", new String[]{"GB", "United Kingdom", "127.0.3.1"});
        locations.put("4", new String[]{"NL", "Netherlands", "127.0.4.1"});
        settings.put("email", "support@vendor.example");
        settings.put("adi", "standin-interstitial");
        settings.put("adb", "standin-banner");
        settings.put("mi1", "standin-mi1");
        settings.put("mi2", "standin-mi2");
        settings.put("timeout", "180");
    }

    public static void main(String[] args) throws Exception {
        ApiServer api = new ApiServer().start(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        System.out.println(api.url());
        System.out.println("Certificate (Base64, for -Dvpneasy.api.certificate): " + api.certificate());
    }

    /**
     * Starts one stand-in for this process and points ApiClient at it, through the system
     * properties it reads for both gateways and the certificate it trusts.
     */
    public static synchronized ApiServer startForApp() throws Exception {
        if (forApp == null) {
            forApp = new ApiServer().start(0);
            System.setProperty("vpneasy.api.url", forApp.url());
            System.setProperty("vpneasy.api.backupUrl", forApp.url());
            System.setProperty("vpneasy.api.certificate", forApp.certificate());
        }
        return forApp;
    }

    public ApiServer start(int port) throws Exception {
        File keys = File.createTempFile("api-standin", ".p12");
        keys.delete();
        keys.deleteOnExit();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "api", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=API stand-in", "-ext", "SAN=ip:127.0.0.1",
                "-storetype", "PKCS12", "-keystore", keys.getPath(),
                "-storepass", new String(PASSWORD), "-keypass", new String(PASSWORD))
                .redirectErrorStream(true).start();
        readAll(keytool.getInputStream());
        if (keytool.waitFor() != 0)
            throw new IOException("keytool failed");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(keys);
        try {
            keyStore.load(in, PASSWORD);
        } finally {
            in.close();
        }
        certificate = Base64.getEncoder().encodeToString(keyStore.getCertificate("api").getEncoded());
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);

        server = HttpsServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/gw.php", this);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return this;
    }

    public String url() {
        return "https://127.0.0.1:" + server.getAddress().getPort() + "/gw.php";
    }

    public String certificate() {
        return certificate;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        String answer;
        if ("POST".equals(exchange.getRequestMethod()))
            answer = answer(parse(new String(readAll(exchange.getRequestBody()), "UTF-8")));
        else
            answer = error("POST only");
        byte[] body = answer.getBytes("UTF-8");
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    synchronized String answer(Map<String, String> request) {
        String function = request.get("function");
        if ("signup".equals(function)) {
            StringBuilder name = new StringBuilder();
            while (name.length() < 32 || users.containsKey(name.toString())) {
                if (name.length() == 32)
                    name.setLength(0);
                name.append(NAME_CHARS.charAt(random.nextInt(NAME_CHARS.length())));
            }
            users.put(name.toString(), "0");
            return ok("username", name.toString());
        }
        String user = decodeUser(request.get("username"));
        if (user == null || !users.containsKey(user))
            return error("Unknown user");
        if ("login".equals(function)) {
            JSONObject info = new JSONObject();
            info.putAll(settings);
            info.put("ip", pickServer(users.get(user)));
            return ok(info);
        } else if ("stat".equals(function)) {
            // Every account here is free: no purchase is ever verified.
            return ok("daysleft", "");
        } else if ("list_locations".equals(function)) {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, String[]> location : locations.entrySet()) {
                JSONObject item = new JSONObject();
                item.put("id", location.getKey());
                item.put("iso", location.getValue()[0]);
                item.put("name", location.getValue()[1]);
                item.put("count", String.valueOf(location.getValue().length - 2));
                list.add(item);
            }
            return ok("locations", Base64.getEncoder().encodeToString(list.toJSONString().getBytes()));
        } else if ("change_location".equals(function)) {
            String id = request.get("locationId");
            if (!"0".equals(id) && !locations.containsKey(id))
                return error("Unknown location");
            users.put(user, id);
            return ok("locationId", id);
        } else if ("new_invoice".equals(function)) {
            String pack = request.get("package");
            if (!"0".equals(pack) && !"1".equals(pack) && !"6".equals(pack) && !"12".equals(pack))
                return error("Unknown package");
            int id = invoices.size() + 1;
            invoices.put(id, user + " " + pack);
            // invoice_id comes before another key, as the app reads it up to the next comma.
            return "{\"status\":\"OK\",\"invoice_id\":" + id + ",\"package\":\"" + pack + "\"}";
        } else if ("verify_android".equals(function)) {
            return error("The store's signature can't be checked here");
        }
        return error("Unknown function");
    }

    private String pickServer(String locationId) {
        List<String> candidates = new ArrayList<String>();
        for (Map.Entry<String, String[]> location : locations.entrySet())
            if ("0".equals(locationId) || location.getKey().equals(locationId))
                for (int i = 2; i < location.getValue().length; i++)
                    candidates.add(location.getValue()[i]);
        return candidates.get(logins++ % candidates.size());
    }

    /** Undoes ApiClient.encodeUrlSafe. */
    private static String decodeUser(String encoded) {
        if (encoded == null)
            return null;
        try {
            return new String(Base64.getDecoder().decode(
                    encoded.replace('-', '+').replace('_', '/').replace(',', '=')), "UTF-8");
        } catch (Exception e) {
            return null;
        }
    }

    private static Map<String, String> parse(String body) throws IOException {
        Map<String, String> values = new HashMap<String, String>();
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0)
                values.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
        }
        return values;
    }

    private static String ok(String key, String value) {
        JSONObject info = new JSONObject();
        info.put(key, value);
        return ok(info);
    }

    private static String ok(JSONObject info) {
        JSONObject answer = new JSONObject();
        answer.put("status", "OK");
        answer.put("info", info);
        return answer.toJSONString();
    }

    private static String error(String message) {
        JSONObject answer = new JSONObject();
        answer.put("status", "ERROR");
        answer.put("message", message);
        return answer.toJSONString();
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1)
            out.write(buffer, 0, n);
        return out.toByteArray();
    }
}
