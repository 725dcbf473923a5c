/*
 * Owns one socket and its streams, filled by connect or by a socket given to the constructor;
 * attaching always resets state and copies configuredType into transferType. sendBytes writes into
 * a buffered stream under syncLock, and the bytes reach the peer only when prepareReply or
 * processEvents flushes. processEvents makes one bounded read and passes the bytes to onData, or
 * closes the socket at end of stream. Failures go through reportError, which records lastError and
 * calls onMessage, and the socket is then closed. Subclasses supply the three callbacks that
 * receive data, byte counts and messages.
 */
package PelveBex;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

/**
 * The Basic redis Connection: a plain socket that sends bytes and hands what arrives to onData.
 * Codes: 301 timeout while a reply is awaited, 302 socket error.
 */
public abstract class BaseConnection {
    interface FileOpener {
        RandomAccessFile open(String path, long size) throws IOException;
    }

    /**
     * Guards every write and is shared with the encoder; a caller that passes its own lock makes
     * these writes wait on the same monitor as its other writers.
     */
    protected final Object syncLock;
    protected final MessageEncoder encoder;
    // Keeps the first size bytes of the file and writes after them.
    protected FileOpener fileOpener = (path, size) -> {
        RandomAccessFile file = new RandomAccessFile(path, "rw");
        // setLength also extends a shorter file, so seek(size) lands exactly at size in either
        // case.
        file.setLength(size);
        file.seek(size);
        return file;
    };
    protected byte[] lineBreak = Utils.toAsciiBytes("\r\n");
    protected byte[] replyDelimiter = lineBreak;
    protected TransferException lastError;
    protected int phase, transferType, configuredType, bufferSize;
    protected boolean closeStreams = true;
    private Socket socket;
    private InputStream in;
    private OutputStream out;
    private final byte[] readBuffer = new byte[8192];
    private int timeout, waitTime, state;
    private boolean keepAlive;

    BaseConnection(Object writerSync, Socket socket, Object parent) {
        // With no writer lock given, the connection gets a private one.
        syncLock = writerSync == null ? new Object() : writerSync;
        encoder = new MessageEncoder(null, syncLock);
        if (socket != null)
            attach(socket);
    }

    void connect(String host, int port) throws TransferException {
        Socket s = new Socket();
        try {
            s.setKeepAlive(keepAlive);
            // timeout is in seconds; a timeout of 0 makes Socket.connect wait without limit.
            s.connect(new InetSocketAddress(host, port), timeout * 1000);
        } catch (IOException ex) {
            throw new TransferException(302, ex.getMessage());
        }
        attach(s);
    }

    private void attach(Socket s) {
        try {
            in = s.getInputStream();
            // Buffered, so written bytes stay local until a flush.
            out = new BufferedOutputStream(s.getOutputStream());
        } catch (IOException ex) {
            throw new TransferException(302, ex.getMessage());
        }
        // The socket is stored only after both streams were obtained.
        socket = s;
        resetState();
        // transferType is re-derived on every attach, so changes to configuredType take effect on
        // the next connection.
        resolveType();
    }

    void resetState() {
        state = 0;
        phase = 0;
        waitTime = 0;
    }

    void resolveType() {
        transferType = configuredType;
    }

    int getConfiguredType() {
        return configuredType;
    }

    // 1 while a reply is awaited, else 0.
    int getState() {
        return state;
    }

    void setAwaitingReply(boolean value) {
        state = value ? 1 : 0;
    }

    void setTimeout(int seconds) {
        timeout = seconds;
    }

    void setKeepAlive(boolean value) {
        keepAlive = value;
    }

    // Milliseconds already waited for the awaited reply.
    void setWaitTime(int millis) {
        waitTime = millis;
    }

    int getBufferSize() {
        return bufferSize;
    }

    byte[] getReplyDelimiter() {
        return replyDelimiter;
    }

    boolean shouldCloseStreams() {
        return closeStreams;
    }

    boolean isConnected() {
        return socket != null && !socket.isClosed();
    }

    // Mode 1 is protocol traffic; other modes are data and count as progress.
    void sendBytes(byte[] value, int index, int count, int mode) throws TransferException {
        // Writes are serialised on syncLock; onBytes is called after the lock is released.
        synchronized (syncLock) {
            try {
                out.write(value, index, count);
            } catch (IOException ex) {
                throw new TransferException(302, ex.getMessage());
            }
        }
        if (mode != 1)
            onBytes(count, value);
    }

    void writeBytesWithType(byte[] value, int mode) throws TransferException {
        sendBytes(value, 0, value.length, mode);
    }

    /**
     * Unlike sendBytes, a flush failure here is reported and disconnects instead of throwing.
     */
    void prepareReply() {
        try {
            out.flush();
        } catch (IOException ex) {
            fail(302, ex.getMessage());
        }
    }

    // Reads once, blocking up to the timeout (less the time already waited for an awaited reply).
    void processEvents() throws TransferException {
        long start = System.currentTimeMillis();
        try {
            out.flush();
            // Example: timeout 5 s, awaiting a reply, 1200 ms already waited gives 5000 - 1200 =
            // 3800 ms; once the wait reaches the timeout the floor of 1 ms applies, since 0 would
            // make the read block forever.
            socket.setSoTimeout(Math.max(1, timeout * 1000 - (state == 1 ? waitTime : 0)));
            int n = in.read(readBuffer);
            // End of stream closes the socket but sets no error and keeps state.
            if (n < 0)
                disconnect(false, false);
            else
                onData(Arrays.copyOf(readBuffer, n), false);
        } catch (SocketTimeoutException ex) {
            // A timeout while nothing is awaited is just an idle poll and is ignored.
            if (state == 1)
                fail(301, "Timeout.");
        } catch (IOException ex) {
            fail(302, ex.getMessage());
        }
        // waitTime grows on every call, whether or not a reply is awaited; only resetState and
        // setWaitTime lower it.
        waitTime += (int) (System.currentTimeMillis() - start);
    }

    private void fail(int code, String message) {
        reportError(new TransferException(code, message));
        disconnect(false, false);
    }

    /**
     * The socket is closed but kept, so isConnected turns false through isClosed.
     */
    void disconnect(boolean clearError, boolean reset) {
        try {
            if (socket != null)
                socket.close();
        } catch (IOException ignore) {
        }
        if (clearError)
            lastError = null;
        if (reset)
            resetState();
    }

    void reportError(TransferException ex) {
        // lastError is set before onMessage runs, so the callback can already see it.
        lastError = ex;
        onMessage(ex.getCode(), ex.getMessage());
    }

    public abstract void onData(byte[] data, boolean lastBuffer);

    public abstract void onBytes(int count, byte[] bytes);

    public abstract void onMessage(int code, String message);
}
