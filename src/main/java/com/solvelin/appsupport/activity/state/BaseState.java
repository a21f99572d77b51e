package com.solvelin.appsupport.activity.state;

import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.solvelin.appsupport.helper.ParcelHelper;
import com.zalvotec.analytics.A;

import java.io.Serializable;

/**
 * A serialization-state with extra utility methods for Parcel-marshalling
 */
public abstract class BaseState implements Serializable {

    private static final long serialVersionUID = 5005131293771505567L;

    /////////////////////////////////////////////////////////////////////////////
    // Public static methods

    // helper methods to write/read state objects to/from parcels (serialization or parcelable)

    public static final byte PERSISTENCE_METHOD_SERIALIZABLE = 1;
    /**
     * These values are written as the leading byte; changing them breaks reading existing parcels
     * and files.
     */
    public static final byte PERSISTENCE_METHOD_PARCELABLE = 2;

    /**
     * Layout: one method byte, then the state in that method's format; readStateFromParcel relies
     * on this order.
     */
    public static void writeStateToParcel(@NonNull final BaseState state, @NonNull final Parcel parcel) {
        try {
            byte persistenceMethod = state.getPersistenceMethod();
            parcel.writeByte(persistenceMethod);
            switch(persistenceMethod) {
                case PERSISTENCE_METHOD_SERIALIZABLE:
                    parcel.writeSerializable(state);
                    break;
                case PERSISTENCE_METHOD_PARCELABLE:
                    if (state instanceof Parcelable)
                        ParcelHelper.writeGenericParcelable(parcel, (Parcelable) state);
                    else
                        throw new IllegalStateException("State object with PARCELABLE persistence-method must implement Parcelable: " + state);
                    break;
                default:
                    throw new IllegalStateException("Unexpected persistence method: " + persistenceMethod);
            }
        } catch(Throwable e) {
            // Errors are reported, then rethrown unchanged to the caller.
            A.sendErrorDebugEvent("BaseState", "writeStateToParcel", e);
            throw e;
        }
    }

    @NonNull
    public static <S extends BaseState> S readStateFromParcel(@NonNull final Parcel parcel) {
        try {
            // The byte must be read first so the parcel position is at the state body.
            byte persistenceMethod = parcel.readByte();
            BaseState result;
            switch(persistenceMethod) {
                case PERSISTENCE_METHOD_SERIALIZABLE:
                    result = (BaseState) parcel.readSerializable();
                    break;
                case PERSISTENCE_METHOD_PARCELABLE:
                    result = (BaseState) ParcelHelper.readGenericParcelable(parcel);
                    break;
                default:
                    throw new IllegalStateException("Unexpected persistence method: " + persistenceMethod);
            }
            // A null state is never returned, so callers need no null check.
            if (result == null)
                throw new IllegalStateException("State object was read as null");
            //noinspection unchecked
            return (S) result;
        } catch(Throwable e) {
            A.sendErrorDebugEvent("BaseState", "readStateFromParcel", e);
            throw e;
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Constructors

    protected BaseState() {
    }

    /////////////////////////////////////////////////////////////////////////////
    // Public methods

    /**
     * The method used for persisting this state to bundles, intents, parcels or files.
     * By default, the state is persisted as {@link Serializable}.
     * If a state object cannot be made Serializable, it can implement {@link Parcelable}
     * and return {@link #PERSISTENCE_METHOD_PARCELABLE}; in parcels it is then written with
     * {@link ParcelHelper#writeGenericParcelable(Parcel, Parcelable)}.
     * @return One of the constants: {@link #PERSISTENCE_METHOD_SERIALIZABLE} or {@link #PERSISTENCE_METHOD_PARCELABLE}
     */
    public byte getPersistenceMethod() {
        return PERSISTENCE_METHOD_SERIALIZABLE;
    }

    // implements Object

    @NonNull @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + getPropertiesDebug() + ")";
    }

    public String getPropertiesDebug() {
        return "";
    }
}
