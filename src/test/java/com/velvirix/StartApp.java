package com.velvirix;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * Starts the app under Robolectric as a user does from the launcher and prints the screen that it
 * ends on. Not run by a plain `mvn test`; start it with `mvn -q test -Dtest=StartApp`.
 * -Did_item=ID starts WaitPlease with that book instead, as a shortcut does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
	@Test
	public void start() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WaitPlease.class)
				.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
		String idItem = System.getProperty("id_item");
		if (idItem != null && !idItem.isEmpty())
			intent.putExtra("id_item", idItem);
		AppDriver driver = new AppDriver();
		driver.start(intent);
		System.out.println(driver.screen());
	}
}
