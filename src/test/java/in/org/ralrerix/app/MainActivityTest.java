/*
 * Drives MainActivity under Robolectric and plays the WebView's part by calling the registered
 * WebViewClient and WebChromeClient callbacks by hand. It then reads the outcome from the view
 * tree, the WebView shadow, toasts and started intents. Each test starts online with a fully
 * set-up activity. Views are found by their text or content description, so changing a label or
 * string resource breaks these lookups. Whenever the activity is recreated or its WebView
 * replaced, attach must run again, or the fields go on pointing at the old WebView and clients.
 */
package in.org.ralrerix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.PermissionRequest;
import android.webkit.SafeBrowsingResponse;
import android.webkit.SslErrorHandler;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

/** The jobs of ../shared/jobs.md, through MainActivity as Robolectric launches it; the test does the WebView's part. */
@RunWith(RobolectricTestRunner.class)
public final class MainActivityTest {
    /**
     * The tests take GAME to be the catalog's first game, titled "Game One".
     */
    private static final String LOBBY = NavigationPolicy.LOBBY_URL;
    private static final String GAME = "https://host1.game-site.example/";

    /**
     * Set together by launch and attach; client and chrome are null while the tree holds no
     * WebView, for example after a renderer crash.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private WebView web;
    private WebViewClient client;
    private WebChromeClient chrome;

    /**
     * The network is set online before the activity is built, so it starts with internet access.
     */
    @Before public void launch() {
        connect(true);
        launch(Robolectric.buildActivity(MainActivity.class).setup());
    }

    private void launch(final ActivityController<MainActivity> started) {
        controller = started; activity = started.get(); attach();
    }

    private void attach() {
        web = Start.webView(activity.getWindow().getDecorView());
        client = web == null ? null : shadowOf(web).getWebViewClient();
        chrome = web == null ? null : shadowOf(web).getWebChromeClient();
    }

    /**
     * Only the URL, the main-frame flag and the gesture flag are answered; every other method
     * gives Mockito's defaults.
     */
    private static WebResourceRequest request(final String url, final boolean mainFrame, final boolean gesture) {
        final WebResourceRequest request = mock(WebResourceRequest.class);
        when(request.getUrl()).thenReturn(Uri.parse(url));
        when(request.isForMainFrame()).thenReturn(mainFrame);
        when(request.hasGesture()).thenReturn(gesture);
        return request;
    }

    /** The views showing text, or described by it, shown or not. */
    private List<View> views(final String text) {
        // String.valueOf turns a missing description into "null", so a view without one can match
        // only by its text.
        return Start.views(activity.getWindow().getDecorView(), view -> text.contentEquals(String.valueOf(view.getContentDescription()))
                || view instanceof TextView && text.contentEquals(((TextView) view).getText()));
    }

    private View view(final String text) {
        // Fails the test with an IndexOutOfBoundsException when no view matches.
        return views(text).get(0);
    }

    private boolean shown(final String text) {
        // isShown requires the view and all its ancestors to be visible, so a view that only sits
        // in the tree does not count.
        return views(text).stream().anyMatch(View::isShown);
    }

    private boolean shownString(final int id) {
        return shown(activity.getString(id));
    }

    private void click(final String text) {
        view(text).performClick();
    }

    /** A tap on a lobby link that the WebView then loads in place. */
    private void openGame(final String url) {
        // False means the WebView keeps the load itself; onPageStarted then reports the start the
        // way a real WebView would.
        assertFalse(client.shouldOverrideUrlLoading(web, request(url, true, true)));
        client.onPageStarted(web, url, null);
    }

    private void back() {
        // Sends both halves of a key press, as a real back press delivers.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    private boolean toolbarShown() {
        // The toolbar is recognised by its lobby button.
        return shown("‹ Lobby");
    }

    private View progressBar() {
        // The progress bar is found by position: it is the second child of the lobby button's
        // grandparent, so reordering the toolbar layout breaks this.
        return ((ViewGroup) view("‹ Lobby").getParent().getParent()).getChildAt(1);
    }

    private static String read(final InputStream input) throws IOException {
        return new String(input.readAllBytes(), StandardCharsets.UTF_8);
    }

    /** Gives the active network internet access, or takes it away. */
    private static void connect(final boolean online) {
        // With no capabilities added, the active network reports no internet access.
        final ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        final NetworkCapabilities capabilities = ShadowNetworkCapabilities.newInstance();
        if (online) shadowOf(capabilities).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(manager).setNetworkCapabilities(manager.getActiveNetwork(), capabilities);
    }

