package weldatia;

import android.hardware.camera2.CaptureRequest;

import androidx.camera.core.ExtendableBuilder;

import java.util.Set;

import s.e2_2;
import s.f2_2;
import s.t0_2;
import s.u1_2;
import s.v1_2;
import s.z1_2;

/**
 * Options set through Camera2 {@link CaptureRequest} keys, readable as a config.
 */
public class CaptureRequestOptions implements f2_2 {

    private final t0_2 config;

    public CaptureRequestOptions(t0_2 config) {
        this.config = config;
    }

    // Config reads are delegated through the shared helpers to the wrapped config.
    @Override
    public Set F(t0_2.a_2 option) {
        return e2_2.d(this, option);
    }

    @Override
    public Object a(t0_2.a_2 option) {
        return e2_2.f(this, option);
    }

    @Override
    public boolean b(t0_2.a_2 option) {
        return e2_2.a(this, option);
    }

    @Override
    public Set c() {
        return e2_2.e(this);
    }

    @Override
    public t0_2.c_2 d(t0_2.a_2 option) {
        return e2_2.c(this, option);
    }

    @Override
    public Object e(t0_2.a_2 option, Object defaultValue) {
        return e2_2.g(this, option, defaultValue);
    }

    @Override
    public Object g(t0_2.a_2 option, t0_2.c_2 priority) {
        return e2_2.h(this, option, priority);
    }

    @Override
    public void i(String idStem, t0_2.b_2 matcher) {
        e2_2.b(this, idStem, matcher);
    }

    @Override
    public t0_2 p() {
        return config;
    }

    /**
     * Builds a {@link CaptureRequestOptions}.
     */
    public static final class Builder implements ExtendableBuilder<CaptureRequestOptions> {
        /**
         * Setters, from() and c() all write this one mutable config, which build() then wraps.
         */
        private final v1_2 mutableOptions = v1_2.M();

        /**
         * Creates a builder holding the capture request options of an existing config.
         */
        public static CaptureRequestOptions.Builder from(t0_2 config) {
            // The copy goes through builder.c(), the same mutable config that
            // setCaptureRequestOption writes. Copied and newly set options therefore meet in one
            // build().
            CaptureRequestOptions.Builder builder = new CaptureRequestOptions.Builder();
            config.i("camera2.captureRequest.option.", optConfig -> {
                t0_2.c_2 priority = config.d(optConfig);
                builder.c().t(optConfig, priority, config.a(optConfig));
                return true;
            });

            return builder;
        }

        /**
         * Sets an option using a {@link CaptureRequest} key.
         */
        public <ValueT> CaptureRequestOptions.Builder setCaptureRequestOption(
                CaptureRequest.Key<ValueT> key, ValueT value) {
            t0_2.a_2 optKey = l.a_2.I(key);
            mutableOptions.G(optKey, value);
            return this;
        }

        /**
         * Builds a {@link CaptureRequestOptions}.
         */
        public CaptureRequestOptions build() {
            // build() may be called more than once, since nothing here clears or locks
            // mutableOptions.
            return new CaptureRequestOptions(z1_2.K(mutableOptions));
        }

        /**
         * Returns the live mutable options, not a copy, so writes made through it reach build().
         */
        @Override
        public u1_2 c() {
            return mutableOptions;
        }
    }
}
