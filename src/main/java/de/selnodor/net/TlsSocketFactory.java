/*
 * Supplies TLS sockets to Apache HttpClient for the https scheme and rejects any connection whose
 * certificate does not match the requested host. Both ways in, wrapping an existing socket through
 * the layered createSocket and opening a fresh one through connectSocket, end in verifyHostname.
 * verifyHostname forces the handshake and checks the session with the platform's default hostname
 * verifier. All sockets of one factory come from a single SSLContext, built on first use with the
 * default key managers, trust managers and random source.
 */
package de.selnodor.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;

import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.SocketFactory;
import org.apache.http.params.HttpParams;

/**
 * Socket factory creating TLS sockets for HTTPS connections.
 */
public class TlsSocketFactory implements LayeredSocketFactory, SocketFactory {

    /**
     * lazily created TLS context
     */
    private SSLContext sslContext = null;

    /**
     * Gets an TLS context for HTTPS connections.
     */
    private static SSLContext createTlsContext() throws IOException {
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            // Null arguments make JSSE use its default key managers, trust managers and random
            // source, so server certificates are checked against the platform's trusted roots.
            context.init(null, null, null);
            return context;
        } catch (Exception e) {
            // Any failure of getInstance or init reaches the caller as an IOException with the
            // original message, so callers only handle IOException.
            throw new IOException(e.getMessage());
        }
    }

    /**
     * @return an SSLContext for this factory
     */
    private SSLContext getSslContext() throws IOException {
        // Created on first use and then kept for the factory's lifetime, so every socket from one
        // factory shares one context.
        if (this.sslContext == null) {
            this.sslContext = createTlsContext();
        }
        return this.sslContext;
    }

    /**
     * Completes the handshake and checks that the peer certificate matches the given host.
     */
    private static void verifyHostname(SSLSocket sslSocket, String host) throws IOException {
        // Forces the handshake now, so the session holds the peer certificate before it is
        // checked; a failed handshake throws here.
        sslSocket.startHandshake();
        SSLSession session = sslSocket.getSession();
        // Uses the platform's default HTTPS hostname verifier, so the matching rule is the one
        // HttpsURLConnection applies.
        if (!HttpsURLConnection.getDefaultHostnameVerifier().verify(host, session)) {
            // The socket is closed before throwing so a connection to the wrong host is not left
            // open; SSLPeerUnverifiedException is an IOException, so callers see an ordinary I/O
            // failure.
            sslSocket.close();
            throw new SSLPeerUnverifiedException("Host name does not match certificate: " + host);
        }
    }

    /*
     * (non-Javadoc)
     *
     * @see org.apache.http.conn.scheme.LayeredSocketFactory#createSocket(java. net.Socket, String, int,
     * boolean)
     */
    @Override
    public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException,
            UnknownHostException {
        // Layers TLS over an already connected socket, such as one opened through a proxy;
        // autoClose decides whether closing the TLS socket also closes the underlying one.
        SSLSocket sslSocket = (SSLSocket) getSslContext().getSocketFactory()
                .createSocket(socket, host, port, autoClose);
        verifyHostname(sslSocket, host);
        return sslSocket;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.apache.http.conn.scheme.SocketFactory#connectSocket(java.net.Socket, String, int,
     * java.net.InetAddress, int, org.apache.http.params.HttpParams)
     */
    @Override
    public Socket connectSocket(Socket socket, String host, int port, InetAddress localAddress, int localPort,
                                HttpParams httpParams)
            throws IOException, UnknownHostException, org.apache.http.conn.ConnectTimeoutException {
        // Both timeouts are in milliseconds; WebClient sets each of them to 20000.
        int connTimeout = org.apache.http.params.HttpConnectionParams.getConnectionTimeout(httpParams);
        int soTimeout = org.apache.http.params.HttpConnectionParams.getSoTimeout(httpParams);
        InetSocketAddress remoteAddress = new InetSocketAddress(host, port);
        // A passed-in socket is cast, so it must already be an SSLSocket; otherwise a new
        // unconnected one comes from the shared context.
        SSLSocket sslSocket = (SSLSocket) (socket != null ? socket : createSocket());
        // Binding is needed only when a local address or a positive local port is requested;
        // otherwise connect picks both itself.
        if ((localAddress != null) || (localPort > 0)) {
            // we need to bind explicitly
            if (localPort < 0) {
                // Port 0 lets the system choose a free local port.
                localPort = 0; // indicates "any"
            }
            InetSocketAddress isa = new InetSocketAddress(localAddress, localPort);
            sslSocket.bind(isa);
        }
        // A connect timeout of 0 waits without limit, as Socket.connect defines it.
        sslSocket.connect(remoteAddress, connTimeout);
        // Set after connecting; the read timeout also bounds the handshake that verifyHostname
        // starts next.
        sslSocket.setSoTimeout(soTimeout);
        verifyHostname(sslSocket, host);
        return sslSocket;
    }

    /*
     * (non-Javadoc)
     *
     * @see org.apache.http.conn.scheme.SocketFactory#createSocket()
     */
    @Override
    public Socket createSocket() throws IOException {
        return getSslContext().getSocketFactory().createSocket();
    }

    /*
     * (non-Javadoc)
     *
     * @see org.apache.http.conn.scheme.SocketFactory#isSecure(java.net.Socket)
     */
    @Override
    public boolean isSecure(Socket socket) throws IllegalArgumentException {
        // Every socket from this factory is TLS, so the argument is not examined.
        return true;
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#equals(java.lang.Object)
     */
    @Override
    public boolean equals(Object obj) {
        // Any two instances of exactly this class are equal, matching hashCode below; instances of
        // a subclass are not equal to them.
        return ((obj != null) && obj.getClass().equals(TlsSocketFactory.class));
    }

    /*
     * (non-Javadoc)
     *
     * @see java.lang.Object#hashCode()
     */
    @Override
    public int hashCode() {
        return TlsSocketFactory.class.hashCode();
    }
}
