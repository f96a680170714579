/*
 * Holds one Enumeration with one Class, both set by the constructor and public.
 */
package unnamed;

import java.util.Enumeration;

public final class ClassEnumerationPair {
	public Class clazz;
	public Enumeration enumeration;

	public ClassEnumerationPair(Enumeration enumeration, Class clazz) {
		this.enumeration = enumeration;
		this.clazz = clazz;
	}
}
