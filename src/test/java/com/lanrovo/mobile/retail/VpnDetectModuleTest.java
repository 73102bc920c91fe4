/*
 * Tests VpnDetectModule as the package builds it: each promise answer is appended to one list, and
 * the whole sequence is compared once at the end.
 */
package com.lanrovo.mobile.retail;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.Promise;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class VpnDetectModuleTest {
    /**
     * Each test gets fresh modules; index 1 is VpnDetectModule in the package's list.
     */
    private final List<NativeModule> modules = ExampleHost.startModules();
    private final VpnDetectModule module = (VpnDetectModule) modules.get(1);
    private final List<Object> resolved = new ArrayList<>();
    private final Promise promise = resolved::add;

    @After
    public void clearProxy() {
        // isProxyFollowsTheProxyPortProperty sets this property, and any test run after it must
        // start without it.
        System.clearProperty("http.proxyPort");
    }

    @Test
    public void packageGivesBothModulesUnderTheirNames() {
        assertEquals("Vasco", modules.get(0).getName());
        assertEquals("VpnDetectModule", module.getName());
    }

    @Test
    public void isVpnActivatedFollowsTheNetworksCapabilities() {
        ConnectivityManager manager = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // The first network gets NOT_VPN and no VPN transport, which is expected to give false.
        Network network = manager.getAllNetworks()[0];
        NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        shadowOf(manager).setNetworkCapabilities(network, capabilities);
        module.isVpnActivated(promise);

        // Adding the VPN transport turns the answer true.
        shadowOf(capabilities).addTransportType(NetworkCapabilities.TRANSPORT_VPN);
        module.isVpnActivated(promise);

        // With neither the VPN transport nor NOT_VPN the answer is still true, so a missing
        // NOT_VPN alone counts as a VPN.
        shadowOf(capabilities).removeTransportType(NetworkCapabilities.TRANSPORT_VPN);
        shadowOf(capabilities).removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN);
        module.isVpnActivated(promise);

        assertEquals(Arrays.asList(false, true, true), resolved);
    }

    @Test
    public void isProxyFollowsTheProxyPortProperty() {
        module.isProxy(promise);
        // Unset, the property gives false; set to 8080, it gives true.
        System.setProperty("http.proxyPort", "8080");
        module.isProxy(promise);
        assertEquals(Arrays.asList(false, true), resolved);
    }
}