    @Test public void startOpensTheLobbyFromTheAssetsWithTheToolbarHidden() throws IOException {
        // The lobby is loaded by its URL and then served from the assets through
        // shouldInterceptRequest, not from the network.
        assertEquals(LOBBY, shadowOf(web).getLastLoadedUrl());
        final WebResourceResponse page = client.shouldInterceptRequest(web, request(LOBBY, true, false));
        assertEquals("text/html", page.getMimeType());
        assertTrue(read(page.getData()).startsWith("<!DOCTYPE html>"));
        assertFalse(toolbarShown());
    }

    @Test public void lobbyLinksEachCatalogGame() throws Exception {
        final String html = read(client.shouldInterceptRequest(web, request(LOBBY, true, false)).getData());
        final JSONArray catalog = new JSONArray(read(activity.getAssets().open("lobby/catalog.json")));
        assertEquals(6, catalog.length());
        // Splitting on "<a href=" gives one more piece than there are links, so 7 pieces mean 6
        // links, one per catalog game.
        assertEquals(6, html.split("<a href=").length - 1);
        for (int index = 0; index < catalog.length(); index++) {
            final JSONObject game = catalog.getJSONObject(index);
            // Each game's URL and title must appear exactly as in the catalog, with no escaping or
            // extra attributes.
            assertTrue(html.contains("<a href=\"" + game.getString("url") + "\">" + game.getString("title") + "</a>"));
        }
    }

    @Test public void openingAGameShowsItsTitleAndTheLoadingPanelUntilCommit() {
        openGame(GAME);
        assertTrue(toolbarShown());
        assertTrue(shown("Game One"));
        assertTrue(progressBar().isShown());
        assertTrue(shownString(R.string.opening));
        // The screen is kept on from the moment a game starts.
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        // The loading panel and progress bar stay up until onPageCommitVisible reports the game's
        // first paint.
        client.onPageCommitVisible(web, GAME);
        assertFalse(shownString(R.string.opening));
        assertFalse(progressBar().isShown());
    }

