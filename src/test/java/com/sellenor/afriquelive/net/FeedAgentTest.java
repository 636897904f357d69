/*
 * Checks the parameter list built by FeedAgent.getHtmlRequest: names come out upper-cased, and
 * entries whose value is empty or null are dropped. Collecting into TreeMaps makes the comparison
 * independent of order.
 */
package com.sellenor.afriquelive.net;

import static org.junit.Assert.assertEquals;

import org.apache.http.message.BasicNameValuePair;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

@RunWith(RobolectricTestRunner.class)
public class FeedAgentTest {

	@Test
	public void requestKeepsOnlyFilledParametersUnderUpperCaseNames() {
		HashMap<String, String> parms = new HashMap<>();
		parms.put("email", "ama@example.org");
		parms.put("Code", "CM");
		// "nickname" is empty and "avatar" is null, so neither may appear in the result.
		parms.put("nickname", "");
		parms.put("avatar", null);
		parms.put("ACTION", "GET_PROVIDER_MEDIA");
		Map<String, String> sent = new TreeMap<>();
		for (BasicNameValuePair p : new FeedAgent(RuntimeEnvironment.getApplication()).getHtmlRequest(parms))
			sent.put(p.getName(), p.getValue());
		Map<String, String> expected = new TreeMap<>();
		expected.put("EMAIL", "ama@example.org");
		expected.put("CODE", "CM");
		expected.put("ACTION", "GET_PROVIDER_MEDIA");
		assertEquals(expected, sent);
	}
}
