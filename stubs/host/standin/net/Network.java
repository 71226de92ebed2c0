package standin.net;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * The network the app's servers are on, played on this machine: a SOCKS proxy on 127.0.0.1 that
 * takes every connection the app opens and hands each HTTP request, plain or over TLS, to the
 * stand-in server of the request's host. Names resolve through the hosts file that the JVM is
 * started with (-Djdk.net.hosts.file=stubs/host/hosts); TLS is answered with a certificate for
 * those names that this JVM trusts.
 */
public class Network {

    /** An HTTP request as a server sees it. */
    public static class Request {
        public String method;
        public String host;
        public String path;
        public final Map<String, String> query = new LinkedHashMap<String, String>();
        public final Map<String, String> headers = new LinkedHashMap<String, String>();
        public byte[] body = new byte[0];
        public boolean secure;

        public String header(String name) {
            for (Map.Entry<String, String> header : headers.entrySet()) {
                if (header.getKey().equalsIgnoreCase(name)) {
                    return header.getValue();
                }
            }
            return null;
        }

        public String bodyText() {
            return new String(body, StandardCharsets.UTF_8);
        }

        public String url() {
            return (secure ? "https://" : "http://") + host + path;
        }
    }

    /** A response: a status, a content type and a body. */
    public static class Response {
        public final int status;
        public final String contentType;
        public final byte[] body;
        public final Map<String, String> headers = new LinkedHashMap<String, String>();

        public Response(int status, String contentType, String body) {
            this.status = status;
            this.contentType = contentType;
            this.body = body.getBytes(StandardCharsets.UTF_8);
        }

        public static Response json(String body) {
            return new Response(200, "application/json", body);
        }

        public static Response text(int status, String body) {
            return new Response(status, "text/plain", body);
        }
    }

    /** A server on the network. */
    public interface Server {
        Response serve(Request request) throws IOException;
    }

    private static Network sInstance;

    private final Map<String, Server> mServers = new ConcurrentHashMap<String, Server>();
    private final List<Request> mRequests = new ArrayList<Request>();
    private final SSLContext mServerTls;
    private final ServerSocket mProxy;
    private volatile boolean mOnline = true;

    /**
     * The network, on: the app's connections go through it.
     */
    public static synchronized Network get() {
        if (sInstance == null) {
            try {
                sInstance = new Network();
            } catch (Exception e) {
                throw new IllegalStateException("Failed to start the network", e);
            }
        }
        sInstance.mServers.clear();
        synchronized (sInstance.mRequests) {
            sInstance.mRequests.clear();
        }
        sInstance.mOnline = true;
        return sInstance;
    }

