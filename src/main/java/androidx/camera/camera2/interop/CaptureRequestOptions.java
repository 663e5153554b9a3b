package androidx.camera.camera2.interop;

import android.hardware.camera2.CaptureRequest;

import androidx.camera.camera2.impl.Camera2ImplConfig;
import androidx.camera.core.ExtendableBuilder;
import androidx.camera.core.impl.Config;
import androidx.camera.core.impl.MutableConfig;
import androidx.camera.core.impl.MutableOptionsBundle;
import androidx.camera.core.impl.OptionsBundle;
import androidx.camera.core.impl.ReadableConfig;

import java.util.Set;


/**
 * Options set through Camera2 {@link CaptureRequest} keys, readable as a config.
 */
public class CaptureRequestOptions implements ReadableConfig {

    private final Config config;

    public CaptureRequestOptions(Config config) {
        this.config = config;
    }

    // Config reads are delegated through the shared helpers to the wrapped config.
    @Override
    public Set<Config.OptionPriority> getPriorities(Config.Option<?> option) {
        return config.getPriorities(option);
    }

    @Override
    public <ValueT> ValueT retrieveOption(Config.Option<ValueT> option) {
        return config.retrieveOption(option);
    }

    @Override
    public boolean containsOption(Config.Option<?> option) {
        return config.containsOption(option);
    }

    @Override
    public Set<Config.Option<?>> listOptions() {
        return config.listOptions();
    }

    @Override
    public Config.OptionPriority getOptionPriority(Config.Option<?> option) {
        return config.getOptionPriority(option);
    }

    @Override
    public <ValueT> ValueT retrieveOption(Config.Option<ValueT> option, ValueT defaultValue) {
        return config.retrieveOption(option, defaultValue);
    }

    @Override
    public <ValueT> ValueT retrieveOptionWithPriority(Config.Option<ValueT> option, Config.OptionPriority priority) {
        return config.retrieveOptionWithPriority(option, priority);
    }

    @Override
    public void findOptions(String idStem, Config.OptionMatcher matcher) {
        config.findOptions(idStem, matcher);
    }

    @Override
    public Config getConfig() {
        return config;
    }

    /**
     * Builds a {@link CaptureRequestOptions}.
     */
    public static final class Builder implements ExtendableBuilder<CaptureRequestOptions> {
        /**
         * Setters, from() and getMutableConfig() all write this one mutable config, which build() then wraps.
         */
        private final MutableOptionsBundle mutableOptions = MutableOptionsBundle.create();

        /**
         * Creates a builder holding the capture request options of an existing config.
         */
        public static CaptureRequestOptions.Builder from(Config config) {
            // The copy goes through builder.getMutableConfig(), the same mutable config that
            // setCaptureRequestOption writes. Copied and newly set options therefore meet in one
            // build().
            CaptureRequestOptions.Builder builder = new CaptureRequestOptions.Builder();
            config.findOptions(Camera2ImplConfig.CAPTURE_REQUEST_ID_STEM, option -> {
                @SuppressWarnings("unchecked")
                Config.Option<Object> optConfig = (Config.Option<Object>) option;
                Config.OptionPriority priority = config.getOptionPriority(optConfig);
                builder.getMutableConfig().insertOption(optConfig, priority, config.retrieveOption(optConfig));
                return true;
            });

            return builder;
        }

        /**
         * Sets an option using a {@link CaptureRequest} key.
         */
        public <ValueT> CaptureRequestOptions.Builder setCaptureRequestOption(
                CaptureRequest.Key<ValueT> key, ValueT value) {
            Config.Option<Object> optKey = Camera2ImplConfig.createCaptureRequestOption(key);
            mutableOptions.insertOption(optKey, value);
            return this;
        }

        /**
         * Builds a {@link CaptureRequestOptions}.
         */
        public CaptureRequestOptions build() {
            // build() may be called more than once, since nothing here clears or locks
            // mutableOptions.
            return new CaptureRequestOptions(OptionsBundle.from(mutableOptions));
        }

        /**
         * Returns the live mutable options, not a copy, so writes made through it reach build().
         */
        @Override
        public MutableConfig getMutableConfig() {
            return mutableOptions;
        }
    }
}
