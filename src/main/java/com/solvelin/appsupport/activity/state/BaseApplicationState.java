/*
 * Saves a state object to a file and loads it back in BaseState's parcel format: one
 * persistence-method byte followed by the serialized or parcelled state. writeStateToFile builds
 * the parcel, marshalls it to bytes and writes them after creating parent directories.
 * readStateFromFile reads the whole file, unmarshalls it and hands the parcel to
 * readStateFromParcel. Both recycle their Parcel in finally and rethrow failures as
 * RuntimeException.
 */
package com.solvelin.appsupport.activity.state;

import android.os.Parcel;
import android.support.annotation.NonNull;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A serialization-state with extra utility methods for saving-loading to file and Parcelable-marshalling
 */
public class BaseApplicationState extends BaseState {

    private static final long serialVersionUID = -6462832370711797602L;

    /////////////////////////////////////////////////////////////////////////////
    // Public static methods

    public static void writeStateToFile(@NonNull BaseState state, @NonNull File file) {
        Parcel parcel = Parcel.obtain();
        try {
            // Write state into parcel
            writeStateToParcel(state, parcel);

            // Write state to file
            file.getParentFile().mkdirs();
            FileOutputStream stream = new FileOutputStream(file);
            stream.write(parcel.marshall());
            stream.flush();
            stream.close();
        } catch (IOException e) {
            throw new RuntimeException(e);
        } finally {
            parcel.recycle();
        }
    }

    @NonNull
    public static <S extends BaseState> S readStateFromFile(@NonNull  File file) {
        Parcel parcel = Parcel.obtain();
        try {
            // Read file to bytes
            FileInputStream stream = new FileInputStream(file);
            // The file is read with a single read call; a short read counts as a corrupt file, and
            // that IllegalStateException is itself wrapped by the catch below.
            byte data[] = new byte[(int)stream.getChannel().size()];
            if (stream.read(data, 0, data.length) != data.length)
                throw new IllegalStateException("Unexpected state file length");
            stream.close();

            // Read bytes to parcel
            parcel.unmarshall(data, 0, data.length);
            // unmarshall leaves the position at the end of the data, so it is rewound before
            // readStateFromParcel reads the method byte.
            parcel.setDataPosition(0);

            return readStateFromParcel(parcel);
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            parcel.recycle();
        }
    }

    /////////////////////////////////////////////////////////////////////////////
    // Overridden methods

    @NonNull @Override
    public String toString() {
        return getClass().getSimpleName() + "(" + getPropertiesDebug() + ")";
    }

    @Override
    public String getPropertiesDebug() {
        return "";
    }
}
