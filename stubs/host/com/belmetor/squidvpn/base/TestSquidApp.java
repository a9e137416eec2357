// The host's part: Robolectric runs the app as this class when it is there (its name is "Test" and
// the manifest's application). It sets up what a device has before the app starts, then starts
// SquidApp as is.
package com.belmetor.squidvpn.base;

import com.belmetor.squidvpn.host.PlayServicesHost;

public class TestSquidApp extends SquidApp {
    @Override
    public void onCreate() {
        PlayServicesHost.install(this);
        super.onCreate();
    }
}
