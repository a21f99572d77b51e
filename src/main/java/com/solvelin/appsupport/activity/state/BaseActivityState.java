/*
 * Moves activity state objects into and out of Bundles and Intents, choosing per object between
 * Java serialization and Parcelable according to its getPersistenceMethod(). Each write stores the
 * chosen method as a byte under a second key, the given key plus ":serializationMethod", so the
 * matching read knows which getter to call. Reads must therefore use the same key as the write. A
 * state read back as null, or a marker that is neither known method, raises IllegalStateException.
 */
package com.solvelin.appsupport.activity.state;

import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.subclasses.SerializableSparseArray;

/**
 * This class combines all common properties of a typical Activity state
 */
public class BaseActivityState extends BaseState {

    /**
     * Appended to the caller's key, so key "state" keeps its method byte under
     * "state:serializationMethod" next to the state itself.
     */
    private static final String SERIALIZATION_METHOD_SUFFIX = ":serializationMethod";

    /////////////////////////////////////////////////////////////////////////////
    // Fields

    private static final long serialVersionUID = 5280176261355715928L;

    public int screenOrientation = 0;

    public boolean recreated = false;

    /** Request callbacks, kept as part of the activity state. */
    public final SerializableSparseArray<BaseActivity.StaticRequestCallback> requestCallbacks = new SerializableSparseArray<>(true);

    /////////////////////////////////////////////////////////////////////////////
    // Public methods

    // helper methods to differentiate usage of state objects for bundles vs intents (serialization or parcelable)

    public static void writeStateToBundle(@NonNull final BaseActivityState state, @NonNull final Bundle bundle, @NonNull String key) {
        // The marker is put into the bundle before the switch, so it stays there even when the
        // switch then throws for an unknown method.
        byte persistenceMethod = state.getPersistenceMethod();
        bundle.putByte(key + SERIALIZATION_METHOD_SUFFIX, persistenceMethod);
        switch(persistenceMethod) {
            case PERSISTENCE_METHOD_SERIALIZABLE:
                bundle.putSerializable(key, state);
                break;
            case PERSISTENCE_METHOD_PARCELABLE:
                // A state choosing PARCELABLE without implementing Parcelable is refused here,
                // before anything is put under the key itself.
                if (state instanceof Parcelable)
                    bundle.putParcelable(key, (Parcelable) state);
                else
                    throw new IllegalStateException("State object with PARCELABLE persistence-method must implement Parcelable: " + state);
                break;
            default:
                throw new IllegalStateException("Unexpected persistence method: " + persistenceMethod);
        }
    }

    @NonNull
    public static <S extends BaseActivityState> S readStateFromBundle(@NonNull final Bundle bundle, @NonNull String key) {
        // Bundle.getByte returns 0 for a missing marker, which matches neither constant, so a
        // bundle never written under this key ends in the default branch.
        byte persistenceMethod = bundle.getByte(key + SERIALIZATION_METHOD_SUFFIX);
        BaseActivityState result;
        switch(persistenceMethod) {
            case PERSISTENCE_METHOD_SERIALIZABLE:
                result = (BaseActivityState) bundle.getSerializable(key);
                break;
            case PERSISTENCE_METHOD_PARCELABLE:
                result = (BaseActivityState) bundle.getParcelable(key);
                break;
            default:
                throw new IllegalStateException("Unexpected persistence method: " + persistenceMethod);
        }
        // Also reached when the marker exists but no value is stored under the key.
        if (result == null)
            throw new IllegalStateException("State object was read as null");
        //noinspection unchecked
        return (S) result;
    }

    /**
     * Mirrors writeStateToBundle for Intent extras; putExtra with a byte argument stores the
     * marker as a byte extra, which readStateFromIntent reads back with getByteExtra.
     */
    public static void writeStateToIntent(@NonNull final BaseActivityState state, @NonNull final Intent intent, @NonNull String key) {
        byte persistenceMethod = state.getPersistenceMethod();
        intent.putExtra(key + SERIALIZATION_METHOD_SUFFIX, persistenceMethod);
        switch(persistenceMethod) {
            case PERSISTENCE_METHOD_SERIALIZABLE:
                intent.putExtra(key, state);
                break;
            case PERSISTENCE_METHOD_PARCELABLE:
                // A state returning PARCELABLE must implement Parcelable here, since this cast is
                // not guarded and otherwise throws ClassCastException.
                intent.putExtra(key, (Parcelable) state);
                break;
            default:
                throw new IllegalStateException("Unexpected persistence method: " + persistenceMethod);
        }
    }

    @NonNull
    public static <S extends BaseActivityState> S readStateFromIntent(@NonNull final Intent intent, @NonNull String key) {
        // A missing marker yields the default -1, which falls to the default branch and throws.
        byte persistenceMethod = intent.getByteExtra(key + SERIALIZATION_METHOD_SUFFIX, (byte)-1);
        BaseActivityState result;
        switch(persistenceMethod) {
            case PERSISTENCE_METHOD_SERIALIZABLE:
                result = (BaseActivityState) intent.getSerializableExtra(key);
                break;
            case PERSISTENCE_METHOD_PARCELABLE:
                result = (BaseActivityState) intent.getParcelableExtra(key);
                break;
            default:
                throw new IllegalStateException("Unexpected persistence method: " + persistenceMethod);
        }
        if (result == null)
            throw new IllegalStateException("State object was read as null");
        //noinspection unchecked
        return (S) result;
    }
}
