/*
 * Builds an object from a fully qualified class name by loading the class and calling its
 * no-argument constructor, turning any failure into a plain Exception that carries the class name.
 */
package com.wellevik.lib.net;

import java.util.HashMap;

public final class ReflectionUtil {

	/**
	 * Maps each primitive class's toString text to that class, for example "int" to int.class;
	 * eight entries, filled once when the class loads.
	 */
	private static HashMap primitiveTypes;

	static {
		primitiveTypes = new HashMap(8);

		primitiveTypes.put(boolean.class.toString(), boolean.class);
		primitiveTypes.put(char.class.toString(), char.class);
		primitiveTypes.put(byte.class.toString(), byte.class);
		primitiveTypes.put(short.class.toString(), short.class);
		primitiveTypes.put(int.class.toString(), int.class);
		primitiveTypes.put(long.class.toString(), long.class);
		primitiveTypes.put(float.class.toString(), float.class);
		primitiveTypes.put(double.class.toString(), double.class);
	}// end static

	public static Object instantiate(final String className) throws Exception {
		if (null == className) {
			throw new Exception("Class Name is Null ");
		}// end if

		try {
			Class<?> classObject = Class.forName(className);

			ClassLoader classLoader = classObject.getClassLoader();

			Class<?> loadedClass = null;
			// A null loader means the bootstrap loader defined the class, so the Class from
			// forName is used as is.
			if (null == classLoader) {
				loadedClass = classObject;
			} else {
				loadedClass = classLoader.loadClass(className);
			}// end if~else

			// Needs an accessible no-argument constructor; PipelineFactory casts the result to
			// ChannelHandler.
			Object obj = loadedClass.newInstance();

			return obj;
		} catch (Exception exception) {
			// Only the cause's toString text is kept in the new message.
			throw new Exception("Instantiation failed for class " + className + ":" + exception.toString());
		}// end try~catch
	}// end Object instantiate(final String className) throws Exception

}// end class ReflectionUtil
