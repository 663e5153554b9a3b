package app.media;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

/**
 * The app's in-process notification facility. An observer registers a BroadcastReceiver for a
 * notification name under an owner; a post calls each receiver of that name with an Intent whose
 * action is the name and whose "USER_DATA" extra is the posted Hashtable, handed over as the same
 * object (never serialized, so the values need not be serializable). Receivers run on the main
 * thread: at once when posted there, else through the main looper. Nothing leaves the process.
 */
public class BroadcastHelper {

    /** The extra that carries the posted Hashtable. */
    public static final String USER_DATA = "USER_DATA";

    private static final class Observer {
        final Object owner;
        final Context context;
        final String name;
        final BroadcastReceiver receiver;

        Observer(Object owner, Context context, String name, BroadcastReceiver receiver) {
            this.owner = owner;
            this.context = context;
            this.name = name;
            this.receiver = receiver;
        }
    }

    private static final List<Observer> OBSERVERS = new ArrayList<>();

    protected BroadcastHelper() {
    }

    // --- registration

    public static void registerObserver(Object owner, Context context, String name, BroadcastReceiver receiver) {
        if (name == null || receiver == null) return;
        synchronized (OBSERVERS) {
            OBSERVERS.add(new Observer(owner, context, name, receiver));
        }
    }

    public static void register(Object owner, Context context, String name, BroadcastReceiver receiver) {
        registerObserver(owner, context, name, receiver);
    }

    public static void addObserver(Object owner, Context context, String name, BroadcastReceiver receiver) {
        registerObserver(owner, context, name, receiver);
    }

    /** Removes every receiver registered under owner. */
    public static void unregisterObserver(Object owner, Context context) {
        synchronized (OBSERVERS) {
            OBSERVERS.removeIf(o -> o.owner == owner);
        }
    }

    public static void unregister(Object owner, Context context) {
        unregisterObserver(owner, context);
    }

    public static void removeObservers(Object owner, Context context) {
        unregisterObserver(owner, context);
    }

    /** Removes one receiver, whoever registered it. */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        synchronized (OBSERVERS) {
            OBSERVERS.removeIf(o -> o.receiver == receiver);
        }
    }

    // --- posting

    public static void sendBroadcast(Context context, String name) {
        sendBroadcastWithData(context, name, null);
    }

    public static void sendBroadcastWithData(Context context, String name, Hashtable<String, Object> data) {
        final List<Observer> targets = new ArrayList<>();
        synchronized (OBSERVERS) {
            for (Observer o : OBSERVERS) if (o.name.equals(name)) targets.add(o);
        }
        if (targets.isEmpty()) return;
        final Intent intent = new Intent(name);
        if (data != null) intent.putExtra(USER_DATA, data);
        Runnable dispatch = () -> {
            for (Observer o : targets) {
                boolean live;
                synchronized (OBSERVERS) {
                    live = OBSERVERS.contains(o); // an earlier receiver may have removed it
                }
                if (live) o.receiver.onReceive(o.context != null ? o.context : context, intent);
            }
        };
        if (Looper.myLooper() == Looper.getMainLooper()) {
            dispatch.run();
        } else {
            new Handler(Looper.getMainLooper()).post(dispatch);
        }
    }

    public static void post(Context context, String name, Hashtable<String, Object> data) {
        sendBroadcastWithData(context, name, data);
    }

    public static void postNotification(Context context, String name, Hashtable<String, Object> data) {
        sendBroadcastWithData(context, name, data);
    }
}
