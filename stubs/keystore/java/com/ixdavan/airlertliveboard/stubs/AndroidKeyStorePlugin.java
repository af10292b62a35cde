// Stand-in for the phone's Android Keystore (see README, "Stand-ins"): Robolectric has none.
package com.ixdavan.airlertliveboard.stubs;

import java.security.Security;
import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;

/**
 * Stands in for the device registering its Android Keystore: Robolectric calls this before the
 * Application is created, and it installs {@link AndroidKeyStoreProvider} once per JVM.
 */
public final class AndroidKeyStorePlugin implements TestEnvironmentLifecyclePlugin {
    @Override
    public void onSetupApplicationState() {
        if (Security.getProvider(AndroidKeyStoreProvider.NAME) == null) {
            Security.addProvider(new AndroidKeyStoreProvider());
        }
    }
}
