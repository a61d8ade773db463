/*
 * Checks that GameCatalog, which reads lobby/catalog.json through an AssetManager, refuses a
 * broken catalog as a whole and looks games up by host. assertRefused builds the JSON in memory
 * and hands it to the constructor through a mocked AssetManager.
 * forUrlMatchesTheHostAloneInAnyCase reads the app's real catalog through Robolectric instead.
 */
package in.org.ralrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import android.content.res.AssetManager;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public final class GameCatalogTest {
    private static String row(final int id, final String url) {
        return "{\"id\": " + id + ", \"title\": \"Game\", \"url\": \"" + url + "\"}";
    }

    private static String host(final int number) {
        return "https://host" + number + ".game-site.example/";
    }

    /** Valid rows 1 to `rows`, row `index` replaced, must be refused. */
    private static void assertRefused(final String replacement, final int index, final int rows) throws Exception {
        // With rows 6 and index 2, the array holds rows 1, 3, 4, 5 and 6 as valid rows and the
        // replacement second, so only that one row is at fault.
        final StringBuilder json = new StringBuilder("[");
        for (int number = 1; number <= rows; number++) {
            if (number > 1) json.append(',');
            json.append(number == index ? replacement : row(number, host(number)));
        }
        final AssetManager assets = mock(AssetManager.class);
        when(assets.open("lobby/catalog.json")).thenReturn(new ByteArrayInputStream(json.append(']').toString().getBytes(StandardCharsets.UTF_8)));
        // Any exception counts, so the test does not tie the constructor to one exception type.
        assertThrows(Exception.class, () -> new GameCatalog(assets));
    }

    @Test public void brokenCatalogsAreRefusedWhole() throws Exception {
        // This row has no title.
        assertRefused("{\"id\": 2, \"url\": \"" + host(2) + "\"}", 2, 6);
        // Id 0 is refused even though no other row uses it.
        assertRefused(row(0, host(2)), 2, 6);
        // This id repeats row 1's.
        assertRefused(row(1, host(2)), 2, 6);
        assertRefused(row(2, "https://other.example/"), 2, 6);
        // The host differs from row 1's only in case, and the path differs, yet the row is still
        // refused.
        assertRefused(row(2, "https://HOST1.game-site.example/other"), 2, 6);
        // Index 0 matches no row, so this is a catalog of five otherwise valid rows, and it is
        // refused too.
        assertRefused(null, 0, 5);
    }

    @Test public void forUrlMatchesTheHostAloneInAnyCase() throws Exception {
        final GameCatalog catalog = new GameCatalog(RuntimeEnvironment.getApplication().getAssets());
        // Case, path and query are ignored: HOST2 with /other/path?q=1 still finds the real
        // catalog's second game.
        assertEquals("Game Two", catalog.forUrl("https://HOST2.game-site.example/other/path?q=1").title());
        // The host is known, but http gives no game.
        assertNull(catalog.forUrl("http://host2.game-site.example/"));
        assertNull(catalog.forUrl("https://other.example/"));
    }
}
