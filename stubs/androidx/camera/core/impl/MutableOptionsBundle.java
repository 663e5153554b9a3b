// Stand-in for CameraX's androidx.camera.core.impl.MutableOptionsBundle: an OptionsBundle that
// options can be written to; a later write replaces the earlier one.
package androidx.camera.core.impl;

public final class MutableOptionsBundle extends OptionsBundle implements MutableConfig {

    private MutableOptionsBundle() {}

    public static MutableOptionsBundle create() {
        return new MutableOptionsBundle();
    }

    @Override
    public <ValueT> void insertOption(Option<ValueT> opt, ValueT value) {
        insertOption(opt, OptionPriority.OPTIONAL, value);
    }

    @Override
    public <ValueT> void insertOption(Option<ValueT> opt, OptionPriority priority, ValueT value) {
        values.remove(opt);
        values.put(opt, value);
        priorities.put(opt, priority);
    }
}
