/*
 * Sends commands and bulk data over the connection inherited from BaseConnection and reads back
 * delimiter-terminated reply lines. Outgoing bytes go to the socket through sendBytes, or to an
 * output stream when one is passed. Text input is re-sent line by line and binary input in
 * fixed-size blocks. Incoming bytes arrive through onData and collect in replyBuffer. They are cut
 * at the reply delimiter into replyLine, which waitForReply polls by pumping processEvents until
 * it is set or the connection drops. writeChunk writes to outputStream or to a file opened by
 * openOutputFile, and closeOutputs releases both.
 */
package PelveBex;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.Socket;

/**
 * Model Extension of the Basic redis Connection class,
 * meant to be inherited from to implement a specific redis facility
 */
public class BulkReplyClient extends BaseConnection {
    protected static final byte[] spaceBytes = Utils.toAsciiBytes(" ");
    protected static final byte[] dashBytes = Utils.toAsciiBytes("-");

    /**
     * Holds received bytes that do not yet form a complete reply line; parseReplyLine consumes
     * lines from its front and leaves any trailing partial line for the next call.
     */
    protected ByteArrayBuffer replyBuffer = new ByteArrayBuffer();

    /**
     * Last reply line cut from incoming data; waitForReply resets it to null and loops until
     * onData or parseReply sets it again.
     */
    protected String replyLine = null;

    /**
     * Input stream to read data from; takes precedence over the input file path.
     */
    protected InputStream inputStream = null;

    /**
     * Input file path to read data from
     */
    protected String inputFilePath = "";


    /**
     * Read in openOutputFile when the file cannot be opened: 0 rethrows the error, 1 passes it to
     * reportError and carries on, and any other value neither throws nor reports.
     */
    protected int onErrorMode = 0;


    protected OutputStream outputStream = null;


    /**
     * Opened by openOutputFile and closed and cleared by closeOutputs; writeChunk writes to it
     * only while outputStream is null.
     */
    private RandomAccessFile outputFile = null;


    protected String outputFilePath = "";

    protected int pendingReplies;

    /**
     * Running total of bytes reported through onBytes, handed to onChunk as the position.
     */
    long bytesWritten = 0;

    protected IoBuffer[] ioBuffers = new IoBuffer[]{new IoBuffer(), new IoBuffer()};

    /**
     * Compared with getState() in resolveType to choose the automatic transfer type.
     */
    int defaultState = 0;


    public int getPendingReplies() {
        return pendingReplies;
    }

    public void setPendingReplies(int value) {
        pendingReplies = value;
    }


    public String getOutputFilePath() {
        return outputFilePath;
    }

    public void setOutputFilePath(String value) {
        outputFilePath = Utils.nullToEmpty(value);
        // A non-empty path drops any output stream so the file is used; a null or empty path
        // leaves a stream already set in place.
        if (outputFilePath.length() != 0)
            outputStream = null;
    }

    public OutputStream getOutputStream() {
        return outputStream;
    }

    public void setOutputStream(OutputStream value) {
        outputStream = value;
    }

    public void setInputFilePath(String value) {
        inputFilePath = Utils.nullToEmpty(value);
        // A non-empty path drops any input stream, because readFrom and availableBytes prefer the
        // stream whenever it is non-null.
        if (inputFilePath.length() != 0)
            inputStream = null;
    }

    public void setInputStream(InputStream value) {
        inputStream = value;
    }


    @Override
    void resetState() {
        super.resetState();
        phase = 1;
    }

    BulkReplyClient(Object writerSync, Object parent) {
        this(writerSync, null, parent);
    }

    BulkReplyClient(Object writerSync, Socket socket, Object parent) {
        super(writerSync, socket, parent);
        setTimeout(60);
        setKeepAlive(true);
    }

    @Override
    void resolveType() {
        // A configured type of 0 means choose automatically: 2 while the connection is in
        // defaultState, otherwise 1.
        transferType = getConfiguredType();
        if (transferType == 0) {
            if (getState() == defaultState)
                transferType = 2;
            else
                transferType = 1;
        }
    }

    /**
     * Writes a redis command and waits for its reply line.
     *
     * @param cmd command to send
     */
    void writeAndFlush(byte[] cmd) throws TransferException {
        // Sends in mode 1 and then blocks until one reply line has been parsed or the connection
        // closes.
        writeBytesWithType(cmd, 1);
        waitForReply();
    }

