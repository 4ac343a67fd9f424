// Stand-in for the maker's utility library com.lambdalogic.util, which is not served: only what this plug-in calls.
package com.lambdalogic.util;

public class StringHelper {

	public static boolean isNotEmpty(String value) {
		return value != null && value.trim().length() > 0;
	}
}
