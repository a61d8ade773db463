/*
 * Loads the bundled lobby/catalog.json array into an unmodifiable list of games and looks up a
 * game by the host of a URL. The constructor reads the whole asset, parses it as UTF-8 JSON and
 * checks every row, rejecting the entire file if any row or the totals are wrong. forUrl then
 * compares hosts, ignoring case, against that list.
 */
package in.org.ralrerix.app;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/** Immutable launcher model backed by the local bundled collection manifest. */
final class GameCatalog {
    /**
     * Kept in manifest order and wrapped as unmodifiable, so no caller can add or remove games.
     */
    private final List<Game> games;

    GameCatalog(final AssetManager assets) throws Exception {
        try (InputStream input = assets.open("lobby/catalog.json")) {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final byte[] buffer = new byte[4096];
            // Copies the stream in 4096-byte chunks until read returns -1, so the full text is in
            // memory before JSON parsing starts.
            for (int read; (read = input.read(buffer)) != -1; ) bytes.write(buffer, 0, read);
            final JSONArray data = new JSONArray(bytes.toString(StandardCharsets.UTF_8.name()));
            final List<Game> loaded = new ArrayList<>();
            final Set<Integer> ids = new HashSet<>();
            final Set<String> hosts = new HashSet<>();
            for (int index = 0; index < data.length(); index++) {
                final JSONObject row = data.getJSONObject(index);
                final Game game = new Game(row.getInt("id"), row.getString("title"), row.getString("url"));
                // A row is rejected if its id is zero or negative, repeats an earlier id, is
                // refused by NavigationPolicy.isGameUrl, or has a lowercased host already taken by
                // another row. For example, hosts A.example and a.example clash. A missing key
                // makes getInt or getString throw instead.
                if (game.id() <= 0
                        || !ids.add(game.id())
                        || !NavigationPolicy.isGameUrl(game.url())
                        || !hosts.add(new URI(game.url()).getHost().toLowerCase(Locale.ROOT))) {
                    throw new IllegalArgumentException("Invalid bundled game catalog");
                }
                loaded.add(game);
            }
            // Requires exactly six games and as many distinct hosts as NavigationPolicy.GAME_HOSTS
            // holds. Since each row adds one new host, six rows give six hosts.
            if (loaded.size() != 6 || hosts.size() != NavigationPolicy.GAME_HOSTS.size()) {
                throw new IllegalArgumentException("Incomplete game catalog");
            }
            games = Collections.unmodifiableList(loaded);
        }
    }

    /**
     * Matches on host alone, so any path on a game's host maps to that game, and the first match
     * in catalog order wins. Returns null when secureUri yields null or when no host matches.
     */
    Game forUrl(final String value) {
        final URI uri = NavigationPolicy.secureUri(value);
        if (uri == null) return null;
        for (final Game game : games) {
            if (uri.getHost().equalsIgnoreCase(URI.create(game.url()).getHost())) return game;
        }
        return null;
    }

    /**
     * Immutable value for one catalog row. The id, uniqueness and URL checks are made by the
     * GameCatalog constructor, not here.
     */
    static final class Game {
        private final int id;
        private final String title;
        private final String url;

        Game(final int id, final String title, final String url) {
            this.id = id;
            this.title = title;
            this.url = url;
        }

        int id() {
            return id;
        }

        String title() {
            return title;
        }

        String url() {
            return url;
        }
    }
}
