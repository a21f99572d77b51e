/*
 * Stand-in for com.javax.genericclasses.GenericClasses, a generics helper no registry serves.
 * It hands on to net.jodah.typetools.TypeResolver (typetools, on the class path).
 */
package com.javax.genericclasses;

import net.jodah.typetools.TypeResolver;

/**
 * Resolves the type arguments an object's class gives to a generic super type.
 */
public class GenericClasses {

	/**
	 * @param type     the generic class or interface, e.g. ContentBaseActivity.class
	 * @param instance an object of a subclass that binds the type's arguments
	 * @return the raw classes of type's arguments, in declaration order (TypeResolver.Unknown for
	 * arguments that can't be resolved)
	 */
	public static Class<?>[] resolveRawArguments(Class<?> type, Object instance) {
		return TypeResolver.resolveRawArguments(type, instance.getClass());
	}
}
