/*
 * Serialization helpers: fixed-order writers and readers for Rect, Uri and Parcelable on object
 * streams, whole-object conversion to and from byte arrays, and a debugging validator.
 * validateSerializable walks an object graph recursively through _validateSerializable and
 * _checkValueSerializable. When it meets a value that would not serialize, it throws a
 * RuntimeException carrying the path to that value. The path text grows by one line per level, and
 * the list of objects on the current path stops cycles.
 */
package com.solvelin.appsupport.helper;

import android.graphics.Rect;
import android.net.Uri;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.solvelin.appsupport.activity.BaseActivity;
import com.solvelin.appsupport.subclasses.SerializableSparseArray;
import com.zalvotec.debug.D;
import com.zalvotec.helpers.Str;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class SerializableHelper {
	
	public static void writeRect(@NonNull ObjectOutputStream stream, @NonNull Rect rect) throws IOException {
		// readRect must read the ints back in this same order: left, top, right, bottom.
		stream.writeInt(rect.left);
		stream.writeInt(rect.top);
		stream.writeInt(rect.right);
		stream.writeInt(rect.bottom);
	}
	
	@NonNull
	public static Rect readRect(@NonNull ObjectInputStream stream) throws IOException {
		return new Rect(stream.readInt(), stream.readInt(), stream.readInt(), stream.readInt());
	}
	
	@Deprecated
	public static void writeUri(@NonNull ObjectOutputStream out, @Nullable Uri uri) throws IOException {
		// Written as a String object so that a null Uri round-trips as null.
		out.writeObject(uri != null ? uri.toString() : null);
	}
	
	@Deprecated
	public static Uri readUri(@NonNull ObjectInputStream in) throws IOException, ClassNotFoundException {
		String str = (String) in.readObject();
		return str != null ? Uri.parse(str) : null;
	}
	
	
	public static void writeParcelable(ObjectOutputStream out, Parcelable p) throws IOException {
		// The Parcel bytes go in as one byte[] object, which readParcelable hands to
		// ParcelHelper.getParcelable.
		byte[] data = ParcelHelper.getBytes(p);
		out.writeObject(data);
	}
	
	public static Parcelable readParcelable(ObjectInputStream in) throws IOException, ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InstantiationException, InvocationTargetException {
		byte[] data = (byte[]) in.readObject();
		Parcelable res = ParcelHelper.getParcelable(data);
		return res;
	}
	
	/** @return byte[] representation */
	public static byte[] toByteArray(@NonNull Object obj) {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		try {
			ObjectOutput out = new ObjectOutputStream(bos);
			out.writeObject(obj);
			// Flushing pushes buffered data into bos before its bytes are copied.
			out.flush();
			return bos.toByteArray();
			
		} catch (IOException ex) {
			throw new RuntimeException(ex);
			
		} finally {
			try {
				bos.close();
			} catch (IOException ignore) {
			}
		}
	}
	
	@NonNull
	public static Object toObject(@NonNull byte[] yourBytes) {
		ByteArrayInputStream bis = null;
		ObjectInputStream in = null;
		try {
			bis = new ByteArrayInputStream(yourBytes);
			in = new ObjectInputStream(bis);
			Object o = in.readObject();
			return o;
			
		} catch (ClassNotFoundException | IOException ex) {
			throw new RuntimeException(ex);
			
		} finally {
			if (in != null)
				try {
					// Closing the object stream also closes the byte stream beneath it.
					in.close();
				} catch (IOException ignore) {
				}
		}
	}
	
	
	public static void validateSerializable(@Nullable Object serializedObj, @NonNull String indent) {
		// The caller's indent prefixes the stack string, while the indent argument starts empty.
		_validateSerializable(serializedObj, new ArrayList<>(), "", "    "+ indent);
		D.i("SERIALIZATION OBJECT CHECK COMPLETED SUCCESSFULLY");
	}
	
	private static void _validateSerializable(@Nullable Object serializedObj, @NonNull List<Object> serializedObjRef, @NonNull String indent, @NonNull String stack) {
		if(serializedObj == null)
			return;
		
		// The list holds only the objects on the path from the root to here, newest first;
		// contains uses equals, so an equal object on the path also ends the descent.
		if(serializedObjRef.contains(serializedObj)) {
			// Already being checked further up the chain
			D.v("Serialization check recursion: "+ serializedObj +", trace="+ stack);
			return;
		}
		
		// Add
		serializedObjRef.add(0, serializedObj);
		try {
			// Cache
			boolean hasWriteObj = _hasMethod(serializedObj,  "writeObject", ObjectOutputStream.class);
			
			// A callback passes this test if it declares readObject or writeObject, and then still
			// goes on to the field walk below, because this branch has no return.
			if(serializedObj instanceof BaseActivity.StaticRequestCallback) {
				// A StaticRequestCallback must implement its own writeObject() or readObject()
				if(!_hasMethod(serializedObj,  "readObject", ObjectInputStream.class)) {
					if(!hasWriteObj) {
						throw new RuntimeException("StaticRequestCallback did not implement writeObject() which will lead to error on de-serialization: "+ serializedObj +"\n\n"+ stack +"\n\n");
					}
				}
			}
			
			
			// Custom write obj: only the known containers are checked
			else if(hasWriteObj) {
				// File handles its own serialization
				if(serializedObj instanceof File) {}
				
				
				// Check lowest Collections and their content
				else if(serializedObj instanceof Iterable) {
					int idx = 0;
					for(Object o : (Iterable)serializedObj) {
						_checkValueSerializable(o, serializedObjRef, indent, stack, "["+ idx +"]");
						idx++;
					}
				}
				
				
				// Check lowest Collections and their content
				else if(serializedObj instanceof Map) {
					// idx rises for the key and again for the value, so the first entry is
					// labelled [0].key and [1].value, and the second [2].key and [3].value.
					int idx = 0;
					for(Map.Entry entry : ((Map<?,?>)serializedObj).entrySet()) {
						_checkValueSerializable(entry.getKey(), serializedObjRef, indent, stack, "["+ idx +"].key");
						idx++;
						_checkValueSerializable(entry.getValue(), serializedObjRef, indent, stack, "["+ idx +"].value");
						idx++;
					}
				}
				
				
				// Popular SerializableSparseArray
				else if (serializedObj instanceof SerializableSparseArray) {
					SerializableSparseArray jsa = (SerializableSparseArray)serializedObj;
					for(int idx = 0; idx < jsa.size(); idx++) {
						Object val = jsa.valueAt(idx);
						_checkValueSerializable(val, serializedObjRef, indent, stack, "["+ idx +"]");
					}
					
				} else {
					// Any other type declaring its own writeObject is rejected here.
					throw new RuntimeException("Object implements custom writeObject() and is not in [Iterable, Map, SerializableSparseArray]: "+ serializedObj +"\n\n"+ stack +"\n\n");
				}
				// Objects with their own writeObject skip the reflective field walk below.
				return;
			}
			
			// Reflective check of the declared fields
			try {
				Class<?> cls = serializedObj.getClass();
				// getDeclaredFields returns only one level's own fields, so each superclass up to
				// Object is visited in turn.
				while(cls != Object.class) {
					Field[] fields = cls.getDeclaredFields();
					for (Field field : fields) {
						Class<?> fieldCls = field.getType();
						field.setAccessible(true);
						Object val = field.get(serializedObj);
						
						if(val == null)
							continue;
						
						int fm = field.getModifiers();
						boolean isStatic = Modifier.isStatic(fm), isTransient = Modifier.isTransient(fm);
						// Primitive, static and transient fields and fields of type
						// sun.misc.Unsafe are skipped; null values were already skipped above.
						if(fieldCls.isPrimitive() || isStatic || isTransient || fieldCls.getName().equals("sun.misc.Unsafe")) {
							// Ignore
						} else {
							
							// The declared type is checked first, and interface types pass here;
							// the runtime value is then checked by _checkValueSerializable.
							if (!fieldCls.isInterface() && !Serializable.class.isAssignableFrom(fieldCls))
								throw new RuntimeException("Field type is not serializable: " + field +"\n\n"+ stack +"\n\n");
							
							_checkValueSerializable(val, serializedObjRef, indent, stack, field.getName());
						}
					}
					cls = cls.getSuperclass();
				}
			} catch (IllegalAccessException ex) {
				throw new RuntimeException(ex);
			}
			
		} finally {
			serializedObjRef.remove(0);
		}
	}
	
	private static void _checkValueSerializable(Object val, List<Object> serializedObjRef, String indent, String stack, String fieldName) {
		if(val == null)
			return;
		
		Class valCls = val.getClass();
		// Adds a line naming the value's class and its field or index label in front of the stack,
		// so the path reads innermost first.
		stack = "    [F] "+ _clsName(valCls) +" "+ fieldName +" = "+ _clsName(val.getClass()) +"\n"+ stack;
		if(Serializable.class.isAssignableFrom(valCls)) {
			_validateSerializable(val, serializedObjRef, indent +"    ", stack);
		} else {
			// The error also names the value's first two superclasses, printing ? for sup2 when
			// there is no sup1.
			Class<?> sup1 = val.getClass().getSuperclass(), sup2 = sup1 != null ? sup1.getSuperclass() : null;
			throw new RuntimeException("Instance field value is not serializable: "+ val +"\n\n"+ stack +"\n\n"
					+"sup1="+ _clsName(sup1)+ ", "
					+"sup2="+ (sup1 != null ? _clsName(sup2) : "?" ));
		}
	}
	
	private static String _clsName(Class<?> cls) {
		if(cls == null)
			return "null";
		String sname = cls.getSimpleName();
		// Anonymous classes have an empty simple name, so the full name and the interface flag are
		// used instead.
		if(!Str.isEmpty(sname))
			return sname;
		return cls.getName() +" [isInterface="+ cls.isInterface() +"]";
	}
	
	private static boolean _hasMethod(@NonNull Object o, @NonNull String name, @NonNull Class<?>... params) {
		try {
			// Finds only methods declared on the runtime class itself, not inherited ones; a
			// missing method throws, and the catch turns that into false.
			return o.getClass().getDeclaredMethod(name, params) != null;
		} catch (NoSuchMethodException ex) {
			return false;
		}
	}
}
