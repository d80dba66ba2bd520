package com.telderen.lagunaziamarwianaterdiamsepioffline;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;

import com.android.internal.view.menu.ContextMenuBuilder;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowService;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;

/**
 * Plays the part of the device under Robolectric: it runs the services the app starts and binds,
 * waits for their worker threads and runs background tasks in line. Its external storage is
 * mounted, and every track decodes as three seconds long.
 */
final class Device {
    /**
     * Every app action is this package name followed by a suffix, such as "audio.action.START".
     */
    static final String PREFIX = "com.telderen.lagunaziamarwianaterdiamsepioffline.";
    /**
     * Every track decodes as 3000 ms, which the screens show as "0:03".
     */
    static final int TRACK_MILLIS = 3000;
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One controller per service class. It is built on first use and removed when the service is
     * destroyed, so the next use builds a new one.
     */
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Intents the app only binds with. Robolectric still lists them among the started intents, so
     * deliverStarts must skip them.
     */
    private final List<Intent> bindOnly = new ArrayList<>();
    /**
     * The start id passed to each service's latest onStartCommand. Only services with an entry
     * here can be destroyed by stopStoppedServices.
     */
    private final Map<Class<?>, Integer> lastStartIds = new HashMap<>();
    /**
     * Worker threads of destroyed IntentServices. The next idle round joins them before anything
     * else runs.
     */
    private final List<Thread> stoppedWorkers = new ArrayList<>();
    /**
     * Services that called stopSelf() without an id during their latest start.
     */
    private final java.util.Set<Class<?>> stoppedAtOnce = new java.util.HashSet<>();
    /**
     * Shared by all services, so every start gets a distinct id: 1, 2, 3 and so on.
     */
    private int startId;

    Device() {
        // Each test runs as a fresh process: the process-wide state of the app and the support
        // library starts empty.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        // The cache service keeps its maps in a static field, which would otherwise carry over
        // from the previous test.
        ReflectionHelpers.setStaticField(AudioCacheService.class, "cacheMaps", null);
        Audio604801_PlaylistManager.setCurrentPlaylist(null);
        Audio604805_PlaylistManager.setCurrentPlaylist(null);
        Audio604808_PlaylistManager.setCurrentPlaylist(null);
        TrackArrays.clear();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // AsyncTasks run at once on the calling thread, so no idle round waits on them.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Duration TRACK_MILLIS and no preparation delay, so a track is ready as soon as it is
        // prepared.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(TRACK_MILLIS, 0));
        bindOnly.add(new Intent(PREFIX + "audio.action.START", null, app, AudioService.class));
        bindOnly.add(new Intent(app, AudioCacheService.class));
        for (Intent intent : bindOnly) {
            // Building the service here means bindService hands back a binder from an already
            // created service.
            wireBind(intent);
        }
        // The PLAY intent is wired for binding but is not bind-only, so its starts still reach
        // onStartCommand.
        wireBind(new Intent(PREFIX + "audio.action.PLAY", null, app, AudioService.class));
    }

