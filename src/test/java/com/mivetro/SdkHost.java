package com.mivetro;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.mivetro.profiling.Profiling;
import com.mivetro.profiling.net.ProfilingOrderId;
import com.mivetro.profiling.utilities.AdvertiseId;
import com.mivetro.utilities.ActivityFactory;
import com.mivetro.utilities.Configuration;
import com.mivetro.utilities.analytics.EventSender;
import com.mivetro.utilities.resources.CacheManager;
import com.mivetro.utilities.resources.FileSavedValidator;
import com.mivetro.utilities.resources.ReserveManager;
import com.mivetro.utilities.resources.ResourceManager;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import adserver.AdServer;

/**
 * A host app for the SDK under Robolectric: a fresh SDK (its singletons stopped and dropped), a resumed host
 * activity, the stand-in ad server it is pointed at, and a listener that records every callback.
 */
public class SdkHost {

    public final AdServer server;
    public final Activity activity;
    /**
     * Callback names in arrival order; a failure carries its AdError, "didFailToLoadVideo NoFill".
     */
    public final List<String> callbacks = Collections.synchronizedList(new ArrayList<String>());
    public boolean callbacksOnMainThread = true;

    public SdkHost() throws Exception {
        this(new AdServer(0));
    }

    public SdkHost(AdServer server) throws Exception {
        for (Class<?> type : new Class<?>[]{MiveTro.class, Configuration.class, ActivityFactory.class, ResourceManager.class,
                FileSavedValidator.class, CacheManager.class, ReserveManager.class, EventSender.class, Profiling.class,
                ProfilingOrderId.class, AdvertiseId.class})
            for (Field field : type.getDeclaredFields())
                if (Modifier.isStatic(field.getModifiers()) && field.getType() == type) {
                    field.setAccessible(true);
                    stopThreads(field.get(null), Collections.newSetFromMap(new IdentityHashMap<>()));
                    field.set(null, null);
                }
        Field initialized = MiveTro.class.getDeclaredField("gInitialized");
        initialized.setAccessible(true);
        initialized.set(null, false);

        MiveTro.setLogEnable(false);
        this.server = server;
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        setServerURL(server.url());
        MiveTro.setListener((IMiveTroListener) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{IMiveTroListener.class}, (proxy, method, args) -> {
                    if (method.getDeclaringClass() == Object.class)
                        return method.invoke(this, args);
                    callbacksOnMainThread &= Looper.myLooper() == Looper.getMainLooper();
                    callbacks.add(method.getName() + (args.length > 1 ? " " + args[1] : ""));
                    return null;
                }));
    }

    /**
     * Shuts down every executor the SDK's objects hold, so no retry or send of an earlier test
     * reaches into the next one through the new singletons.
     */
    private static void stopThreads(Object object, Set<Object> seen) throws IllegalAccessException {
        if (object == null || !seen.add(object))
            return;
        if (object instanceof ExecutorService)
            ((ExecutorService) object).shutdownNow();
        else if (object instanceof Map)
            for (Object value : ((Map<?, ?>) object).values())
                stopThreads(value, seen);
        else if (object instanceof Iterable)
            for (Object item : (Iterable<?>) object)
                stopThreads(item, seen);
        else if (object.getClass().getName().startsWith("com.mivetro."))
            for (Class<?> type = object.getClass(); type != null; type = type.getSuperclass())
                for (Field field : type.getDeclaredFields())
                    if (!Modifier.isStatic(field.getModifiers()) && !field.getType().isPrimitive()) {
                        field.setAccessible(true);
                        stopThreads(field.get(object), seen);
                    }
    }

    public void setServerURL(String url) {
        activity.getSharedPreferences("configuration", Context.MODE_PRIVATE).edit().putString("serverURL", url).commit();
    }

    public void initialize(String appId) {
        MiveTro.initialize(activity, appId);
    }

    /**
     * Runs the main looper until the condition holds; fails after ten seconds.
     */
    public static void await(String what, BooleanSupplier condition) {
        await(what, condition, 10000);
    }

    public static void await(String what, BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        idle();
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void awaitCallback(String name) {
        await(name, () -> callbacks.contains(name));
    }

    public void awaitInitialized() {
        await("initialization", () -> Boolean.TRUE.equals(sdkField("mInitialized")));
    }

    /**
     * A field of the SDK's shared MiveTro instance, null before there is one.
     */
    public static Object sdkField(String name) {
        try {
            Field instance = MiveTro.class.getDeclaredField("gMiveTro");
            instance.setAccessible(true);
            Field field = MiveTro.class.getDeclaredField(name);
            field.setAccessible(true);
            return instance.get(null) == null ? null : field.get(instance.get(null));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Does the host's part when the SDK starts an activity: takes the intent and builds the
     * activity from it, as Android would, up to resumed. It is not laid out: Robolectric's legacy
     * graphics can't decode an ImageView's file URI.
     */
    public <T extends Activity> T open(Class<T> type) {
        List<Intent> seen = new ArrayList<>();
        await(type.getSimpleName() + " started", () -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null)
                seen.add(intent);
            return !seen.isEmpty() && type.getName().equals(seen.get(seen.size() - 1).getComponent().getClassName());
        });
        T opened = Robolectric.buildActivity(type, seen.get(seen.size() - 1)).create().start().resume().get();
        idle();
        return opened;
    }

    /**
     * The next URL the SDK opened with ACTION_VIEW.
     */
    public String awaitViewIntent() {
        List<String> seen = new ArrayList<>();
        await("ACTION_VIEW intent", () -> {
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null && Intent.ACTION_VIEW.equals(intent.getAction()))
                seen.add(intent.getDataString());
            return !seen.isEmpty();
        });
        return seen.get(0);
    }
}