    void writeCommand(String command, String message) throws TransferException {
        writeLine(command, null, message);
    }

    void writeLine(String command, String parameter, String message) throws TransferException {
        // A null command sends nothing and only waits, so it just reads the next reply. Example:
        // writeLine("SELECT", "1", "\r\n") sends "SELECT 1\r\n"; an empty parameter adds no space,
        // and message is appended with no separator.
        if (command != null) {
            if (parameter != null && parameter.length() > 0)
                command += " " + parameter;
            writeString(command + message);
        }

        waitForReply();
    }


    void writeText(String value, int mode) throws TransferException {
        writeBytesWithType(encoder.encode(value), mode);
    }

    void writeString(String value) throws TransferException {
        writeStringTo(value, null);
    }

    void writeStringTo(String value, OutputStream stream) throws TransferException {
        writeBytesTo(encoder.encode(value), 1, stream);
    }

    void writeBytes(byte[] value) throws TransferException {
        writeBytesWithType(value, 1);
    }

    @Override
    void writeBytesWithType(byte[] value, int mode) throws TransferException {
        writeRange(value, 0, value.length, mode, null);
    }

    void writeBytesTo(byte[] value, int mode, OutputStream stream) throws TransferException {
        writeRange(value, 0, value.length, mode, stream);
    }

    void writeRange(byte[] value, int index, int count, int mode, OutputStream output) throws TransferException {
        // With a stream given, bytes bypass the connection, and only modes other than 1 count
        // toward progress through onBytes. An IOException becomes error 304 carrying its message.
        if (output != null) {
            try {

                output.write(value, index, count);

                if (mode != 1)
                    onBytes(count, value);
            } catch (IOException ex) {
                throw new TransferException(304, ex.getMessage());
            }
        } else
            sendBytes(value, index, count, mode);
    }

    void closeSafely() throws TransferException {
        // Runs under syncLock so it cannot interleave with event processing, and does nothing once
        // disconnected. Clearing replyBuffer first stops stale partial reply bytes from being
        // parsed by waitForReply after a later reconnect.
        synchronized (syncLock) {
            if (!isConnected())
                return;

            setAwaitingReply(false);
            replyBuffer.clear();
            disconnect(true, true);
        }
    }

    /**
     * Normalizes a header block to end with exactly one CRLF, cut at its first blank line.
     * Example: "A: b" becomes "A: b\r\n\r\n", the first "\r\n\r\n" is at index 4, and substring(0,
     * 6) returns "A: b\r\n"; "A: b\r" gets "\n\r\n" and yields the same result.
     */
    protected static String ensureHeaderEnd(String allHeader) {
        if (allHeader == null || allHeader.length() == 0)
            return "";

        if (allHeader.endsWith("\r"))
            allHeader += "\n\r\n";
        else
            allHeader += "\r\n\r\n";

        return allHeader.substring(0, allHeader.indexOf("\r\n\r\n") + 2);
    }

    byte[] signHmacMd5(byte[] cmd, String username, String password) throws TransferException {
        // Calls encode(1) on cmd, computes an hmacmd5 over the encoded bytes keyed with the
        // password, then sets "username hex" as the payload and calls encode(2).
        MessageEncoder dc = new MessageEncoder(null, syncLock);
        dc.setEncoding(1);
        dc.setStrict(false);
        dc.setInput(cmd);
        dc.encode(1);
        byte[] md5 = MacUtil.compute("hmacmd5", Utils.toBytes(password), dc.getEncoded());
        String authentication = "";
        for (int n = 0; n < md5.length; ++n) {
            // Each digest byte becomes two lowercase hex digits, padded with a leading zero, so
            // 0x0A gives "0a" and a 16-byte digest yields 32 characters.
            String str = Utils.toHex(md5[n] & 0xFF).toLowerCase();
            if (str.length() == 1)
                str = '0' + str;
            authentication += str;
        }
        dc.setPayload(Utils.toBytes(username + " " + authentication));
        dc.encode(2);
        return dc.getResult();
    }


    protected boolean hasOutput() {
        return outputStream != null || outputFilePath.length() != 0;
    }

