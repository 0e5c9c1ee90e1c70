/*
 * Stand-in for the REST client library's request manager (outside code no registry serves):
 * a small working JSON-over-HTTP(S) client.
 */
package com.belrito.rest;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;

import javax.naming.directory.Attribute;
import javax.naming.directory.InitialDirContext;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import android.util.Base64;
import android.util.Log;

/**
 * Sends requests one after another on its own thread to the server the {@link Settings} name, with
 * basic authentication, and hands each parsed JSON answer to the request's callback. Method codes:
 * 1 GET, 2 HEAD, 3 PUT, 4 POST, 5 DELETE.
 */
public abstract class Manager {

    private static final String TAG = "rest.Manager";
    private static final String[] METHODS = {null, "GET", "HEAD", "PUT", "POST", "DELETE"};

    private final Settings settings;
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    private volatile boolean messageLogging;
    private volatile String baseUrl;

    public Manager(Settings settings) throws Exception {
        if (settings == null || settings.getDomain() == null || settings.getDomain().trim().isEmpty()) {
            throw new IllegalArgumentException("No domain in the settings");
        }
        this.settings = settings;
    }

    protected void enableMessageLogging(boolean enable) {
        messageLogging = enable;
    }

    /**
     * Queues a request. The path is appended to the server's base URL, the query parameters are
     * URL-encoded. Returns false when the manager was released or the method code is unknown.
     */
    protected boolean sendRequest(final String path, final Map<String, String> headers, final String body,
                                  final Map<String, String> query, final int method, final IResultCallback callback) {
        if (method < 1 || method >= METHODS.length) {
            return false;
        }
        try {
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    execute(path, headers, body, query, METHODS[method], callback);
                }
            });
            return true;
        } catch (RejectedExecutionException e) {
            return false;
        }
    }

    /** Stops the request thread; queued requests are dropped and later ones refused. */
    public void release() {
        executor.shutdownNow();
    }

    private void execute(String path, Map<String, String> headers, String body, Map<String, String> query,
                         String method, IResultCallback callback) {
        int code = 2;
        int status = -1;
        Variant answer = null;
        Map<String, String> responseHeaders = new HashMap<String, String>();
        try {
            StringBuilder url = new StringBuilder(getBaseUrl()).append(path);
            if (query != null && !query.isEmpty()) {
                char separator = path.indexOf('?') < 0 ? '?' : '&';
                for (Map.Entry<String, String> e : query.entrySet()) {
                    url.append(separator).append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                       .append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
                    separator = '&';
                }
            }
            if (messageLogging) {
                Log.d(TAG, method + " " + url + (body != null ? "\n" + body : ""));
            }
            HttpURLConnection connection = open(new URL(url.toString()));
            connection.setRequestMethod(method);
            if (headers != null) {
                for (Map.Entry<String, String> e : headers.entrySet()) {
                    connection.setRequestProperty(e.getKey(), e.getValue());
                }
            }
            if (body != null) {
                connection.setDoOutput(true);
                OutputStream out = connection.getOutputStream();
                out.write(body.getBytes("UTF-8"));
                out.close();
            }
            status = connection.getResponseCode();
            for (Map.Entry<String, List<String>> e : connection.getHeaderFields().entrySet()) {
                if (e.getKey() != null && !e.getValue().isEmpty()) {
                    responseHeaders.put(e.getKey().toLowerCase(), e.getValue().get(0));
                }
            }
            InputStream in = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            String text = in == null ? "" : read(in);
            connection.disconnect();
            if (messageLogging) {
                Log.d(TAG, status + " " + text);
            }
            answer = Variant.parse(text);
            code = status >= 200 && status < 300 ? 0 : 1;
        } catch (Exception e) {
            Log.w(TAG, method + " " + path + " failed: " + e);
        }
        if (callback != null) {
            callback.onRequestFinished(code, answer, status, responseHeaders);
        }
    }

    private HttpURLConnection open(URL url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(settings.getRequestTimeout());
        connection.setReadTimeout(settings.getRequestTimeout());
        connection.setUseCaches(false);
        if (settings.getUserAgent() != null) {
            connection.setRequestProperty("User-Agent", settings.getUserAgent());
        }
        if (settings.getUserName() != null) {
            String credentials = settings.getUserName() + ":" + (settings.getPassword() == null ? "" : settings.getPassword());
            connection.setRequestProperty("Authorization",
                    "Basic " + Base64.encodeToString(credentials.getBytes("UTF-8"), Base64.NO_WRAP));
        }
        if (connection instanceof HttpsURLConnection) {
            HttpsURLConnection https = (HttpsURLConnection) connection;
            if (settings.isIgnoreSslErrors()) {
                SSLContext context = SSLContext.getInstance("TLS");
                context.init(null, new TrustManager[] {new TrustAll()}, new SecureRandom());
                https.setSSLSocketFactory(context.getSocketFactory());
                https.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return true;
                    }
                });
            } else if (settings.getSslVerificationName() != null && !settings.getSslVerificationName().isEmpty()) {
                final HostnameVerifier standard = HttpsURLConnection.getDefaultHostnameVerifier();
                https.setHostnameVerifier(new HostnameVerifier() {
                    @Override
                    public boolean verify(String hostname, SSLSession session) {
                        return standard.verify(settings.getSslVerificationName(), session);
                    }
                });
            }
        }
        return connection;
    }

    /** The scheme and authority (and any path) requests go to; an SRV lookup is done once. */
    private String getBaseUrl() {
        if (baseUrl == null) {
            String domain = settings.getDomain().trim();
            if (domain.endsWith("/")) {
                domain = domain.substring(0, domain.length() - 1);
            }
            if (domain.contains("://")) {
                baseUrl = domain;
            } else {
                String host = domain;
                if (settings.getServiceDiscoveryType() == 1) {
                    String target = lookupSrv(settings.getServices() == null ? domain : settings.getServices() + domain);
                    if (target != null) {
                        host = target;
                    }
                }
                baseUrl = (settings.isSslEnabled() ? "https://" : "http://") + host;
            }
        }
        return baseUrl;
    }

    /** "host:port" of the first SRV record of the name, or null when there is none. */
    private static String lookupSrv(String name) {
        try {
            Hashtable<String, String> env = new Hashtable<String, String>();
            env.put("java.naming.factory.initial", "com.sun.jndi.dns.DnsContextFactory");
            Attribute records = new InitialDirContext(env).getAttributes(name, new String[] {"SRV"}).get("SRV");
            if (records != null && records.size() > 0) {
                String[] parts = records.get(0).toString().split(" ");
                String target = parts[3].endsWith(".") ? parts[3].substring(0, parts[3].length() - 1) : parts[3];
                return target + ":" + parts[2];
            }
        } catch (Exception e) {
            Log.w(TAG, "SRV lookup of " + name + " failed: " + e);
        }
        return null;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) > 0) {
            out.write(buffer, 0, n);
        }
        in.close();
        return out.toString("UTF-8");
    }

    private static final class TrustAll implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return new X509Certificate[0];
        }
    }
}
