/*
 * Robolectric tests for SocialUtil's Facebook and Twitter sharing, run against an activity that is
 * rebuilt before each test. The helpers register fake apps in the shadow package manager, so
 * intent resolution finds them. A Twitter share shows a progress dialog and finishes later, so
 * those tests call awaitPost and drive the main looper before they check the started chooser, the
 * saved PNG, toasts and listener calls. Facebook sharing is checked right after the call returns.
 */
package com.midator.zigzagnyampoo.lib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;

@RunWith(RobolectricTestRunner.class)
public class SocialUtilTest {
	private Activity activity;
	/**
	 * Counts calls of the completion listener passed to shareTwitter; JUnit builds a new test
	 * instance per test, so it starts at zero each time.
	 */
	private int completed;

	@Before
	public void setUp() {
		activity = Robolectric.buildActivity(Activity.class).setup().get();
	}

	/** Registers an installed app's activity with its filters, each in CATEGORY_DEFAULT. */
	static void install(Activity activity, ComponentName component, IntentFilter... filters) throws Exception {
		ShadowPackageManager pm = shadowOf(activity.getPackageManager());
		pm.addActivityIfNotPresent(component);
		for (IntentFilter filter : filters) {
			// Android only resolves implicit intents passed to startActivity to filters that
			// declare CATEGORY_DEFAULT, so without this the fake app would not match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			pm.addIntentFilterForActivity(component, filter);
		}
	}

	/** Registers an installed app that opens the tweet URL and takes images. */
	static void addTwitterClient(Activity activity, String packageName) throws Exception {
		IntentFilter view = new IntentFilter(Intent.ACTION_VIEW);
		view.addDataScheme("http");
		// A null port lets the filter match twitter.com on any port.
		view.addDataAuthority("twitter.com", null);
		install(activity, new ComponentName(packageName, packageName + ".PostActivity"),
				view, new IntentFilter(Intent.ACTION_SEND, "image/png"));
	}

	/** Runs the main looper until the progress dialog of post() is gone. */
	static void awaitPost() throws InterruptedException {
		// Waits at most 200 polls of 25 ms, about five seconds, then returns quietly and leaves
		// the assertions that follow to fail.
		for (int i = 0; i < 200; i++) {
			// Runs the tasks queued on the main looper, so work posted back from other threads can
			// take effect, such as dismissing the dialog.
			shadowOf(Looper.getMainLooper()).idle();
			Dialog dialog = ShadowDialog.getLatestDialog();
			// A null dialog means none has been shown yet, so polling goes on.
			if (dialog != null && !dialog.isShowing()) {
				return;
			}
			Thread.sleep(25);
		}
	}

	@Test
	public void shareFacebookSendsUrlToFacebookApp() throws Exception {
		// As on a device, startActivity fails when no installed app handles the intent.
		shadowOf(activity.getApplication()).checkActivities(true);
		install(activity, new ComponentName("com.facebook.katana", "com.facebook.katana.ShareActivity"),
				new IntentFilter(Intent.ACTION_SEND, "text/plain"));

		// The true result shows that shareFacebook reports a successful start.
		assertTrue(SocialUtil.shareFacebook(activity, "http://example.com/game"));
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, started.getAction());
		assertEquals("com.facebook.katana", started.getPackage());
		assertEquals("text/plain", started.getType());
		assertEquals("http://example.com/game", started.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void shareFacebookWithoutAppShowsToast() {
		// No Facebook app is registered here, so the intent cannot be resolved.
		shadowOf(activity.getApplication()).checkActivities(true);
		assertFalse(SocialUtil.shareFacebook(activity, "http://example.com/game"));
		assertEquals("Facebookアプリがインストールされていません", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void shareTwitterSavesImageAndStartsChooser() throws Exception {
		addTwitterClient(activity, "com.twitter.android");
		SocialUtil.shareTwitter(activity, "ハイスコア 100", "http://example.com/game", () -> completed++);
		// This is checked before awaitPost, so shareTwitter must show the dialog before it
		// returns.
		assertEquals("処理中...", shadowOf((ProgressDialog) ShadowDialog.getLatestDialog()).getMessage());
		awaitPost();

		// The listener must fire exactly once after the post completes.
		assertEquals(1, completed);
		Intent chooser = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent tweet = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, tweet.getAction());
		assertEquals(new ComponentName("com.twitter.android", "com.twitter.android.PostActivity"), tweet.getComponent());
		// The message and the URL are joined with a single space.
		assertEquals("ハイスコア 100 http://example.com/game", tweet.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("image/png", tweet.getType());
		assertNotNull(tweet.<Uri>getParcelableExtra(Intent.EXTRA_STREAM));

		File image = new File(Environment.getExternalStorageDirectory(), activity.getPackageName() + "/tweet.png");
		byte[] head = new byte[8];
		try (FileInputStream in = new FileInputStream(image)) {
			assertEquals(8, in.read(head));
		}
		// These eight bytes are the standard PNG file signature, so the saved file must be a real
		// PNG.
		assertArrayEquals(new byte[] { (byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n' }, head);
	}

	@Test
	public void shareTwitterWithoutClientShowsToast() throws Exception {
		// No Twitter client is registered here, so the test expects a toast, no started activity
		// and no listener call.
		SocialUtil.shareTwitter(activity, "ハイスコア 100", "http://example.com/game", () -> completed++);
		awaitPost();

		assertEquals("対応するアプリがインストールされていません", ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertEquals(0, completed);
	}

	@Test
	public void shareTwitterAllowsNullListener() throws Exception {
		addTwitterClient(activity, "com.twitter.android");
		// A null listener must not stop the chooser from being started.
		SocialUtil.shareTwitter(activity, "ハイスコア 100", "http://example.com/game", null);
		awaitPost();

		assertEquals(Intent.ACTION_CHOOSER, shadowOf(activity).getNextStartedActivity().getAction());
	}
}
