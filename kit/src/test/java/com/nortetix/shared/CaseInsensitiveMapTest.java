/*
 * Checks that CaseInsensitiveMap matches keys without regard to case while reporting each key in
 * its latest spelling.
 */
package com.nortetix.shared;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

class CaseInsensitiveMapTest {
	@Test
	void keysMatchIgnoringCaseAndKeepTheLatestSpelling() {
		CaseInsensitiveMap<String> flags = new CaseInsensitiveMap<String>();
		flags.put("Driver", "org.h2.Driver");
		flags.put("timeout", "5");
		assertEquals("org.h2.Driver", flags.get("DRIVER"));
		assertTrue(flags.containsKey("TimeOut"));
		// A put under another spelling replaces the value, returns the old one and renames the
		// key, so the size stays at 2.
		assertEquals("5", flags.put("TIMEOUT", "10"));
		assertEquals(2, flags.size());
		assertEquals(Set.of("Driver", "TIMEOUT"), flags.keySet());
		assertEquals("none", flags.get("user", "none"));
	}

	@Test
	void entriesWriteThroughAndRemoveForgetsTheSpelling() {
		CaseInsensitiveMap<String> flags = new CaseInsensitiveMap<String>();
		flags.put("Name", "a");
		Map.Entry<String, String> entry = flags.entrySet().iterator().next();
		assertEquals("Name", entry.getKey());
		entry.setValue("b");
		assertEquals("b", flags.get("NAME"));
		// Removal works under any spelling, and the key set empties along with the map.
		assertEquals("b", flags.remove("name"));
		assertTrue(flags.isEmpty());
		assertTrue(flags.keySet().isEmpty());
	}
}
