package app.model;

import androidx.annotation.NonNull;
import app.util.Preconditions;
import com.bumptech.glide.Registry;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import options.Options;

/**
 * Holds loader factories in registration order. Every lookup walks the entries in list order, so
 * loaders from earlier entries come first in the result.
 */
public class ModelLoaderRegistry {
    private static final MultiModelLoaderFactory DEFAULT_FACTORY = new MultiModelLoaderFactory();
    private static final ModelLoader<Object, Object> EMPTY_LOADER = new EmptyModelLoader();

    private final List<ModelLoaderEntry<?, ?>> entries = new ArrayList<>();
    /**
     * Entries whose factory is building right now. A factory that calls back into this registry
     * skips them, which stops a chain from building itself again without end. Each entry is
     * removed once its build returns, and the whole set is cleared if any build throws.
     */
    private final Set<ModelLoaderEntry<?, ?>> alreadyUsedEntries = new HashSet<>();
    private final androidx.core.util.Pools.Pool<List<Throwable>> throwableListPool;
    private final MultiModelLoaderFactory multiModelLoaderFactory;

    public ModelLoaderRegistry(
            @NonNull androidx.core.util.Pools.Pool<List<Throwable>> throwableListPool) {
        this(throwableListPool, DEFAULT_FACTORY);
    }

    ModelLoaderRegistry(
            @NonNull androidx.core.util.Pools.Pool<List<Throwable>> throwableListPool,
            @NonNull MultiModelLoaderFactory multiModelLoaderFactory) {
        this.throwableListPool = throwableListPool;
        this.multiModelLoaderFactory = multiModelLoaderFactory;
    }

    @NonNull
    private <Model, Data> ModelLoader<Model, Data> build(
            @NonNull ModelLoaderEntry<?, ?> entry) {
        // The factory gets this registry so it can look up loaders for its own data type. That is
        // where recursive calls come from.
        return Preconditions.checkNotNull((ModelLoader<Model, Data>) entry.factory.build(this));
    }

    private <A, B> void add(
            @NonNull Class<A> modelClass,
            @NonNull Class<B> dataClass,
            @NonNull ModelLoaderFactory<? extends A, ? extends B> factory,
            boolean append) {
        ModelLoaderEntry<A, B> entry = new ModelLoaderEntry<>(modelClass, dataClass, factory);
        // With append the entry goes last. Without it the entry goes to index 0 and comes before
        // every earlier entry.
        entries.add(append ? entries.size() : 0, entry);
    }

    @NonNull
    private static <Model, Data> ModelLoader<Model, Data> emptyModelLoader() {
        // One shared instance serves every type pair. It handles no model and builds null load
        // data.
        return (ModelLoader<Model, Data>) EMPTY_LOADER;
    }

