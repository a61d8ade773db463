/*
 * Runs the app outside a test suite. main runs this class's own test through JUnitCore, so
 * Robolectric hosts MainActivity, and start prints the URL its WebView loaded. The static webView
 * and views helpers also serve MainActivityTest for searching the view tree.
 */
package in.org.ralrerix.app;

import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Starts the app with Robolectric as its host and prints the URL that its WebView opened (README). */
@RunWith(RobolectricTestRunner.class)
public final class Start {
    public static void main(final String[] args) {
        // Running through JUnitCore makes RobolectricTestRunner set up the Android environment,
        // which a plain main method would lack.
        final Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        // The exit code is 0 only when the start test passes, so scripts can check it.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test public void start() {
        // The activity is taken to resumed by hand, one lifecycle step at a time.
        final MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        System.out.println(shadowOf(webView(activity.getWindow().getDecorView())).getLastLoadedUrl());
    }

    /** The first WebView in the view tree below root, or null. */
    static WebView webView(final View root) {
        // The search is depth first, so the first match is the one found before any of its
        // children and before later siblings' subtrees.
        final List<View> found = views(root, view -> view instanceof WebView);
        return found.isEmpty() ? null : (WebView) found.get(0);
    }

    /** The views in the tree below view, view included, that match, shown or not. */
    static List<View> views(final View view, final Predicate<View> match) {
        final List<View> found = new ArrayList<>();
        // The root itself is tested before its children, so a matching root comes first.
        if (match.test(view)) found.add(view);
        if (view instanceof ViewGroup) {
            for (int index = 0; index < ((ViewGroup) view).getChildCount(); index++) found.addAll(views(((ViewGroup) view).getChildAt(index), match));
        }
        return found;
    }
}
