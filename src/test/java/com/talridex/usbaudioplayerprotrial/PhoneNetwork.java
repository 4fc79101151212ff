package com.talridex.usbaudioplayerprotrial;

import org.jupnp.transport.impl.NetworkAddressFactoryImpl;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;

/**
 * The phone's Wi-Fi network is this machine's loopback, registered in robolectric.properties as a
 * shadow of jupnp's address factory: the factory skips the loopback interface and its address and
 * takes every other one, so the app's UPnP stack (started with the playback service) and the tests'
 * stacks would announce and search on the machine's network cards. Here it takes the loopback
 * interface and its IPv4 address alone, and all UPnP traffic stays on 127.0.0.1.
 */
@Implements(NetworkAddressFactoryImpl.class)
public class PhoneNetwork {
    @Implementation
    protected boolean isUsableNetworkInterface(NetworkInterface networkInterface) throws Exception {
        return networkInterface.isUp() && networkInterface.isLoopback();
    }

    @Implementation
    protected boolean isUsableAddress(NetworkInterface networkInterface, InetAddress address) {
        return address instanceof Inet4Address && address.isLoopbackAddress();
    }
}
