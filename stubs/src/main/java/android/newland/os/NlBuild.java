/*
 * Stand-in (test double): the device platform's build information.
 */
package android.newland.os;

public class NlBuild {
	public static class VERSION {
		/** The terminal's model name; a test may set it. */
		public static String MODEL = android.os.Build.MODEL;
	}
}
