package PelveBex;

import com.jcraft.jsch.JSch;
import com.jcraft.jsch.Session;
import java.io.*;
import java.net.*;
import java.nio.file.*;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.cert.*;
import java.util.*;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.net.ssl.*;

/** A raw client to one node: SSH, proxy and TLS as set; replies are read in order. */
class RedisNode implements AutoCloseable {
    private final String host;
    private final int port;
    private final RedisSettings settings;
    private ReplyReader reader = new ReplyReader();
    private int connectTimeout, timeout, dbIndex;
    private String password;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private Session ssh;
    private long sent, received;
    private RedisReply lastReply;

    RedisNode(String host, int port, RedisSettings settings, RedisLogger logger, RedisSettings clientSettings) {
        this.host = host;
        this.port = port;
        this.settings = settings;
        connectTimeout = timeout = settings.getConnectTimeout();
        dbIndex = settings.logicalDatabase;
        password = settings.password;
    }

    RedisNode(String hostPort) {
        this(hostPort, new ReplyReader());
    }

    RedisNode(String hostPort, ReplyReader reader) {
        this(HostPort.parse(hostPort).host, HostPort.parse(hostPort).port, new RedisSettings(), null, null);
        this.reader = reader;
    }

    void setConnectTimeout(int ms) {
        connectTimeout = ms;
    }

    String getHost() {
        return host;
    }

    int getPort() {
        return port;
    }

    String getPassword() {
        return password;
    }

    int getDbIndex() {
        return dbIndex;
    }

    void setTimeout(int ms) {
        timeout = ms;
    }

    boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    void open() throws ProcessingException {
        close();
        try {
            socket = connect();
            in = new BufferedInputStream(socket.getInputStream());
            out = new BufferedOutputStream(socket.getOutputStream());
            sent = received = 0;
            if (settings.useResp3) {
                String[] args = Utils.isNullOrEmpty(password) ? new String[] { "3" } : new String[] { "3", "AUTH", Utils.orDefault(settings.user, "default"), password };
                new RedisRequest(new HelloCommand(args), this).send();
            } else if (!Utils.isNullOrEmpty(password)) {
                sendAuth(password);
            }
            if (settings.enableSelect && dbIndex != 0 && !settings.directConnection) // sendSelect's choice stays across a reconnect
                sendSelect(String.valueOf(dbIndex));
        } catch (Exception ex) {
            close();
            throw Errors.wrap(ex);
        }
    }

