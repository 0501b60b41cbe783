/*
 * Stand-in for the game's server (not rebuilt). It answers every POST or GET that carries a `json=` parameter
 * with the reply stored for its `action` in a data folder (`<action>.json`), and `{"check":"Failed"}` when there is
 * none; any other path is served as a file from the same folder. HTTP on one port, HTTPS on another, with a
 * keystore made by keytool at build time. The app's `*.example` hosts are mapped to this machine by the JVM
 * (-Djdk.net.hosts.file), so no URL of the code changes.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Every start makes a new instance, but all of them wrap the same dataDir and requests objects, so
 * a later start retargets the running listener and clears the log that earlier instances see.
 */
public class GameServerStub
{
    /** The folder whose files answer the requests, shared by every class loader of this JVM. */
    private final AtomicReference<File> dataDir;
    /** Every request received, as `path json`, in order. */
    public final List<String> requests;
    /**
     * Filled only by the instance whose start bound the ports; the others leave it empty.
     */
    private final List<HttpServer> servers = new ArrayList<>();

    /**
     * The array holds only JDK classes, which every class loader shares, so these casts work in
     * any sandbox.
     */
    @SuppressWarnings("unchecked")
    private GameServerStub(Object[] shared)
    {
        dataDir = (AtomicReference<File>) shared[0];
        requests = (List<String>) shared[1];
    }

    /**
     * Listens once per JVM on the ports and keystore named by the system properties, and answers from `dataDir`
     * from now on. Test sandboxes with their own class loaders share the one listener through the system properties.
     */
    public static GameServerStub start(File dataDir) throws Exception
    {
        Properties properties = System.getProperties();
        // Locking the JVM-wide properties object makes the check and the create atomic, so
        // sandboxes starting together bind the ports once.
        synchronized (properties)
        {
            Object[] shared = (Object[]) properties.get("stub.server.shared");
            GameServerStub stub;
            if (shared == null)
            {
                shared = new Object[]{new AtomicReference<File>(), Collections.synchronizedList(new ArrayList<String>())};
                stub = new GameServerStub(shared);
                // Defaults are ports 80 and 443, no HTTPS unless stub.keystore is set, and the
                // store password changeit.
                stub.listen(Integer.getInteger("stub.http.port", 80), Integer.getInteger("stub.https.port", 443),
                        System.getProperty("stub.keystore"), System.getProperty("stub.storepass", "changeit"));
                // Stored only after listen returns, so a listen that throws shares nothing.
                properties.put("stub.server.shared", shared);
            }
            else
                stub = new GameServerStub(shared);
            // Done on every start, so requests lists only the traffic since this call.
            stub.dataDir.set(dataDir);
            stub.requests.clear();
            return stub;
        }
    }

    private void listen(int httpPort, int httpsPort, String keystore, String pass) throws Exception
    {
        HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        servers.add(http);
        // HTTPS is added only when stub.keystore names a JKS file, and one password opens both the
        // store and its key.
        if (keystore != null)
        {
            KeyStore ks = KeyStore.getInstance("JKS");
            try (FileInputStream in = new FileInputStream(keystore)) { ks.load(in, pass.toCharArray()); }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(ks, pass.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            // Null trust managers and null randomness select the defaults.
            ssl.init(kmf.getKeyManagers(), null, null);
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", httpsPort), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            servers.add(https);
        }
        for (HttpServer s : servers)
        {
            // One root handler serves both servers; with no executor set, each server handles
            // exchanges on its own thread, so requests is a synchronized list.
            s.createContext("/", this::handle);
            s.start();
        }
    }

    private void handle(HttpExchange ex) throws IOException
    {
        // Query and body are joined with &, so json= is found in either; when both carry one, the
        // body's wins. For example, query a=1 with body json=%7B%7D gives json {}.
        String params = ex.getRequestURI().getRawQuery() == null ? "" : ex.getRequestURI().getRawQuery();
        byte[] body = ex.getRequestBody().readAllBytes();
        params = params + "&" + new String(body, StandardCharsets.UTF_8);
        String json = null;
        for (String p : params.split("&"))
            if (p.startsWith("json="))
                json = URLDecoder.decode(p.substring(5), "UTF-8");
        byte[] reply;
        int status = 200;
        if (json != null)
        {
            requests.add(ex.getRequestURI().getPath() + " " + json);
            String action;
            // Malformed JSON and a missing action both give an empty action, so .json answers
            // them; action login reads login.json.
            try { action = new JSONObject(json).optString("action"); } catch (org.json.JSONException e) { action = ""; }
            File f = new File(dataDir.get(), action + ".json");
            // A missing file still gets status 200 and the failure body.
            reply = f.isFile() ? Files.readAllBytes(f.toPath()) : "{\"check\":\"Failed\"}".getBytes(StandardCharsets.UTF_8);
        }
        else
        {
            requests.add(ex.getRequestURI().getPath());
            // File resolves the absolute path under dataDir, so /img/a.png maps to
            // dataDir/img/a.png.
            File f = new File(dataDir.get(), ex.getRequestURI().getPath());
            // A plain file host: bytes as application/octet-stream, which URLConnection.getContent reads as a stream.
            if (f.isFile()) { reply = Files.readAllBytes(f.toPath()); ex.getResponseHeaders().add("Content-Type", "application/octet-stream"); }
            else { reply = new byte[0]; status = 404; }
        }
        // Length -1 tells HttpServer there is no body, which the 404 and an empty file need; 0
        // would mean chunked.
        ex.sendResponseHeaders(status, reply.length == 0 ? -1 : reply.length);
        try (OutputStream out = ex.getResponseBody()) { out.write(reply); }
    }
}
