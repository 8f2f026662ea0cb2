/*
 * Builds an Apache DefaultHttpClient whose connection manager uses a registry with plain sockets
 * for http and a custom layered TLS factory for https. The factory wraps a javax.net.ssl socket
 * factory from an SSLContext created once per factory. The client calls the factory to create,
 * connect and, through proxies, layer sockets, and takes timeouts from the request parameters.
 */
package dalnetia.hanbiro.activity.http;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.BasicClientConnectionManager;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * The client for the customer's server, whose certificate is self-signed and does not name the
 * domain the user typed: https accepts any certificate and host name. The port in the URL is
 * used; 443 and 80 only when the URL has none.
 */
public class MyHttpClient extends DefaultHttpClient {

    /**
     * DefaultHttpClient calls this when it first needs a connection manager.
     */
    @Override
    protected ClientConnectionManager createClientConnectionManager() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", new TrustAllSocketFactory(), 443));
        // BasicClientConnectionManager manages a single connection, so each client serves one
        // request at a time.
        return new BasicClientConnectionManager(registry);
    }

    // Its own factory, as the SSLSocketFactory the Android platform carries lacks the trust
    // strategy constructors.
    private static class TrustAllSocketFactory implements LayeredSocketFactory {
        private final javax.net.ssl.SSLSocketFactory tls;

        TrustAllSocketFactory() {
            try {
                // Null key managers and a null random source make SSLContext use its defaults.
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] { new X509TrustManager() {
                    public void checkClientTrusted(X509Certificate[] chain, String authType) {
                    }

                    public void checkServerTrusted(X509Certificate[] chain, String authType) {
                    }

                    public X509Certificate[] getAcceptedIssuers() {
                        return new X509Certificate[0];
                    }
                } }, null);
                tls = context.getSocketFactory();
            } catch (Exception e) {
                // Any failure while building the context surfaces as an unchecked exception from
                // the constructor, and so from createClientConnectionManager.
                throw new IllegalStateException(e);
            }
        }

        public Socket createSocket() throws IOException {
            // Returns an unconnected socket; connectSocket connects it.
            return tls.createSocket();
        }

        public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
            Socket socket = sock != null ? sock : createSocket();
            // Binds only when a local address or port is given; a negative port becomes 0, meaning
            // any port. Example: null address and port -1 skip the bind.
            if (localAddress != null || localPort > 0)
                socket.bind(new InetSocketAddress(localAddress, Math.max(0, localPort)));
            // Uses the connect timeout from the params, where 0 means no limit; the read timeout
            // is set once connected.
            socket.connect(new InetSocketAddress(host, port), HttpConnectionParams.getConnectionTimeout(params));
            socket.setSoTimeout(HttpConnectionParams.getSoTimeout(params));
            return socket;
        }

        public boolean isSecure(Socket sock) {
            // Every socket from this factory counts as secure for the https scheme.
            return true;
        }

        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
            // Layers TLS over an already connected socket, as when tunnelling through a proxy;
            // autoClose ties closing the underlying socket to closing the TLS one.
            return tls.createSocket(socket, host, port, autoClose);
        }
    }
}
