/*
 * Stand-in for the tun device: a Robolectric shadow of android.net.VpnService.Builder, registered
 * for all tests in src/test/resources/robolectric.properties. Under Robolectric establish() has no
 * tun to hand out; here it returns a ParcelFileDescriptor of a fresh file that stands for the tun,
 * and records what the service set on the builder (addresses, routes, DNS servers, MTU, allowed and
 * disallowed applications, session), readable through lastEstablished(). The String overloads of
 * addAddress, addRoute and addDnsServer call a libcore-only method (InetAddress.parseNumericAddress)
 * that the JVM lacks: here they parse the numeric address and hand on to the real InetAddress
 * overloads. verifyApp, which asks a package service Robolectric lacks, asks the application's
 * PackageManager instead: a package that is not installed gives NameNotFoundException. Everything
 * else is the real Builder.
 */
package stubs.tun;

import android.content.pm.PackageManager;
import android.net.LinkAddress;
import android.net.RouteInfo;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import com.android.internal.net.VpnConfig;
import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.util.ReflectionHelpers;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** One established tun: what the builder held when establish() was called. */
    public static final class Tun {
        public final List<String> addresses = new ArrayList<>();
        public final List<String> routes = new ArrayList<>();
        public final List<String> excludedRoutes = new ArrayList<>();
        public final List<String> dnsServers;
        public final int mtu;
        public final List<String> allowedApplications;
        public final List<String> disallowedApplications;
        public final String session;
        /** The descriptor handed to the service, and the file behind it. */
        public final ParcelFileDescriptor descriptor;
        public final File device;

        Tun(VpnConfig config, ParcelFileDescriptor descriptor, File device) {
            for (LinkAddress a : config.addresses) addresses.add(a.toString());
            for (RouteInfo r : config.routes) {
                (r.getType() == RouteInfo.RTN_THROW ? excludedRoutes : routes).add(r.getDestination().toString());
            }
            dnsServers = copy(config.dnsServers);
            mtu = config.mtu;
            allowedApplications = copy(config.allowedApplications);
            disallowedApplications = copy(config.disallowedApplications);
            session = config.session;
            this.descriptor = descriptor;
            this.device = device;
        }

        private static List<String> copy(List<String> list) {
            return list == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(list));
        }
    }

    private static volatile Tun last;

    @RealObject
    private VpnService.Builder realBuilder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        return realBuilder.addAddress(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        return realBuilder.addRoute(numeric(address), prefixLength);
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        return realBuilder.addDnsServer(numeric(address));
    }

    @Implementation
    protected void verifyApp(String packageName) throws PackageManager.NameNotFoundException {
        RuntimeEnvironment.getApplication().getPackageManager().getApplicationInfo(packageName, 0);
    }

    /** A numeric IPv4 or IPv6 address, never a host name lookup; anything else is refused. */
    private static InetAddress numeric(String address) {
        String host = address.startsWith("[") && address.endsWith("]") ? address.substring(1, address.length() - 1) : address;
        try {
            if (host.contains(":")) return InetAddress.getByName(host);
            String[] parts = host.split("\\.", -1);
            if (parts.length == 4) {
                byte[] octets = new byte[4];
                for (int i = 0; i < 4; i++) {
                    if (!parts[i].matches("\\d{1,3}") || Integer.parseInt(parts[i]) > 255) throw new UnknownHostException(host);
                    octets[i] = (byte) Integer.parseInt(parts[i]);
                }
                return InetAddress.getByAddress(octets);
            }
        } catch (UnknownHostException ignored) {
            // falls through to the refusal
        }
        throw new IllegalArgumentException("Not a numeric address: " + address);
    }

    @Implementation
    protected ParcelFileDescriptor establish() {
        VpnConfig config = ReflectionHelpers.getField(realBuilder, "mConfig");
        config.addresses = ReflectionHelpers.getField(realBuilder, "mAddresses");
        config.routes = ReflectionHelpers.getField(realBuilder, "mRoutes");
        try {
            File device = File.createTempFile("mvibe-tun", ".dev");
            device.deleteOnExit();
            ParcelFileDescriptor pfd = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
            last = new Tun(config, pfd, device);
            return pfd;
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The tun of the latest establish() in this test, or null. */
    public static Tun lastEstablished() {
        return last;
    }

    @Resetter
    public static void reset() {
        last = null;
    }
}
