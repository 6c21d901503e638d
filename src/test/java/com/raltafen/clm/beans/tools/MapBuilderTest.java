/*
 * Checks the chainable MapBuilder: map(k, v) starts a map, each further map call adds or
 * overwrites an entry, and map(existing) continues building on a given map.
 */
package com.raltafen.clm.beans.tools;

import static com.raltafen.clm.beans.tools.MapBuilder.map;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import org.junit.jupiter.api.Test;

class MapBuilderTest {

	@Test
	void buildsInlineMaps() {
		Map<String, String> m = map("a", "1").map("b", "2").map("a", "3");
		assertEquals(Map.of("a", "3", "b", "2"), m);
		assertEquals(Map.of("a", "3", "b", "2", "c", "4"), MapBuilder.<String, String>map(m).map("c", "4"));
	}
}
