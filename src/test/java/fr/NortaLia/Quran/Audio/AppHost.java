/*
 * The constructor fixes media info and external storage, registers
 * SetRingtoneServiceTest.MediaStoreStandIn under the MediaStore authority, creates both bound
 * services and maps every bind intent to their binders. After that, settle and advance drive the
 * app. start, settle, stopFinishedServices and service share the running map, keyed by full class
 * name, which holds at most one controller per service class.
 */
package fr.NortaLia.Quran.Audio;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the part of Android for the app under Robolectric: the bound services are created and
 * handed to bindService, every started service intent reaches its service (IntentServices work
 * through their own looper), and loopers are idled until nothing is left to do.
 */
final class AppHost {
    /**
     * Simple class names: isBound matches them as the suffix of an intent's class name, and
     * stopFinishedServices as the service's simple name.
     */
    static final String[] BOUND_SERVICES = {"AudioService", "AudioCacheService"};
    /** The intents the screens bind with: none, the start action, and the play action. */
    static final String[] BIND_ACTIONS = {"", "fr.NortaLia.Quran.Audio.audio.action.START", "fr.NortaLia.Quran.Audio.audio.action.PLAY"};

    final Application app = RuntimeEnvironment.getApplication();
    private final Map<String, ServiceController<? extends Service>> running =
            new HashMap<String, ServiceController<? extends Service>>();
    /**
     * Raised before each command, so the first start id is 1.
     */
    private int startId;

    AppHost() {
        // Every data source reports a 30000 ms duration and 100 ms of preparation.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(30000, 100));
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        Robolectric.buildContentProvider(SetRingtoneServiceTest.MediaStoreStandIn.class).create(android.provider.MediaStore.AUTHORITY);
        for (String name : BOUND_SERVICES) {
            ComponentName component = new ComponentName(app, app.getPackageName() + "." + name);
            // false creates the service without calling onStartCommand.
            Service service = start(new Intent().setComponent(component), false);
            // null when the class is not found, and that service then gets no binder.
            if (service != null) {
                IBinder binder = service.onBind(new Intent().setComponent(component));
                for (String action : BIND_ACTIONS) {
                    // The empty action becomes a null action, matching a bind intent that names
                    // only the component.
                    Intent bind = new Intent(action.length() > 0 ? action : null).setComponent(component);
                    // All three bind intents get the same binder from the single onBind call.
                    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind, component, binder);
                }
            }
        }
    }

    /** The running instance of a service, or null. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        // type.getName must equal the component class name that start uses as the key.
        ServiceController<? extends Service> controller = running.get(type.getName());
        return controller != null ? (T) controller.get() : null;
    }

    private static boolean isBound(Intent intent) {
        for (String name : BOUND_SERVICES) {
            if (intent.getComponent() != null && intent.getComponent().getClassName().endsWith("." + name)) {
                return true;
            }
        }
        return false;
    }

    /** Runs queued work until the app is idle: started services, their loopers and the main looper. */
    void settle() {
        // At most 200 rounds, so settle returns even if every round finds new work.
        for (int round = 0; round < 200; round++) {
            boolean busy = false;
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                // Robolectric lists the intents of bindService among the started ones.
                if (isBound(intent) && (intent.getAction() == null || intent.getAction().equals(BIND_ACTIONS[1]))) {
                    continue;
                }
                start(intent, true);
                busy = true;
            }
            for (Map.Entry<String, ServiceController<? extends Service>> entry : running.entrySet()) {
                Service service = entry.getValue().get();
                if (service instanceof IntentService) {
                    // Reads IntentService's private mServiceLooper field by reflection so its
                    // queued intents can be run.
                    ShadowLooper looper = shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper"));
                    if (!looper.isIdle()) {
                        looper.idle();
                        busy = true;
                    }
                }
            }
            // Runs after the service loopers, so a service that called stopSelf in this round is
            // destroyed before the main looper idles.
            stopFinishedServices();
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            if (!main.isIdle()) {
                main.idle();
                busy = true;
            }
            // A round with no work at all ends settle.
            if (!busy) {
                return;
            }
        }
    }

    /** Lets time pass on the main looper in steps, settling the app after each. */
    void advance(long millis) {
        settle();
        // Time moves in 100 ms steps and rounds up: advance(250) idles three steps, 300 ms in all.
        for (long done = 0; done < millis; done += 100) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            try {
                // Background work (AsyncTasks, HTTP) runs on real threads and needs real time.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Restores the interrupt flag that sleep cleared.
                Thread.currentThread().interrupt();
            }
            settle();
        }
    }

    private Service start(Intent intent, boolean command) {
        String name = intent.getComponent() != null ? intent.getComponent().getClassName() : null;
        if (name == null) {
            return null;
        }
        ServiceController<? extends Service> controller = running.get(name);
        if (controller == null) {
            Class<? extends Service> type;
            try {
                // An unknown class drops the intent and returns null.
                type = Class.forName(name).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                return null;
            }
            // Stored under its class name, so a later intent for the same class reuses this
            // instance.
            controller = Robolectric.buildService(type, intent).create();
            running.put(name, controller);
        }
        if (command) {
            // Flags 0 and the next start id.
            controller.withIntent(intent).startCommand(0, ++startId);
        }
        return controller.get();
    }

    private void stopFinishedServices() {
        for (java.util.Iterator<ServiceController<? extends Service>> it = running.values().iterator(); it.hasNext();) {
            ServiceController<? extends Service> controller = it.next();
            Service service = controller.get();
            // Bound services are never destroyed here.
            boolean bound = false;
            for (String name : BOUND_SERVICES) {
                bound |= service.getClass().getSimpleName().equals(name);
            }
            if (!bound && shadowOf(service).isStoppedBySelf()) {
                if (service instanceof IntentService) {
                    ShadowLooper looper = shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper"));
                    if (!looper.isIdle()) {
                        // An IntentService that stopped itself but still has queued work stays
                        // until its looper is idle.
                        continue;
                    }
                }
                controller.destroy();
                // Removed from the map, so a later intent to the same class creates a fresh
                // instance.
                it.remove();
            }
        }
    }
}
