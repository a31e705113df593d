/*
 * Holds a single mutable global flag, enabled, which starts as true.
 */
package quadetia;

public class Config {
	public static boolean enabled = true;
}
