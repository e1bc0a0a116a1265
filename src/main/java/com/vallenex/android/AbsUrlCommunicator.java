/*
 * Sends HTTP GET, POST and PUT requests through HttpURLConnection, and retries failed requests for
 * as long as a per-endpoint SSLPolicy allows it. Each request looks up or creates the policy for
 * the URL's host and port, and lets the policy rewrite the port. It then sets timeouts and, when
 * the policy has left default trust, installs the bundled-keystore socket factory and a hostname
 * verifier that accepts any name. Caller headers and three session headers are added last. On an
 * IOException the connection is disconnected, and retry() decides whether to flip the certificate
 * mode, switch to the tunnel port or repeat after an EOF. Cookies go through one process-wide
 * handler that keeps https cookies apart from other schemes.
 */
package com.vallenex.android;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;

import com.vallenex.android.backoffice.session.SessionDataManager;
import com.vallenex.android.interfaces.Communicator;
import com.vallenex.android.utils.ItvLog;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLProtocolException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * This {@link Communicator} implementation retries a request when:
 * <ul>
 *     <li>the certificate check fails, switching between the default trust and the bundled keystore
 *     <li>an SSL protocol error occurs on port 4446, switching to the SSL tunnel port 4447
 *     <li>an {@link EOFException} occurs below API 19
 * </ul>
 */
public class AbsUrlCommunicator implements Communicator {


	private static final String TAG = "AbsUrlCommunicator";
    /**
     * This value is only the starting retryOnEOF flag, and every recursive attempt passes false,
     * so an EOFException causes at most one extra attempt per public call.
     */
    private static final boolean RETRY_ON_EOF = Build.VERSION.SDK_INT < 19;
    /**
     * The handler is static, so every instance installs the same handler and cookies survive
     * across instances for the life of the process.
     */
    private static final CookieHandler COOKIE_MANAGER = new CompositeCookieManager();
    /** Connection/Read timeout is a minute */
    protected int mTimeout = 60000;

    /**
     * This is null when the keystore in edgeSslSocketFactory could not be loaded.
     */
    private final SSLSocketFactory socketFactory;
    private final PermissiveHostnameVerifier verifier = new PermissiveHostnameVerifier();

    /**
     * Policies are keyed by SSLPolicy.getKey and shared by every request on this instance, so a
     * mode switch learned by one request applies to later requests to the same endpoint.
     */
    private final Map<String,SSLPolicy> sslPolicyMap = new ConcurrentHashMap<String, SSLPolicy>(2);

    public AbsUrlCommunicator(Context context, int certRes) {

        // Each construction replaces the JVM-wide default handler, which HttpURLConnection
        // consults for Cookie and Set-Cookie headers.
        CookieHandler.setDefault(COOKIE_MANAGER);
        socketFactory = edgeSslSocketFactory(context, certRes);
    }

    /**
     * Performs a simple HTTP GET on the url, with optional parameters in the form of the headers
     * parameter. The Response object will contain the stream read from the response,
     * and the {@link HttpURLConnection#getResponseCode() response code} from the communication
     * with the server.
     *
     * @param url     The url to GET from
     * @param headers optional extra HTTP headers to send with the request
     * @return the {@link com.vallenex.android.interfaces.Communicator.HttpResponse} object representing the call
     * @throws java.io.IOException if an IOException occurs -- typically SSL issues, malformed URLs, connection trouble or invalid state
     */
    @Override
    public final HttpResponse get(URL url, Map<String, String> headers) throws IOException {
		return tryGet(url, headers, RETRY_ON_EOF);
    }

    /**
     * Performs a simple HTTP POST on the url, with optional parameters in the form of the headers
     * parameter, and a String payload supplied to the content parameter. The Response object will
     * contain the stream read from the response, and the
     * {@link HttpURLConnection#getResponseCode() response code} from the communication with the
     * server.
     *
     * @param url     The url to POST to
     * @param headers optional extra HTTP headers to send with the request
     * @param content the String payload to send to the server.
     * @return the {@link com.vallenex.android.interfaces.Communicator.HttpResponse} object representing the call
     * @throws java.io.IOException if an IOException occurs -- typically SSL issues, malformed URLs, connection trouble or invalid state
     */
    @Override
    public final HttpResponse post(URL url, Map<String, String> headers, String content) throws IOException {
		return tryPost(url, headers, content, RETRY_ON_EOF);
    }

    @Override
    public final HttpResponse put(URL url, Map<String, String> headers, String content) throws IOException {
        return tryPut(url, headers, content, RETRY_ON_EOF);
    }

