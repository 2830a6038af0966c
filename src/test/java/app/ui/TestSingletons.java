/*
 * Rebuilds app singletons between Robolectric tests by reflection. reset scans the listed classes
 * for static SingletonHolder fields. In each holder it stores a new instance, which create builds
 * from a one-argument constructor.
 */
package app.ui;

import android.content.Context;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Robolectric gives each test a new Application, but SingletonHolder values are static and
 * outlive it: this puts a fresh instance, built for the current context, into each holder.
 */
public final class TestSingletons {

    /**
     * The classes are named as strings, so any class absent from a build is skipped instead of
     * failing compilation.
     */
    private static final String[] CLASSES = {"app.ui.data.GtfsDatabase", "app.ui.data.FavoritesStore",
            "app.ui.data.LocationHolder", "app.ui.data.ActiveTrip", "app.ui.data.ConfigCache"};

    @SuppressWarnings("unchecked")
    public static void reset(Context context) {
        for (String name : CLASSES) {
            try {
                Class<?> type = Class.forName(name);
                // The set compares by identity, so a holder reachable through two static fields is
                // refilled only once per class.
                java.util.Set<Object> done = java.util.Collections.newSetFromMap(new java.util.IdentityHashMap<>());
                for (Field field : type.getDeclaredFields()) {
                    if (Modifier.isStatic(field.getModifiers()) && SingletonHolder.class.isAssignableFrom(field.getType())) {
                        field.setAccessible(true);
                        SingletonHolder<Object, Context> holder = (SingletonHolder<Object, Context>) field.get(null);
                        // Sets value directly, whatever the holder held before.
                        if (done.add(holder)) holder.value = create(type, context);
                    }
                }
            } catch (ClassNotFoundException absent) {
                // not part of this build
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(name, e);
            }
        }
    }

    private static Object create(Class<?> type, Context context) throws ReflectiveOperationException {
        for (Constructor<?> constructor : type.getDeclaredConstructors()) {
            Class<?>[] params = constructor.getParameterTypes();
            // Matches a parameter type the context can be passed as, so a (Context) constructor
            // accepts an Application. The first match wins.
            if (params.length == 1 && params[0].isAssignableFrom(context.getClass())) {
                constructor.setAccessible(true);
                return constructor.newInstance(context);
            }
        }
        // Reached only when no single-argument constructor fits; reset wraps the error in an
        // IllegalStateException naming the class.
        throw new NoSuchMethodException(type.getName() + "(Context)");
    }
}
