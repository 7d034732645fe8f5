/*
 * Posts text and a drawable image to tweeting apps. The constructor derives the file name and MIME
 * type from the resource. post shows a spinner, then a worker thread saves the image to external
 * storage, registers it with the media store and builds one send intent per app that handles both
 * the share URL and the image type. The result goes back through the creating thread's Handler,
 * which dismisses the dialog, opens a chooser and reports through OnPostListener.
 */
package com.midator.zigzagnyampoo.lib;

import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.LabeledIntent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.TypedValue;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Twitterに画像付きツイートを投稿するためのクラス。
 * ツイートのための文字列、画像、プログレスメッセージを指定して、
 * プログレスを表示しつつバックグラウンドから画像を保存し、それを添付したインテントを発行する。
 */
public class Twitter {
	private Context context;
	private String message;
	private int origImageResId;
	/**
	 * Last segment of the drawable's resource path, used as the saved file's name and as the
	 * source of the extension.
	 */
	private String fileName;
	/**
	 * Set only for jpg, jpeg or png extensions and left null otherwise.
	 */
	private String mimeType;
	private String progressMessage;
	private OnPostListener onPostListener;

	/**
	 * ツイートを準備する
	 * @param context
	 * @param origImageResId ツイートに添付する画像
	 * @param message ツイートに添付する文字列
	 * @param progressMessage ツイート中のプログレス
	 * @param onPostListener 画像保存後のコールバック
	 */
	public Twitter(Context context, int origImageResId, String message, String progressMessage, OnPostListener onPostListener) {
		this.context = context;
		this.origImageResId = origImageResId;
		this.message = message;
		this.progressMessage = progressMessage;
		this.onPostListener = onPostListener;
		// setMimeType reads the extension from fileName, so setFileName must run first.
		setFileName();
		setMimeType();
	}

