package com.solvelin.appsupport.activity.state;

import android.os.Parcel;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solvelin.appsupport.activity.BaseApplication;
import com.solvelin.appsupport.helper.OH;
import com.zalvotec.analytics.A;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Wrapper for state objects of any size.
 * The value itself is not serialized with this object; it is saved/restored
 * from its own intermediary file under {@link BaseApplication#getPersistDir()}.
 */
public class AutoPersistable<V extends Serializable> implements Serializable {

    /**
     * Only files with this prefix are removed by deleteAllPersistFiles, so other files in the
     * persist dir survive.
     */
    private static final String FILENAME_PREFIX = "autoParcel_";

    private static final long serialVersionUID = 1916853402553578645L;

    ///////////////////////////////////////////////////////////////////////
    // Fields

    @NonNull
    private File persistFile;

    private final boolean autoPersist;

    ///////////////////////////////////////////////////////////////////////
    // Static Methods

    /**
     * Delete all persisted property files.
     */
    public static void deleteAllPersistFiles(@NonNull BaseApplication application) {
        // listFiles returns null when the directory is missing or unreadable, hence the null
        // check.
        File files[] = application.getPersistDir().listFiles();
        if (files != null)
            for (File file : files)
                if (file.getName().startsWith(FILENAME_PREFIX) && ! file.delete())
                    A.sendDebugEvent("AutoPersistable.deleteAllPersistFiles() failed delete", "file=" + file);
    }

    ///////////////////////////////////////////////////////////////////////
    // Constructors

    /**
     * Create empty and point to a new persistence file.
     */
    public AutoPersistable(@NonNull BaseApplication application) {
        this(application, true);
    }

    public AutoPersistable(@NonNull BaseApplication application, boolean autoPersist) {
        this(application, autoPersist, null);
    }

    public AutoPersistable(@NonNull BaseApplication application, boolean autoPersist, @Nullable V initialValue) {
        // Each instance gets its own file, named from this id, e.g. id 7 gives "autoParcel_7.obj".
        int uniqueId = application.getNextPersistUniqueId();

        persistFile = new File(application.getPersistDir(), FILENAME_PREFIX + uniqueId + ".obj");
        this.autoPersist = autoPersist;

        // Set the initial value
        set(initialValue);
    }

    /////////////////////////////////////////////////////////////////////////////
    // Public methods

    /**
     * Lazy fetches the value from file, when first time called.
     * Can be null if set as such.
     */
    @Nullable
    public V get() {
        // A null value with an existing file means the value was not loaded yet, typically after
        // deserialization since the value field is transient.
        if (value == null && persistFile.exists()) {
            readPersistFile();
            // The file existed but yielded null, which would otherwise be mistaken for a cleared
            // value.
            if (value == null)
                throw new IllegalStateException("Could not read persisted value");
        }
        return value;
    }

    /**
     * Value to set. Can be null to clear the underlying persist file.
     * If value has changed (compared by {@link Object#equals(Object)}) and {@link #autoPersist} is set,
     * write it to persist-file.
     */
    public void set(@Nullable final V value) {
        // Unchanged values are not rewritten to disk; null over a value not loaded yet still
        // clears its file.
        if (OH.equals(value, this.value) && (value != null || !persistFile.exists()))
            return;
        this.value = value;
        // With autoPersist off, changes stay in memory until persist() is called.
        if (autoPersist)
            writePersistFile();
    }

    /**
     * Persists the value to file. Can be used when {@link #autoPersist} is set to false.
     */
    public void persist() {
        writePersistFile();
    }

    /**
     * Alias for <code>set(null)</code>
     */
    public void clear() {
        set(null);
    }

    /**
     * When the object is collected its file is deleted through clear(), unless it was serialized:
     * then the copy deserialized from it owns the file.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            if (!serialized)
                clear();
        } catch (Throwable ignore) {
        }
        super.finalize();
    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        serialized = true;
        out.defaultWriteObject();
    }

    /////////////////////////////////////////////////////////////////////////////
    // Local methods

    private transient @Nullable V value;

    private transient boolean serialized;

    private void readPersistFile() {
        Parcel parcel = null;
        try {
            parcel = readParcelFromFile(persistFile);
            // Two layouts are accepted: a Class followed by a value read with that class's loader,
            // or the value serialized directly as writePersistFile writes it.
            Serializable clazz = parcel.readSerializable();
            if (clazz instanceof Class)
                value = (V) parcel.readValue(((Class<V>)clazz).getClassLoader());
            else
                value = (V) clazz;
        } catch (Throwable e) {
            throw new RuntimeException(e);
        } finally {
            // The parcel is recycled even when reading fails.
            if (parcel != null)
                parcel.recycle();
        }
    }

    private void writePersistFile() {
        if (value != null) {
            Parcel parcel = Parcel.obtain();
            parcel.writeSerializable(value);
            try {
                writeParcelToFile(persistFile, parcel);
            } catch (IOException e) {
                throw new RuntimeException(e);
            } finally {
                parcel.recycle();
            }
        } else {
            // A null value is stored as no file, which get() reads back as null.
            persistFile.delete();
        }
    }

    public static Parcel readParcelFromFile(File file) throws IOException {
        Parcel parcel = Parcel.obtain();
        byte[] data = readBytesFromFile(file);
        parcel.unmarshall(data, 0, data.length);
        parcel.setDataPosition(0);
        return parcel;
    }

    public static byte[] readBytesFromFile(File file) throws IOException {
        FileInputStream stream = null;
        try {
            stream = new FileInputStream(file);
            // Assumes the file fits in an int length and is returned by a single read; a short
            // read raises an exception rather than returning partial data.
            byte data[] = new byte[(int) stream.getChannel().size()];
            if (stream.read(data, 0, data.length) != data.length)
                throw new IllegalStateException("Unexpected state file length");
            return data;
        } finally {
            if (stream != null)
                stream.close();
        }
    }

    public static void writeParcelToFile(File file, Parcel parcel) throws IOException {
        writeBytesToFile(file, parcel.marshall());
    }

    public static void writeBytesToFile(File file, byte[] data) throws IOException {
        // Creates the persist dir on first write.
        file.getParentFile().mkdirs();
        FileOutputStream stream = null;
        try {
            stream = new FileOutputStream(file);
            stream.write(data);
            stream.flush();
        } finally {
            if (stream != null)
                stream.close();
        }
    }

    // implements Object

    @Override
    @NonNull
    public String toString() {
        return getClass().getSimpleName() + "(" + getPropertiesDebug() + ")";
    }

    public String getPropertiesDebug() {
        return "autoPersist=" + autoPersist + ", value=" + value;
    }
}