    @Test public void toolbarReloadsGoesFullscreenAndReturnsToTheLobby() {
        openGame(GAME);
        click("↻");
        assertEquals(GAME, shadowOf(web).getLastLoadedUrl());
        // The fullscreen button hides the toolbar, and back brings it back.
        click("⛶");
        assertFalse(toolbarShown());
        back();
        assertTrue(toolbarShown());
        click("‹ Lobby");
        assertEquals(LOBBY, shadowOf(web).getLastLoadedUrl());
        assertFalse(toolbarShown());
        // Returning to the lobby clears the keep-screen-on flag again.
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Back handles one layer per press, in this order: the custom view, then immersive mode, then
     * the game, and at the lobby it asks the page.
     */
    @Test public void backClosesFullscreenThenImmersiveThenTheGameThenALobbyDialogThenFinishes() {
        openGame(GAME);
        final View video = new View(activity);
        final WebChromeClient.CustomViewCallback callback = mock(WebChromeClient.CustomViewCallback.class);
        chrome.onShowCustomView(video, callback);
        back();
        verify(callback).onCustomViewHidden();
        assertNull(video.getParent());
        click("⛶");
        back();
        assertTrue(toolbarShown());
        back();
        assertEquals(LOBBY, shadowOf(web).getLastLoadedUrl());
        back();
        // The test answers the last evaluateJavascript call with the script's result by hand.
        // "true" keeps the activity open, as when the lobby page handled back, and "false"
        // finishes it.
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("true");
        assertFalse(activity.isFinishing());
        back();
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue("false");
        assertTrue(activity.isFinishing());
    }

    @Test public void otherLinksOpenTheBrowserOnlyOnAGesture() {
        final String other = "https://other.example/page";
        // A link off the catalog without a gesture is blocked and opens nothing.
        assertTrue(client.shouldOverrideUrlLoading(web, request(other, true, false)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(client.shouldOverrideUrlLoading(web, request(other, true, true)));
        final Intent browser = shadowOf(activity).getNextStartedActivity();
        // With a gesture, the same link goes out as an ACTION_VIEW intent carrying the unchanged
        // URL.
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(other, browser.getDataString());
    }

    @Test public void refusedOrUnhandledLinksToastAndSubframesLoadOnlyGames() {
        // An http link is refused with the unsupported_link toast and starts no activity.
        assertTrue(client.shouldOverrideUrlLoading(web, request("http://other.example/", true, true)));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.unsupported_link), ShadowToast.getTextOfLatestToast());
        // From here on, startActivity fails when no installed activity resolves the intent, so the
        // https link below gives the no_browser toast.
        shadowOf(activity.getApplication()).checkActivities(true);
        client.shouldOverrideUrlLoading(web, request("https://other.example/", true, true));
        assertEquals(activity.getString(R.string.no_browser), ShadowToast.getTextOfLatestToast());
        // In subframes, game URLs load and anything else is blocked; no gesture is needed for
        // either answer.
        assertFalse(client.shouldOverrideUrlLoading(web, request(GAME, false, false)));
        assertTrue(client.shouldOverrideUrlLoading(web, request("https://other.example/", false, false)));
    }

    @Test public void requestFilterServesAssetsPassesGamesAndRefusesTheRest() {
        assertNotNull(client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/assets/lobby/catalog.json", false, false)).getData());
        assertNull(client.shouldInterceptRequest(web, request(GAME + "game.js", false, false)));
        // The beacon gets a 403 that carries an Access-Control-Allow-Origin header.
        final WebResourceResponse beacon = client.shouldInterceptRequest(web, request("https://static.cloudflareinsights.com/beacon.min.js", false, false));
        assertEquals(403, beacon.getStatusCode());
        assertEquals("*", beacon.getResponseHeaders().get("Access-Control-Allow-Origin"));
        // An asset outside the lobby folder gets a 403 with no headers.
        final WebResourceResponse other = client.shouldInterceptRequest(web, request("https://appassets.androidplatform.net/assets/other.js", false, false));
        assertEquals(403, other.getStatusCode());
        assertTrue(other.getResponseHeaders().isEmpty());
    }

    @Test public void loadFailuresShowTheirMessageUntilRetry() {
        openGame(GAME);
        // An error in a subresource is ignored; only main-frame failures show the error panel.
        client.onReceivedError(web, request(GAME + "ad.js", false, false), null);
        assertFalse(shownString(R.string.error_title));
        client.onReceivedHttpError(web, request(GAME, true, false), null);
        assertTrue(shownString(R.string.error_message));
        // onPageFinished after a failure leaves the error panel up.
        client.onPageFinished(web, GAME);
        assertTrue(shownString(R.string.error_title));
        // Retry hides the panel and loads the game URL again.
        click(activity.getString(R.string.retry));
        assertFalse(shownString(R.string.error_title));
        assertEquals(GAME, shadowOf(web).getLastLoadedUrl());

        final SslErrorHandler ssl = mock(SslErrorHandler.class);
        client.onReceivedSslError(web, ssl, null);
        // A certificate error is always cancelled and never allowed to proceed.
        verify(ssl).cancel();
        verify(ssl, never()).proceed();
        assertTrue(shownString(R.string.error_certificate));

        final SafeBrowsingResponse safeBrowsing = mock(SafeBrowsingResponse.class);
        client.onPageStarted(web, GAME, null);
        client.onSafeBrowsingHit(web, request(GAME, true, false), 0, safeBrowsing);
        // A Safe Browsing hit goes back to safety with the interstitial shown, and the panel shows
        // the unsupported_link message.
        verify(safeBrowsing).backToSafety(true);
        assertTrue(shownString(R.string.unsupported_link));

        client.onPageStarted(web, GAME, null);
        // The null error shows that a main-frame failure is handled without reading the error
        // object.
        client.onReceivedError(web, request(GAME, true, false), null);
        assertTrue(shownString(R.string.error_message));
    }

    @Test public void pageStartsOutsideThePolicyAndTimeoutsShowTheErrorPanel() {
        // A page start at a URL outside the policy shows the unsupported_link panel even without a
        // prior tap.
        client.onPageStarted(web, "https://other.example/", null);
        assertTrue(shownString(R.string.unsupported_link));
        openGame(GAME);
        // The load timeout runs on the main looper from onPageStarted: nothing is shown after 24
        // seconds, but the error message is shown by 25.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(24));
        assertFalse(shownString(R.string.error_title));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(shownString(R.string.error_message));
    }

    @Test public void noConnectionFailsGamesButNotTheLobby() {
        openGame(GAME);
        connect(false);
        click("↻");
        assertTrue(shownString(R.string.error_message));
        // The offline reload never calls loadUrl for the game: the last loaded URL is still the
        // lobby loaded at launch.
        assertEquals(LOBBY, shadowOf(web).getLastLoadedUrl());
        click("‹ Lobby");
        // The lobby comes from the assets, so it opens offline with no error.
        assertFalse(shownString(R.string.error_title));
        assertEquals(LOBBY, shadowOf(web).getLastLoadedUrl());
    }

    @Test public void rendererCrashDropsTheWebViewUntilRetryCreatesANewOne() {
        openGame(GAME);
        final WebView dead = web;
        // True reports the crash as handled, so the app process survives it.
        assertTrue(client.onRenderProcessGone(web, null));
        assertTrue(shadowOf(dead).wasDestroyCalled());
        // The dead WebView is destroyed and removed, and error_graphics is shown in its place.
        assertNull(Start.webView(activity.getWindow().getDecorView()));
        assertTrue(shownString(R.string.error_graphics));
        click(activity.getString(R.string.retry));
        // Retry builds a new WebView, so attach must find it and its clients again before they are
        // used.
        attach();
        assertNotSame(dead, web);
        assertEquals(GAME, shadowOf(web).getLastLoadedUrl());
    }

    @Test public void customViewCoversTheScreenOneAtATimeUntilHiddenOrNavigation() {
        openGame(GAME);
        final View video = new View(activity);
        final WebChromeClient.CustomViewCallback callback = mock(WebChromeClient.CustomViewCallback.class);
        chrome.onShowCustomView(video, callback);
        assertTrue(video.isShown());
        assertFalse(toolbarShown());
        final View second = new View(activity);
        final WebChromeClient.CustomViewCallback secondCallback = mock(WebChromeClient.CustomViewCallback.class);
        // A second custom view while one is shown is refused at once through its callback and is
        // never attached.
        chrome.onShowCustomView(second, secondCallback);
        verify(secondCallback).onCustomViewHidden();
        assertNull(second.getParent());
        chrome.onHideCustomView();
        verify(callback).onCustomViewHidden();
        assertNull(video.getParent());
        assertTrue(toolbarShown());
        chrome.onShowCustomView(video, callback);
        // Navigating to the lobby also detaches a shown custom view.
        click("‹ Lobby");
        assertNull(video.getParent());
    }

    @Test public void recreationRestoresTheCurrentGameOnly() {
        openGame(GAME);
        controller.recreate();
        // Recreation makes a new activity instance, so the fields are refreshed first.
        activity = controller.get(); attach();
        assertEquals(GAME, shadowOf(web).getLastLoadedUrl());
        final Bundle saved = new Bundle();
        saved.putString("game_url", "https://other.example/");
        // A saved game_url off the catalog is ignored and the lobby opens instead.
        launch(Robolectric.buildActivity(MainActivity.class).setup(saved));
        assertEquals(LOBBY, shadowOf(web).getLastLoadedUrl());
    }

    @Test public void permissionsAreDeniedAndDownloadsRefused() {
        final PermissionRequest permission = mock(PermissionRequest.class);
        chrome.onPermissionRequest(permission);
        verify(permission).deny();
        // Both flags start true, so the assertion also fails if the callback is never called.
        final boolean[] geolocation = {true, true};
        chrome.onGeolocationPermissionsShowPrompt("https://host1.game-site.example", (origin, allow, retain) -> {
            geolocation[0] = allow; geolocation[1] = retain;
        });
        assertFalse(geolocation[0] || geolocation[1]);
        // Downloads start no activity and show the unsupported_link toast.
        shadowOf(web).getDownloadListener().onDownloadStart(GAME + "file.apk", "agent", "attachment", "application/octet-stream", 10);
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(activity.getString(R.string.unsupported_link), ShadowToast.getTextOfLatestToast());
    }

    @Test public void lifecyclePausesAndDestroysTheWebView() {
        controller.pause();
        assertTrue(shadowOf(web).wasOnPauseCalled());
        controller.resume();
        openGame(GAME);
        final WebChromeClient.CustomViewCallback callback = mock(WebChromeClient.CustomViewCallback.class);
        chrome.onShowCustomView(new View(activity), callback);
        // The error panel is taken as the parent of its title, found before destroy removes the
        // views.
        final View errorPanel = (View) view(activity.getString(R.string.error_title)).getParent();
        controller.pause().stop().destroy();
        verify(callback).onCustomViewHidden();
        assertTrue(shadowOf(web).wasDestroyCalled());
        assertNull(web.getParent());
        // 30 seconds is past the 25-second load timeout, so a panel still GONE shows that destroy
        // cancels the pending timeout.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertEquals(View.GONE, errorPanel.getVisibility());
    }
}