	/**
	 * ツイートをポストする
	 */
	public void post() {
		final ProgressDialog progressDialog = new ProgressDialog(context);
		progressDialog.setMessage(progressMessage);
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		// Not cancelable, so the dialog stays up until the handler callback dismisses it.
		progressDialog.setCancelable(false);
		progressDialog.show();

		// Bound to the calling thread's Looper, so post must be called from a thread that has one,
		// such as the UI thread.
		final Handler handler = new Handler();
		new Thread(new Runnable() {
			public void run() {
				final Uri imageUri = saveTweetImage();
				final List<LabeledIntent> listTwitterIntent = getTwitterIntent(message, imageUri);
				handler.post(new Runnable() {
					public void run() {
						progressDialog.dismiss();
						boolean result = false;
						// If no app matches, no chooser opens and the listener gets false.
						if (listTwitterIntent.size() > 0) {
							// The first intent becomes the chooser's main target and the rest are
							// added as extra initial choices; with one app only the main target is
							// shown.
							Intent chooserIntent = Intent.createChooser(listTwitterIntent.remove(0), null);
							chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS, listTwitterIntent.toArray(new LabeledIntent[listTwitterIntent.size()]));
							context.startActivity(chooserIntent);
							result = true;
						}
						if (onPostListener != null) {
							onPostListener.onPost(result);
						}
					}
				});
			}
		}).start();
	}

	/**
	 * リソースから画像を読み込んでストレージに保存するメソッド
	 * @return ContentProviderから生成されたUriを返す
	 */
	private Uri saveTweetImage() {

		//ストレージに画像用のディレクトリを生成する
		String savePath = Environment.getExternalStorageDirectory().getPath();
		File saveDir = new File(savePath + "/" + context.getPackageName());
		if (saveDir.exists() || saveDir.mkdir()) {
			//ファイルを準備する
			File file = new File(saveDir.getPath(), fileName);
			//既存のファイルを削除する
			ContentResolver cr = context.getContentResolver();
			// Removes any media store row for the same path before the file is replaced, so
			// repeated posts do not leave duplicate entries.
			cr.delete(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "_data = ?", new String[] { file.getAbsolutePath() });
			if (file.exists()) {
				file.delete();
			}
			FileOutputStream outputStream = null;
			try {
				//画像をリソースから読み込み、ファイルに保存する
				outputStream = new FileOutputStream(file);
				Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), origImageResId);
				// Any extension other than png, including an empty one, is written as JPEG at
				// quality 100.
				if ("png".equals(getFileExtension())) {
					bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
				} else {
					bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				// A null Uri here or at the end still lets getTwitterIntent build text-only
				// intents.
				return null;
			} finally {
				if (outputStream != null) {
					try {
						outputStream.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.TITLE, file.getName());
			values.put(MediaStore.Images.Media.DATA, file.getAbsolutePath());
			// Returns the content Uri of the new media store row, which is attached as
			// EXTRA_STREAM.
			return cr.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
		}
		return null;
	}

	/**
	 * Twitterインテントを取得するメソッド
	 * @param message ツイートメッセージ
	 * @param imageUri 画像URL
	 * @return
	 */
	private List<LabeledIntent> getTwitterIntent(String message, Uri imageUri) {

		//Twitterアプリのパッケージ名を列挙する
		List<String> listTwitterURLPackage = new ArrayList<String>();
		// Apps that handle this share URL count as tweeting apps; only their packages pass the
		// filter below.
		Intent intentTwitterURL = new Intent(Intent.ACTION_VIEW, Uri.parse("http://twitter.com/share?text="));
		List<ResolveInfo> appsTwitterURL = context.getPackageManager().queryIntentActivities(intentTwitterURL, 0);
		for (ResolveInfo appTwitterURL : appsTwitterURL) {
			if (appTwitterURL.activityInfo != null) {
				listTwitterURLPackage.add(appTwitterURL.activityInfo.packageName);
			}
		}

		//画像を送信可能なアプリを列挙し、Twitterアプリのみ抽出する
		List<LabeledIntent> listIntent = new ArrayList<LabeledIntent>();
		Intent intentSendImage = new Intent(Intent.ACTION_SEND);
		intentSendImage.setType(mimeType);
		List<ResolveInfo> appsSendImage = context.getPackageManager().queryIntentActivities(intentSendImage, 0);
		for (ResolveInfo appSendImage : appsSendImage) {
			if (appSendImage.activityInfo == null)
				continue;
			// Keeps only send targets whose package also handles the share URL, each pinned to its
			// exact activity class.
			if (listTwitterURLPackage.contains(appSendImage.activityInfo.packageName)) {
				//ツイートに画像とメッセージを添付する
				Intent intent = new Intent();
				intent.setAction(Intent.ACTION_SEND);
				intent.setPackage(appSendImage.activityInfo.packageName);
				intent.setClassName(appSendImage.activityInfo.packageName, appSendImage.activityInfo.name);
				if (imageUri != null) {
					intent.setType(mimeType);
					intent.putExtra(Intent.EXTRA_STREAM, imageUri);
				}
				intent.putExtra(Intent.EXTRA_TEXT, message);
				listIntent.add(new LabeledIntent(intent, appSendImage.activityInfo.packageName, appSendImage.labelRes, appSendImage.icon));
			}
		}
		return listIntent;
	}

	private void setFileName() {
		// 画像ファイルのdrawableフォルダ内での場所
		TypedValue value = new TypedValue();
		context.getResources().getValue(origImageResId, value, true);
		// A resource path such as res/drawable/tweet.png gives the file name tweet.png.
		String resFile = value.string.toString();
		File source = new File(resFile);
		fileName = source.getName();
	}

	private void setMimeType() {
		String ext = getFileExtension();
		if ("jpg".equals(ext) || "jpeg".equals(ext)) {
			mimeType = "image/jpeg";
		} else if ("png".equals(ext)) {
			mimeType = "image/png";
		}
	}

	private String getFileExtension() {
		int index = fileName.lastIndexOf(".");
		// "Tweet.PNG" gives "png", and a name without a dot gives an empty string.
		return index == -1 ? "" : fileName.substring(index + 1).toLowerCase();
	}

	public interface OnPostListener {
		void onPost(boolean isSuccess);
	}
}
