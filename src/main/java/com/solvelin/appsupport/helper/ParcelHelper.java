/*
 * Static helpers that write values into an Android Parcel along with enough type information to
 * read them back, plus conversion of a Parcelable to bytes and back. Write methods pair with read
 * methods that must consume the same fields in the same order. The generic methods first store the
 * runtime Class as a Serializable, null for a null value, so the reader can pass that class's
 * loader. getBytes and getParcelable round-trip through marshall and unmarshall, and
 * readParcelableCompat does the decoding.
 */
package com.solvelin.appsupport.helper;

import android.os.BadParcelableException;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.InvocationTargetException;
import java.util.List;

public class ParcelHelper {
	
	public static void writeBool(@NonNull Parcel out, boolean value) {
		// A boolean takes one byte, 1 or 0; readBool treats any non-zero byte as true.
		out.writeByte((byte) (value ? 1 : 0));
	}
	
	public static boolean readBool(@NonNull Parcel in) {
		return in.readByte() != 0;
	}
	
	public static void writeGenericParcelable(@NonNull Parcel parcel, @Nullable Parcelable child) {
		parcel.writeSerializable(child != null ? child.getClass() : null);
		if(child != null)
			parcel.writeParcelable(child, 0);
	}
	
	@SuppressWarnings("unchecked")
	@Nullable
	public static <S extends Parcelable> S readGenericParcelable(@NonNull Parcel parcel) {
		Class<S> cls = (Class<S>) parcel.readSerializable();
		if(cls == null)
			return null;
		return (S) parcel.readParcelable(cls.getClassLoader());
	}
	
	public static void writeGenericValue(@NonNull Parcel parcel, @Nullable Object child) {
		parcel.writeSerializable(child != null ? child.getClass() : null);
		if(child != null)
			parcel.writeValue(child);
	}
	
	@SuppressWarnings("unchecked")
	@Nullable
	public static <S> S readGenericValue(@NonNull Parcel parcel) {
		Class<S> cls = (Class<S>) parcel.readSerializable();
		if(cls == null)
			return null;
		return (S) parcel.readValue(cls.getClassLoader());
	}
	
	public static void writeGenericObject(@NonNull Parcel parcel, @Nullable Object child) {
		parcel.writeSerializable(child != null ? child.getClass() : null);
		if(child != null)
			parcel.writeValue(child);
	}
	
	@SuppressWarnings("unchecked")
	@Nullable
	public static Object readGenericObject(@NonNull Parcel parcel) {
		Class cls = (Class) parcel.readSerializable();
		if(cls == null)
			return null;
		return parcel.readValue(cls.getClassLoader());
	}
	
	public static void writeGenericList(@NonNull Parcel parcel, @Nullable List list) {
		if(list == null) {
			// -1 marks a null list and is kept distinct from size 0; neither case writes a class
			// or any elements.
			parcel.writeInt(-1);
			return;
		}
		
		parcel.writeInt(list.size());  // can be 0
		if(list.size() > 0) {
			// The first element's class supplies the class loader on reading, so all elements must
			// load through it.
			parcel.writeSerializable(list.get(0).getClass());
			
			parcel.writeList(list);
		}
	}
	
	@SuppressWarnings("unchecked")
	public static void readGenericList(@NonNull Parcel parcel, @NonNull List list) {
		int sz = parcel.readInt();
		// For -1 and 0 the target list is left as passed in; otherwise the read elements are added
		// to it.
		if(sz == -1)
			return;
		
		if(sz > 0) {
			Class cls = (Class) parcel.readSerializable();
			
			parcel.readList(list, cls.getClassLoader());
		}
	}
	
	public static byte[] getBytes(Parcelable p) {
		Parcel parcel = Parcel.obtain();
		parcel.writeParcelable(p, 0);
		byte[] bytes = parcel.marshall();
		// The bytes are taken out before the Parcel goes back to the pool.
		parcel.recycle();
		return bytes;
    }
	
	public static <T extends Parcelable> T getParcelable(byte[] bytes) throws NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException, ClassNotFoundException {
		Parcel p = Parcel.obtain();
		p.setDataPosition(0);
		p.unmarshall(bytes, 0, bytes.length);
		// Rewinds to the start of the unmarshalled data so reading begins at the first field.
		p.setDataPosition(0);
        T res = readParcelableCompat(p);
        p.recycle();
        return res;
    }
	
	@SuppressWarnings("unchecked")
	public static <T extends Parcelable> T readParcelableCompat(Parcel p) throws ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException, InstantiationException {
		// writeParcelable begins with the class name string, so reading it first yields the class
		// whose loader is used below.
		String name = p.readString();
		Class<?> cls = Class.forName(name);
		// The position is reset so readParcelable reads the name again along with the object. If
		// that throws BadParcelableException, the public constructor taking a Parcel is called
		// with p at wherever reading stopped.
		try {
			// First try the regular .readParcelable way, re-reading from the start
			p.setDataPosition(0);
			T res = p.readParcelable(cls.getClassLoader());
			return res;
		} catch(BadParcelableException ex) {
			// Fall back to the class' Parcel constructor
			return (T) cls.getConstructor(Parcel.class).newInstance(p);
		}
	}
}
