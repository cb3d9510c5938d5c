/*
 * Fetches pictures over HTTP and decodes them into Bitmaps. load queues the fetch on the one
 * shared worker thread and sets the view through AppContext.handler only when a picture came back.
 * loadBitmap does the same fetch on the caller's thread.
 */
package app.task;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.widget.ImageView;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Loads pictures from URLs: into an ImageView on a background thread, or as a Bitmap directly.
 */
public class ImageLoader {
    private static ImageLoader instance = new ImageLoader();
    /**
     * One worker thread, so loads run one after another in the order queued, and a slow server
     * delays every later picture.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();

    public static ImageLoader getInstance() {
        return instance;
    }

    public void load(final String url, final ImageView imageView) {
        // Nothing is queued for an empty URL or a missing view, and no error is reported.
        if (TextUtils.isEmpty(url) || imageView == null) {
            return;
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                final Bitmap bitmap = loadBitmap(url);
                // On failure the view is left untouched and keeps whatever it showed before.
                if (bitmap != null) {
                    AppContext.handler.post(new Runnable() {
                        @Override
                        public void run() {
                            imageView.setImageBitmap(bitmap);
                        }
                    });
                }
            }
        });
    }

    /** Blocking; null when the URL is empty or the picture can't be had. */
    public Bitmap loadBitmap(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setConnectTimeout(10000);
            conn.setReadTimeout(10000);
            // Any status but 200 gives null without the body being read.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                return null;
            }
            byte[] bytes = HttpClient.readAll(conn.getInputStream());
            // decodeByteArray gives null for bytes it cannot decode as a picture, so that case
            // also returns null.
            return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
        } catch (Exception e) {
            AdLog.error("load image error " + url, e);
            return null;
        } finally {
            // Runs on every exit, early returns and exceptions included.
            if (conn != null) {
                conn.disconnect();
            }
        }
    }
}
