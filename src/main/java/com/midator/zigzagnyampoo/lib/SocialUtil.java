/*
 * Shares a link through installed apps, either as a plain-text send intent aimed at one app
 * package or as a tweet built by Twitter, which posts text and a drawable through a chooser.
 */
package com.midator.zigzagnyampoo.lib;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.widget.Toast;

public class SocialUtil {

	public static boolean shareFacebook(Activity activity, String url) {
		boolean isSuccess = true;
		try {
			Intent fbIntent = new Intent(Intent.ACTION_SEND);
			fbIntent.setPackage("com.facebook.katana");
			fbIntent.setType("text/plain");
			fbIntent.putExtra(Intent.EXTRA_TEXT, url);

			activity.startActivity(fbIntent);
		} catch (ActivityNotFoundException e) {
			// Reached when no activity in that package accepts the send intent; the caller gets
			// false after a short toast.
			isSuccess = false;
			Toast.makeText(activity, "Facebookアプリがインストールされていません", Toast.LENGTH_SHORT).show();
		}
		return isSuccess;
	}

	public static void shareTwitter(final Activity activity,
			String message, String url, final OnCompleteTweetListener completeTweetListener) {
		// The text and link are joined by one space, e.g. message "Score 10" and url "u" give
		// "Score 10 u".
		final String tweetMessage = message + " " + url;
		Twitter twitter = new Twitter(activity, R.drawable.tweet, tweetMessage, "処理中...", new Twitter.OnPostListener() {
			@Override
			public void onPost(boolean isSuccess) {
				// The listener fires only when a chooser was started; otherwise a toast is shown
				// instead.
				if (isSuccess) {
					if (completeTweetListener != null) {
						completeTweetListener.onComplete();
					}
				} else {
					Toast.makeText(activity, "対応するアプリがインストールされていません", Toast.LENGTH_SHORT).show();
				}
			}
		});
		twitter.post();
	}

	public interface OnCompleteTweetListener {
		void onComplete();
	}

}
