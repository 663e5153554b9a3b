/*
 * A pipeline over Resource<T> that supplies the Filter to apply for given Options.
 */
package options;

import resource.Resource;

public interface Transformation<T> extends Pipeline<Resource<T>> {

    Filter getTransformation(Options options);
}
