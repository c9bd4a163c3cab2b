/*
 * Stand-in for the computer that the phone pairs with, another program that can't be had here: an
 * HTTPS server on 127.0.0.1 whose self-signed certificate the JDK's keytool makes at start. It
 * serves the files of the folder it is given, answers a POST with the JSON it received, and
 * answers 401 to a request without the bearer token it was given. While it runs, it advertises
 * itself through NsdManagerStub as _swipeclean._tcp with TXT fp set to its certificate's SHA-256.
 */
package com.torteza.swipeclean.stubs;

import android.net.nsd.NsdServiceInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.MessageDigest;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class ComputerStub implements AutoCloseable {

    public final int port;
    /** SHA-256 of the certificate, in lower-case hex. */
    public final String fingerprint;
    private final HttpsServer server;
    private final NsdServiceInfo service = new NsdServiceInfo();
    private final File folder;
    private final String token;

    public ComputerStub(String name, File folder, String token) throws Exception {
        this.folder = folder;
        this.token = token;
        char[] password = "computer".toCharArray();
        File store = new File(folder.getParentFile(), name + ".p12");
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool",
                "-genkeypair", "-alias", "computer", "-keyalg", "EC", "-dname", "CN=" + name,
                "-validity", "2", "-storetype", "PKCS12", "-keystore", store.getPath(),
                "-storepass", "computer", "-keypass", "computer").inheritIO().start();
        if (keytool.waitFor() != 0) throw new IOException("keytool failed");
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(store)) {
            keys.load(in, password);
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, password);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(keys.getCertificate("computer").getEncoded())) {
            hex.append(String.format("%02x", b));
        }
        fingerprint = hex.toString();

        InetAddress loopback = InetAddress.getByName("127.0.0.1");
        server = HttpsServer.create(new InetSocketAddress(loopback, 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", this::handle);
        server.start();
        port = server.getAddress().getPort();

        service.setServiceName(name);
        service.setServiceType("_swipeclean._tcp");
        service.setHost(loopback);
        service.setPort(port);
        service.setAttribute("fp", fingerprint);
        NsdManagerStub.advertise(service);
    }

    private void handle(HttpExchange ex) throws IOException {
        try (ex) {
            if (!("Bearer " + token).equals(ex.getRequestHeaders().getFirst("Authorization"))) {
                ex.sendResponseHeaders(401, -1);
                return;
            }
            if ("POST".equals(ex.getRequestMethod())) {
                byte[] body = ex.getRequestBody().readAllBytes();
                ex.getResponseHeaders().set("Content-Type", "application/json");
                ex.sendResponseHeaders(200, body.length);
                ex.getResponseBody().write(body);
                return;
            }
            File file = new File(folder, ex.getRequestURI().getPath());
            if (!file.exists()) {
                ex.sendResponseHeaders(404, -1);
                return;
            }
            ex.sendResponseHeaders(200, file.length());
            try (InputStream in = new FileInputStream(file); OutputStream out = ex.getResponseBody()) {
                in.transferTo(out);
            }
        }
    }

    @Override
    public void close() {
        NsdManagerStub.withdraw(service);
        server.stop(0);
    }
}
