// The host's part: the start command. Runs StartRun under Robolectric (this app's Android host)
// from a plain JVM: mvn -B test-compile exec:exec@start
package com.belmetor.squidvpn.host;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

public class StartMain {
    public static void main(String[] args) {
        System.setProperty("start.dir", args[0]);
        String m2 = System.getProperty("maven.repo.local", System.getProperty("user.home") + "/.m2/repository");
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        System.setProperty("robolectric.offline", "true");
        System.setProperty("robolectric.dependency.dir", m2 + "/org/robolectric/android-all/" + System.getProperty("android.all.version"));
        Result result = JUnitCore.runClasses(StartRun.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
