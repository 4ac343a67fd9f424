/*
 * Keeps the last constructed plug-in instance in a static field that getDefault returns, or null
 * before construction.
 */
package de.brirotra.badge.genericscanner;

import org.eclipse.ui.plugin.AbstractUIPlugin;

public class GenericScannerPlugin extends AbstractUIPlugin {

	private static GenericScannerPlugin plugin;

	public GenericScannerPlugin() {
		plugin = this;
	}

	public static GenericScannerPlugin getDefault() {
		return plugin;
	}
}
