/*
 * Checks that RemoteParser.parseResponse turns a complete JSON body, trailing newline included,
 * into an object, and returns null rather than throwing for a truncated JSON body or an HTML error
 * page.
 */
package com.sellenor.afriquelive.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.apache.http.entity.StringEntity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class RemoteParserTest {

	@Test
	public void aWholeAnswerIsParsedAndABrokenOneGivesNull() throws Exception {
		// Robolectric supplies the application context that the parser's constructor takes.
		RemoteParser parser = new RemoteParser(RuntimeEnvironment.getApplication());
		assertEquals("ok", parser.parseResponse(new StringEntity("{\"status\":\"ok\",\"code\":\"CM\"}\n")).getString("status"));
		assertNull(parser.parseResponse(new StringEntity("{\"status\":\"ok\",\"code\":")));
		assertNull(parser.parseResponse(new StringEntity("<html><body>502 Bad Gateway</body></html>")));
	}
}
