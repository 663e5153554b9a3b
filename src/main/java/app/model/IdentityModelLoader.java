/*
 * Serves a model as its own data: buildLoadData pairs an ObjectKey of the model with a fetcher
 * that hands the same object straight back to the callback, so no conversion, I/O or resources are
 * involved. The factory's build returns the shared loader instance, so every factory hands out one
 * stateless loader.
 */
package app.model;

import app.cache.key.ObjectKey;
import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import options.DataSource;
import options.Options;

public class IdentityModelLoader<Model> implements ModelLoader<Model, Model> {
    /**
     * One instance serves every type parameter; the casts in getInstance work because the loader
     * keeps no state tied to its type.
     */
    private static final IdentityModelLoader<?> INSTANCE = new IdentityModelLoader<>();

    @SuppressWarnings("WeakerAccess")
    @Deprecated
    public IdentityModelLoader() {}

    @SuppressWarnings("unchecked")
    public static <T> IdentityModelLoader<T> getInstance() {
        return (IdentityModelLoader<T>) INSTANCE;
    }

    @Override
    public ModelLoader.LoadData<Model> buildLoadData(Model model, int width, int height,
                                                     Options options) {
        return new ModelLoader.LoadData<>(new ObjectKey(model), new IdentityDataFetcher<>(model));
    }

    @Override
    public boolean handles(Model model) {
        return true;
    }

    public static class IdentityModelLoaderFactory<T> implements ModelLoaderFactory<T, T> {
        private static final IdentityModelLoaderFactory<?> FACTORY = new IdentityModelLoaderFactory<>();

        @SuppressWarnings("WeakerAccess")
        @Deprecated
        public IdentityModelLoaderFactory() {}

        @SuppressWarnings("unchecked")
        public static <T> IdentityModelLoaderFactory<T> getFactory() {
            return (IdentityModelLoaderFactory<T>) FACTORY;
        }
        @Override
        public ModelLoader<T, T> build(ModelLoaderRegistry multiFactory) {
            return IdentityModelLoader.getInstance();
        }
    }

    private static class IdentityDataFetcher<Model> implements DataFetcher<Model> {
        private final Model model;

        IdentityDataFetcher(Model model) {
            this.model = model;
        }

        @Override
        public Class<Model> getDataClass() {
            // Uses the runtime class, so a subclass model reports the subclass rather than the
            // declared type parameter.
            return (Class<Model>) model.getClass();
        }

        @Override
        public void cleanup() {
            // Do nothing.
        }

        @Override
        public void cancel() {
            // Do nothing.
        }

        @Override
        public DataSource getDataSource() {
            return DataSource.LOCAL;
        }

        @Override
        public void loadData(Priority priority, DataCallback<? super Model> callback) {
            // Delivers the model synchronously on the calling thread, so cleanup and cancel have
            // nothing to undo.
            callback.onDataReady(model);
        }
    }
}
