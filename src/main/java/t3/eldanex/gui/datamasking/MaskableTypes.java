/*
 * Reports whether an object's exact runtime class, not a superclass, is in a fixed set of maskable
 * classes built once when the class loads.
 */
package t3.eldanex.gui.datamasking;

import java.util.Set;

public class MaskableTypes {

	private final static Set<Class<?>> supportedClasses;

	static {

		supportedClasses = new MaskableClassSet();

	}

	public static boolean isSupported(Object o) {

		Class<?> typeClass = o.getClass();
		return supportedClasses.contains(typeClass);

	}

	private MaskableTypes() {
	}
}
