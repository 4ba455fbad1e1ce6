/*
 * Stand-in for the tun device, which the host (Robolectric) doesn't have: a shadow of
 * VpnService.Builder whose establish() hands back a real descriptor, of a temporary file, where
 * the host's own establish() gives null. Registered for every run in robolectric.properties.
 */
package com.quadenex.stubs;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class TunShadow {

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
