// Device stand-in (from shared/android-build/tun): establish() hands a FakeTun; the String overloads
// that need Android's InetAddress.parseNumericAddress parse the literal here.
package com.belmetor.squidvpn.host;

import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import com.android.internal.net.VpnConfig;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;

/**
 * Test shadow for VpnService.Builder: establish() returns a {@link FakeTun}; the String overloads of
 * addAddress/addRoute, which call the Android-only InetAddress.parseNumericAddress
 * (NoSuchMethodError on the JVM), parse the literal here and call the InetAddress overloads.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    private static final LinkedBlockingQueue<FakeTun> ESTABLISHED = new LinkedBlockingQueue<>();
    private static final List<FakeTun> ALL = new ArrayList<>();
    private static final Pattern NUMERIC = Pattern.compile("[0-9.]+|[0-9a-fA-F:.]*:[0-9a-fA-F:.%a-zA-Z]*");

    @RealObject private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        VpnService service = ReflectionHelpers.getField(realBuilder, "this$0");
        if (VpnService.prepare(service) != null) return null;   // as on a device: not prepared -> null
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
        List<LinkAddress> addresses = ReflectionHelpers.getField(realBuilder, "mAddresses");
        List<RouteInfo> routes = ReflectionHelpers.getField(realBuilder, "mRoutes");
        List<String> a = new ArrayList<>(), r = new ArrayList<>();
        for (LinkAddress x : addresses) a.add(x.getAddress().getHostAddress() + "/" + x.getPrefixLength());
        for (RouteInfo x : routes) r.add(x.getDestination().getAddress().getHostAddress() + "/" + x.getDestination().getPrefixLength());
        FakeTun tun = new FakeTun(a, r, config.mtu);
        synchronized (ALL) { ALL.add(tun); }
        ESTABLISHED.add(tun);
        return tun.parcelFileDescriptor();
    }

    /** The next tun a service established, waiting up to timeoutMillis; null if none. */
    public static FakeTun awaitTun(long timeoutMillis) throws InterruptedException {
        return ESTABLISHED.poll(timeoutMillis, TimeUnit.MILLISECONDS);
    }

    /** Closes every tun; call from @After (static state outlives a test). */
    public static void reset() {
        ESTABLISHED.clear();
        synchronized (ALL) {
            for (FakeTun t : ALL) try { t.close(); } catch (IOException ignored) { }
            ALL.clear();
        }
    }

    private static InetAddress numeric(String address) {
        if (address == null || !NUMERIC.matcher(address).matches()) throw new IllegalArgumentException("Not a numeric address: " + address);
        try {
            return InetAddress.getByName(address);   // a literal: no name lookup
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException("Not a numeric address: " + address, e);
        }
    }
}
