/*
 * Base for HTTP clients that share one configured Apache HttpClient: the constructor registers
 * plain http on port 80 and TlsSocketFactory for https on 443, limits the client to a single
 * connection that is closed after each response, keeps cookies, asks for gzip and follows 301 and
 * 302 redirects. Subclasses execute requests with httpClient and httpContext, then hand the
 * response to readResponse, which unzips and decodes the body into a String while reporting
 * progress. Cancelling is cooperative: cancel sets a volatile flag from any thread, readResponse
 * polls it through checkAborted between reads, and the flag stays set until uncancel is called.
 */
package de.selnodor.net;

import de.selnodor.errors.AbortedException;
import de.selnodor.shared.util.ByteCache;
import de.selnodor.shared.util.ProgressListener;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.auth.AuthScope;
import org.apache.http.auth.UsernamePasswordCredentials;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.ClientPNames;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnManagerPNames;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.impl.NoConnectionReuseStrategy;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.BasicCredentialsProvider;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.client.DefaultRedirectHandler;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * abstract class to base all common web communication
 * on, should handle the common tasks and can be
 * controlled by setting flags.
 * <p/>
 * Note: not thread safe
 */
public abstract class WebClient {

    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd_hh:mm");

    private static final ArrayList<String> allowedHosts = new ArrayList<String>(
            Arrays.asList("qimage.de"));
    private static final String tag = WebClient.class.getSimpleName();
    protected ThreadSafeClientConnManager connManager;
    protected BasicHttpContext httpContext;
    protected DefaultHttpClient httpClient;
    /**
     * Read buffer reused by every readResponse call on this instance, so two reads on the same
     * client must not overlap; each read pulls at most 1024 chars into it.
     */
    private final char[] buffer = new char[1024];
    /**
     * Volatile so a cancel() from another thread is seen by the read loop at its next
     * checkAborted.
     */
    private volatile boolean cancelled = false;
    private static ByteCache memoryCache;
    protected Map<String, Integer> dataMap;

    static {
        // normal class: classloaded at first access
        final long maxMemory = Runtime.getRuntime().maxMemory();
        // Heaps whose maximum is below the threshold get a limit of 512 for the cache, others
        // 1024; the block runs once per class load, so every instance shares this one static
        // cache.
        final int byteLimit = maxMemory < 17825792 ? 512 : 1024;
        memoryCache = new ByteCache(byteLimit);
    }

    /**
     * creates and initializes a new http-client, with standard values
     */
    public WebClient() {
        SchemeRegistry registry = new SchemeRegistry();
        registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
        registry.register(new Scheme("https", new TlsSocketFactory(), 443));

        // adjust parameters
        HttpParams params = new BasicHttpParams();
        // Read timeout and connect timeout are both 20000 ms; TlsSocketFactory.connectSocket reads
        // these same parameters for https connections.
        org.apache.http.params.HttpConnectionParams.setSoTimeout(params, 20000);
        org.apache.http.params.HttpConnectionParams.setConnectionTimeout(params, 20000);
        // One connection in total and per route, so a request that needs a connection while
        // another holds it waits for that one to be released.
        params.setParameter(ConnManagerPNames.MAX_TOTAL_CONNECTIONS, 1);
        params.setParameter(ConnManagerPNames.MAX_CONNECTIONS_PER_ROUTE,
                new ConnPerRouteBean(1));
        // Request bodies are sent at once instead of waiting for a 100-continue reply.
        params.setParameter(CoreProtocolPNames.USE_EXPECT_CONTINUE, false);
        org.apache.http.params.HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
        org.apache.http.params.HttpProtocolParams.setContentCharset(params, "utf8");

        BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
        // The host's credentials come from settings, not from the code; none are sent unless set.
        String authUser = System.getProperty("webclient.auth.user");
        String authPass = System.getProperty("webclient.auth.password");
        String authHost = "ebay.de";
        // Credentials are registered only when the user property is set; the password may still be
        // null, and the scope matches any port on the fixed host.
        if (authUser != null) {
            credentialsProvider.setCredentials(new AuthScope(authHost, AuthScope.ANY_PORT),
                    new UsernamePasswordCredentials(authUser, authPass));
        }

        // create and assign objects
        connManager = new ThreadSafeClientConnManager(params, registry);
        this.httpContext = new BasicHttpContext();
        // The credentials provider is stored on httpContext, not on the client, so only requests
        // executed with this context can authenticate.
        httpContext.setAttribute(ClientContext.CREDS_PROVIDER, credentialsProvider);
        this.httpClient = new DefaultHttpClient(connManager, params);
        this.httpClient.setCookieStore(new BasicCookieStore());
        // Each connection is closed after its response; with the one-connection limit, every
        // request opens a fresh connection.
        this.httpClient.setReuseStrategy(new NoConnectionReuseStrategy());
        this.httpClient.setRedirectHandler(new RedirectPolicy());
        this.httpClient.addRequestInterceptor(new AcceptEncodingInterceptor());
        org.apache.http.params.HttpProtocolParams.setUserAgent(httpClient.getParams(),
                "Mozilla/5.0 (Linux; Android 5.0.2; Nexus 10 Build/LRX22G) AppleWebKit/537.36 (KHTML, like Gecko) " +
                        "Chrome/39.0.2171.93 Safari/537.36");
        // Circular redirects are allowed so a chain that comes back to an earlier URL is followed
        // instead of rejected.
        httpClient.getParams().setParameter(ClientPNames.ALLOW_CIRCULAR_REDIRECTS, true);
        this.dataMap = new HashMap<String, Integer>();
    }

