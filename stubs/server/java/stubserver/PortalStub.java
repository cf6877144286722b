/*
 * Stand-in for the IPTV middleware portal (Stalker-style MAG set-top-box API).
 * TODO: filled by the portal work.
 */
package stubserver;

public class PortalStub {
    final StubServer server;

    PortalStub(StubServer server) {
        this.server = server;
    }
}
