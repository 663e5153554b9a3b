/*
 * Lazily creates one shared holder for an Android Context; code stores the context with setContext
 * and reads it later through getInstance, which returns the same object each call.
 */
package app.media;

import android.content.Context;

public class AppContextHolder {

    private static AppContextHolder instance = null;
    private Context context;

    public static AppContextHolder getInstance()
    {
        if(instance == null)
        {
            instance = new AppContextHolder();
        }
        return instance;
    }

    protected AppContextHolder()
    {
        // prevent that user can create static instance.
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context context) {
        this.context = context;
    }
}