    private Network() throws Exception {
        final List<String> names = new ArrayList<String>();
        final String hostsFile = System.getProperty("jdk.net.hosts.file");
        if (hostsFile != null) {
            for (final String line : Files.readAllLines(Paths.get(hostsFile))) {
                final String[] fields = line.trim().split("\\s+");
                for (int i = 1; i < fields.length && !line.startsWith("#"); i++) {
                    names.add(fields[i]);
                }
            }
        }
        final char[] password = "standin".toCharArray();
        final KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(2048);
        final KeyPair caKeys = generator.generateKeyPair();
        final X500Name caName = new X500Name("CN=Stand-in network CA");
        final Date from = new Date(System.currentTimeMillis() - 86400000L);
        final Date to = new Date(System.currentTimeMillis() + 3650 * 86400000L);
        final X509Certificate ca = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, from, to, caName, caKeys.getPublic())
                        .addExtension(Extension.basicConstraints, true, new BasicConstraints(true))
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));
        final KeyPair keys = generator.generateKeyPair();
        final List<GeneralName> altNames = new ArrayList<GeneralName>();
        for (final String name : names) {
            altNames.add(new GeneralName(Character.isDigit(name.charAt(0))
                    ? GeneralName.iPAddress : GeneralName.dNSName, name));
        }
        altNames.add(new GeneralName(GeneralName.iPAddress, "203.0.113.10"));
        final X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                new JcaX509v3CertificateBuilder(caName, BigInteger.TEN, from, to,
                        new X500Name("CN=Stand-in server"), keys.getPublic())
                        .addExtension(Extension.subjectAlternativeName, false,
                                new GeneralNames(altNames.toArray(new GeneralName[0])))
                        .build(new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate())));

        final KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setKeyEntry("server", keys.getPrivate(), password, new X509Certificate[] {certificate, ca});

        // The app trusts the stand-in's CA, whichever way it opens TLS.
        final KeyStore trustStore = KeyStore.getInstance("PKCS12");
        trustStore.load(null, null);
        trustStore.setCertificateEntry("standin-ca", ca);
        final File trustFile = File.createTempFile("standin-trust", ".p12");
        trustFile.deleteOnExit();
        try (FileOutputStream out = new FileOutputStream(trustFile)) {
            trustStore.store(out, password);
        }
        System.setProperty("javax.net.ssl.trustStore", trustFile.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "standin");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        // Only now, once the trust store is set: the first context made without trust managers
        // fixes the default ones for good.
        final KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keyStore, password);
        mServerTls = SSLContext.getInstance("TLS");
        mServerTls.init(kmf.getKeyManagers(), null, null);
        final TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trustStore);
        final SSLContext clientTls = SSLContext.getInstance("TLS");
        clientTls.init(null, tmf.getTrustManagers(), null);
        SSLContext.setDefault(clientTls);
        HttpsURLConnection.setDefaultSSLSocketFactory(clientTls.getSocketFactory());

        mProxy = new ServerSocket(0, 50, InetAddress.getByAddress(new byte[] {127, 0, 0, 1}));
        System.setProperty("socksProxyHost", "127.0.0.1");
        System.setProperty("socksProxyPort", String.valueOf(mProxy.getLocalPort()));
        System.setProperty("socksNonProxyHosts", "");
        final Thread accept = new Thread(() -> {
            while (true) {
                try {
                    final Socket client = mProxy.accept();
                    new Thread(() -> handle(client), "Network connection").start();
                } catch (IOException e) {
                    return;
                }
            }
        }, "Network");
        accept.setDaemon(true);
        accept.start();
    }

    /** Puts a server on the network under a host name (or address). */
    public Network serve(String host, Server server) {
        mServers.put(host, server);
        return this;
    }

    /** Takes the phone off the network: connections fail; or back on. */
    public void setOnline(boolean online) {
        mOnline = online;
    }

    /** The requests the servers got, in order. */
    public List<Request> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<Request>(mRequests);
        }
    }

    private void handle(Socket client) {
        try {
            final DataInputStream in = new DataInputStream(client.getInputStream());
            final OutputStream out = client.getOutputStream();
            // SOCKS 5: greeting, then a CONNECT
            if (in.readUnsignedByte() != 5) {
                client.close();
                return;
            }
            in.readFully(new byte[in.readUnsignedByte()]);
            out.write(new byte[] {5, 0});
            in.readUnsignedByte();
            final int command = in.readUnsignedByte();
            in.readUnsignedByte();
            final int addressType = in.readUnsignedByte();
            if (addressType == 1) {
                in.readFully(new byte[4]);
            } else if (addressType == 3) {
                in.readFully(new byte[in.readUnsignedByte()]);
            } else {
                in.readFully(new byte[16]);
            }
            final int port = in.readUnsignedShort();
            if (command != 1 || !mOnline) {
                out.write(new byte[] {5, 4, 0, 1, 0, 0, 0, 0, 0, 0});
                client.close();
                return;
            }
            out.write(new byte[] {5, 0, 0, 1, 0, 0, 0, 0, 0, 0});
            out.flush();

            if (port == 443) {
                final SSLSocket tls = (SSLSocket) mServerTls.getSocketFactory().createSocket(client,
                        "127.0.0.1", port, true);
                tls.setUseClientMode(false);
                exchange(tls.getInputStream(), tls.getOutputStream(), true);
                tls.close();
            } else {
                exchange(in, out, false);
                client.close();
            }
        } catch (IOException e) {
            try {
                client.close();
            } catch (IOException ignored) {
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        final ByteArrayOutputStream line = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1 && b != '\n') {
            if (b != '\r') {
                line.write(b);
            }
        }
        return b == -1 && line.size() == 0 ? null : line.toString("UTF-8");
    }

    private void exchange(InputStream in, OutputStream out, boolean secure) throws IOException {
        final String requestLine = readLine(in);
        if (requestLine == null) {
            return;
        }
        final Request request = new Request();
        request.secure = secure;
        final String[] parts = requestLine.split(" ");
        request.method = parts[0];
        String target = parts[1];
        String line;
        while ((line = readLine(in)) != null && !line.isEmpty()) {
            final int colon = line.indexOf(':');
            request.headers.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
        }
        if (target.startsWith("http://") || target.startsWith("https://")) {
            target = target.substring(target.indexOf('/', target.indexOf("//") + 2));
        }
        request.host = request.header("Host").replaceAll(":\\d+$", "");
        final int question = target.indexOf('?');
        request.path = question < 0 ? target : target.substring(0, question);
        if (question >= 0) {
            for (final String pair : target.substring(question + 1).split("&")) {
                final int equals = pair.indexOf('=');
                if (equals > 0) {
                    request.query.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                            URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        final String length = request.header("Content-Length");
        if (length != null) {
            request.body = new byte[Integer.parseInt(length)];
            new DataInputStream(in).readFully(request.body);
        }
        synchronized (mRequests) {
            mRequests.add(request);
        }

        final Server server = mServers.get(request.host);
        Response response;
        try {
            response = server != null ? server.serve(request)
                    : Response.text(502, "No server at " + request.host);
        } catch (RuntimeException e) {
            response = Response.text(500, String.valueOf(e));
        }
        final StringBuilder head = new StringBuilder("HTTP/1.1 " + response.status + " "
                + (response.status < 400 ? "OK" : "Error") + "\r\n");
        head.append("Content-Type: ").append(response.contentType).append("\r\n");
        head.append("Content-Length: ").append(response.body.length).append("\r\n");
        for (final Map.Entry<String, String> header : response.headers.entrySet()) {
            head.append(header.getKey()).append(": ").append(header.getValue()).append("\r\n");
        }
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes(StandardCharsets.UTF_8));
        out.write(response.body);
        out.flush();
    }
}
