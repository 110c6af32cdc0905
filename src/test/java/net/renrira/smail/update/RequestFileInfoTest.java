/*
 * Checks how RequestFileInfo reads an update description: the forceupdate field as
 * semicolon-separated single versions and inclusive dash spans, and which inputs leave the info
 * invalid and with what status message.
 */
package net.renrira.smail.update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RequestFileInfoTest {

	/**
	 * Builds a complete update description as JSON in which only versionCode and forceupdate vary;
	 * UpdateCheckerTest reuses it.
	 */
	static String json(int versionCode, String forceUpdate) {
		return "{\"url\":\"http://updates.example/secmail.apk\",\"description\":\"fixes\",\"checksum\":\"00\","
				+ "\"versionCode\":" + versionCode + ",\"versionName\":\"9.9\",\"size\":\"1 MB\","
				+ "\"forceupdate\":\"" + forceUpdate + "\"}";
	}

	@Test
	public void forceUpdateCoversSingleVersionsAndInclusiveSpans() {
		// With "1.0-2.5;3.1", 1.7 lies inside the span and both span ends match, while 3.0 and 3.2
		// sit beside the single version without matching it.
		RequestFileInfo info = new RequestFileInfo(true, json(99, "1.0-2.5;3.1"));
		assertTrue(info.valid);
		for (String version : new String[] {"1.0", "1.7", "2.5", "3.1"}) {
			assertTrue(version, info.isInForceUpdateRange(version));
		}
		for (String version : new String[] {"0.9", "2.6", "3.0", "3.2"}) {
			assertFalse(version, info.isInForceUpdateRange(version));
		}
		// An empty forceupdate list matches no version.
		assertFalse(new RequestFileInfo(true, json(99, "")).isInForceUpdateRange("1.0"));
	}

	@Test
	public void incompleteOrUnreadableInfoIsInvalid() {
		// A versionCode of 0 makes the info invalid even though every field parses.
		RequestFileInfo noVersion = new RequestFileInfo(true, json(0, ""));
		assertFalse(noVersion.valid);
		assertEquals("更新信息有误，请重试", noVersion.statusMessage);

		// A reply that lacks most fields gets a different message from the zero-version case.
		RequestFileInfo broken = new RequestFileInfo(true, "{\"url\":\"http://updates.example/secmail.apk\"}");
		assertFalse(broken.valid);
		assertEquals("数据解析错误，请重新检查更新", broken.statusMessage);

		// When the request itself failed, the text passed in is kept as the status message.
		RequestFileInfo failed = new RequestFileInfo(false, "网络错误");
		assertFalse(failed.valid);
		assertEquals("网络错误", failed.statusMessage);
	}
}