    private Socket connect() throws Exception {
        RedisSettings c = settings;
        String h = host, type = Utils.nullToEmpty(c.firewallType).toUpperCase(), fwHost = c.firewallServer;
        int p = port, fwPort = c.firewallPort;
        if (c.useSSH) {
            JSch jsch = new JSch();
            if (!Utils.isNullOrEmpty(c.sshClientCert))
                jsch.addIdentity(c.sshClientCert, c.sshClientCertPassword);
            ssh = jsch.getSession(c.sshUser, c.sshServer, c.sshPort);
            ssh.setPassword(c.sshPassword);
            ssh.setConfig("StrictHostKeyChecking", "no");
            ssh.connect(connectTimeout);
            String fp = ssh.getHostKey().getFingerPrint(jsch);
            if (!Utils.isNullOrEmpty(c.sshServerFingerprint) && !c.sshServerFingerprint.equalsIgnoreCase(fp))
                throw new IOException("SSH server fingerprint: " + fp);
            p = ssh.setPortForwardingL("127.0.0.1", 0, host, port);
            h = "127.0.0.1";
            type = "";
        } else if (c.firewallAutoDetect) {
            for (Proxy px : ProxySelector.getDefault().select(new URI("socket://" + h + ":" + p))) {
                if (px.address() instanceof InetSocketAddress a) {
                    type = px.type() == Proxy.Type.HTTP ? "TUNNEL" : "SOCKS5";
                    fwHost = a.getHostString();
                    fwPort = a.getPort();
                    break;
                }
            }
        }
        boolean fw = type.length() > 0 && !type.equals("NONE");
        String user = c.firewallUser, pw = Utils.nullToEmpty(c.firewallPassword);
        Socket s;
        if (fw && type.equals("SOCKS5")) {
            if (!Utils.isNullOrEmpty(user))
                Authenticator.setDefault(new Authenticator() {
                    protected PasswordAuthentication getPasswordAuthentication() {
                        return new PasswordAuthentication(user, pw.toCharArray());
                    }
                });
            s = new Socket(new Proxy(Proxy.Type.SOCKS, new InetSocketAddress(fwHost, fwPort)));
            s.connect(InetSocketAddress.createUnresolved(h, p), connectTimeout);
        } else {
            s = new Socket();
            s.connect(fw ? new InetSocketAddress(fwHost, fwPort) : new InetSocketAddress(h, p), connectTimeout);
        }
        socket = s; // open() closes it if the handshake fails
        OutputStream o = s.getOutputStream();
        InputStream i = s.getInputStream();
        if (fw && type.equals("SOCKS4")) {
            byte[] r = new byte[8];
            o.write(new byte[] { 4, 1, (byte) (p >> 8), (byte) p });
            o.write(InetAddress.getByName(h).getAddress());
            o.write(Utils.toBytes(Utils.nullToEmpty(user) + "\0"));
            new DataInputStream(i).readFully(r);
            if (r[1] != 90)
                throw new IOException("SOCKS4 proxy: " + r[1]);
        } else if (fw && (type.equals("HTTP") || type.equals("TUNNEL"))) {
            String auth = Utils.isNullOrEmpty(user) ? "" : "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(Utils.toBytes(user + ":" + pw)) + "\r\n";
            o.write(Utils.toBytes("CONNECT " + h + ":" + p + " HTTP/1.0\r\n" + auth + "\r\n"));
            BufferedReader r = new BufferedReader(new InputStreamReader(i));
            String status = r.readLine();
            while (!Utils.isNullOrEmpty(r.readLine()))
                ;
            if (status == null || !status.matches("HTTP/\\S+ 2.*"))
                throw new IOException("HTTP proxy: " + status);
        }
        return settings.useSSL ? tls(s) : s;
    }

