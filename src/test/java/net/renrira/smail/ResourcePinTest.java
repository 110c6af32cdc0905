package net.renrira.smail;

import static org.junit.Assert.assertEquals;

import android.content.res.Resources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ResourcePinTest {

	@Test
	public void resourcesKeepTheNumbersOfTheTables() {
		assertEquals(StringResources.app_name, R.string.app_name);
		assertEquals(LayoutIds.account_list_item_layout, R.layout.account_list_item_layout);
		assertEquals(ResourceIds.account_delete_policy, R.id.account_delete_policy);
		assertEquals(DrawableResources.attach_apk, R.drawable.attach_apk);
		assertEquals(MenuIds.menu_add_attachments, R.menu.menu_add_attachments);
		assertEquals(ArrayResourceIds.account_settings_check_frequency_values, R.array.account_settings_check_frequency_values);
		assertEquals(XmlIds.providers, R.xml.providers);

		Resources resources = RuntimeEnvironment.getApplication().getResources();
		assertEquals("app_name", resources.getResourceEntryName(StringResources.app_name));
		assertEquals("account_list_item_layout", resources.getResourceEntryName(LayoutIds.account_list_item_layout));
	}
}
