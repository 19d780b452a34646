/*
 * Stands in for the Android system that starts the app's services and carries their local
 * broadcasts, so that tests and command lines can drive real service code under Robolectric.
 * start(Intent) registers a single receiver on first use, delivers the intent, and then drains
 * every service start the app itself requested. The host keeps a map of live controllers, so a
 * non-IntentService is created once and then receives every later command. IntentServices are torn
 * down after each command. Every broadcast is appended to broadcasts for tests to inspect, and
 * printed only on the command-line path. Tests call start before service or stop, and must call
 * close last so the receiver does not outlive the test.
 */
package com.belvevia.christmassonginstrumental;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The start of the app's services, with Robolectric as the Android host. It does the host's part
 * and no more: like <code>am startservice</code>, it takes commands separated by ';', each a
 * service class, an action and extras, delivers each to one live instance per service class
 * (onCreate once, then onStartCommand; an IntentService's work finishes and it stops before the
 * next command), then runs each service that the app itself starts in the same way until none is
 * left. It prints every local broadcast the app sends.
 *
 * <pre>
 * mvn -q test -Dtest=ServiceHost -Dsurefire.failIfNoSpecifiedTests=false \
 *   -Dintents="-n .AudioCacheService -a ACTION --es KEY text --ez KEY true --ei KEY @array/name --el KEY 0; ..."
 * </pre>
 */
@RunWith(RobolectricTestRunner.class)
public class ServiceHost {

    private static final String PACKAGE = "com.belvevia.christmassonginstrumental";

    /** The senders of the app's local broadcasts, and the names that they send. */
    private static final String[] BROADCAST_PREFIXES = {PACKAGE + ".AudioCache.broadcast.",
            Audio103988_PlaylistManager.getActionPrefix() + "broadcast.", PACKAGE + ".FileDownloader.broadcast.",
            PACKAGE + ".AudioCacheSaver.broadcast.", PACKAGE + ".AudioCacheLoader.broadcast.",
            PACKAGE + ".AudioCacheUpdater.broadcast."};
    /**
     * Every prefix is paired with every name in the filter, so a name listed here is caught from
     * any of the senders above.
     */
    private static final String[] BROADCAST_NAMES = {"STATUS_CHANGE", "SAVED", "CANCELLED", "ERROR", "LOADED",
            "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED", "PROGRESS", "FILE_NOT_FOUND",
            "PLAYLIST_SAVED", "PLAYLIST_NOT_LOADED", "PLAYLIST_LOADED", "PLAYLIST_EXPANDED"};

    /** Every local broadcast that the app has sent, in order. */
    final List<Intent> broadcasts = new ArrayList<Intent>();

    /**
     * Holds one controller per class that is still live; IntentServices leave it as soon as their
     * command has been handled.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> running =
            new HashMap<Class<?>, ServiceController<? extends Service>>();
    private Application application;
    private BroadcastReceiver printer;
    /**
     * False for tests, so only the command-line path prints.
     */
    private boolean print;
    /**
     * Counts across all deliveries and classes, so each onStartCommand gets a new id.
     */
    private int startId;

    @Test
    public void start() throws Exception {
        // Commands come from the intents system property. Without it, this entry point prints
        // usage and returns, so it passes silently in a normal test run.
        String commands = System.getProperty("intents");
        if (commands == null || commands.trim().isEmpty()) {
            System.out.println("usage: -Dintents=\"-n .Service -a ACTION --es|--ez|--ei|--el KEY VALUE ...; ...\"");
            return;
        }
        print = true;
        for (String command : commands.split(";")) {
            if (!command.trim().isEmpty()) {
                start(parse(command.trim()));
            }
        }
    }

