/*
 * Reflection helpers that read a field or call a method by name, including private members, and
 * wrap every failure in a RuntimeException. The overloads taking only an instance use its runtime
 * class and delegate to the versions that take the class explicitly.
 */
package com.solvelin.appsupport.helper;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

@SuppressWarnings({"UnusedDeclaration", "WeakerAccess"})
public class RH {
	
	public static Object getField(@NonNull Object instance, @NonNull String name) {
		return getField(instance.getClass(), instance, name);
	}
	
	public static <T> T getField(@NonNull Class instanceCls, @SuppressWarnings("NullableProblems") @Nullable Object instance, @NonNull String name) {
		try {
			// getDeclaredField searches only instanceCls and not its superclasses, so an inherited
			// field needs its declaring class passed in.
			Field r = instanceCls.getDeclaredField(name);
			boolean prevAccess = r.isAccessible();
			r.setAccessible(true);
			Object res = r.get(instance);
			r.setAccessible(prevAccess);
			return (T) res;
			
		} catch(Throwable ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public static Object callMethod(Object instance, String name) {
		//noinspection unchecked,RedundantArrayCreation
		return callMethod(instance.getClass(), instance, name, new Class[]{}, new Object[]{});
	}
	
	public static Object callMethod(Object instance, String name, Class<?> argumentCls, Object value) {
		return callMethod(instance.getClass(), instance, name, new Class[]{ argumentCls }, new Object[]{ value });
	}
	
	public static Object callMethod(Object instance, String name, Class<?>[] argumentCls, Object[] values) {
		return callMethod(instance.getClass(), instance, name, argumentCls, values);
	}
	
	public static Object callMethod(Class<?> instanceCls, Object instance, String name, Class<?>[] argumentCls, Object[] values) {
		try {
			// Matches exact parameter types declared on instanceCls only; an exception thrown by
			// the method arrives as an InvocationTargetException inside the RuntimeException.
			Method m = instanceCls.getDeclaredMethod(name, argumentCls);
			m.setAccessible(true);
			return m.invoke(instance, values);
			
		} catch(Throwable ex) {
			throw new RuntimeException(ex);
		}
	}
}
