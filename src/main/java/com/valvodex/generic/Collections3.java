/*
 * Helpers that turn a null set or list into an empty one.
 */
package com.valvodex.generic;

import java.util.Collections;
import java.util.List;
import java.util.Set;

public class Collections3 {

	public static <T> Set<T> emptySetIfNull(Set<T> set) {
		// The empty result is immutable, so adding to it when the argument was null throws
		// UnsupportedOperationException.
		return (set == null) ? Collections.emptySet() : set;
	}

	public static <T> List<T> emptyListIfNull(List<T> list) {
		return (list == null) ? Collections.emptyList() : list;
	}
}
