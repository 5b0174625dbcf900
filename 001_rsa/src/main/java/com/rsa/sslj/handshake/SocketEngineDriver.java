/*
 * Runs an SSLEngine over a plain socket to give blocking read, write, available and close. Reads
 * pull network bytes into packetBuffer and unwrap them into the caller's buffer or into appBuffer.
 * Writes wrap the caller's bytes into outBuffer and flush them to the socket. Before each read or
 * write step, processHandshake advances any pending handshake, running delegated tasks and doing
 * the wrap or unwrap for whichever direction is idle. All flags and buffers are shared under this
 * object's monitor, and the bulk of the read and write loops runs outside it. A FINISHED result
 * from a wrap or unwrap notifies the listeners on a separate thread.
 */
package com.rsa.sslj.handshake;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;
import java.nio.ByteBuffer;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HandshakeCompletedEvent;
import javax.net.ssl.HandshakeCompletedListener;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLSession;

/**
 * Blocking socket streams over an SSLEngine. The reading and writing flags let one reader and one
 * writer work outside the monitor at a time. Everyone else waits on this object and is woken by
 * notifyAll whenever engine state changes.
 */
public final class SocketEngineDriver
{
    /**
     * Extra bytes added to every buffer on top of the session's packet or application size.
     * processHandshake is called with mode 0 from close and flush, 1 from the read path and 2 from
     * the write path.
     */
    private static final int BUFFER_PADDING = 4096;
    private static final int NO_WAIT = 0;
    private static final int WAIT_READ = 1;
    private static final int WAIT_WRITE = 2;
    /**
     * Zero-length buffer used when only handshake or close records move. As an unwrap destination
     * it has no room, so unwrapInput puts any plaintext into appBuffer.
     */
    private static final ByteBuffer EMPTY_BUFFER;
    private final Socket socket;
    private final TlsSocket owner;
    /**
     * Obtained from the socket on first use by available, fillInput or processHandshake.
     */
    private InputStream input;
    /**
     * Set once the socket's input is shut down after the engine reports CLOSED under autoClose.
     * available then reports 0.
     */
    private boolean inputClosed;
    /**
     * Obtained from the socket on the first flush that has bytes to send.
     */
    private OutputStream output;
    private boolean outputClosed;
    private final SSLEngineImpl engine;
    private final boolean autoClose;
    /**
     * Set by close when autoClose is off. The read paths pass it to fillInput, which then reads
     * one byte at a time.
     */
    private boolean deferredRead;
    /**
     * Refreshed from the current session when an underflow happens on a full packetBuffer.
     */
    private int packetBufferSize;
    /**
     * Refreshed from the current session when an unwrap into appBuffer overflows.
     */
    private int appBufferSize;
    private ByteBuffer appBuffer;
    private ByteBuffer packetBuffer;
    private final ByteBuffer outBuffer;
    /**
     * Cleared once by close. After that, ensureOpen makes read and write fail.
     */
    private boolean open;
    /**
     * The driver's own end-of-input flag, separate from engine.isInboundDone. It is set by
     * setInboundDone or when a read finds end of stream, and later reads then return -1 at once.
     */
    private boolean inboundDone;
    /**
     * Set by shutdownOutbound, by a wrap that returns CLOSED, or copied from the engine in
     * writeBuffer. Once set, new writes fail.
     */
    private boolean outboundDone;
    /**
     * Keeps sendAddressInfo and the first beginHandshake to a single call.
     */
    private boolean handshakeStarted;
    /**
     * Set on the first FINISHED result. From then on startHandshake renegotiates instead of only
     * flushing.
     */
    private boolean handshakeCompleted;
    /**
     * True while one thread owns the inbound direction. Others wait on the monitor or, in
     * available, return 0.
     */
    private boolean reading;
    /**
     * True while one thread owns the outbound direction and outBuffer.
     */
    private boolean writing;
    /**
     * Maps each listener to the access control context captured when it was added. The listener
     * runs under that context.
     */
    private final Map<HandshakeCompletedListener, AccessControlContext> handshakeListeners;
    
