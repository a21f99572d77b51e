package com.solvelin.appsupport.subclasses;

import android.util.SparseArray;

import com.solvelin.appsupport.helper.SerializableHelper;
import com.zalvotec.debug.D;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

/**
 * A SparseArray that can be kept in a Serializable state: its keys and values are written with
 * Java serialization. Each value is serialized on its own, so with skipNotSerializable a value
 * that can't be serialized is left out (and logged) instead of failing the whole state.
 */
public class SerializableSparseArray<E> extends SparseArray<E> implements Serializable {

    /**
     * Changing this makes states written earlier fail to read with InvalidClassException.
     */
    private static final long serialVersionUID = -6213872637421735390L;

    private final boolean skipNotSerializable;

    public SerializableSparseArray(boolean skipNotSerializable) {
        super();
        this.skipNotSerializable = skipNotSerializable;
    }

    /**
     * Layout: the fields of this class, the count of entries, then each key with its value's
     * serialized bytes.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();

        ArrayList<Integer> keys = new ArrayList<>();
        ArrayList<byte[]> values = new ArrayList<>();
        for (int i = 0; i < size(); i++) {
            E value = valueAt(i);
            byte[] bytes;
            try {
                // Each value is serialized alone, so a failure affects only its own entry.
                bytes = SerializableHelper.toByteArray(value);
            } catch (RuntimeException e) {
                if (!skipNotSerializable) {
                    // Without skipping, an IOException wrapped in the RuntimeException is rethrown
                    // unwrapped, so the caller sees an ordinary serialization error.
                    if (e.getCause() instanceof IOException)
                        throw (IOException) e.getCause();
                    throw e;
                }
                D.w("value of key " + keyAt(i) + " is not serializable and is left out: " + value, e);
                continue;
            }
            // A key is added only once its value has serialized, so keys and values stay in step.
            keys.add(keyAt(i));
            values.add(bytes);
        }

        // This counts the entries written, which is fewer than size() when values were skipped.
        out.writeInt(keys.size());
        for (int i = 0; i < keys.size(); i++) {
            out.writeInt(keys.get(i));
            out.writeObject(values.get(i));
        }
    }

    @SuppressWarnings("unchecked")
    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        // Restores skipNotSerializable first, in the same order as writeObject wrote it.
        in.defaultReadObject();

        int count = in.readInt();
        for (int i = 0; i < count; i++) {
            int key = in.readInt();
            // Each value comes back as its own byte array and is deserialized separately.
            byte[] bytes = (byte[]) in.readObject();
            // keys were written in ascending order, so append keeps the array sorted
            append(key, (E) SerializableHelper.toObject(bytes));
        }
    }
}
