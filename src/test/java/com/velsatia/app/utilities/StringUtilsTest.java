/*
 * Checks that StringUtils.parseQuery turns a URL's query into a map from key to a list of values.
 * Repeated keys collect their values in query order, and a key with no "=" maps to one empty
 * string.
 */
package com.velsatia.app.utilities;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class StringUtilsTest {

	@Test
	public void parseQueryGroupsRepeatedKeysAndKeepsBareKeys() throws Exception {
		Map<String, List<String>> q = StringUtils.parseQuery(
				new URL("http://www.storefront.example/?src=fb&pid=42&pid=43&auto_reg"));
		assertEquals(Arrays.asList("fb"), q.get("src"));
		assertEquals(Arrays.asList("42", "43"), q.get("pid"));
		assertEquals(Arrays.asList(""), q.get("auto_reg"));
	}
}
