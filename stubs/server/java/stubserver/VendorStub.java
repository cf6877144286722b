/*
 * Stand-in for the vendor's server (info, update check, APK files, device reports), the
 * public-IP echo, the IP -> location service and the weather service.
 * TODO: filled by the launcher-services work.
 */
package stubserver;

public class VendorStub {
    final StubServer server;

    VendorStub(StubServer server) {
        this.server = server;
    }
}