    /**
     * Robolectric lists bound intents among the started ones; the bind-only ones are skipped.
     */
    private boolean isBindOnly(Intent intent) {
        for (Intent bound : bindOnly) {
            if (bound.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    private void wireBind(Intent intent) {
        Service service = service(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <S extends Service> S service(Class<S> type) {
        return (S) service(type.getName());
    }

    private Service service(String className) {
        try {
            Class<? extends Service> type = Class.forName(className).asSubclass(Service.class);
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                // Created once and reused until stopStoppedServices destroys it.
                controller = Robolectric.buildService(type).create();
                services.put(type, controller);
            }
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    <A extends Activity> ActivityController<A> open(Class<A> screen, Intent intent) {
        ActivityController<A> controller = Robolectric.buildActivity(screen, intent).setup();
        idle();
        return controller;
    }

    /**
     * Runs everything that is due: main thread tasks, started services and their workers.
     */
    void idle() {
        // At most 200 rounds, because work run in one round may queue more for the next.
        for (int round = 0; round < 200; round++) {
            for (Thread worker : stoppedWorkers) {
                try {
                    // Waits up to 10 s for each worker. The list is cleared even if a worker is
                    // still running after that.
                    worker.join(10000);
                } catch (InterruptedException e) {
                    throw new IllegalStateException(e);
                }
            }
            stoppedWorkers.clear();
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                // Loopers whose threads have ended are skipped.
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            // Read before idling. Anything that was pending, or any start delivered this round,
            // forces another round.
            boolean busy = !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
            busy |= deliverStarts();
            stopStoppedServices();
            if (!busy) {
                return;
            }
        }
        throw new IllegalStateException("the app does not come to rest");
    }

    /**
     * Hands the started intents to their services' onStartCommand, and no more: their workers run
     * on by themselves. True when there were any.
     */
    boolean deliverStarts() {
        boolean any = false;
        Intent started;
        while ((started = shadowOf(app).getNextStartedService()) != null) {
            any = true;
            // A skipped intent still counts toward the return value, but it is drained and so
            // never seen twice.
            if (isBindOnly(started)) {
                continue;
            }
            // Robolectric records stopSelf() and stopSelf(startId) alike; a stop during
            // onStartCommand that leaves the last stopped start as it was is a stopSelf().
            ShadowService shadow = shadowOf(service(started.getComponent().getClassName()));
            int stoppedStart = shadow.getStopSelfId();
            // Cleared so that isStoppedBySelf below reflects only this start.
            ReflectionHelpers.setField(shadow, "selfStopped", false);
            // The id is incremented before use, so the first start anywhere gets id 1.
            services.get(classOf(started)).withIntent(started).startCommand(0, ++startId);
            lastStartIds.put(classOf(started), startId);
            if (shadow.isStoppedBySelf() && shadow.getStopSelfId() == stoppedStart) {
                stoppedAtOnce.add(classOf(started));
            }
            // Checked after each start: a service that stopped itself is destroyed before the next
            // intent, which then creates it anew.
            stopStoppedServices();
        }
        return any;
    }

    /**
     * A service that stopped itself after its latest start, and that nothing binds, is destroyed;
     * the next start creates it anew.
     */
    private void stopStoppedServices() {
        // Iterates over a copy, because entries are removed inside the loop.
        for (Class<?> type : new ArrayList<>(lastStartIds.keySet())) {
            ShadowService shadow = shadowOf(services.get(type).get());
            // Either stopSelf(id) naming the latest start, or stopSelf() during that start. A
            // bound service is never destroyed here.
            if ((stoppedAtOnce.contains(type) || shadow.getStopSelfId() == lastStartIds.get(type)) && !isBound(type)) {
                if (services.get(type).get() instanceof IntentService) {
                    // Its worker ends the job in hand once the service is gone; idle waits for it.
                    Looper worker = ReflectionHelpers.getField(services.get(type).get(), "mServiceLooper");
                    // The thread is taken before destroy, which quits the looper.
                    stoppedWorkers.add(worker.getThread());
                }
                services.remove(type).destroy();
                lastStartIds.remove(type);
                stoppedAtOnce.remove(type);
            }
        }
    }

    private boolean isBound(Class<?> type) {
        // The two classes the constructor wires for binding; they stay alive for the whole test.
        return type == AudioService.class || type == AudioCacheService.class;
    }

    private static Class<?> classOf(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * The context menu that a long press on a screen's row opens.
     */
    static ContextMenuBuilder contextMenu(Activity screen, int position) {
        // The row must already be laid out, or findViewHolderForAdapterPosition returns null and
        // this throws.
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        ((RecyclerView) screen.findViewById(R.id.recycler)).findViewHolderForAdapterPosition(position).itemView
                .createContextMenu(menu);
        return menu;
    }

    /**
     * Long-presses a screen's row and chooses the item with that title.
     */
    void choose(Activity screen, int position, String title) {
        ContextMenuBuilder menu = contextMenu(screen, position);
        for (int i = 0; i < menu.size(); i++) {
            // Takes the first item whose title matches exactly.
            if (menu.getItem(i).getTitle().toString().equals(title)) {
                screen.onContextItemSelected(menu.getItem(i));
                idle();
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    /**
     * Collects the app's local broadcasts with these actions.
     */
    List<Intent> record(String... actions) {
        final List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        for (String action : actions) {
            filter.addAction(action);
        }
        // An intent that carries categories matches only a filter holding all of them, so
        // broadcasts with CATEGORY_DEFAULT need this.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The returned list fills as broadcasts arrive. The receiver is never
                // unregistered.
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /**
     * Lets time pass on the main thread, as for playback, then runs what follows.
     */
    void advance(long millis) {
        // Moves the main looper's clock forward, running the tasks that come due along the way;
        // idle then runs the services and workers.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(millis));
        idle();
    }
}