    protected long availableBytes() throws TransferException {
        // The stream wins over the file path. For a stream this is only available(), which can be
        // smaller than what remains, and any exception gives 0. A missing file throws 303, and no
        // input at all gives 0.
        long size = 0;
        // Check input...
        if (inputStream != null) {
            try {
                size = inputStream.available();
            } catch (Exception ex) {
                size = 0;
            }
        } else if (inputFilePath != null && inputFilePath.length() > 0) {
            File file = new File(inputFilePath);
            if (!file.exists())
                throw new TransferException(303, "Specified file does not exist.");
            size = file.length();
        }
        return size;
    }

    protected void openOutputFile(long size) throws TransferException {
        try {
            // On failure outputFile keeps whatever value it had, so with onErrorMode other than 0
            // later writeChunk calls may write nothing.
            outputFile = fileOpener.open(outputFilePath, size);
        } catch (IOException ex) {
            TransferException _ex = new TransferException(304,
                    "Cannot open/write file \"" + outputFilePath + "\".");
            switch (onErrorMode) {
                case 0:
                    throw _ex;
                case 1:
                    reportError(_ex);
                    break;
            }
        }
    }

    protected void writeWithSuffix(byte[] sharedBuffer, byte[] crlf) throws TransferException {
        writeChunk(sharedBuffer, 0, sharedBuffer.length, crlf);
    }

    /**
     * crlf, when non-empty, follows each chunk. A write failure closes outputs before throwing
     * 304.
     */
    protected void writeChunk(byte[] sharedBuffer, int index, int length, byte[] crlf) throws TransferException {
        // The stream takes precedence over the file; with neither set, the chunk is silently
        // dropped. Any write failure closes both outputs before throwing 304.
        if (outputStream != null) {
            try {
                outputStream.write(sharedBuffer, index, length);
                if (crlf.length > 0)
                    outputStream.write(crlf);
            } catch (IOException ex) {
                closeOutputs();
                throw new TransferException(304, "Cannot write to local stream.");
            }
        } else {
            if (outputFile != null) {
                try {
                    outputFile.write(sharedBuffer, index, length);
                    if (crlf.length > 0)
                        outputFile.write(crlf);
                } catch (IOException io) {
                    closeOutputs();
                    throw new TransferException(304,
                            "Cannot write file \"" + outputFilePath + "\".");
                }
            }
        }
    }

    protected void closeOutputs() {
        if (outputStream != null) {
            // The stream is closed and cleared only when shouldCloseStreams allows; otherwise it
            // stays set for its owner. The file is always closed and cleared, and close errors are
            // ignored.
            if (shouldCloseStreams()) {
                try {
                    outputStream.close();
                } catch (IOException ignore) {
                } finally {
                    outputStream = null;
                }
            }
        }
        if (outputFile != null) {
            try {
                outputFile.close();
            } catch (IOException ignore) {
            } finally {
                outputFile = null;
            }
        }
    }

    protected void readFrom(String inFilePath, int mode, int compression, boolean isText, OutputStream outStream) throws TransferException {
        // Without an input stream the file named by the inFilePath argument is read, not the
        // inputFilePath field.
        if (inputStream == null)
            readFromFile(inFilePath, mode, compression, isText, outStream);
        else
            readFromStream(inputStream, mode, compression, isText, outStream);
    }

    /**
     * Shared method for reading files
     */
    protected void readFromFile(String inFilePath, int mode, int compression, boolean isText, OutputStream stream) throws TransferException {
        InputStream inStream = null;
        try {
            inStream = new BufferedInputStream(new FileInputStream(inFilePath));
            // Compression 1 wraps the file in DecompressingInputStream; any other value reads raw
            // bytes.
            if (compression == 1)
                inStream = new DecompressingInputStream(inStream);
            readFromStream(inStream, mode, compression, isText, stream);
        } catch (IOException ex) {
            throw new TransferException(303, "Cannot open file \"" + inFilePath + "\".");
        } finally {
            try {
                inStream.close();
            } catch (Exception ignore) {
            }
        }
    }

    protected void readFromStream(InputStream inStream, int mode, int compression, boolean isText, OutputStream outStream) throws TransferException {
        try {
            if (isText) {
                readLines(new BufferedReader(new InputStreamReader(inStream)), mode);
            } else
                readBytesFrom(inStream, mode, outStream);
        } finally {
            // A stream opened from a file here, with the field null, is always closed; a
            // caller-supplied inputStream is closed only when shouldCloseStreams is true.
            if (inputStream == null || shouldCloseStreams()) {
                try {
                    inStream.close();
                } catch (Exception ignore) {
                }
            }
        }
    }


