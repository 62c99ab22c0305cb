/*
 * Holds shared byte tables, key buffers and a start time as public static fields with no methods,
 * so every reader and writer works on the same arrays directly.
 */
package com.selrivia.dongle;

public class DongleInfo {

	/**
	 * Each key buffer is only allocated here at a fixed length, while each data table is a fixed
	 * literal kept as is.
	 */
	public static byte[] UTF8_key = new byte[10];
	public static byte[] UTF8_data = {70,84,56,45,85,-110,-47,-66,-105,-12};
	public static byte[] MD5_key = new byte[6];
	public static byte[] MD5_data = {68,53,77,-23,-45,-81};
	public static byte[] DESede_key = new byte[12];
	public static byte[] DESede_data = {68,100,101,-116,-16,101,83,69,-7,-22,-101,-96};
	public static byte[] DATA_8A1D = {56,49,-42,-73,98,-82,-77,108};
	public static byte[] DATA_0001 = {60,-82,-42,-51,35,61,31,-98};
	public static byte[] ECB_key = new byte[40];
	public static byte[] ECB_data = {101,68,69,-71,100,-62,100,97,110,112,69,-63,-13,67,-95,103,-33,78,66,
			83,105,101,47,47,100,111,-91,-64,-105,-117,-27,-125,-2,-68,-26,-15,-33,-17,-41,-110};
	public static byte[] KEY_F168 = new byte[16];
	public static byte[] KEY_1FFF = new byte[16];
	public static byte[] KEY_F999 = new byte[16];
	public static byte[] KEY_ABCD = new byte[16];
	public static byte[] KEY_DADA = new byte[16];
	public static byte[] KEY_F800 = new byte[16];
	/**
	 * Epoch milliseconds read once, when this class is first initialized rather than when the
	 * program starts.
	 */
	public static long START_TIME = System.currentTimeMillis();
}
