package com.seldevan.sendmate;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageButton;
import android.widget.TextView;

import com.seldevan.sendmate.paid.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
	private ActivityController<MainActivity> controller;

	@After
	public void tearDown() {
		controller.pause().stop().destroy();
	}

	@Test
	public void opensWithToolbarInfoTextAndShareButton() {
		controller = Start.launch();
		MainActivity activity = controller.get();
		assertEquals(activity.getString(R.string.app_name), activity.getActionBar().getTitle());
		TextView info = activity.findViewById(R.id.txtInfo);
		assertNotNull(info.getTypeface());
		ImageButton fab = activity.findViewById(R.id.fab);
		assertEquals(R.drawable.play, shadowOf(fab.getDrawable()).getCreatedFromResId());
	}
}
