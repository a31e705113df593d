/*
 * Joins two strings with a comma and a space between them.
 */
package quadetia;

public class PairFormatter {
	public static String join(String a, String b) {
		return a + ", " + b;
	}
}
