// Stand-in for the company's cloud-disk server (cloudXml.cgi): one port on 127.0.0.1 that speaks
// both HTTPS (first byte 0x16, a TLS ClientHello) and plain HTTP, with a self-signed certificate
// made by the JDK's keytool at first start. Every reply comes from the Store.
package stubs.server;

import java.io.*;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.Provider;
import java.security.Security;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class CloudDiskServer {
    private static SSLContext tls;
    private final ServerSocket server;
    private final Store store;

    private CloudDiskServer(ServerSocket server, Store store) {
        this.server = server;
        this.store = store;
    }

    /** Listens on 127.0.0.1 at a free port, with the default accounts, org tree and files. */
    public static CloudDiskServer start() throws Exception {
        tls();
        CloudDiskServer s = new CloudDiskServer(new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1")), new Store());
        Thread t = new Thread(s::accept, "cloud-disk-server");
        t.setDaemon(true);
        t.start();
        return s;
    }

    public int getPort() { return server.getLocalPort(); }

    /** What the user types as the domain on the login screen. */
    public String domain() { return "127.0.0.1:" + getPort(); }

    public void stop() {
        try {
            server.close();
        } catch (IOException e) {
            // already closed
        }
    }

    /** The key the account sees for the item at path, e.g. "/My folder/Photos/red.jpg", or null. */
    public String keyOf(String account, String path) { return store.keyOf(account, path); }

    /** The stored bytes of a file key, or null. */
    public byte[] content(String key) { return store.content(key); }

    /** The mails the account has sent, newest last. */
    public List<String> outbox(String account) { return store.outbox(account); }

    /** The push token the account's device sent with its last login. */
    public String tokenOf(String account) { return store.token(account); }

    /** Forgets every session, as a server restart does: the next request is answered -3. */
    public void endSessions() { store.endSessions(); }

    private static synchronized SSLContext tls() throws Exception {
        if (tls == null) {
            File ks = File.createTempFile("cloud-disk", ".p12");
            ks.delete();
            File out = File.createTempFile("keytool", ".log");
            Process p = new ProcessBuilder(System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool",
                    "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-validity", "3650",
                    "-dname", "CN=localhost", "-ext", "SAN=ip:127.0.0.1,dns:localhost", "-storetype", "PKCS12",
                    "-keystore", ks.getPath(), "-storepass", "changeit", "-keypass", "changeit")
                    .redirectErrorStream(true).redirectOutput(out).start();
            if (p.waitFor() != 0) throw new IOException("keytool failed, see " + out);
            KeyStore k = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(ks)) {
                k.load(in, "changeit".toCharArray());
            }
            ks.delete();
            out.delete();
            // The JDK's own provider: its server sockets can take the byte already read. Its set-up
            // fails with a provider placed before it (Robolectric puts Conscrypt first), so that
            // one steps aside while it runs.
            Provider first = Security.getProviders()[0];
            boolean aside = !first.getName().equals("SUN");
            if (aside) Security.removeProvider(first.getName());
            try {
                KeyManagerFactory f = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
                f.init(k, "changeit".toCharArray());
                SSLContext c = SSLContext.getInstance("TLS", "SunJSSE");
                c.init(f.getKeyManagers(), null, null);
                c.createSSLEngine();
                tls = c;
            } finally {
                if (aside) Security.insertProviderAt(first, 1);
            }
        }
        return tls;
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket c = server.accept();
                Thread t = new Thread(() -> serve(c), "cloud-disk-connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    private void serve(Socket c) {
        try {
            InputStream raw = c.getInputStream();
            int first = raw.read();
            if (first < 0) return;
            ByteArrayInputStream head = new ByteArrayInputStream(new byte[] {(byte) first});
            Socket s = first == 0x16 ? tls().getSocketFactory().createSocket(c, head, true) : c;
            InputStream in = new BufferedInputStream(first == 0x16 ? s.getInputStream() : new SequenceInputStream(head, raw));
            exchange(in, s.getOutputStream());
            s.close();
        } catch (Exception e) {
            // the client went away
        } finally {
            try {
                c.close();
            } catch (IOException e) {
                // already closed
            }
        }
    }

    private static String line(InputStream in) throws IOException {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        for (int x; (x = in.read()) != '\n'; b.write(x))
            if (x < 0) throw new EOFException();
        return b.toString("ISO-8859-1").trim();
    }

    private void exchange(InputStream in, OutputStream out) throws IOException {
        String[] request = line(in).split(" ");
        Map<String, String> headers = new HashMap<>();
        for (String h; !(h = line(in)).isEmpty(); )
            if (h.indexOf(':') > 0) headers.put(h.substring(0, h.indexOf(':')).trim().toLowerCase(Locale.ROOT), h.substring(h.indexOf(':') + 1).trim());
        if ("100-continue".equalsIgnoreCase(headers.get("expect"))) {
            out.write("HTTP/1.1 100 Continue\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
            out.flush();
        }
        byte[] body = new byte[Integer.parseInt(headers.getOrDefault("content-length", "0"))];
        int n = 0;
        for (int r; n < body.length && (r = in.read(body, n, body.length - n)) > 0; ) n += r;
        String target = request.length > 1 ? request[1] : "";
        Map<String, String> q = new HashMap<>();
        if (target.contains("?"))
            for (String kv : target.substring(target.indexOf('?') + 1).split("&"))
                q.put(kv.contains("=") ? kv.substring(0, kv.indexOf('=')) : kv, kv.contains("=") ? kv.substring(kv.indexOf('=') + 1) : "");
        Store.Reply reply;
        if (!target.startsWith("/cgi-bin/cloudXml.cgi")) reply = new Store.Reply(404, null, "text/plain", new byte[0]);
        else if ("download".equals(q.get("do"))) reply = store.download(q);
        else if ("upload".equals(q.get("do"))) reply = store.upload(q, n == body.length ? body : new byte[0], n == body.length);
        else reply = new Store.Reply(200, null, "text/xml; charset=UTF-8", store.handle(new String(body, 0, n, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        StringBuilder h = new StringBuilder("HTTP/1.1 ").append(reply.code).append(reply.code == 200 ? " OK" : " Error")
                .append("\r\nContent-Type: ").append(reply.type).append("\r\nContent-Length: ").append(reply.body.length).append("\r\nConnection: close\r\n");
        if (reply.result != null) h.append("Hanbiro-result: ").append(reply.result).append("\r\n");
        out.write(h.append("\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
        out.write(reply.body);
        out.flush();
    }
}