    /** A PEM file holding the client's PKCS#8 private key (RSA or EC) and its certificate chain. */
    private static KeyStore pemKeyStore(String file, char[] pw) throws Exception {
        String text = Files.readString(Path.of(file));
        String key = text.replaceAll("(?s).*-----BEGIN PRIVATE KEY-----(.*?)-----END PRIVATE KEY-----.*", "$1").replaceAll("\\s", "");
        PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.getDecoder().decode(key));
        PrivateKey pk;
        try {
            pk = KeyFactory.getInstance("RSA").generatePrivate(spec);
        } catch (InvalidKeySpecException ex) {
            pk = KeyFactory.getInstance("EC").generatePrivate(spec);
        }
        StringBuilder certs = new StringBuilder();
        Matcher m = Pattern.compile("(?s)-----BEGIN CERTIFICATE-----.*?-----END CERTIFICATE-----").matcher(text);
        while (m.find())
            certs.append(m.group()).append("\n");
        Collection<? extends Certificate> chain = CertificateFactory.getInstance("X.509").generateCertificates(new ByteArrayInputStream(Utils.toBytes(certs.toString())));
        KeyStore ks = KeyStore.getInstance("PKCS12");
        ks.load(null);
        ks.setKeyEntry("client", pk, pw, chain.toArray(new Certificate[0]));
        return ks;
    }

    /** SSLServerCert: PEM file or "*" (any); SSLClientCert: PFX or JKS file, or a PEM file with SSLClientCertType=PEMKEY_FILE. */
    private Socket tls(Socket s) throws Exception {
        TrustManager[] trust = null;
        String cert = settings.sslServerCert;
        if ("*".equals(cert)) {
            trust = new TrustManager[] { new X509TrustManager() {
                public void checkClientTrusted(X509Certificate[] chain, String type) {
                }
                public void checkServerTrusted(X509Certificate[] chain, String type) {
                }
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            } };
        } else if (!Utils.isNullOrEmpty(cert)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null);
            try (InputStream f = Files.newInputStream(Path.of(cert))) {
                for (Certificate c : CertificateFactory.getInstance("X.509").generateCertificates(f))
                    ks.setCertificateEntry("c" + ks.size(), c);
            }
            TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
            tmf.init(ks);
            trust = tmf.getTrustManagers();
        }
        KeyManager[] keys = null;
        if (!Utils.isNullOrEmpty(settings.sslClientCert)) {
            char[] pw = Utils.nullToEmpty(settings.sslClientCertPassword).toCharArray();
            KeyManagerFactory kmf = KeyManagerFactory.getInstance("PKIX");
            kmf.init("PEMKEY_FILE".equals(settings.sslClientCertType) ? pemKeyStore(settings.sslClientCert, pw) : KeyStore.getInstance(new File(settings.sslClientCert), pw), pw);
            keys = kmf.getKeyManagers();
        }
        SSLContext ctx = SSLContext.getInstance("TLS");
        ctx.init(keys, trust, null);
        SSLSocket ss = (SSLSocket) ctx.getSocketFactory().createSocket(s, host, port, true);
        if (!Utils.isNullOrEmpty(settings.sslEnabledProtocols))
            ss.setEnabledProtocols(Utils.split(settings.sslEnabledProtocols, true, ","));
        ss.startHandshake();
        return ss;
    }

    synchronized void write(RequestEncoder encoder) throws IOException, ProcessingException {
        if (!isConnected())
            open();
        out.write(encoder.encode());
        out.flush();
        encoder.seq = sent++;
    }

    /** Earlier unread replies are dropped. */
    synchronized RedisReply read(long seq, RedisCommand cmd) throws ProcessingException {
        try {
            checkOpen().setSoTimeout((int) (cmd.deadline > 0 ? Math.max(1, cmd.deadline - System.currentTimeMillis()) : timeout));
            while (received < seq)
                readOne();
            return readOne();
        } catch (IOException ex) {
            close();
            throw ex instanceof SocketTimeoutException ? new ProcessingException("Timed out waiting for " + cmd.getKeyword()) : Errors.wrap(ex);
        }
    }

    private Socket checkOpen() throws ProcessingException {
        if (!isConnected())
            throw new ProcessingException("Not connected to " + host + ":" + port);
        return socket;
    }

    private RedisReply readOne() throws IOException {
        lastReply = reader.read(in);
        received++;
        return lastReply;
    }

    synchronized RedisReply nextReply() throws Exception {
        checkOpen().setSoTimeout(timeout);
        return readOne();
    }

    RedisReply[] readReplies(int count) throws Exception {
        RedisReply[] replies = new RedisReply[count];
        for (int i = 0; i < count; i++)
            replies[i] = nextReply();
        return replies;
    }

    RedisReply nextMultiReply() throws Exception {
        RedisReply r = nextReply();
        if (r.type != '*')
            throw new ProcessingException("Not an array: " + r.text);
        return r;
    }

    RedisReply nextPendingReply() throws Exception {
        return getPendingCount() > 0 ? nextReply() : null;
    }

    Exception sendCommand(String cmd) throws Exception {
        try {
            write(new RequestEncoder(this, new RedisCommand(-1, cmd, settings)));
        } catch (IOException ex) {
            close();
            return ex;
        }
        return null;
    }

    void sendAuth(String password) throws ProcessingException {
        this.password = password;
        call(Utils.isNullOrEmpty(settings.user) ? new String[] { "AUTH", password } : new String[] { "AUTH", settings.user, password });
    }

    void sendSelect(String database) throws ProcessingException {
        call("SELECT", database);
        dbIndex = Integer.parseInt(database);
    }

    private void call(String... args) throws ProcessingException {
        RedisRequest r = new RedisRequest(new RedisCommand(args), this);
        r.readResponse(r.send());
    }

    int getPendingCount() {
        return (int) (sent - received);
    }

    RedisReply getLastReply() {
        return lastReply;
    }

    void disconnect() {
        close();
    }

    public void close() {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ex) {
        }
        socket = null;
        if (ssh != null)
            ssh.disconnect();
        ssh = null;
    }

    static String formatError(RedisError err, CommandDescriptor cmd) {
        StringBuilder sb = new StringBuilder(err.text + " (command: ");
        cmd.appendArguments(sb, " ");
        return sb + ")";
    }
}
