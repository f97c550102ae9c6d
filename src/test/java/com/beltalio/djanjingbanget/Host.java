package com.beltalio.djanjingbanget;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * The host's part that Robolectric leaves out. Under Robolectric startService only records the
 * intent; run() delivers each recorded intent to one instance per service class (onStartCommand),
 * lets IntentService workers and AsyncTasks do their work, delivers what they posted to the main
 * looper, and repeats until nothing new was started. bind() hands a service's binder to
 * bindService callers; an intent without action to such a service is then taken as a
 * bindService call (which Robolectric records as started too) and only creates the service.
 */
@SuppressWarnings("deprecation")
public class Host {

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new LinkedHashMap<>();
    private final Map<Class<?>, Integer> startIds = new HashMap<>();
    private final Set<Class<?>> binders = new HashSet<>();
    private final PausedExecutorService background = new PausedExecutorService();

    public Host() {
        // AsyncTasks wait for run() instead of racing on pool threads
        ShadowPausedAsyncTask.overrideExecutor(this.background);
    }

    /** The running instance of cls, created (onCreate) when there is none. */
    public <T extends Service> T service(Class<T> cls) {
        ServiceController<? extends Service> controller = this.services.get(cls);

        if (controller == null) {
            controller = Robolectric.buildService(cls).create();
            this.services.put(cls, controller);

            // Its intents queue on the worker until run() idles it
            if (controller.get() instanceof IntentService) {
                shadowOf(worker(controller.get())).pause();
            }
        }

        return cls.cast(controller.get());
    }

    /** Makes bindService(cls) connect to this instance's binder, as Android would. */
    public <T extends Service> T bind(Class<T> cls) {
        T service = service(cls);
        Intent intent = new Intent(this.app, cls);

        shadowOf(this.app).setComponentNameAndServiceForBindService(
            intent.getComponent(),
            service.onBind(intent)
        );
        this.binders.add(cls);

        return service;
    }

    /** Runs until the started services, their workers, AsyncTasks and the main looper are idle. */
    public void run() {
        boolean busy = true;

        while (busy) {
            Intent intent;

            busy = false;

            while ((intent = shadowOf(this.app).getNextStartedService()) != null) {
                Class<? extends Service> cls = serviceClass(intent);

                // Robolectric records bindService's intent among the started ones too
                if (intent.getAction() == null && this.binders.contains(cls)) {
                    continue;
                }
                int startId = this.startIds.merge(cls, 1, Integer::sum);

                service(cls).onStartCommand(intent, 0, startId);
                busy = true;
            }

            for (ServiceController<? extends Service> controller : this.services.values()) {
                if (controller.get() instanceof IntentService) {
                    shadowOf(worker(controller.get())).idle();
                }
            }

            busy |= this.background.runAll() > 0;
            busy |= !shadowOf(Looper.getMainLooper()).isIdle();
            shadowOf(Looper.getMainLooper()).idle();
        }

        // Android destroys a service that stopped itself after its last start
        for (Class<?> cls : new ArrayList<>(this.services.keySet())) {
            Service service = this.services.get(cls).get();

            if (shadowOf(service).isStoppedBySelf()
                    && shadowOf(service).getStopSelfId() == this.startIds.getOrDefault(cls, 0)) {
                destroy(cls);
            }
        }
    }

    public void destroy(Class<?> cls) {
        ServiceController<? extends Service> controller = this.services.remove(cls);

        this.startIds.remove(cls);

        if (controller != null) {
            controller.destroy();
        }
    }

    public void destroyAll() {
        for (Class<?> cls : new ArrayList<>(this.services.keySet())) {
            destroy(cls);
        }
    }

    private static Looper worker(Service service) {
        return ReflectionHelpers.getField(service, "mServiceLooper");
    }

    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        }
        catch (ClassNotFoundException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