    private void readLines(BufferedReader reader, int mode) throws TransferException {
        try {
            String line;
            // readLine strips line terminators, so each line is followed by lineBreak. Example:
            // "a\r\nb" is sent as "a", lineBreak, "b", lineBreak, which adds a break after the
            // last line even when the input had none.
            while ((line = reader.readLine()) != null) {

                writeText(line, mode);

                writeBytesWithType(lineBreak, mode);

                // Pumping events between lines lets incoming data and disconnects be handled
                // during a long upload.
                synchronized (syncLock) {
                    processEvents();
                }

            }
        } catch (IOException ex) {
            throw new TransferException(305, "Could not read from file.");
        }
    }

    private void readBytesFrom(InputStream inStream, int mode, OutputStream stream) throws TransferException {
        // A configured buffer size of 0 falls back to 65536 bytes.
        byte[] buf = new byte[(getBufferSize() == 0 ? (1 << 16) : getBufferSize())];
        for (; ; ) {
            int count;

            try {
                count = inStream.read(buf, 0, buf.length);
            } catch (IOException ex) {
                throw new TransferException(305, ex.getMessage());
            }

            // -1 marks end of stream; every read sends exactly count bytes, so a short read
            // produces a short block.
            if (count == -1)
                break;

            writeRange(buf, 0, count, mode, stream);
        }
    }

    boolean parseReply() {
        return parseReplyLine(true);
    }

    /**
     * Cuts the first complete line when advance is true, removing the line and its delimiter; with
     * advance false it only reports whether a line is buffered. An empty delimiter never matches.
     * Example: buffer "+OK\r\nX" with "\r\n" gives end 3, replyLine "+OK", 5 bytes removed, and
     * "X" kept.
     */
    boolean parseReplyLine(boolean advance) {
        int end = -1;
        int sep = 0;

        byte[] cr = getReplyDelimiter();
        if (cr.length > 0) {
            end = replyBuffer.indexOf(cr);
            sep = cr.length;
        }

        if (end != -1) {
            if (advance) {
                replyLine = bytesToString(replyBuffer.getBytes(), 0, end);
                replyBuffer.remove(0, end + sep);
            }
            return true;
        }

        return false;
    }

    /**
     * Waits until a reply line is received or the connection is closed;
     * throws if the connection is closed first.
     */
    void waitForReply() throws TransferException {
        prepareReply();

        replyLine = null;

        // Check existing data...
        if (replyBuffer.size() > 0) {
            // A line already buffered from an earlier read is returned without waiting.
            if (parseReply())
                return;
        }

        setAwaitingReply(true);
        setWaitTime(0);
        // Wait for a reply or disconnect...
        while (replyLine == null) {
            // Disconnecting ends the wait with lastError when one is recorded, otherwise with code
            // 32000.
            if (!isConnected())
                throw lastError == null ? new TransferException(32000, "Connection closed.") : lastError;
            processEvents();
        }
    }

    protected String bytesToString(byte[] a, int offset, int len) {
        return Utils.decode(a, offset, len);
    }

    @Override
    public void onData(byte[] a, boolean lastBuffer) {
        // If there is no data in the buffer, process the data directly...
        if (replyBuffer.size() == 0 && lastBuffer) {
            // With an empty buffer and a final chunk, the whole chunk becomes the reply line
            // without searching for a delimiter.
            replyLine = bytesToString(a, 0, a.length);
        } else {
            // Add the data to the buffer...
            replyBuffer.append(a);
            // On the final chunk the delimiter is appended so the remaining bytes always parse as
            // a line; otherwise parsing waits for more data and leaves the awaiting flag set.
            if (lastBuffer)
                replyBuffer.appendText(Utils.toText(getReplyDelimiter()));
            if (!parseReply())
                return;
        }
        // All done...
        setAwaitingReply(false);
    }

    @Override
    public void onBytes(int count, byte[] bytes) {

        // Progress stops accumulating once lastError is set; onChunk receives the running total
        // with 0 as its first argument.
        if (lastError == null) {
            bytesWritten += count;
            onChunk(0, bytesWritten, bytes);

        }


    }

    /**
     * These hooks do nothing by default; subclasses override them to receive notifications.
     */
    @Override
    public void onMessage(int code, String message) {

    }

    public void onStatus(int code, String description) {

    }

    public void onLength(int length) {

    }

    public void onCount(int count) {

    }

    public void onChunk(int complete, long position, byte[] buffer) {

    }
}
