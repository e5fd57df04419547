package com.velvirix;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class LauncherTest {
	@Test
	public void launcherReachesLibraryScreenAfterStoragePermission() {
		AppDriver driver = new AppDriver();
		driver.start(new Intent(RuntimeEnvironment.getApplication(), WaitPlease.class)
				.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER));
		// The first start shows the help over the library.
		assertEquals(SBReaderMain.class, driver.activities().get(0).getClass());
		assertEquals(ModalInfo.class, driver.top().getClass());
	}
}
