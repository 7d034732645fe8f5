/*
 * Checks that Twitter.post, with two matching clients registered, starts a chooser that lists each
 * client only once and passes a single true result to its callback. It reuses SocialUtilTest's
 * helpers to register the fake apps and to wait until the progress dialog closes.
 */
package com.midator.zigzagnyampoo.lib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Parcelable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwitterTest {

	@Test
	public void postListsEachClientOnce() throws Exception {
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		SocialUtilTest.addTwitterClient(activity, "com.twitter.android");
		SocialUtilTest.addTwitterClient(activity, "jp.example.tweets");
		List<Boolean> results = new ArrayList<Boolean>();

		// The fourth argument is the progress dialog message, as the next line checks; the
		// callback appends each result it receives.
		new Twitter(activity, R.drawable.tweet, "メッセージ", "送信中", results::add).post();
		assertEquals("送信中", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		SocialUtilTest.awaitPost();

		assertEquals(List.of(true), results);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		Intent base = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		Parcelable[] others = chooser.getParcelableArrayExtra(Intent.EXTRA_INITIAL_INTENTS);
		// With two clients, one goes in EXTRA_INTENT and the other is the only initial intent, and
		// they must name different components.
		assertEquals(1, others.length);
		assertNotEquals(base.getComponent(), ((Intent) others[0]).getComponent());
	}
}
