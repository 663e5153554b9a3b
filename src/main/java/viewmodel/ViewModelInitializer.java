/*
 * Pairs a ViewModel class with the function object that creates it from CreationExtras.
 * InitializerViewModelFactory matches the stored class against a requested class and then calls
 * that function.
 */
package viewmodel;

import androidx.lifecycle.ViewModel;

import m4.l_2;

/**
 * Stores an initializer for a given [clazz] used to create a [ViewModel].
 */

public final class ViewModelInitializer<T extends ViewModel> {
    private final Class<T> viewModelClass;
    private final l_2<CreationExtras, T> initializer;

    /**
     * The cast through the raw type lets a function that accepts any supertype of CreationExtras,
     * and returns any subtype of T, be stored under the exact types. This works because the
     * function is only called with CreationExtras.
     */
    @SuppressWarnings("unchecked")
    public ViewModelInitializer(Class<T> clazz, l_2<? super CreationExtras, ? extends T> initializer) {
        this.viewModelClass = clazz;
        this.initializer = (l_2<CreationExtras, T>) (l_2) initializer;
    }

    public final Class<T> getViewModelClass() {
        return this.viewModelClass;
    }

    public final l_2<CreationExtras, T> getInitializer() {
        return this.initializer;
    }
}
