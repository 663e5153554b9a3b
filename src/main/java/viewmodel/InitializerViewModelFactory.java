/*
 * Creates ViewModels from a fixed set of ViewModelInitializer entries. For a requested class, it
 * runs the initializer function of each entry that passes the i_2.a test with extras. If no
 * ViewModel results, it throws IllegalArgumentException.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.j0_2;
import androidx.lifecycle.k0_2;

import n4.i_2;

public final class InitializerViewModelFactory implements j0_2.b_2 {
    private final ViewModelInitializer<?>[] initializers;

    public InitializerViewModelFactory(ViewModelInitializer<?>... initializers) {
        this.initializers = initializers;
    }

    /**
     * The loop does not stop at the first match, so a later matching entry overrides earlier ones.
     * If a later match returns something that is not a ViewModel, the result resets to null and
     * the method throws, even when an earlier entry succeeded.
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T extends ViewModel> T b(Class<T> modelClass, CreationExtras extras) {
        ViewModel viewModel = null;
        ViewModelInitializer<?>[] allInitializers = this.initializers;
        int count = allInitializers.length;

        for (int i = 0; i < count; ++i) {
            ViewModelInitializer<?> initializer = allInitializers[i];
            if (i_2.a(initializer.getViewModelClass(), modelClass)) {
                Object created = initializer.getInitializer().h(extras);
                if (created instanceof ViewModel) {
                    viewModel = (ViewModel) created;
                } else {
                    viewModel = null;
                }
            }
        }
        if (viewModel == null) {
            throw new IllegalArgumentException("No initializer set for given class " + modelClass.getName());
        } else {
            return (T) viewModel;
        }
    }

    /**
     * Without extras, the call is passed to k0_2.a along with this factory.
     */
    @Override
    public ViewModel a(Class modelClass) {
        return k0_2.a(this, modelClass);
    }
}
