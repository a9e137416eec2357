// Device stand-in (from shared/android-build/tun): protect() of every kind answers true.
package com.belmetor.squidvpn.host;

import android.net.VpnService;
import java.net.DatagramSocket;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVpnService;

/**
 * Robolectric's ShadowVpnService answers protect(Socket) with true, but protect(int) runs the real code
 * (native no-op: false) and protect(DatagramSocket) throws NoSuchMethodError
 * (DatagramSocket.getFileDescriptor$ is Android-only). This subclass keeps prepare()/setPrepareResult().
 */
@Implements(VpnService.class)
public class ShadowVpnServiceProtect extends ShadowVpnService {
    @Implementation
    protected boolean protect(int fd) { return true; }

    @Implementation
    protected boolean protect(DatagramSocket socket) { return true; }
}
