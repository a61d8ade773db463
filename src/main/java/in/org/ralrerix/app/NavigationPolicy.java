/*
 * Decides which URL strings count as game, telemetry, local lobby or lobby-page addresses, without
 * state and against fixed constants. Each predicate first runs secureUri, which returns a parsed
 * URI only for HTTPS with a host, no user info and the default port, and null otherwise; the
 * predicate then checks host and path.
 */
package in.org.ralrerix.app;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

final class NavigationPolicy {
    static final String LOBBY_URL = "https://appassets.androidplatform.net/assets/lobby/index.html";
    static final Set<String> GAME_HOSTS = Collections.unmodifiableSet(new HashSet<>(Arrays.asList(
            "host1.game-site.example",
            "host2.game-site.example",
            "host3.game-site.example",
            "host4.game-site.example",
            "host5.game-site.example",
            "host6.game-site.example")));

    private NavigationPolicy() {
    }

    static URI secureUri(String value) {
        // Backslashes and inputs over 8192 characters are refused before parsing.
        if (value == null || value.length() > 8192 || value.contains("\\"))
            return null;
        try {
            URI uri = new URI(value);
            if (!"https".equalsIgnoreCase(uri.getScheme()) || uri.getHost() == null || uri.getRawUserInfo() != null)
                return null;
            // -1 means no explicit port, so an explicit :443 still passes but :8443 does not.
            if (uri.getPort() != -1 && uri.getPort() != 443)
                return null;
            return uri;
        } catch (URISyntaxException ignored) {
            return null;
        }
    }

    static boolean isGameUrl(String value) {
        URI uri = secureUri(value);
        // Locale.ROOT keeps lowercasing independent of the device language, so an upper-case host
        // still matches the lowercase set.
        return uri != null && GAME_HOSTS.contains(uri.getHost().toLowerCase(Locale.ROOT));
    }

    static boolean isOptionalTelemetry(String value) {
        URI uri = secureUri(value);
        if (uri == null || !"static.cloudflareinsights.com".equalsIgnoreCase(uri.getHost()))
            return false;
        String path = uri.getPath();
        // Accepts the exact script path or a subpath below it, so /beacon.min.jsx fails.
        return "/beacon.min.js".equals(path)
                || (path != null && path.startsWith("/beacon.min.js/"));
    }

    static boolean isLocalResource(String value) {
        URI uri = secureUri(value);
        if (uri == null || !"appassets.androidplatform.net".equalsIgnoreCase(uri.getHost()))
            return false;
        // The raw path keeps escapes visible, so encoded dots like %2e%2e are refused by the %
        // check rather than slipping past the .. check.
        String path = uri.getRawPath();
        return path != null
                && path.startsWith("/assets/lobby/")
                && !path.contains("..")
                && !path.contains("%");
    }

    static boolean isLobbyUrl(String value) {
        URI uri = secureUri(value);
        // The query and fragment are not checked, so index.html?x still counts as the lobby.
        return isLocalResource(value) && uri != null && "/assets/lobby/index.html".equals(uri.getPath());
    }
}
