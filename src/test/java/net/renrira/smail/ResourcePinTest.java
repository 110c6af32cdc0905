package net.renrira.smail;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcePinTest {

	@Test
	public void resourcesKeepTheNumbersOfTheTables() {
		assertEquals(StringResources.app_name, R.string.app_name);
		assertEquals("app_name", RuntimeEnvironment.getApplication().getResources().getResourceEntryName(StringResources.app_name));
	}
}
