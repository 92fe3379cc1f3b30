/*
 * Fetches images by URI through a disk cache in the app's cache directory. fetch() reads the
 * cached file named by the URI's SHA-256; on a miss it downloads the bytes, saves them and tells
 * the UriLoader, then decodes a Bitmap. startDownload runs fetch on the executor and reports the
 * outcome to the callbacks along with the request id. save(Set) writes an index of completed URIs
 * beside the cached files. Both save methods are synchronized on the instance, so writes from
 * several download threads do not interleave.
 */
package com.apptimize;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Set;
import java.util.concurrent.ExecutorService;

/**
 * The application context, and the image downloader with its disk cache that works in it.
 */
public class ContextInfo {

    private final DownloadCallbacks callbacks;
    private final Context context;
    private final ExecutorService executor;
    private final Options options;
    private final UriLoader loader;

    public ContextInfo(DownloadCallbacks callbacks, Context context, ExecutorService executor, Options options, UriLoader loader) {
        this.callbacks = callbacks;
        // The application context is kept when there is one, so the cache does not hold on to an
        // Activity.
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.executor = executor;
        // A null Options falls back to the defaults, so download() can always read its timeouts
        // from it.
        this.options = options != null ? options : new Options();
        this.loader = loader;
    }

    public static ContextInfo from(Context context) {
        return new ContextInfo(null, context, null, null, null);
    }

    public Context getContext() {
        return context;
    }

    private File directory() {
        // mkdirs runs on every call and its result is ignored, so an existing directory is left as
        // it is.
        File dir = new File(CacheFiles.getCacheDirectory(context), ContextInfo.class.getSimpleName());
        dir.mkdirs();
        return dir;
    }

    private File fileFor(URI uri) {
        try {
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The name is the 64 hex digits of the URI's SHA-256, two per byte, so any URI maps to
            // a fixed-length name that is valid on disk.
            byte[] hash = digest.digest(uri.toString().getBytes("UTF-8"));
            StringBuilder name = new StringBuilder();
            for (byte b : hash) {
                name.append(String.format("%02x", b & 0xff));
            }
            return new File(directory(), name.toString());
        } catch (NoSuchAlgorithmException e) {
            // Java requires SHA-256 and UTF-8 to be available, so these catches only rethrow as
            // unchecked.
            throw new IllegalStateException(e);
        } catch (java.io.UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    public boolean contains(URI uri) {
        return fileFor(uri).exists();
    }

    public synchronized void save(URI uri, byte[] bytes) {
        File file = fileFor(uri);
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            out.write(bytes);
        } catch (IOException e) {
            Logger.warn(ImageCacheManager.TAG, uri.toString(), e);
            // A failed write deletes the file, so a partial image is not later taken as cached.
            file.delete();
        } finally {
            closeQuietly(out);
        }
    }

    /**
     * Writes the list of URIs whose content is complete, one a line.
     */
    public synchronized void save(Set<URI> completed) {
        // The index sits beside the images under the class name, which is not a 64-digit hex
        // string, so it never shares a name with an image file.
        File index = new File(directory(), ContextInfo.class.getSimpleName());
        PrintWriter writer = null;
        try {
            writer = new PrintWriter(index, "UTF-8");
            for (URI uri : completed) {
                writer.println(uri.toString());
            }
        } catch (IOException e) {
            Logger.warn(ImageCacheManager.TAG, index.getPath(), e);
        } finally {
            if (writer != null) {
                writer.close();
            }
        }
    }

    /**
     * Starts the download in the background; the callbacks hear of the result.
     */
    public void startDownload(final URI uri, final int requestId) {
        // Needs the executor and callbacks given to the constructor; from() supplies neither.
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = fetch(uri);
                if (bitmap != null) {
                    callbacks.onLoaded(uri, bitmap, requestId);
                } else {
                    callbacks.onFailed(uri, requestId);
                }
            }
        });
    }

    /**
     * Returns the image from the disk cache, or downloads and caches it; null when it cannot be had.
     */
    public Bitmap fetch(URI uri) {
        byte[] bytes = null;
        File file = fileFor(uri);
        if (file.exists()) {
            // An unreadable cached file gives null, and fetch falls through to a fresh download.
            bytes = readFile(file);
        }
        if (bytes == null) {
            bytes = download(uri);
            if (bytes != null) {
                save(uri, bytes);
                if (loader != null) {
                    // Only a fresh download is reported to the loader; a cache hit is not.
                    loader.markLoaded(uri);
                }
            }
        }
        if (bytes == null) {
            return null;
        }
        // decodeByteArray returns null for bytes that are not an image, so fetch can return null
        // even after a successful download.
        return BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
    }

    private byte[] download(URI uri) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) uri.toURL().openConnection();
            connection.setConnectTimeout(options.getConnectTimeoutMillis());
            connection.setReadTimeout(options.getReadTimeoutMillis());
            // Any 2xx status is accepted. For example, 200 and 206 divide to 2 and pass, while 304
            // gives 3 and 404 gives 4, and both return null.
            if (connection.getResponseCode() / 100 != 2) {
                return null;
            }
            return readAll(connection.getInputStream());
        } catch (IOException e) {
            Logger.warn(ImageCacheManager.TAG, uri.toString(), e);
            return null;
        } catch (IllegalArgumentException e) {
            Logger.warn(ImageCacheManager.TAG, uri.toString(), e);
            return null;
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static byte[] readFile(File file) {
        try {
            return readAll(new FileInputStream(file));
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The stream is closed here whether reading succeeds or fails, so callers hand it over
            // and never close it themselves.
            closeQuietly(in);
        }
    }

    private static void closeQuietly(java.io.Closeable c) {
        if (c != null) {
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
