/*
 * Stand-in for androidx.webkit's WebViewAssetLoader, which no registry here serves: only the
 * members that the app calls. It serves the app's assets for https://appassets.androidplatform.net
 * URLs through the path handlers added to its builder.
 */
package androidx.webkit;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.URLConnection;
import java.util.LinkedHashMap;
import java.util.Map;

public final class WebViewAssetLoader {
    private static final String DOMAIN = "appassets.androidplatform.net";
    private final Map<String, PathHandler> handlers;

    private WebViewAssetLoader(final Map<String, PathHandler> handlers) {
        this.handlers = handlers;
    }

    /** Answers the first handler whose path prefix the URL's path starts with; null when none does. */
    public WebResourceResponse shouldInterceptRequest(final Uri url) {
        final String path = url.getPath();
        if (!"https".equals(url.getScheme()) || !DOMAIN.equals(url.getAuthority()) || path == null) return null;
        for (final Map.Entry<String, PathHandler> entry : handlers.entrySet()) {
            if (!path.startsWith(entry.getKey())) continue;
            final WebResourceResponse response = entry.getValue().handle(path.substring(entry.getKey().length()));
            if (response != null) return response;
        }
        return null;
    }

    public interface PathHandler {
        WebResourceResponse handle(String path);
    }

    public static final class Builder {
        private final Map<String, PathHandler> handlers = new LinkedHashMap<>();

        /**
         * The path is stored as given here, while androidx's Builder refuses, with an
         * IllegalArgumentException, a path that does not start and end with a slash.
         */
        public Builder addPathHandler(final String path, final PathHandler handler) {
            handlers.put(path, handler);
            return this;
        }

        public WebViewAssetLoader build() {
            return new WebViewAssetLoader(new LinkedHashMap<>(handlers));
        }
    }

    /** Opens the file of the app's assets at the given path; a missing file answers with no data. */
    public static final class AssetsPathHandler implements PathHandler {
        private final Context context;

        public AssetsPathHandler(final Context context) {
            this.context = context;
        }

        @Override public WebResourceResponse handle(final String path) {
            try {
                return new WebResourceResponse(URLConnection.guessContentTypeFromName(path), null, context.getAssets().open(path));
            } catch (IOException missing) {
                return new WebResourceResponse(null, null, null);
            }
        }
    }
}
