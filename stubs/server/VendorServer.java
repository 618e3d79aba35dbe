/*
 * Stand-in for the vendor's push and IM servers, which can't be had. HTTP on port 8080 serves
 * /deviceRegistration, which keeps each posted device, and /userRegistration, which creates the IM
 * account "appCode.userId", sets its vCard nickname and puts the users of one app code into each
 * other's roster group named by that app code. The XMPP server for im.vendor.example on port 5222
 * is Apache Vysper, with vcard-temp, rosters and offline messages kept in memory. It serves a
 * self-signed certificate from the keystore named by javax.net.ssl.trustStore (made with keytool
 * when missing), which clients trust through the same setting.
 *
 * Run as a program (main) or as a JUnit RunListener, which starts it before the tests.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.modules.extension.xep0054_vcardtemp.VcardTempModule;
import org.apache.vysper.xmpp.modules.extension.xep0054_vcardtemp.VcardTempPersistenceManager;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.AskSubscriptionType;
import org.apache.vysper.xmpp.modules.roster.RosterGroup;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.RosterManager;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class VendorServer extends RunListener {

    static final String DOMAIN = "im.vendor.example";

    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final Map<String, Map<Entity, String>> appUsers = new HashMap<>();
    private final Map<String, String> vcards = new ConcurrentHashMap<>();
    private final MemoryStorageProviderRegistry registry = new MemoryStorageProviderRegistry();

    public static void main(String[] args) throws Exception {
        new VendorServer().start();
    }

    @Override
    public void testRunStarted(Description description) throws Exception {
        start();
    }

    void start() throws Exception {
        File keystore = new File(System.getProperty("javax.net.ssl.trustStore", "target/vendor.jks"));
        if (!keystore.exists()) {
            keystore.getAbsoluteFile().getParentFile().mkdirs();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "vendor", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=" + DOMAIN,
                    "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start().waitFor();
        }
        registry.add(new MemoryOfflineStorageProvider());
        registry.add(new VcardTempPersistenceManager() {
            public boolean isAvailable() {
                return true;
            }

            public String getVcard(Entity entity) {
                return vcards.get(entity.getBareJID().getFullQualifiedName());
            }

            public boolean setVcard(Entity entity, String xml) {
                vcards.put(entity.getBareJID().getFullQualifiedName(), xml);
                return true;
            }
        });
        XMPPServer xmpp = new XMPPServer(DOMAIN);
        xmpp.addEndpoint(new TCPEndpoint());
        xmpp.setStorageProviderRegistry(registry);
        xmpp.setTLSCertificateInfo(keystore, "changeit");
        xmpp.start();
        xmpp.addModule(new VcardTempModule());

        HttpServer http = HttpServer.create(new InetSocketAddress(8080), 0);
        http.createContext("/deviceRegistration", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = form(exchange);
                String missing = missing(form, "deviceToken", "appCode", "key");
                if (missing == null) {
                    devices.put(form.get("deviceToken"), form);
                }
                reply(exchange, missing == null ? "OK" : missing);
            }
        });
        http.createContext("/userRegistration", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                Map<String, String> form = form(exchange);
                String missing = missing(form, "username", "password", "name", "appCode", "key");
                reply(exchange, missing != null ? missing : register(form));
            }
        });
        http.start();
        System.out.println("Vendor server stand-in: HTTP on 8080, XMPP for " + DOMAIN + " on 5222");
    }

    private synchronized String register(Map<String, String> form) {
        Entity user = new EntityImpl(form.get("username"), DOMAIN, null);
        String name = form.get("name");
        try {
            AccountManagement accounts = (AccountManagement) registry.retrieve(AccountManagement.class);
            if (accounts.verifyAccountExists(user)) {
                return "User " + form.get("username") + " exists already";
            }
            accounts.addUser(user, form.get("password"));
            vcards.put(user.getFullQualifiedName(), "<vCard xmlns=\"vcard-temp\"><NICKNAME>"
                    + name.replace("&", "&amp;").replace("<", "&lt;") + "</NICKNAME></vCard>");
            RosterManager rosters = (RosterManager) registry.retrieve(RosterManager.class);
            Map<Entity, String> users = appUsers.get(form.get("appCode"));
            if (users == null) {
                users = new LinkedHashMap<>();
                appUsers.put(form.get("appCode"), users);
            }
            for (Map.Entry<Entity, String> other : users.entrySet()) {
                rosters.addContact(other.getKey(), rosterItem(user, name, form.get("appCode")));
                rosters.addContact(user, rosterItem(other.getKey(), other.getValue(), form.get("appCode")));
            }
            users.put(user, name);
            return "OK";
        } catch (Exception e) {
            return "Registration failed: " + e;
        }
    }

    private static RosterItem rosterItem(Entity user, String name, String appCode) {
        return new RosterItem(user, name, SubscriptionType.BOTH, AskSubscriptionType.NOT_SET,
                Arrays.asList(new RosterGroup(appCode)));
    }

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> form = new HashMap<>();
        Scanner scanner = new Scanner(exchange.getRequestBody(), "UTF-8").useDelimiter("\\A");
        for (String pair : (scanner.hasNext() ? scanner.next() : "").split("&")) {
            String[] field = pair.split("=", 2);
            if (field.length == 2) {
                form.put(URLDecoder.decode(field[0], "UTF-8"), URLDecoder.decode(field[1], "UTF-8"));
            }
        }
        return form;
    }

    private static String missing(Map<String, String> form, String... fields) {
        for (String field : fields) {
            if (form.get(field) == null || form.get(field).isEmpty()) {
                return "Missing field: " + field;
            }
        }
        return null;
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes("UTF-8");
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }
}