    SocketEngineDriver(final Socket socket, final SSLEngineImpl engine, final boolean autoClose, final TlsSocket tlsSocket) {
        this.handshakeListeners = new HashMap<HandshakeCompletedListener, AccessControlContext>();
        this.socket = socket;
        this.engine = engine;
        this.autoClose = autoClose;
        this.owner = tlsSocket;
        // Sizes come from the session current at construction. For example, a packet size of 16709
        // gives buffers of 20805 bytes with the padding.
        final SSLSession currentSession = this.engine.currentSession();
        this.packetBufferSize = currentSession.getPacketBufferSize();
        this.appBufferSize = currentSession.getApplicationBufferSize();
        // packetBuffer is kept in read mode, with unread network bytes between position and limit,
        // so limit 0 means empty. appBuffer and outBuffer are kept in fill mode, where position is
        // the byte count held.
        this.appBuffer = ByteBuffer.allocate(this.appBufferSize + BUFFER_PADDING);
        this.packetBuffer = ByteBuffer.allocate(this.packetBufferSize + BUFFER_PADDING);
        this.packetBuffer.limit(0);
        this.outBuffer = ByteBuffer.allocate(this.packetBufferSize + BUFFER_PADDING);
        this.open = true;
    }
    
    synchronized void addHandshakeListener(final HandshakeCompletedListener handshakeCompletedListener) {
        if (handshakeCompletedListener == null) {
            throw new IllegalArgumentException("HandshakeCompletedListener cannot be null");
        }
        // Registering the same listener again replaces the access context stored for it.
        this.handshakeListeners.put(handshakeCompletedListener, AccessController.getContext());
    }
    
    synchronized void removeHandshakeListener(final HandshakeCompletedListener handshakeCompletedListener) {
        if (handshakeCompletedListener == null) {
            throw new IllegalArgumentException("handshakeCompletedListener was null");
        }
        // Removing a listener that was never added fails instead of being ignored.
        if (this.handshakeListeners.remove(handshakeCompletedListener) == null) {
            throw new IllegalArgumentException("HandshakeCompletedListener was not registered");
        }
    }
    
    /**
     * Runs only once. Without autoClose, inbound data is drained until the engine reports inbound
     * done. With autoClose the socket is closed and errors from closeInbound are ignored.
     */
    public synchronized void close() throws IOException {
        if (!this.open) {
            return;
        }
        this.open = false;
        try {
            try {
                if (!this.autoClose) {
                    // While draining, fillInput reads one byte at a time from the socket.
                    this.deferredRead = true;
                }
                // Marking inbound done first makes waiting readers return -1 and makes an active
                // reader discard its partial data and leave. readUntilClosed waits for that
                // reader.
                this.setInboundDone();
                // Sends the close record through processHandshake, which may throw. With autoClose
                // that exception is swallowed below.
                this.shutdownOutbound();
            }
            catch (IOException ex) {
                if (this.autoClose) {
                    // Returning here still runs the finally block, so the socket is closed
                    // even when shutdown fails.
                    return;
                }
                throw ex;
            }
        }
        finally {
            if (this.autoClose) {
                // The socket is closed before closeInbound. closeInbound may throw when no close
                // message came from the peer, and that exception is ignored.
                this.socket.close();
                try {
                    this.engine.closeInbound();
                }
                catch (SSLException ex2) {}
            }
            else {
                // close holds the monitor here. readUntilClosed's wait releases it so an active
                // reader can finish.
                this.readUntilClosed();
            }
        }
    }
    
    /**
     * Waits for any active reader to leave, then unwraps until the engine sees the peer's close.
     * If the peer never sends a close, this blocks on the socket.
     */
    private synchronized void readUntilClosed() throws IOException {
        try {
            while (this.reading) {
                this.wait();
            }
        }
        catch (InterruptedException cause2) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
        // Each pass advances the handshake and then unwraps into EMPTY_BUFFER. Because inboundDone
        // is already set, unwrapInput clears appBuffer, so drained plaintext is discarded. Socket
        // bytes are fetched only when unwrapInput asks for more.
        while (!this.engine.isInboundDone()) {
            this.processHandshake(WAIT_READ);
            if (this.unwrapInput(SocketEngineDriver.EMPTY_BUFFER)) {
                this.fillInput(this.deferredRead);
            }
        }
    }
    
