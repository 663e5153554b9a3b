/*
 * Turns a Uri with a file, android.resource or content scheme into load data that wraps the Uri as
 * its key, with the fetcher supplied by a UriFetcherFactory. Each of the three nested factories
 * implements both ModelLoaderFactory and UriFetcherFactory and passes itself into a new UriLoader.
 * The loader then calls back into that factory on every buildLoadData to get a stream, file
 * descriptor or asset file descriptor fetcher over the factory's ContentResolver.
 */
package app.model;

import android.content.ContentResolver;
import android.content.res.AssetFileDescriptor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import app.cache.key.ObjectKey;
import com.bumptech.glide.load.data.AssetFileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.data.FileDescriptorLocalUriFetcher;
import com.bumptech.glide.load.data.StreamLocalUriFetcher;
import options.Options;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class UriLoader<Data> implements ModelLoader<Uri, Data> {
    /**
     * Wrapped as unmodifiable and matched by exact string, so a scheme such as http, or a Uri with
     * no scheme, is not handled.
     */
    private static final Set<String> SUPPORTED_SCHEMES =
            Collections.unmodifiableSet(
                    new HashSet<String>(Arrays.asList(
                            ContentResolver.SCHEME_FILE,
                            ContentResolver.SCHEME_ANDROID_RESOURCE,
                            ContentResolver.SCHEME_CONTENT)));
    private final UriLoader.UriFetcherFactory<Data> dataFetcherFactory;

    public UriLoader(UriLoader.UriFetcherFactory<Data> dataFetcherFactory) {
        this.dataFetcherFactory = dataFetcherFactory;
    }

    @Override
    public ModelLoader.LoadData<Data> buildLoadData(Uri uri, int width, int height,
                                                    Options options) {
        // Width, height and options do not affect the result; each call builds a new key wrapping
        // the Uri and a fresh fetcher from the factory.
        return new ModelLoader.LoadData<>(new ObjectKey(uri), dataFetcherFactory.buildDataFetcher(uri));
    }

    @Override
    public boolean handles(Uri uri) {
        return SUPPORTED_SCHEMES.contains(uri.getScheme());
    }
    /**
     * Decides which data type a UriLoader produces; called once per buildLoadData with the
     * requested Uri.
     */
    public interface UriFetcherFactory<Data> {
        DataFetcher<Data> buildDataFetcher(Uri uri);
    }
    public static final class AssetFileDescriptorFactory
            implements ModelLoaderFactory<Uri, AssetFileDescriptor>,
            UriLoader.UriFetcherFactory<AssetFileDescriptor> {
        private final ContentResolver contentResolver;

        public AssetFileDescriptorFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public DataFetcher<AssetFileDescriptor> buildDataFetcher(Uri uri) {
            return new AssetFileDescriptorLocalUriFetcher(contentResolver, uri);
        }

        @Override
        public ModelLoader<Uri, AssetFileDescriptor> build(
                ModelLoaderRegistry multiFactory) {
            // Passes itself as the fetcher factory, so each loader built here opens asset file
            // descriptors through this factory's ContentResolver; the registry argument is not
            // consulted.
            return new UriLoader<>(this);
        }
    }
    @SuppressWarnings("WeakerAccess") // Public API
    public static class ParcelFileDescriptorFactory
            implements ModelLoaderFactory<Uri, ParcelFileDescriptor>,
            UriLoader.UriFetcherFactory<ParcelFileDescriptor> {
        private final ContentResolver contentResolver;

        public ParcelFileDescriptorFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public DataFetcher<ParcelFileDescriptor> buildDataFetcher(Uri uri) {
            // Same loader shape as the other factories, with only the fetcher type changed to
            // produce a ParcelFileDescriptor.
            return new FileDescriptorLocalUriFetcher(contentResolver, uri);
        }

        @Override
        public ModelLoader<Uri, ParcelFileDescriptor> build(
                ModelLoaderRegistry multiFactory) {
            return new UriLoader<>(this);
        }
    }
    public static class InputStreamFactory implements ModelLoaderFactory<Uri, InputStream>,
            UriLoader.UriFetcherFactory<InputStream> {
        private final ContentResolver contentResolver;

        public InputStreamFactory(ContentResolver contentResolver) {
            this.contentResolver = contentResolver;
        }

        @Override
        public DataFetcher<InputStream> buildDataFetcher(Uri uri) {
            return new StreamLocalUriFetcher(contentResolver, uri);
        }

        @Override
        public ModelLoader<Uri, InputStream> build(
                ModelLoaderRegistry multiFactory) {
            return new UriLoader<>(this);
        }
    }
}
