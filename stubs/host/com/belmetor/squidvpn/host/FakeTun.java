// Device stand-in (from shared/android-build/tun): the tun interface that VpnService.Builder.establish()
// returns under Robolectric, a pair of loopback UDP sockets that keep packet boundaries.
package com.belmetor.squidvpn.host;

import android.os.ParcelFileDescriptor;
import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.StandardProtocolFamily;
import java.net.StandardSocketOptions;
import java.nio.ByteBuffer;
import java.nio.channels.DatagramChannel;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.util.Arrays;
import java.util.List;

/**
 * Device stand-in for a tun interface: a pair of loopback UDP sockets. The service gets a
 * ParcelFileDescriptor on one socket (blocking, connected to the peer), so that
 * {@code read(2)} returns exactly one datagram = one IP packet and {@code write(2)} sends one.
 * The test keeps the other socket ({@link #send}, {@link #receive}).
 * Needs {@code --add-opens java.base/sun.nio.ch=ALL-UNNAMED --add-opens java.base/java.io=ALL-UNNAMED}.
 */
public final class FakeTun implements AutoCloseable {
    /** What the app put into the Builder (VpnConfig fields), as strings, for assertions. */
    public final List<String> addresses, routes;
    public final int mtu;

    private final DatagramChannel serviceSide;   // its fd is the "tun" fd handed to the service
    private final DatagramChannel peer;          // test side, unconnected, non-blocking
    private final Selector selector;
    private final InetSocketAddress serviceAddress;
    private final FileDescriptor fd;
    private final ParcelFileDescriptor pfd;
    private volatile boolean closed;

    FakeTun(List<String> addresses, List<String> routes, int mtu) throws IOException {
        this.addresses = addresses; this.routes = routes; this.mtu = mtu;
        InetAddress lo = InetAddress.getByName("127.0.0.1");
        peer = DatagramChannel.open(StandardProtocolFamily.INET);
        peer.bind(new InetSocketAddress(lo, 0));
        peer.setOption(StandardSocketOptions.SO_RCVBUF, 1 << 20);
        peer.configureBlocking(false);
        selector = Selector.open();
        peer.register(selector, SelectionKey.OP_READ);
        serviceSide = DatagramChannel.open(StandardProtocolFamily.INET);   // stays in blocking mode
        serviceSide.setOption(StandardSocketOptions.SO_RCVBUF, 1 << 20);
        serviceSide.bind(new InetSocketAddress(lo, 0));
        serviceSide.connect(peer.getLocalAddress());   // so that write(2) needs no address
        serviceAddress = (InetSocketAddress) serviceSide.getLocalAddress();
        fd = fdOf(serviceSide);
        pfd = new TunParcelFileDescriptor(fd, this);
    }

    public ParcelFileDescriptor parcelFileDescriptor() { return pfd; }
    public boolean isClosed() { return closed; }

    /** Hands one IP packet to the service: its next read() of the tun returns exactly these bytes. */
    public void send(byte[] packet) throws IOException {
        int n = peer.send(ByteBuffer.wrap(packet), serviceAddress);
        if (n != packet.length) throw new IOException("datagram not sent whole: " + n + "/" + packet.length);
    }

    /** Next IP packet the service wrote to the tun, or null after timeoutMillis. */
    public byte[] receive(long timeoutMillis) throws IOException {
        ByteBuffer buf = ByteBuffer.allocate(65536);
        long deadline = System.nanoTime() + timeoutMillis * 1_000_000L;
        while (true) {
            SocketAddress from = peer.receive(buf);
            if (from != null) {
                if (!from.equals(serviceAddress)) { buf.clear(); continue; }   // stray datagram
                return Arrays.copyOf(buf.array(), buf.position());
            }
            long left = (deadline - System.nanoTime()) / 1_000_000L;
            if (left <= 0) return null;
            selector.select(left);
            selector.selectedKeys().clear();
        }
    }

    /** Called when the service closes its ParcelFileDescriptor (and by {@link #close}). */
    synchronized void closeServiceSide() {
        if (closed) return;
        closed = true;
        try {
            serviceSide.close();          // closes the OS socket
        } catch (IOException ignored) {
        }
        // a reader blocked in read(2) keeps the socket alive: wake it with an empty datagram,
        // which FileInputStream.read reports as -1 (EOF)
        try {
            peer.send(ByteBuffer.allocate(0), serviceAddress);
        } catch (IOException ignored) {
        }
        // NIO leaves the FileDescriptor's int untouched: mark it invalid so later reads/writes on the
        // stale number fail with "Stream Closed" instead of hitting a reused descriptor
        setFdInt(fd, -1);
    }

    @Override
    public void close() throws IOException {
        closeServiceSide();
        selector.close();
        peer.close();
    }

    static FileDescriptor fdOf(DatagramChannel ch) {
        try {
            Field f = ch.getClass().getDeclaredField("fd");   // sun.nio.ch.DatagramChannelImpl.fd
            f.setAccessible(true);
            return (FileDescriptor) f.get(ch);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static int fdInt(FileDescriptor fd) {
        try {
            Field f = FileDescriptor.class.getDeclaredField("fd");
            f.setAccessible(true);
            return f.getInt(fd);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    static void setFdInt(FileDescriptor fd, int value) {
        try {
            Field f = FileDescriptor.class.getDeclaredField("fd");
            f.setAccessible(true);
            f.setInt(fd, value);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A real ParcelFileDescriptor (its getFileDescriptor() is Robolectric's pass-through) that also
     * releases the socket on close() and answers getFd(), which ShadowParcelFileDescriptor cannot do
     * for a descriptor not backed by a file.
     */
    static final class TunParcelFileDescriptor extends ParcelFileDescriptor {
        private final FakeTun tun;

        TunParcelFileDescriptor(FileDescriptor fd, FakeTun tun) {
            super(fd);
            this.tun = tun;
        }

        @Override
        public int getFd() {
            if (tun.closed) throw new IllegalStateException("Already closed");
            return fdInt(getFileDescriptor());
        }

        @Override
        public void close() throws IOException {
            // socket first (NIO closes the number once and the FileDescriptor is then marked -1), so that
            // the real close (which under Robolectric really close(2)s a valid FileDescriptor) has nothing to do
            tun.closeServiceSide();
            super.close();
        }
    }
}
