/*
 * Holds the key strings under which the scanner plug-in keeps its serial port settings in its
 * preference store.
 */
package de.brirotra.badge.genericscanner.preferences;

/**
 * Constant definitions for plug-in preferences
 */
public class PreferenceConstants {

	/**
	 * The preference page reads this key to preselect a port, resets it to its default, and saves
	 * the chosen port under it.
	 */
	public static final String P_PORT_NAME   = "portName";
	public static final String P_DATABITS    = "databits";
	public static final String P_STOPBITS    = "stopbits";
	public static final String P_PARITY      = "parity";
	public static final String P_BPS         = "bps";
	public static final String P_TERMINATOR  = "terminator";

}
