/*
 * Unit tests of the static URL checks in NavigationPolicy, run on the plain JVM without an
 * activity.
 */
package in.org.ralrerix.app;

import static in.org.ralrerix.app.NavigationPolicy.isGameUrl;
import static in.org.ralrerix.app.NavigationPolicy.isLobbyUrl;
import static in.org.ralrerix.app.NavigationPolicy.isLocalResource;
import static in.org.ralrerix.app.NavigationPolicy.isOptionalTelemetry;
import static in.org.ralrerix.app.NavigationPolicy.secureUri;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules that the request filter and the navigation of MainActivity rest on. */
public final class NavigationPolicyTest {
    /**
     * The asset loader's base URL; local resources must fall under its lobby folder.
     */
    private static final String ASSETS = "https://appassets.androidplatform.net/assets/";
    private static final String BEACON = "https://static.cloudflareinsights.com/beacon.min.js";

    @Test public void secureUriTakesOnlyHttpsWithNoUserInfoOnTheDefaultPort() {
        // An explicit :443 is accepted, since it is the https default port.
        assertNotNull(secureUri("https://host1.game-site.example:443/play"));
        assertNull(secureUri("http://host1.game-site.example/"));
        assertNull(secureUri("https://user@host1.game-site.example/"));
        assertNull(secureUri("https://host1.game-site.example:8443/"));
        // The host plus 8192 characters of path is refused for its length alone.
        assertNull(secureUri("https://host1.game-site.example/" + "a".repeat(8192)));
        // A backslash before an @ is refused outright, because URL parsers differ on which host
        // such a string names.
        assertNull(secureUri("https://host1.game-site.example\\@other.example/"));
    }

    @Test public void telemetryIsTheBeaconScriptOrASubpathOfIt() {
        assertTrue(isOptionalTelemetry(BEACON));
        // A subpath after a slash still counts as the beacon.
        assertTrue(isOptionalTelemetry(BEACON + "/v1"));
        // Extra characters joined without a slash make a different file.
        assertFalse(isOptionalTelemetry(BEACON + "x"));
        // Only the beacon's host counts, not just its file name.
        assertFalse(isOptionalTelemetry("https://other.example/beacon.min.js"));
    }

    @Test public void localResourcesStayInTheLobbyFolderWithNoEscapes() {
        assertTrue(isLocalResource(ASSETS + "lobby/catalog.json"));
        assertFalse(isLocalResource(ASSETS + "other.js"));
        assertFalse(isLocalResource(ASSETS + "lobby/../other.js"));
        // Percent-encoded dots are refused like plain ones.
        assertFalse(isLocalResource(ASSETS + "lobby/%2e%2e/other.js"));
        // Even a harmless escape such as %20 is refused, so no encoded path reaches the assets.
        assertFalse(isLocalResource(ASSETS + "lobby/a%20b.js"));
        assertFalse(isLocalResource("https://other.example/assets/lobby/index.html"));
    }

    @Test public void lobbyUrlIsTheLobbyPageAlone() {
        assertTrue(isLobbyUrl(NavigationPolicy.LOBBY_URL));
        // Other files in the lobby folder are not the lobby page.
        assertFalse(isLobbyUrl(ASSETS + "lobby/catalog.json"));
    }

    @Test public void gameUrlsAreOnTheCatalogHostsInAnyCase() {
        assertTrue(isGameUrl("https://HOST1.Game-Site.example/play"));
        // Hosts must match exactly; a subdomain of a catalog host is not a game.
        assertFalse(isGameUrl("https://sub.host1.game-site.example/"));
        assertFalse(isGameUrl("http://host1.game-site.example/"));
    }
}
