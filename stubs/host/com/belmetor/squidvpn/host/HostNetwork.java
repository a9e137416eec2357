// The host's part: the host's network. The stand-in servers are on loopback, where a TCP connect
// takes well under a millisecond, and the app takes a node whose connect time reads 0 ms as
// failed: so every TCP connect in the host JVM takes LATENCY_MILLIS more, as one over a network
// does. (Needs --add-opens java.base/java.net=ALL-UNNAMED.)
package com.belmetor.squidvpn.host;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketImpl;
import java.net.SocketOption;
import java.util.Set;

final class HostNetwork extends SocketImpl {
    static final long LATENCY_MILLIS = 2;
    private static boolean installed;
    private final SocketImpl platform;

    static synchronized void install() {
        if (!installed) {
            try {
                Socket.setSocketImplFactory(() -> new HostNetwork(call(null, "createPlatformSocketImpl", new Class<?>[]{boolean.class}, false)));
                installed = true;
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    private HostNetwork(SocketImpl platform) {
        this.platform = platform;
    }

    @SuppressWarnings("unchecked")
    private static <T> T call(SocketImpl on, String name, Class<?>[] types, Object... args) {
        try {
            Method method = SocketImpl.class.getDeclaredMethod(name, types);
            method.setAccessible(true);
            return (T) method.invoke(on, args);
        } catch (InvocationTargetException e) {
            throw sneaky(e.getCause());
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneaky(Throwable e) throws E {
        throw (E) e;
    }

    /** The platform socket's address, ports and descriptor, which Socket reads from this one. */
    private void copyState() {
        try {
            for (String name : new String[]{"fd", "address", "port", "localport"}) {
                Field field = SocketImpl.class.getDeclaredField(name);
                field.setAccessible(true);
                field.set(this, field.get(platform));
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    protected void create(boolean stream) {
        call(platform, "create", new Class<?>[]{boolean.class}, stream);
    }

    @Override
    protected void connect(String host, int port) throws IOException {
        connect(new java.net.InetSocketAddress(host, port), 0);
    }

    @Override
    protected void connect(InetAddress address, int port) throws IOException {
        connect(new java.net.InetSocketAddress(address, port), 0);
    }

    @Override
    protected void connect(SocketAddress address, int timeout) throws IOException {
        call(platform, "connect", new Class<?>[]{SocketAddress.class, int.class}, address, timeout);
        copyState();
        try {
            // The delay comes after the platform connect has finished and copyState has run, so
            // the socket is already usable while the thread sleeps; an interrupt ends the wait
            // early and only sets the thread's interrupt flag again, and the connect still
            // succeeds.
            Thread.sleep(LATENCY_MILLIS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    @Override
    protected void bind(InetAddress host, int port) {
        call(platform, "bind", new Class<?>[]{InetAddress.class, int.class}, host, port);
        copyState();
    }

    @Override
    protected void listen(int backlog) {
        call(platform, "listen", new Class<?>[]{int.class}, backlog);
    }

    @Override
    protected void accept(SocketImpl s) {
        call(platform, "accept", new Class<?>[]{SocketImpl.class}, s);
    }

    @Override
    protected InputStream getInputStream() {
        return call(platform, "getInputStream", new Class<?>[0]);
    }

    @Override
    protected OutputStream getOutputStream() {
        return call(platform, "getOutputStream", new Class<?>[0]);
    }

    @Override
    protected int available() {
        return call(platform, "available", new Class<?>[0]);
    }

    @Override
    protected void close() {
        call(platform, "close", new Class<?>[0]);
    }

    @Override
    protected void shutdownInput() {
        call(platform, "shutdownInput", new Class<?>[0]);
    }

    @Override
    protected void shutdownOutput() {
        call(platform, "shutdownOutput", new Class<?>[0]);
    }

    @Override
    protected void sendUrgentData(int data) {
        call(platform, "sendUrgentData", new Class<?>[]{int.class}, data);
    }

    @Override
    protected <T> void setOption(SocketOption<T> name, T value) {
        call(platform, "setOption", new Class<?>[]{SocketOption.class, Object.class}, name, value);
    }

    @Override
    protected <T> T getOption(SocketOption<T> name) {
        return call(platform, "getOption", new Class<?>[]{SocketOption.class}, name);
    }

    @Override
    protected Set<SocketOption<?>> supportedOptions() {
        return call(platform, "supportedOptions", new Class<?>[0]);
    }

    @Override
    public void setOption(int optID, Object value) throws java.net.SocketException {
        platform.setOption(optID, value);
    }

    @Override
    public Object getOption(int optID) throws java.net.SocketException {
        return platform.getOption(optID);
    }
}