    /** Delivers the intent, then every intent of the services that the app starts, until none is left. */
    void start(Intent intent) throws ClassNotFoundException {
        // The one-time setup is keyed on application, so the receiver is registered only once
        // however many commands follow.
        if (application == null) {
            application = RuntimeEnvironment.getApplication();
            // AsyncTask work runs as it is executed; its result still goes through the main looper.
            ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
            IntentFilter filter = new IntentFilter();
            for (String prefix : BROADCAST_PREFIXES) {
                for (String name : BROADCAST_NAMES) {
                    filter.addAction(prefix + name);
                }
            }
            // With the default category in the filter, broadcasts that carry it still match.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            printer = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent broadcast) {
                    broadcasts.add(broadcast);
                    if (print) {
                        System.out.println("broadcast " + broadcast.getAction() + " " + describe(broadcast.getExtras()));
                    }
                }
            };
            // Registered on the local manager only, so app-wide broadcasts never appear in
            // broadcasts.
            LocalBroadcastManager.getInstance(application).registerReceiver(printer, filter);
        }
        deliver(intent);
        runStartedServices();
    }

    /** @return the live instance of the service class, or null when none runs. */
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<? extends Service> controller = running.get(serviceClass);
        // Returns null for an IntentService once its command is done, since deliver removes it
        // right after the work.
        return (controller != null) ? serviceClass.cast(controller.get()) : null;
    }

    /** Stops the live instance of the service class, then runs what the app starts meanwhile. */
    void stop(Class<? extends Service> serviceClass) throws ClassNotFoundException {
        // Requires a live instance: for a class that is not running, remove returns null and the
        // destroy call throws NullPointerException.
        running.remove(serviceClass).destroy();
        runStartedServices();
    }

    /**
     * Destroys the services that still run and stops listening, as the end of the app's process
     * does; the broadcast manager outlives a test.
     */
    void close() {
        // Destroying each controller runs onDestroy, as the end of the app's process would.
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        running.clear();
        // printer is null when start was never called, so there is nothing to unregister.
        if (printer != null) {
            LocalBroadcastManager.getInstance(application).unregisterReceiver(printer);
        }
    }

    private void runStartedServices() throws ClassNotFoundException {
        Intent next;
        // Loops until the queue of started services is empty, so a service started while handling
        // another one is also delivered.
        while ((next = shadowOf(application).getNextStartedService()) != null) {
            deliver(next);
        }
    }

    private void deliver(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so every intent needs an explicit class,
        // which parse sets with -n.
        Class<? extends Service> serviceClass = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        if (print) {
            System.out.println("start " + serviceClass.getSimpleName() + " " + intent.getAction() + " " + describe(intent.getExtras()));
        }
        ServiceController<? extends Service> controller = running.get(serviceClass);
        List<Looper> workers = new ArrayList<Looper>();
        if (controller == null) {
            // The loopers present before onCreate are recorded, so the difference afterwards is
            // the worker looper the new service made.
            List<Looper> before = new ArrayList<Looper>(ShadowLooper.getAllLoopers());
            controller = Robolectric.buildService(serviceClass, intent).create();
            running.put(serviceClass, controller);
            workers.addAll(ShadowLooper.getAllLoopers());
            workers.removeAll(before);
        }
        // Each delivery raises startId first, so the first command of a run gets id 1.
        controller.withIntent(intent).startCommand(0, ++startId);
        if (controller.get() instanceof IntentService) {
            // The intent is handled on the worker thread that the service made; with its queue
            // empty, the service stops itself.
            for (Looper worker : workers) {
                shadowOf(worker).idle();
            }
            // Idling the main looper after the worker delivers what the work posted back, such as
            // local broadcasts, before the service is destroyed.
            shadowOf(Looper.getMainLooper()).idle();
            controller.destroy();
            running.remove(serviceClass);
        }
        // Idles again for every service, so broadcasts and AsyncTask results posted by
        // onStartCommand arrive before the call returns.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Parses "-n CLASS -a ACTION --es|--ez|--ei|--el KEY VALUE ..." as am does. */
    private Intent parse(String command) {
        Intent intent = new Intent();
        String[] words = command.split("\\s+");
        for (int i = 0; i < words.length; i++) {
            String option = words[i];
            if ("-n".equals(option)) {
                // Each option reads its values with ++i, so an option missing its value ends in
                // ArrayIndexOutOfBoundsException.
                String name = words[++i];
                intent.setClassName(PACKAGE, name.startsWith(".") ? PACKAGE + name : name);
            } else if ("-a".equals(option)) {
                intent.setAction(words[++i]);
            } else if ("--es".equals(option)) {
                intent.putExtra(words[++i], words[++i]);
            } else if ("--ez".equals(option)) {
                intent.putExtra(words[++i], Boolean.parseBoolean(words[++i]));
            } else if ("--ei".equals(option)) {
                String key = words[++i];
                String value = words[++i];
                if (value.startsWith("@")) {
                    // A resource reference such as @array/name gives that resource's id.
                    String[] typeAndName = value.substring(1).split("/");
                    // "@array/name" splits into type "array" and name "name". getIdentifier gives
                    // 0 when no such resource exists.
                    intent.putExtra(key, RuntimeEnvironment.getApplication().getResources().getIdentifier(typeAndName[1], typeAndName[0], PACKAGE));
                } else {
                    intent.putExtra(key, Integer.parseInt(value));
                }
            } else if ("--el".equals(option)) {
                intent.putExtra(words[++i], Long.parseLong(words[++i]));
            } else {
                // Any word that is not an option, such as a stray value, aborts the whole command.
                throw new IllegalArgumentException("unknown option " + option + " in: " + command);
            }
        }
        return intent;
    }

    /**
     * Writes the extras as "{key=value, key=value}", or "{}" when the bundle is null or empty; the
     * length check adds a separator only after the first pair.
     */
    private static String describe(Bundle extras) {
        StringBuilder result = new StringBuilder("{");
        if (extras != null) {
            for (String key : extras.keySet()) {
                result.append(result.length() > 1 ? ", " : "").append(key).append('=').append(extras.get(key));
            }
        }
        return result.append('}').toString();
    }
}
