// Stand-in for CameraX's androidx.camera.core.impl.OptionsBundle: options in insertion order, one
// value and one priority each.
package androidx.camera.core.impl;

import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

public class OptionsBundle implements Config {
    /**
     * Each option holds one value and one priority here, in insertion order. CameraX's
     * OptionsBundle keeps one value per priority for the same option and orders options by id.
     */
    protected final Map<Option<?>, Object> values = new LinkedHashMap<>();
    protected final Map<Option<?>, OptionPriority> priorities = new LinkedHashMap<>();

    OptionsBundle() {}

    /** A read-only copy of the given config. */
    public static OptionsBundle from(Config config) {
        OptionsBundle bundle = new OptionsBundle();
        for (Option<?> opt : config.listOptions()) {
            bundle.values.put(opt, config.retrieveOption(opt));
            bundle.priorities.put(opt, config.getOptionPriority(opt));
        }
        return bundle;
    }

    @Override
    public boolean containsOption(Option<?> id) {
        return values.containsKey(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <ValueT> ValueT retrieveOption(Option<ValueT> id) {
        if (!values.containsKey(id)) {
            throw new IllegalArgumentException("Option does not exist: " + id);
        }
        return (ValueT) values.get(id);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <ValueT> ValueT retrieveOption(Option<ValueT> id, ValueT valueIfMissing) {
        return values.containsKey(id) ? (ValueT) values.get(id) : valueIfMissing;
    }

    @Override
    public <ValueT> ValueT retrieveOptionWithPriority(Option<ValueT> id, OptionPriority priority) {
        // This only succeeds when the option's single stored priority matches. CameraX looks the
        // priority up among all the priorities it holds for the option.
        if (priorities.get(id) != priority) {
            throw new IllegalArgumentException("Option does not exist: " + id + " with priority=" + priority);
        }
        return retrieveOption(id);
    }

    @Override
    public void findOptions(String idSearchString, OptionMatcher matcher) {
        for (Option<?> opt : new LinkedHashSet<>(values.keySet())) {
            if (opt.getId().startsWith(idSearchString) && !matcher.onOptionMatched(opt)) {
                break;
            }
        }
    }

    @Override
    public Set<Option<?>> listOptions() {
        return Collections.unmodifiableSet(new LinkedHashSet<>(values.keySet()));
    }

    @Override
    public OptionPriority getOptionPriority(Option<?> opt) {
        if (!priorities.containsKey(opt)) {
            throw new IllegalArgumentException("Option does not exist: " + opt);
        }
        return priorities.get(opt);
    }

    @Override
    public Set<OptionPriority> getPriorities(Option<?> option) {
        OptionPriority priority = priorities.get(option);
        return priority == null ? Collections.emptySet() : EnumSet.of(priority);
    }
}
