package page;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Resolves a playlist item's page. A media item (its type is not "html", or it has no page) is
 * handed back to be opened; an html page is fetched: a JSON answer goes to onPage, any other page
 * to onPageError with ERROR_CAST_PAGE (the page itself is to be cast). A page that cannot be
 * fetched goes to onPageError with the HTTP status, or ERROR_UNREACHABLE. Results arrive on the
 * main thread, at the listener set last.
 */
public class PageLoader {
    public static final int ERROR_CAST_PAGE = 10000;
    public static final int ERROR_UNREACHABLE = -1;
    private static final int TIMEOUT_MS = 10000;

    private static PageLoader instance;

    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final ExecutorService fetcher = Executors.newSingleThreadExecutor();
    private Listener listener;

    public interface Listener {
        void onPageError(String code, String message);

        void onPage(String body);

        void onOpenPage(String src, String page, String title, String image, String image2, String type);
    }

    private PageLoader() {
    }

    public static synchronized PageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new PageLoader();
        }
        return instance;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    public void load(final String page, final String title, final String image, final String type, final String src,
            final String pageUrl) {
        if (!"html".equals(type) || page == null || page.isEmpty()) {
            deliver(() -> listener.onOpenPage(src, page, title, image, "", type));
            return;
        }
        fetcher.execute(() -> {
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) new URL(page).openConnection();
                connection.setConnectTimeout(TIMEOUT_MS);
                connection.setReadTimeout(TIMEOUT_MS);
                final int status = connection.getResponseCode();
                if (status != HttpURLConnection.HTTP_OK) {
                    deliver(() -> listener.onPageError(String.valueOf(status), page));
                    return;
                }
                final String body = read(connection.getInputStream());
                if (isJsonObject(body)) {
                    deliver(() -> listener.onPage(body));
                } else {
                    deliver(() -> listener.onPageError(String.valueOf(ERROR_CAST_PAGE), page));
                }
            } catch (IOException e) {
                deliver(() -> listener.onPageError(String.valueOf(ERROR_UNREACHABLE), e.toString()));
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        });
    }

    private void deliver(final Runnable result) {
        mainHandler.post(() -> {
            if (listener != null) {
                result.run();
            }
        });
    }

    private static boolean isJsonObject(String body) {
        try {
            new JSONObject(body);
            return true;
        } catch (JSONException e) {
            return false;
        }
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