    // hack to react on errors like "301 moved permanently", which are
    // not handled by DefaultRedirectHandler
    public final class RedirectPolicy extends DefaultRedirectHandler {
        @Override
        public boolean isRedirectRequested(final HttpResponse response,
                                           final HttpContext context) {
            // Starts from the default handler's decision and only widens it: a 301 or 302 response
            // counts as a redirect even where the default handler declines it, and every other
            // code keeps the default result.
            boolean redirectRequested = super.isRedirectRequested(response, context);
            if (!redirectRequested) {
                int responseCode = response.getStatusLine().getStatusCode();
                if ((responseCode == HttpStatus.SC_MOVED_PERMANENTLY)
                        || (responseCode == HttpStatus.SC_MOVED_TEMPORARILY)) {
                    redirectRequested = true;
                }
            }
            return redirectRequested;
        }
    }

    /**
     * Class to add Gzip-Accept-Encoding to headers.
     */
    public final class AcceptEncodingInterceptor implements HttpRequestInterceptor {
        public void process(final HttpRequest request, final HttpContext context) {
            // The header is added only when absent, so a request that sets its own Accept-Encoding
            // keeps its value.
            if (!request.containsHeader("Accept-Encoding")) {
                request.addHeader("Accept-Encoding", "gzip");
            }
        }
    }

    private boolean isGzipEncoded(HttpResponse response) {
        boolean res = false;
        // Compares the entity's Content-Encoding value exactly with gzip; a missing header or any
        // other value leaves the body read as it arrives.
        final Header contentEncoding = response.getEntity().getContentEncoding();
        if (contentEncoding != null && "gzip".equals(contentEncoding.getValue())) {
            res = true;
        }
        return res;
    }

    /**
     * reading response from http and returns result as String.
     *
     * @throws AbortedException if process was aborted
     */
    protected String readResponse(HttpRequestBase request, HttpResponse response, ProgressListener progress) throws IOException, AbortedException {
        // Delegates with UTF-8 as the charset used to decode the body.
        return readResponse(request, response, progress, "UTF-8");
    }

    /**
     * reading response from http and returns result as String.
     * Allows to give the expected charset value.
     *
     * @throws AbortedException if process was aborted
     */
    protected String readResponse(HttpRequestBase request, HttpResponse response, ProgressListener progress, String charset)
            throws
            IOException, AbortedException {
        InputStream inputStream = response.getEntity().getContent();
        StringBuilder sb = new StringBuilder();
        checkAborted(request);
        Reader r = null;
        try {
            // A negative content length means the server sent none, so the subclass's
            // estimateLength supplies the expected length for progress.
            long totalLength = response.getEntity().getContentLength();
            long bytesRead = 0;
            long length;
            if (totalLength >= 0) {
                length = totalLength;
            } else {
                length = estimateLength();
            }
            // The gzip wrapper goes beneath the reader so the charset is applied to the
            // decompressed bytes.
            if (isGzipEncoded(response)) {
                inputStream = new GZIPInputStream(inputStream);
            }
            r = new InputStreamReader(inputStream, charset);
            while (true) {
                // Checked before every read, so a cancel takes effect within one buffer of at most
                // 1024 chars.
                checkAborted(request);
                int bytesIn = r.read(buffer, 0, buffer.length);
                if (bytesIn > 0) {
                    sb.append(buffer, 0, bytesIn);
                    bytesRead += bytesIn;
                }
                if (progress != null) {
                    // Progress is the share read of the expected length scaled to 9999; for
                    // example 512 of 1024 gives 4999.5.
                    float percent = (float) bytesRead / length * 9999F;
                    progress.onProgress((int) Math.min(Math.max(percent, 100F), 9999F));
                }
                // End of stream is handled after the progress call, so listeners get one last
                // report once the whole body is in.
                if (bytesIn < 0) {
                    break;
                }
            }
        } finally {
            // The reader is null when building it failed, for example on a bad gzip header, so the
            // input stream is closed separately; by then it is the gzip wrapper if one was
            // created.
            if (r != null) {
                r.close();
            }
            inputStream.close();
        }
        return sb.toString();
    }

    /**
     * throws an {@link de.selnodor.errors.AbortedException} if {@link #cancelled} flag was set.
     * Will also cancel a set request.
     *
     * @param currentRequest request to cancel
     * @throws de.selnodor.errors.AbortedException thrown puts an end to all activities for this request
     */
    protected void checkAborted(HttpRequestBase currentRequest) throws AbortedException {
        if (cancelled) {
            // The request is aborted at most once, but the exception is thrown on every call while
            // the flag stays set.
            if (currentRequest != null && (!currentRequest.isAborted())) {
                currentRequest.abort();
            }
            throw new AbortedException("Action aborted by user");
        }
    }

    /**
     * estimates the length of the next loading process (if length is not known).
     */
    protected abstract long estimateLength();

    /**
     * sets the cancelled flag, so running requests get aborted.
     */
    public void cancel() {
        cancelled = true;
    }

    public void uncancel() {
        // Must be called before the client is used again after cancel; otherwise readResponse's
        // first checkAborted throws at once.
        cancelled = false;
    }

    public boolean isCancelled() {
        return cancelled;
    }

}
