/*
 * Process-wide connection settings that Videos reads to build its request URLs and the Basic
 * Authorization header.
 */
package my.video;

public class Declare {
	public static String address = "";
	public static String username = "";
	public static String password = "";
	public static String port = "";
	public static String KEY = "";
	public static boolean diaozhuang = false;
}