    private void ensureOpen() throws SocketException {
        if (!this.open) {
            throw new SocketException("Socket is closed");
        }
    }
    
    /**
     * Used on error paths so that a failing close does not hide the exception already propagating.
     */
    private void closeQuietly() {
        try {
            this.close();
        }
        catch (IOException ex) {}
    }
    
    synchronized boolean isOpen() {
        return this.open;
    }
    
    /**
     * Wakes readers waiting on the reading flag; readBuffer then returns -1.
     */
    synchronized void setInboundDone() {
        this.inboundDone = true;
        this.notifyAll();
    }
    
    synchronized void shutdownOutbound() throws IOException {
        if (this.outboundDone) {
            return;
        }
        // The flag is set before closeOutbound so that waiting writers give up.
        // processHandshake(0) then wraps and flushes the closing output.
        this.outboundDone = true;
        this.notifyAll();
        this.engine.closeOutbound();
        this.processHandshake(NO_WAIT);
    }
    
    synchronized boolean isInboundDone() {
        return this.inboundDone;
    }
    
    synchronized boolean isOutboundDone() {
        return this.outboundDone;
    }
    
    public void write(final byte[] bytes, final int offset, final int length) throws IOException {
        // The wrapped buffer shares the caller's array, and its position tracks how many bytes the
        // engine consumed.
        this.writeBuffer(ByteBuffer.wrap(bytes, offset, length));
    }
    