    synchronized <Model, Data> void append(
            Class<Model> modelClass,
            Class<Data> resourceClass,
            ModelLoaderFactory<? extends Model, ? extends Data> factory) {
        add(modelClass, resourceClass, factory, true /*append*/);
    }
    /**
     * Returns a loader for every entry whose model class accepts modelClass, in registration
     * order. Unlike build, an empty result is returned rather than thrown.
     */
    synchronized <T> List<ModelLoader<T, ?>> getModelLoaders(Class<T> modelClass) {
        try {
            List<ModelLoader<T, ?>> modelLoaders = new ArrayList<>();
            for (ModelLoaderEntry<?, ?> entry : entries) {
                // Avoid stack overflow recursively creating model loaders by only creating loaders in
                // recursive requests if they haven't been created earlier in the chain. For example:
                // A ModelLoader<Uri, File> may decode a Uri as a File before decoding that File into an
                // InputStream.
                //
                // If we've already used this entry and are currently creating a ModelLoader below, we
                // must be trying to create a ModelLoader recursively. We know there must be an earlier
                // ModelLoader in the current chain that can handle this model or we would already have
                // thrown. It should be safe to skip this loader here.
                if (alreadyUsedEntries.contains(entry)) {
                    continue;
                }

                if (entry.handles(modelClass)) {
                    // Mark the entry before building so that a recursive lookup from inside the
                    // factory skips it.
                    alreadyUsedEntries.add(entry);
                    @SuppressWarnings("unchecked")
                    ModelLoader<T, Object> loader = (ModelLoader<T, Object>) build(entry);
                    modelLoaders.add(loader);
                    alreadyUsedEntries.remove(entry);
                }
            }
            return modelLoaders;
        } catch (Throwable t) {
            // Clear the whole set rather than one entry. Every entry marked along the failing
            // chain skipped its remove, and any one left behind would be skipped by all later
            // lookups.
            alreadyUsedEntries.clear();
            throw t;
        }
    }
    @NonNull
    public synchronized <Model, Data> ModelLoader<Model, Data> build(
            @NonNull Class<Model> modelClass, @NonNull Class<Data> dataClass) {
        try {
            List<ModelLoader<Model, Data>> loaders = new ArrayList<>();
            boolean ignoredAnyEntries = false;
            for (ModelLoaderEntry<?, ?> entry : entries) {
                // Avoid stack overflow recursively creating model loaders by only creating loaders in
                // recursive requests if they haven't been created earlier in the chain. For example:
                // A ModelLoader<Uri, File> may decode a Uri as a File before decoding that File into an
                // InputStream.
                //
                // If we've already used this entry and are currently creating a ModelLoader below, we
                // must be trying to create a ModelLoader recursively. We know there must be an earlier
                // ModelLoader in the current chain that can handle this model or we would already have
                // thrown. It should be safe to skip this loader here.
                if (alreadyUsedEntries.contains(entry)) {
                    // Remembers that something was skipped. An empty result then means a recursive
                    // call, not an unsupported type.
                    ignoredAnyEntries = true;
                    continue;
                }

                if (entry.handles(modelClass, dataClass)) {
                    alreadyUsedEntries.add(entry);
                    @SuppressWarnings("unchecked")
                    ModelLoader<Model, Data> loader = (ModelLoader<Model, Data>) build(entry);
                    loaders.add(loader);
                    alreadyUsedEntries.remove(entry);
                }
            }


            // Several matches are combined into one loader that uses the pool. No match while
            // entries were skipped gives the empty loader, so the outer chain can still finish. No
            // match otherwise throws.
            if (loaders.size() > 1) {
                return multiModelLoaderFactory.build(loaders, throwableListPool);
            } else if (loaders.size() == 1) {
                return loaders.get(0);
            } else if (ignoredAnyEntries) {
                return emptyModelLoader();
            } else {
                throw new Registry.NoModelLoaderAvailableException(modelClass, dataClass);
            }
        } catch (Throwable t) {
            alreadyUsedEntries.clear();
            throw t;
        }
    }
    /**
     * Distinct data classes for the model, in order of first registration. For example, entries
     * (Uri, InputStream), (Uri, File), (Uri, InputStream) give [InputStream, File].
     */
    synchronized List<Class<?>> getDataClasses(Class<?> modelClass) {
        List<Class<?>> result = new ArrayList<>();
        for (ModelLoaderEntry<?, ?> entry : entries) {
            if (!result.contains(entry.dataClass) && entry.handles(modelClass)) {
                result.add(entry.dataClass);
            }
        }
        return result;
    }
    private static class EmptyModelLoader implements ModelLoader<Object, Object> {
        @Override
        public ModelLoader.LoadData<Object> buildLoadData(@NonNull Object requestedObject, int width, int height,
                                                          @NonNull Options options) {
            return null;
        }

        @Override
        public boolean handles(@NonNull Object requestedObject) {
            return false;
        }
    }
    @SuppressWarnings({"rawtypes", "unchecked"})
    static class MultiModelLoaderFactory {
        public <A, B> MultiModelLoader<A, B> build(
                List<ModelLoader<A, B>> modelLoaders,
                androidx.core.util.Pools.Pool<List<Throwable>> throwableListPool) {
            return new MultiModelLoader<>(modelLoaders, throwableListPool);
        }
    }
    private static class ModelLoaderEntry<Model, Data> {
        private final Class<Model> modelClass;
        final Class<Data> dataClass;
        final ModelLoaderFactory<? extends Model, ? extends Data> factory;

        public ModelLoaderEntry(
                @NonNull Class<Model> modelClass,
                @NonNull Class<Data> dataClass,
                @NonNull ModelLoaderFactory<? extends Model, ? extends Data> factory) {
            this.modelClass = modelClass;
            this.dataClass = dataClass;
            this.factory = factory;
        }

        /**
         * Matches subtypes too, so an entry registered for CharSequence handles String.
         */
        public boolean handles(@NonNull Class<?> modelClass) {
            return this.modelClass.isAssignableFrom(modelClass);
        }

        public boolean handles(@NonNull Class<?> modelClass, @NonNull Class<?> dataClass) {
            return handles(modelClass) && this.dataClass.isAssignableFrom(dataClass);
        }
    }
}
