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
 * -Did_item=ID then starts WaitPlease with that book of the library, as a shortcut does.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp")
public class StartApp {
	@Test
	public void start() {
		AppDriver driver = new AppDriver();
		String idItem = System.getProperty("id_item");
		if (idItem != null && !idItem.isEmpty()) {
			// Each run starts with no app data: a first start brings the bundled books into the
			// library, as it did for a user whose home screen now holds a shortcut to a book.
			driver.start(launcher());
			driver = new AppDriver();
			driver.start(launcher().putExtra("id_item", idItem));
		} else
			driver.start(launcher());
		System.out.println(driver.screen());
	}

	private static Intent launcher() {
		return new Intent(RuntimeEnvironment.getApplication(), WaitPlease.class).setAction(Intent.ACTION_MAIN)
				.addCategory(Intent.CATEGORY_LAUNCHER).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	}
}