    /**
     * Only one writer runs at a time. Any exception other than InterruptedIOException closes the
     * socket. On interruption, bytesTransferred is set to the bytes consumed from the caller's
     * buffer.
     */
    private void writeBuffer(final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            throw new IllegalArgumentException();
        }
        synchronized (this) {
            try {
                // Waits for the active writer, unless output has been shut down. In that case the
                // checks below fail fast.
                while (!this.outboundDone && this.writing) {
                    this.wait();
                }
            }
            catch (InterruptedException cause) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
            // Re-checked after waiting, since close may have run meanwhile.
            this.ensureOpen();
            // Closure seen by the engine is copied into outboundDone.
            if (this.engine.isOutboundDone()) {
                this.outboundDone = true;
            }
            if (this.outboundDone || this.engine.isOutboundDone()) {
                throw new SocketException("Socket output is shut down");
            }
            this.writing = true;
        }
        // Start position, used to report consumed bytes on interruption.
        final int position = byteBuffer.position();
        // 1 means the socket is closed in the finally block. It is cleared only on normal
        // completion or interruption.
        int closeOnExit = 1;
        try {
            do {
                // Mode 2 returns at NEED_WRAP, so the wrapOutput below produces the pending
                // handshake record itself.
                this.processHandshake(WAIT_WRITE);
                // true means outBuffer overflowed. It is flushed and the wrap retried on the next
                // pass.
                if (this.wrapOutput(byteBuffer)) {
                    this.flushOutput();
                }
            } while (byteBuffer.hasRemaining() && !this.engine.isOutboundDone());
            // Sends whatever the last non-overflowing wraps left in outBuffer.
            this.flushOutput();
            closeOnExit = 0;
            // Bytes left over mean the engine closed outbound part way through this write.
            if (byteBuffer.hasRemaining()) {
                throw new SocketException("Socket is closed or output is shut down");
            }
        }
        catch (InterruptedIOException ex) {
            closeOnExit = 0;
            // For example, a 1000-byte write interrupted after 600 bytes were wrapped reports 600.
            ex.bytesTransferred = byteBuffer.position() - position;
            throw ex;
        }
        finally {
            synchronized (this) {
                this.writing = false;
                this.notifyAll();
                if (closeOnExit != 0) {
                    // close is synchronized on this same monitor, so the reentrant call is allowed
                    // here.
                    this.closeQuietly();
                }
            }
        }
    }
    
    /**
     * Reports only decrypted bytes already held. It returns 0 while another thread is reading. It
     * reads more network input only while the stream reports bytes available.
     */
    public synchronized int available() throws IOException {
        this.ensureOpen();
        if (this.inboundDone || this.inputClosed) {
            return 0;
        }
        if (this.reading) {
            return 0;
        }
        // Unwrapping is attempted only when nothing is held. Otherwise the held count is returned
        // as is.
        if (this.appBuffer.position() == 0) {
            if (this.input == null) {
                this.input = this.socket.getInputStream();
            }
            do {
                if (this.unwrapInput(SocketEngineDriver.EMPTY_BUFFER)) {
                    // Stops when more network input is needed but the stream has none ready, or
                    // input is closed. The result may then be 0.
                    if (this.inputClosed || this.input.available() <= 0) {
                        break;
                    }
                    this.fillInput(this.deferredRead);
                }
            } while (this.appBuffer.position() == 0);
        }
        return this.appBuffer.position();
    }
    
    public int read(final byte[] bytes, final int offset, final int length) throws IOException {
        return this.readBuffer(ByteBuffer.wrap(bytes, offset, length));
    }
    
    /**
     * Bytes already in appBuffer are returned first. Otherwise records are unwrapped straight into
     * the caller's buffer. Returns -1 at end of stream. Unexpected exceptions close the socket.
     */
    private int readBuffer(final ByteBuffer buffer) throws IOException {
        if (buffer == null) {
            throw new IllegalArgumentException();
        }
        synchronized (this) {
            this.ensureOpen();
            // A zero-length request returns 0 before any waiting or unwrapping.
            if (!buffer.hasRemaining()) {
                return 0;
            }
            try {
                // Waits while another reader owns the input. A close that sets inboundDone ends
                // the wait.
                while (!this.inboundDone && this.reading) {
                    this.wait();
                }
            }
            catch (InterruptedException cause) {
                Thread.currentThread().interrupt();
                throw new InterruptedIOException();
            }
            // Re-checked after waiting, since close may have run meanwhile.
            this.ensureOpen();
            if (this.inboundDone) {
                return -1;
            }
            // Leftover plaintext is served without touching the engine. The returned count may be
            // less than requested.
            if (this.appBuffer.position() > 0) {
                return transferBytes(this.appBuffer, buffer);
            }
            // From here the unwrap and socket reads run outside the monitor, guarded only by this
            // flag.
            this.reading = true;
        }
        boolean closeOnExit = true;
        boolean endOfStream = false;
        final int position = buffer.position();
        try {
            // Loops until plaintext lands in either buffer or the engine's inbound side is done.
            while (buffer.position() == position && this.appBuffer.position() == 0 && !this.engine.isInboundDone()) {
                this.processHandshake(WAIT_READ);
                // Plaintext goes straight into the caller's buffer when appBuffer is empty.
                // Otherwise it goes into appBuffer.
                final boolean needsInput = this.unwrapInput(buffer);
                boolean deferred;
                synchronized (this) {
                    // If a close marked inbound done meanwhile, any partly delivered data is
                    // discarded.
                    if (this.inboundDone) {
                        buffer.position(position);
                        this.appBuffer.clear();
                        break;
                    }
                    // Read under the monitor because close may set it from another thread.
                    deferred = this.deferredRead;
                }
                if (needsInput) {
                    // The blocking socket read happens without holding the monitor, so close and
                    // writers can still get in.
                    this.fillInput(deferred);
                }
            }
            closeOnExit = false;
            // When nothing went straight to the caller, plaintext that overflowed into appBuffer
            // is handed over here.
            if (buffer.position() == position && this.appBuffer.position() > 0) {
                transferBytes(this.appBuffer, buffer);
            }
            // Nothing delivered means the engine's inbound side is done. endOfStream makes the
            // finally block set inboundDone, so later reads return -1 at once.
            if (buffer.position() == position) {
                endOfStream = true;
                return -1;
            }
            // For example, a buffer that moved from position 0 to 512 returns 512.
            return buffer.position() - position;
        }
        catch (InterruptedIOException ex) {
            closeOnExit = false;
            ex.bytesTransferred = buffer.position() - position;
            throw ex;
        }
        finally {
            synchronized (this) {
                if (endOfStream) {
                    this.inboundDone = true;
                }
                this.reading = false;
                this.notifyAll();
                // Reached only when an exception other than InterruptedIOException left the loop.
                if (closeOnExit) {
                    this.closeQuietly();
                }
            }
        }
    }
    
    /**
     * Once a handshake has completed, calling this again starts a new handshake on the engine.
     */
    synchronized void startHandshake() throws IOException {
        if (this.handshakeCompleted) {
            // Only marks the engine as handshaking. The records are exchanged by the next
            // processHandshake from a read, write or flush.
            this.engine.beginHandshake();
        }
        else {
            this.startHandshakeIfNeeded();
        }
    }
    
    synchronized void startHandshakeIfNeeded() throws IOException {
        if (!this.handshakeCompleted) {
            this.flushHandshake();
        }
    }
    
    /**
     * Does nothing once engine output is closed. Any failure while handshaking closes the socket.
     */
    synchronized void flushHandshake() throws IOException {
        // Once engine output is closed, no handshake records can be sent.
        if (this.engine.isOutboundDone()) {
            return;
        }
        boolean closeOnExit = true;
        try {
            this.beginHandshakeOnce();
            // NO_WAIT drives both directions from this thread, so this blocks on socket reads
            // until the handshake ends.
            this.processHandshake(NO_WAIT);
            closeOnExit = false;
        }
        finally {
            if (closeOnExit) {
                this.closeQuietly();
            }
        }
    }
    
    /**
     * Not synchronized itself. Its callers, processHandshake and flushHandshake, already hold the
     * monitor.
     */
    private void beginHandshakeOnce() {
        if (this.handshakeStarted) {
            return;
        }
        this.handshakeStarted = true;
        // The address bytes reach the engine before beginHandshake.
        this.sendAddressInfo();
        this.engine.beginHandshake();
    }
    
    // Passes local address/port followed by remote address/port to the engine.
    private void sendAddressInfo() {
        // Layout: local address, local port, remote address, remote port. IPv4 gives 4+2+4+2 = 12
        // bytes; IPv6 gives 16+2+16+2 = 36. Ports are cast to short, so only their low 16 bits are
        // kept. Any exception is ignored and the handshake goes on.
        try {
            // An unconnected socket has no remote address, and the resulting exception is absorbed
            // by the catch below.
            final byte[] localAddress = this.socket.getLocalAddress().getAddress();
            final byte[] remoteAddress = this.socket.getInetAddress().getAddress();
            final ByteBuffer wrap = ByteBuffer.allocate(localAddress.length + 2 + remoteAddress.length + 2);
            wrap.put(localAddress).putShort((short)this.socket.getLocalPort());
            wrap.put(remoteAddress).putShort((short)this.socket.getPort());
            this.engine.setSessionId(wrap.array());
        }
        catch (Exception ex) {}
    }
    
    /**
     * Drives the engine until it is not handshaking. Mode 1 returns at NEED_UNWRAP so the reader's
     * own loop unwraps. Mode 2 returns at NEED_WRAP so the writer wraps its data. If another
     * thread already holds the needed direction, this waits, releasing the monitor.
     */
    private synchronized void processHandshake(final int mode) throws IOException {
        // Read or write can be the first call, so the handshake is started here if needed.
        this.beginHandshakeOnce();
        boolean flush = false;
        try {
            while (true) {
                final SSLEngineResult.HandshakeStatus handshakeStatus = this.engine.getHandshakeStatus();
                if (handshakeStatus == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING) {
                    // Output left by a non-overflowing wrap is sent here, unless a writer
                    // currently owns outBuffer.
                    if (flush && !this.writing) {
                        this.flushOutput();
                    }
                    return;
                }
                // Delegated tasks run on the calling thread while it holds the monitor.
                if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                    final Runnable delegatedTask = this.engine.getDelegatedTask();
                    if (delegatedTask != null) {
                        delegatedTask.run();
                    }
                    // A delegated task may change the handshake status, so waiting threads are
                    // woken to re-check it.
                    this.notifyAll();
                }
                else {
                    if (handshakeStatus == SSLEngineResult.HandshakeStatus.NEED_UNWRAP) {
                        // Pending handshake output is sent before waiting for the peer's reply.
                        // This is skipped while another writer is active, except when the writer
                        // itself is calling.
                        if (mode == WAIT_WRITE || !this.writing) {
                            this.flushOutput();
                        }
                        flush = false;
                        if (mode == WAIT_READ) {
                            return;
                        }
                        // The active reader's unwrap calls notifyAll, which ends this wait so the
                        // status is re-read.
                        if (this.reading) {
                            this.wait();
                        }
                        else if (this.unwrapInput(SocketEngineDriver.EMPTY_BUFFER)) {
                            this.fillInput(this.deferredRead);
                        }
                    }
                    else {
                        // Any other status is simply read again on the next pass.
                        if (handshakeStatus != SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                            continue;
                        }
                        // The writer returns here, and its own wrapOutput carries the handshake
                        // data.
                        if (mode == WAIT_WRITE) {
                            return;
                        }
                        // The active writer's wrap calls notifyAll, which ends this wait.
                        if (this.writing) {
                            this.wait();
                        }
                        else {
                            // Wraps handshake-only output into outBuffer. An overflow flushes and
                            // retries.
                            if (this.wrapOutput(SocketEngineDriver.EMPTY_BUFFER)) {
                                this.flushOutput();
                                flush = false;
                                continue;
                            }
                            // Not flushed yet, so later records can go out in the same write.
                            flush = true;
                        }
                    }
                }
            }
        }
        catch (InterruptedException cause) {
            Thread.currentThread().interrupt();
            throw new InterruptedIOException();
        }
    }
    
    // Returns true when more network input is needed.
    private boolean unwrapInput(final ByteBuffer destination) throws IOException {
        // An empty packetBuffer means input is needed, without calling the engine.
        if (!this.packetBuffer.hasRemaining()) {
            return true;
        }
        synchronized (this) {
            // After inbound is done, buffered plaintext is discarded.
            if (this.inboundDone) {
                this.appBuffer.clear();
            }
        }
        ByteBuffer target;
        boolean usingAppBuffer;
        // Anything already in appBuffer must be delivered first. Only when appBuffer is empty is
        // the caller's buffer used directly.
        if (this.appBuffer.position() <= 0 && destination.hasRemaining()) {
            target = destination;
            usingAppBuffer = false;
        }
        else {
            target = this.appBuffer;
            usingAppBuffer = true;
        }
        SSLEngineResult.Status status;
        do {
            // This call can run outside the monitor on the read path. The notifyAll below wakes
            // threads waiting in processHandshake or on the flags.
            final SSLEngineResult unwrap = this.engine.unwrap(this.packetBuffer, target);
            synchronized (this) {
                this.notifyAll();
                // A FINISHED result is seen only once, so it must be handled on the result that
                // carries it.
                if (unwrap.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) {
                    this.onHandshakeFinished();
                }
            }
            status = unwrap.getStatus();
            if (status == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                // The caller's buffer was too small, so the unwrap is retried into appBuffer.
                if (!usingAppBuffer) {
                    usingAppBuffer = true;
                    target = this.appBuffer;
                }
                else {
                    // The current session's size sets the room needed for the retry.
                    this.appBufferSize = this.engine.currentSession().getApplicationBufferSize();
                    // appBuffer doubles up to SecurityProperties.getMaxAppDataBufSize(). For example,
                    // with capacity 20000 and a maximum of 65536, it grows to 40000 and then
                    // 65536. Overflow at the maximum fails.
                    if (this.appBuffer.remaining() < this.appBufferSize) {
                        if (this.appBuffer.capacity() == SecurityProperties.getMaxAppDataBufSize()) {
                            throw new SSLException("Too much Application Data received during renegotiation handshake (limit="
                                    + SecurityProperties.getMaxAppDataBufSize() + " bytes)");
                        }
                        // The flip makes put copy the held bytes [0, position). The grown buffer
                        // is left in fill mode just after them.
                        this.appBuffer.flip();
                        // The grown buffer holds the old bytes, and the overflowing unwrap is
                        // retried into it.
                        final ByteBuffer grown = ByteBuffer.allocate(Math.min(this.appBuffer.capacity() * 2, SecurityProperties.getMaxAppDataBufSize()));
                        grown.put(this.appBuffer);
                        this.appBuffer = grown;
                        if (usingAppBuffer) {
                            target = grown;
                        }
                    }
                }
            }
        } while (status == SSLEngineResult.Status.BUFFER_OVERFLOW);
        if (status == SSLEngineResult.Status.BUFFER_UNDERFLOW) {
            // An underflow with a full buffer means the record does not fit. The buffer is regrown
            // from the session size, keeping the unread bytes. Otherwise more input is simply
            // needed.
            if (this.packetBuffer.limit() == this.packetBuffer.capacity()) {
                // For example, a session packet size of 20000 gives a 24096-byte buffer. put
                // copies the unread bytes from position to limit, and flip leaves them in read
                // mode at the front.
                this.packetBufferSize = this.engine.currentSession().getPacketBufferSize();
                final ByteBuffer grown = ByteBuffer.allocate(this.packetBufferSize + BUFFER_PADDING);
                grown.put(this.packetBuffer).flip();
                this.packetBuffer = grown;
            }
            return true;
        }
        // With autoClose, socket input is half-closed once the engine reports the peer's close.
        if (this.autoClose && status == SSLEngineResult.Status.CLOSED && !this.inputClosed) {
            this.inputClosed = true;
            this.socket.shutdownInput();
        }
        return false;
    }
    
    private void fillInput(final boolean singleByte) throws IOException {
        if (this.input == null) {
            this.input = this.socket.getInputStream();
        }
        // Moves unread bytes to the front and leaves the buffer in read mode. New bytes are
        // appended between limit and capacity.
        this.packetBuffer.compact().flip();
        try {
            // Single-byte mode asks for 1 byte. Otherwise it asks for all free space after the
            // limit, for example capacity 20805 and limit 300 asks for 20505.
            final int remaining = singleByte ? 1 : (this.packetBuffer.capacity() - this.packetBuffer.limit());
            // New bytes land just past the current limit in the backing array, and the limit is
            // then extended by the count read.
            final int read = this.readRaw(this.packetBuffer.array(), this.packetBuffer.arrayOffset() + this.packetBuffer.limit(), remaining);
            // End of the socket stream closes the engine's inbound side.
            if (read == -1) {
                // The engine then reports CLOSED or finishes inbound on the next unwrap, which
                // ends the read loops.
                this.engine.closeInbound();
            }
            else {
                this.packetBuffer.limit(this.packetBuffer.limit() + read);
            }
        }
        catch (InterruptedIOException cause) {
            // Bytes that arrived before the interruption are kept as unread input.
            this.packetBuffer.limit(this.packetBuffer.limit() + cause.bytesTransferred);
            throw cause;
        }
    }
    
    private int readRaw(final byte[] bytes, final int offset, int length) throws IOException {
        // When enabled, a read asks for no more than the stream's available count, or 1 byte when
        // none is reported.
        if (SecurityProperties.isLayeredSocketUseAvailable()) {
            final int available = this.input.available();
            // For example, available 100 and length 20000 reads at most 100. Available 0 asks for
            // 1 byte, which blocks until data arrives.
            length = ((available <= 0) ? 1 : Math.min(available, length));
        }
        return this.input.read(bytes, offset, length);
    }
    
    /**
     * Returns true only on BUFFER_OVERFLOW, meaning outBuffer is full and must be flushed before
     * retrying. CLOSED marks output done.
     */
    private boolean wrapOutput(final ByteBuffer byteBuffer) throws IOException {
        // Consumes from the given buffer and appends records at outBuffer's position.
        final SSLEngineResult wrap = this.engine.wrap(byteBuffer, this.outBuffer);
        assert wrap.getStatus() != SSLEngineResult.Status.BUFFER_UNDERFLOW;
        synchronized (this) {
            this.notifyAll();
            // A FINISHED result marks completion and starts listener notification.
            if (wrap.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.FINISHED) {
                this.onHandshakeFinished();
            }
            if (wrap.getStatus() == SSLEngineResult.Status.CLOSED) {
                assert wrap.bytesConsumed() == 0;
                // Once set, writers stop and new writes fail.
                this.outboundDone = true;
            }
            if (wrap.getStatus() == SSLEngineResult.Status.BUFFER_OVERFLOW) {
                assert wrap.bytesConsumed() == 0;
                return true;
            }
            return false;
        }
    }
    
    /**
     * Sends outBuffer[0, position) and then empties it. With autoClose, socket output is
     * half-closed once the engine's output is closed.
     */
    private void flushOutput() throws IOException {
        // With nothing buffered, no write happens, but the half-close check below still runs.
        if (this.outBuffer.position() > 0) {
            if (this.output == null) {
                this.output = this.socket.getOutputStream();
            }
            try {
                this.output.write(this.outBuffer.array(), this.outBuffer.arrayOffset(), this.outBuffer.position());
                // rewind sets the position back to 0. The limit stays at capacity, so outBuffer is
                // empty in fill mode.
                this.outBuffer.rewind();
            }
            catch (InterruptedIOException cause) {
                if (cause.bytesTransferred > 0) {
                    // Keeps only the unsent bytes. For example, with position 1000 and 300 bytes
                    // written, the 700 unsent bytes move to the front and position becomes 700.
                    this.outBuffer.limit(this.outBuffer.position());
                    this.outBuffer.position(cause.bytesTransferred);
                    this.outBuffer.compact();
                }
                throw cause;
            }
        }
        if (this.autoClose && this.engine.isOutboundDone() && !this.outputClosed) {
            this.outputClosed = true;
            try {
                // Failures to half-close the socket are ignored.
                this.socket.shutdownOutput();
            }
            catch (Exception ex) {}
        }
    }
    
    /**
     * Copies bytes from the front of a fill-mode source, as many as fit in target, and shifts the
     * rest to the front. For example, 10 held and room for 4 copies 4 and leaves position 6.
     */
    private static int transferBytes(final ByteBuffer source, final ByteBuffer target) {
        final int position = source.position();
        final int min = Math.min(position, target.remaining());
        if (min > 0) {
            // rewind and limit select the bytes from 0 to min. Restoring the old position as limit
            // then lets compact move the rest to the front and set the position to the remainder.
            source.rewind();
            source.limit(min);
            target.put(source);
            source.limit(position);
            source.compact();
        }
        return min;
    }
    
    /**
     * Listeners are copied, so adding or removing one later does not change this notification.
     * They run on a new daemon thread.
     */
    private void onHandshakeFinished() {
        // Called with the monitor held from unwrapInput and wrapOutput.
        this.handshakeCompleted = true;
        if (!this.handshakeListeners.isEmpty()) {
            // A new thread is started for each completed handshake, so a slow listener does not
            // block socket I/O.
            new HandshakeNotifier(new HashMap<HandshakeCompletedListener, AccessControlContext>(this.handshakeListeners), new HandshakeCompletedEvent(this.owner, this.engine.currentSession())).start();
        }
    }
    
    static {
        // Capacity 0, so it never holds data as a source or destination.
        EMPTY_BUFFER = ByteBuffer.allocate(0);
    }
    
    private static class HandshakeNotifier extends Thread
    {
        private final Set<Map.Entry<HandshakeCompletedListener, AccessControlContext>> listenerEntries;
        private final HandshakeCompletedEvent event;
        
        HandshakeNotifier(final Map<HandshakeCompletedListener, AccessControlContext> map, final HandshakeCompletedEvent event) {
            super("Notify Handshake Completed");
            this.setDaemon(true);
            // Entries come from the map copied by onHandshakeFinished and are not touched by later
            // registrations.
            this.listenerEntries = map.entrySet();
            this.event = event;
        }
        
        @Override
        public void run() {
            // Each listener runs with the access control context captured when it was registered.
            for (final Map.Entry<HandshakeCompletedListener, AccessControlContext> entry : this.listenerEntries) {
                final HandshakeCompletedListener listener = entry.getKey();
                // doPrivileged with the stored context limits the listener to the permissions it
                // had when it was registered.
                AccessController.doPrivileged(new PrivilegedAction<Void>() {
                    @Override
                    public Void run() {
                        listener.handshakeCompleted(HandshakeNotifier.this.event);
                        return null;
                    }
                }, entry.getValue());
            }
        }
    }
}
