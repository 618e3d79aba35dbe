/*
 * Stand-in for the vendor's push and IM servers, which can't be had. HTTPS on port 8080 serves
 * /deviceRegistration, which keeps each posted device, and /userRegistration, which creates the IM
 * account "appCode.userId", sets its vCard nickname and puts the users of one app code into each
 * other's roster group named by that app code. The XMPP server for im.vendor.example on port 5222
 * is Apache Vysper, with vcard-temp, rosters and offline messages kept in memory. Both serve a
 * self-signed certificate from the keystore named by javax.net.ssl.trustStore (made with keytool
 * when missing), which clients trust through the same setting and its password, changeit.
 *
 * Run as a program (main), or as a JUnit RunListener, which starts that program before the tests.
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.apache.vysper.mina.TCPEndpoint;
import org.apache.vysper.xml.fragment.XMLElement;
import org.apache.vysper.xml.fragment.XMLElementBuilder;
import org.apache.vysper.xml.fragment.XMLSemanticError;
import org.apache.vysper.storage.inmemory.MemoryStorageProviderRegistry;
import org.apache.vysper.xmpp.addressing.Entity;
import org.apache.vysper.xmpp.addressing.EntityImpl;
import org.apache.vysper.xmpp.authorization.AccountManagement;
import org.apache.vysper.xmpp.modules.extension.xep0054_vcardtemp.VcardTempModule;
import org.apache.vysper.xmpp.modules.extension.xep0054_vcardtemp.VcardTempIQHandler;
import org.apache.vysper.xmpp.modules.extension.xep0160_offline_storage.MemoryOfflineStorageProvider;
import org.apache.vysper.xmpp.modules.roster.AskSubscriptionType;
import org.apache.vysper.xmpp.modules.roster.RosterGroup;
import org.apache.vysper.xmpp.modules.roster.RosterItem;
import org.apache.vysper.xmpp.modules.roster.SubscriptionType;
import org.apache.vysper.xmpp.modules.roster.persistence.RosterManager;
import org.apache.vysper.xmpp.protocol.HandlerDictionary;
import org.apache.vysper.xmpp.protocol.NamespaceHandlerDictionary;
import org.apache.vysper.xmpp.server.ServerRuntimeContext;
import org.apache.vysper.xmpp.server.SessionContext;
import org.apache.vysper.xmpp.server.XMPPServer;
import org.apache.vysper.xmpp.stanza.IQStanza;
import org.apache.vysper.xmpp.stanza.IQStanzaType;
import org.apache.vysper.xmpp.stanza.Stanza;
import org.apache.vysper.xmpp.stanza.StanzaBuilder;
import org.junit.runner.Description;
import org.junit.runner.notification.RunListener;

public class VendorServer extends RunListener {

    static final String DOMAIN = "im.vendor.example";

    private final Map<String, Map<String, String>> devices = new ConcurrentHashMap<>();
    private final Map<String, Map<Entity, String>> appUsers = new HashMap<>();
    private final Map<String, XMLElement> vcards = new ConcurrentHashMap<>();
    private final MemoryStorageProviderRegistry registry = new MemoryStorageProviderRegistry();

    public static void main(String[] args) throws Exception {
        new VendorServer().start();
    }

    /** Runs the server in a process of its own: the test JVM's security providers stall its TLS. */
    @Override
    public void testRunStarted(Description description) throws Exception {
        final Process server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
                "-Djavax.net.ssl.trustStore=" + System.getProperty("javax.net.ssl.trustStore"),
                "-cp", System.getProperty("java.class.path"), VendorServer.class.getName())
                .redirectErrorStream(true).redirectOutput(new File("target/vendor-server.log")).start();
        Runtime.getRuntime().addShutdownHook(new Thread(server::destroy));
        for (int tries = 0; ; tries++) {
            try (Socket socket = new Socket("127.0.0.1", 8080)) {
                return;
            } catch (IOException e) {
                if (tries == 600 || !server.isAlive()) {
                    throw new IOException("the vendor server stand-in did not start", e);
                }
                Thread.sleep(100);
            }
        }
    }

    void start() throws Exception {
        File keystore = new File(System.getProperty("javax.net.ssl.trustStore", "target/vendor.jks"));
        if (!keystore.exists()) {
            keystore.getAbsoluteFile().getParentFile().mkdirs();
            new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                    "-alias", "vendor", "-keyalg", "RSA", "-validity", "3650", "-dname", "CN=" + DOMAIN,
                    "-ext", "SAN=dns:" + DOMAIN + ",dns:push.vendor.example",
                    "-keystore", keystore.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .inheritIO().start().waitFor();
            // the JDK's own TLS client trusts only certificate entries
            KeyStore store = KeyStore.getInstance(keystore, "changeit".toCharArray());
            store.setCertificateEntry("trusted", store.getCertificate("vendor"));
            try (OutputStream out = new FileOutputStream(keystore)) {
                store.store(out, "changeit".toCharArray());
            }
        }
        // Vysper's TLS layer (MINA 2.0.2) stalls after a TLS 1.3 handshake
        System.setProperty("jdk.tls.server.protocols", "TLSv1.2");
        registry.add(new MemoryOfflineStorageProvider());
        XMPPServer xmpp = new XMPPServer(DOMAIN);
        xmpp.addEndpoint(new TCPEndpoint());
        xmpp.setStorageProviderRegistry(registry);
        xmpp.setTLSCertificateInfo(keystore, "changeit");
        xmpp.start();
        xmpp.addModule(new VcardTempModule() {
            // Vysper 0.7's own handler sends a stored vCard back as escaped text, so vCards are
            // kept and sent back as elements here
            @Override
            protected void addHandlerDictionaries(List<HandlerDictionary> dictionaries) {
                dictionaries.add(new NamespaceHandlerDictionary("vcard-temp", new VcardTempIQHandler() {
                    @Override
                    protected Stanza handleSet(IQStanza stanza, ServerRuntimeContext server,
                            SessionContext session) {
                        try {
                            vcards.put(bare(session.getInitiatingEntity()),
                                    stanza.getSingleInnerElementsNamed("vCard"));
                        } catch (XMLSemanticError e) {
                            return null;
                        }
                        return StanzaBuilder.createIQStanza(null, stanza.getFrom(), IQStanzaType.RESULT,
                                stanza.getID()).build();
                    }

                    @Override
                    protected Stanza handleGet(IQStanza stanza, ServerRuntimeContext server,
                            SessionContext session) {
                        XMLElement vcard = vcards.get(bare(stanza.getTo() != null ? stanza.getTo()
                                : session.getInitiatingEntity()));
                        return StanzaBuilder.createIQStanza(stanza.getTo(), stanza.getFrom(),
                                IQStanzaType.RESULT, stanza.getID()).addPreparedElement(vcard != null
                                ? vcard : new XMLElementBuilder("vCard", "vcard-temp").build()).build();
                    }
                }));
            }
        });

        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(KeyStore.getInstance(keystore, "changeit".toCharArray()), "changeit".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keys.getKeyManagers(), null, null);
        HttpsServer http = HttpsServer.create(new InetSocketAddress(8080), 0);
        http.setHttpsConfigurator(new HttpsConfigurator(tls));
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
        System.out.println("Vendor server stand-in: HTTPS on 8080, XMPP for " + DOMAIN + " on 5222");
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
            vcards.put(bare(user), new XMLElementBuilder("vCard", "vcard-temp")
                    .startInnerElement("NICKNAME", "vcard-temp").addText(name).endInnerElement().build());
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

    private static String bare(Entity entity) {
        return entity.getBareJID().getFullQualifiedName();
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
