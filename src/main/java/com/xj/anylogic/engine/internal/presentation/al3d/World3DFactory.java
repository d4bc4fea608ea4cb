/*
 * Holds at most one registered factory for 3D worlds and builds worlds through it. Every static
 * method locks the class, so registration, the one-time class-loading probe and world creation
 * never overlap.
 */
package com.xj.anylogic.engine.internal.presentation.al3d;

import com.xj.anylogic.engine.internal.Messages;
import com.xj.anylogic.engine.internal.ObfuscatedString;
import com.xj.anylogic.engine.internal.Utils;

public abstract class World3DFactory{

    public static synchronized void setup(final World3DFactory impl) {
        // The first registration wins, and later calls are ignored until a failed creation clears
        // factory.
        if (factory != null) {
            return;
        }
        factory = impl;
        initialized = true;
    }

    /**
     * Loads a class by a name built from a constant array, at most once; any failure is passed to
     * Utils.processThreadDeath and still counts as done, so the load is never retried.
     */
    private static synchronized void ensureInitialized() {
        if (initialized) {
            return;
        }
        try {
            Class.forName(new ObfuscatedString(new long[] {
                    -7249963243979184212L,
                    -3104972488817307360L,
                    -5050929185692874039L,
                    6980001347171390358L,
                    2890256729897969264L,
                    -2040329226764581513L,
                    -1929624228952913293L,
                    -2772420357672769070L}).toString());
        } catch (Throwable err) { Utils.processThreadDeath(err);}
        initialized = true;
    }

    private static boolean initialized = false;

    /** Returns true if 3D engine is available. */
    public static synchronized boolean isAvailable() {
        ensureInitialized();
        return factory != null;
    }

    public abstract World3D createNewInstance(final boolean useLightEngine);

    public static synchronized World3D createWorld3D(final boolean useLightEngine) {
        ensureInitialized();
        if (factory != null) {
            try {
                return factory.createNewInstance(useLightEngine);
            } catch (Throwable ignore) { Utils.processThreadDeath(ignore); }
            // A factory whose creation throws is dropped, so isAvailable then returns false and
            // later calls fail at once.
            factory = null;
        }
        throw Utils.dropStack(new RuntimeException(Messages.World3DFactory_errorNo3DJars));
    }

    private static World3DFactory factory = null;

}