    /**
     * Timeouts cover both connect and read. The custom socket factory and verifier are set only on
     * HTTPS connections whose policy has isValidHttps false; otherwise the platform defaults stay
     * in place.
     */
    protected void setupConnection(HttpURLConnection client, SSLPolicy policy) {
        client.setConnectTimeout(mTimeout);
        client.setReadTimeout(mTimeout);

        if (!policy.isValidHttps && client instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) client;
            https.setHostnameVerifier(verifier);
            https.setSSLSocketFactory(socketFactory);
        }
    }

	/**
	 * The request goes to the policy-resolved URL. A failure to obtain the body stream is
	 * swallowed, so a response can carry a status code with a null stream. A retry recurses with
	 * the resolved URL and retryOnEOF set to false.
	 */
	private HttpResponse tryGet(URL url, Map<String, String> headers, boolean retryOnEOF) throws IOException {

        InputStream is = null;
        HttpResponse res;
        HttpURLConnection client = null;
        SSLPolicy policy = getPolicy(url);

        // Once tunnel mode is on for this endpoint, port 4446 becomes 4447 here.
        URL resolved = policy.resolve(url);

        try {
            System.currentTimeMillis();

            client = (HttpURLConnection) resolved.openConnection();
            setupConnection(client, policy);
            client.setRequestMethod("GET");
            setHeaders(client, headers);
            client.connect();

            int rspCode = client.getResponseCode();
            try {
                is = getStream(rspCode, client);
            }
            catch(Exception ignored) {}
            // On success the connection is not disconnected here; it is passed into the response
            // together with its stream.
            res = new HttpResponse(rspCode, is, client);

        } catch (IOException e) {
            closeConnection(client);
            // The failed connection is disconnected before the policy is consulted, so a retry
            // always opens a new connection.
            if (retry(policy, e, retryOnEOF, resolved))
                res = tryGet(resolved, headers, false);
            else
                throw e;
        }
		return res;
	}

	/**
	 * This follows the same flow as tryGet but writes a body. The content must be non-null:
	 * getBytes on null throws a NullPointerException, which the IOException handler does not
	 * catch.
	 */
	private HttpResponse tryPost(URL url, Map<String, String> headers, String content, boolean retryOnEOF) throws IOException {

        InputStream is = null;
        HttpResponse res;
        HttpURLConnection client = null;
        SSLPolicy policy = getPolicy(url);
        URL resolved = policy.resolve(url);

		try {
			System.currentTimeMillis();

            client = (HttpURLConnection) resolved.openConnection();
            setupConnection(client, policy);
            client.setRequestMethod("POST");
            setHeaders(client, headers);
            client.setDoOutput(true);
            client.setDoInput(true);
            byte[] bytes = content.getBytes("UTF-8");
            // The fixed length is the UTF-8 byte count, not the character count; for example "é"
            // adds 2 bytes. The mode must be set before getOutputStream is called.
            client.setFixedLengthStreamingMode(bytes.length);
            // This asks the server to close the connection after the response instead of keeping
            // it alive.
            client.setRequestProperty("Connection", "close");

            // write the body of the request
            OutputStream os = client.getOutputStream();
            os.write(bytes);
            os.flush();

            // collect the response
            int rspCode = client.getResponseCode();
            try {
                is = getStream(rspCode, client);
            }
            catch(Exception ignored){}

			res = new HttpResponse(rspCode, is, client);
		} catch (IOException e) {
            closeConnection(client);
            if (retry(policy, e, retryOnEOF, resolved)) {
                res = tryPost(resolved, headers, content, false);
            } else {
                String msg = e.getMessage();
                // When no retry applies and the message mentions "authentication", the failure
                // becomes a 401 response with no stream or connection instead of being thrown.
                // Only POST does this.
                if (msg != null && msg.contains("authentication"))
                    res = new HttpResponse(401, null, null);
                else
                    throw e;
            }
		}
		return res;
	}

    /**
     * This mirrors tryPost with the PUT method but has no conversion of authentication failures
     * into a 401 response.
     */
    private HttpResponse tryPut(URL url, Map<String, String> headers, String content, boolean retryOnEOF) throws IOException {
        InputStream is = null;
        HttpResponse res;
        HttpURLConnection client = null;
        SSLPolicy policy = getPolicy(url);

        URL resolved = policy.resolve(url);

        try {
            System.currentTimeMillis();
            client = (HttpURLConnection) resolved.openConnection();
            setupConnection(client, policy);
            client.setRequestMethod("PUT");
            setHeaders(client, headers);
            client.setDoOutput(true);
            client.setDoInput(true);
            byte[] bytes = content.getBytes("UTF-8");
            client.setFixedLengthStreamingMode(bytes.length);
            client.setRequestProperty("Connection", "close");

            // write the body of the request
            OutputStream os = client.getOutputStream();
            os.write(bytes);
            os.flush();

            // collect the response
            int rspCode = client.getResponseCode();
            try {
                is = getStream(rspCode, client);
            } catch (Exception e) {
            }

            res = new HttpResponse(rspCode, is, client);
        } catch (IOException e) {
            closeConnection(client);
            if (retry(policy, e, retryOnEOF, resolved))
                res = tryPut(resolved, headers, content, false);
            else
                throw e;
        }
        return res;
    }

    private void closeConnection(HttpURLConnection client) {
        if (client != null)
            client.disconnect();
    }

    /**
     * A null or empty value becomes "Unknown", so each of these headers is always sent.
     */
    private void addGeoHeader(HttpURLConnection client, String header, String value) {
        // add the headers even if value is null
        client.setRequestProperty(header, TextUtils.isEmpty(value) ? "Unknown" : value);
    }

    private void addGeoHeaders(HttpURLConnection client) {

        String deviceId = null, customerHeader = null, regionHeader = null;
        SessionDataManager session = ItvSession.getInstance().getSessionData();

        // Session values are read only when a session with an account id exists; otherwise all
        // three headers carry "Unknown".
        if (session != null && session.getAccountId() != null) {
            deviceId = session.getDeviceId();
            customerHeader = session.getCustomerId();
            regionHeader = session.getResgionId();
        }

        addGeoHeader(client, "MN-DeviceID", deviceId);
        addGeoHeader(client, "MN-CustomerID", customerHeader);
        addGeoHeader(client, "MN-RegionID", regionHeader);
    }

	/**
	 * setRequestProperty replaces existing values, and the geo headers are added after the
	 * caller's. A caller-supplied MN-DeviceID is therefore overwritten with the session value or
	 * "Unknown".
	 */
	protected final void setHeaders(HttpURLConnection client, Map<String, String> headers) {
		Set<String> keys;
		if (headers != null) {
			keys = headers.keySet();
			for (String key : keys) {
				client.setRequestProperty(key, headers.get(key));
			}
		}

		addGeoHeaders(client);
	}

    /**
     * Statuses 200–399 prefer the input stream, and all other statuses prefer the error stream;
     * each falls back to the other when it is null. For a 404 with no error body, the fallback
     * getInputStream throws, and callers swallow that, leaving the stream null.
     */
    private InputStream getStream(int rspCode, HttpURLConnection client) throws IOException {
        InputStream ret = null;

        if (rspCode >= 200 && rspCode < 400) {
            ret = client.getInputStream();
            if (ret == null) {
                ret = client.getErrorStream();
            }
        } else {
            ret = client.getErrorStream();
            if (ret == null) {
                ret = client.getInputStream();
            }
        }

        return ret;
    }

    /**
     * The method is synchronized so that concurrent first requests to the same endpoint share one
     * policy object instead of each creating its own.
     */
    private synchronized SSLPolicy getPolicy(URL url) {
        String key = SSLPolicy.getKey(url);
        SSLPolicy policy = sslPolicyMap.get(key);

        if (policy == null) {
            policy = new SSLPolicy();
            sslPolicyMap.put(key, policy);
        }
        return policy;
    }

    /**
     * Loads a BKS keystore from the raw resource and wraps it in UrlSslCertificateFactory. The
     * resource stream is closed even if loading throws, and any failure is logged and yields null.
     */
    private static SSLSocketFactory edgeSslSocketFactory(Context context, int certificateRes) {
        SSLSocketFactory socketFactory = null;
        try {
            KeyStore trusted = KeyStore.getInstance("BKS");
            InputStream in = context.getResources().openRawResource(certificateRes);
            try {
                trusted.load(in, "KEYSTORE_PASSWORD".toCharArray());
            } finally {
                in.close();
            }
            socketFactory = new UrlSslCertificateFactory(trusted);
        } catch (Exception e) {
            ItvLog.e(TAG, e.toString());
        }
        return socketFactory;
    }

    /**
     * The certificate-mode switch is tried first, then an EOF retry, and the tunnel switch only if
     * neither applies. Example: a handshake to h:4446 caused by an SSLProtocolException turns the
     * tunnel on and stores the same policy under "h:4447". The recursive call then resolves h:4446
     * to h:4447.
     */
    private boolean retry(SSLPolicy policy, IOException e, boolean retryOnEOF, URL resolved) {
        boolean retry = policy.switchCertMode(resolved, e) ||
                (e instanceof EOFException && retryOnEOF);
        if (!retry && policy.switchSslTunnel(resolved, e)) {
            sslPolicyMap.put(SSLPolicy.getKey(policy.resolve(resolved)), policy);
            retry = true;
        }
        return retry;
    }

    /**
     * Returns the URL that requests would actually use, creating a policy for the endpoint if it
     * has none yet.
     */
    public URL resolve(URL url) {
        SSLPolicy policy = getPolicy(url);
        return policy.resolve(url);
    }

    /**
     * Accepts every host name; it is installed only on connections whose policy has left default
     * trust.
     */
    private static final class PermissiveHostnameVerifier implements HostnameVerifier {

        @Override
        public boolean verify(String hostname, SSLSession session) {
            return true;
        }
    }

    /**
     * Holds the connection mode for one endpoint. The fields are volatile for reads from resolve
     * and setupConnection, and the switch methods are synchronized so flag changes happen
     * together.
     */
    private static class SSLPolicy {

        volatile boolean isValidHttps;
        volatile boolean selfSignConnectionTried;
        volatile boolean securedConnectionTried;
        volatile boolean useSSLTunnel;

        /**
         * Keyed by host and port only; the scheme is left out.
         */
        public static String getKey(URL url) {
            return String.format(Locale.US, "%s:%d", url.getHost(), url.getPort());
        }

        public SSLPolicy() {
            reset();
        }

        private void reset() {
            isValidHttps = true;
            selfSignConnectionTried = false;
            securedConnectionTried = false;
            useSSLTunnel = false;
        }

        /**
         * Only handshake failures caused by a CertificateException count. The first flips default
         * trust to the bundled keystore, and the next flips back to default trust. A third returns
         * false, so there are at most two switches until reset.
         */
        public synchronized boolean switchCertMode(URL url, Exception e) {
            boolean switched = false;

            if (e instanceof SSLHandshakeException  && e.getCause() instanceof CertificateException) {
                if (isValidHttps) {
                    if (!selfSignConnectionTried) {
                        switched = true;
                        selfSignConnectionTried = true;
                        isValidHttps = false;
                    }
                } else {
                    if (!securedConnectionTried) {
                        switched = true;
                        securedConnectionTried = true;
                        isValidHttps = true;
                    }
                }
            }
            return switched;
        }

        /**
         * The switch happens at most once per policy, only on port 4446, and only for handshake
         * errors caused by an SSLProtocolException. reset() makes the tunnel start again on
         * default trust with fresh certificate-switch flags.
         */
        public synchronized boolean switchSslTunnel(URL url, Exception e) {
            if (!useSSLTunnel &&
                    url.getPort() == 4446 &&
                    e instanceof SSLHandshakeException &&
                    e.getCause() instanceof SSLProtocolException) {
                reset();
                useSSLTunnel = true;
                return true;
            }
            return false;
        }

        /**
         * Only port 4446 is rewritten, keeping the protocol, host and getFile (path plus query);
         * any #fragment is not carried over. If building the URL fails, the original is returned.
         */
        public URL resolve(URL url) {
            if (useSSLTunnel && url.getPort() == 4446) {
                try {
                    url = new URL(url.getProtocol(), url.getHost(), 4447, url.getFile());
                } catch (MalformedURLException e) {
                    ItvLog.w(TAG, "Can't set SSL tunnel port!", e);
                }
            }
            return url;
        }
    }

    /**
     * Routes by scheme: a scheme starting with "https" uses one store and any other scheme uses
     * the second. Cookies set over https are therefore never sent to the same host over http.
     */
    public static class CompositeCookieManager extends CookieHandler {
        private static final String TAG = "CompositeCookieManager";
        private final CookieManager https = new CookieManager();
        private final CookieManager nonHttps = new CookieManager();

        private CookieHandler getStore(URI uri) {
            return uri.getScheme().startsWith("https") ? https : nonHttps;
        }

        @Override
        public Map<String, List<String>> get(URI uri, Map<String, List<String>> requestHeaders) throws IOException {
            return getStore(uri).get(uri, requestHeaders);
        }

        @Override
        public void put(URI uri, Map<String, List<String>> responseHeaders) throws IOException {
            getStore(uri).put(uri, responseHeaders);
        }

        /**
         * Empties both stores, clearing cookies of every scheme.
         */
        public void removeAllCookies() {
            https.getCookieStore().removeAll();
            nonHttps.getCookieStore().removeAll();
        }
    }
}
