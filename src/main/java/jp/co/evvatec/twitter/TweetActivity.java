/*
 * Posts a tweet through twitter4j, running an OAuth sign-in first when no stored token is marked
 * valid. onCreate reads callback scheme, host, consumer key and secret from the extras and
 * finishes if any is null, then starts TweetAsyncTask when isValid succeeds, else
 * ConnectTwitterTask. That task puts a request token in the shared twitter and requestToken fields
 * and launches LoginActivity; the verifier returns through onActivityResult to AccessTokenTask,
 * which needs those same fields, and the token it gets is saved to preferences. Each task reports
 * back on the UI thread through its on...Finish callback, and errors go to
 * dispatchTwitterException.
 */
package jp.co.evvatec.twitter;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import jp.co.evvatec.mimikaki.R;
import jp.co.evvatec.util.Util;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.RequestToken;
import twitter4j.conf.ConfigurationBuilder;

public class TweetActivity extends Activity {

	/**
	 * Passed to startActivityForResult for LoginActivity and matched in onActivityResult; results
	 * with other request codes are ignored.
	 */
	private static final int LOGIN_ACTIVITY_REQUEST_CODE = 11000;

	/**
	 * Written by ConnectTwitterTask on its background thread and read later by AccessTokenTask,
	 * which exchanges the verifier with this request token on this same client, so both must come
	 * from the same run.
	 */
	public RequestToken requestToken;
	public Twitter twitter;
	private String consumerKey;
	private String consumerSecret;
	private String tweetText;
	private String callbackScheme;
	private String callbackHost;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Util.logd();

		/*
		 * インテントの検査
		 */
		Intent intent = getIntent();
		if (intent == null) {
			finish();
		} else {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				finish();
			} else {
				/*
				 * リソースからキー名を取得
				 */
				String extraCallbackScheme = getString(R.string.extra_twitter_callback_scheme);
				String extraCallbackHost = getString(R.string.extra_twitter_callback_host);
				String extraConsumerKey = getString(R.string.extra_twitter_consumer_key);
				String extraConsumerSecret = getString(R.string.extra_twitter_consumer_secret);
				String extraText = getString(R.string.extra_twitter_text);

				/*
				 * エクストラから値を取得
				 */
				callbackScheme = extras.getString(extraCallbackScheme);
				if(callbackScheme == null) {
					finish();
				} else {
					callbackHost = extras.getString(extraCallbackHost);
					if(callbackHost == null) {
						finish();
					} else {
						consumerKey = extras.getString(extraConsumerKey);
						if(consumerKey == null) {
							finish();
						} else {
							consumerSecret = extras.getString(extraConsumerSecret);
							if(consumerSecret == null) {
								finish();
							} else {
								tweetText = extras.getString(extraText);

								setContentView(R.layout.twitter);
								// With a valid token the tweet is sent at once; otherwise the
								// sign-in runs and onAccessTokenTaskFinish saves the token and
								// finishes without sending tweetText.
								if (isValid()) {
									// ツイートタスク
									TweetAsyncTask tweetTask = new TweetAsyncTask(this, tweetText);
									tweetTask.execute();
								} else {
									// twitter接続
									ConnectTwitterTask connectTwitter = new ConnectTwitterTask(this);
									connectTwitter.execute();
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * アクティビティからの戻りを処理する
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		Util.logd();
		/*
		 * インテントの検査
		 */
		Log.d("requestCode", String.valueOf(requestCode));
		Log.d("resultCode", String.valueOf(resultCode));
		switch(requestCode) {
			case LOGIN_ACTIVITY_REQUEST_CODE:
				// LoginActivity also yields RESULT_CANCELED for an empty verifier or when it
				// closes on missing extras.
				if (resultCode == RESULT_CANCELED) {
					// ログインがキャンセルされた場合
					finish();
				} else if(resultCode == Activity.RESULT_FIRST_USER) {
					// twitter4jのエラーが返ってきた場合
					TwitterException te = (TwitterException) data.getExtras().getSerializable("TwitterException");
					// A null exception shows no dialog and leaves this activity open.
					if(te != null) {
						dispatchTwitterException(te);
					}
				} else if(resultCode == RESULT_OK) {
					// ユーザがログインして正常に終了した場合
					// retreive the oauth verifier value
					String oauth_verifier = (String) data.getExtras().get(getString(R.string.twitter_oauth_verifer_key));
					// startAccessTokenTask
					AccessTokenTask accessTokenTask = new AccessTokenTask(this, oauth_verifier);
					// AccessTokenTask depends on twitter and requestToken still holding the values
					// ConnectTwitterTask produced.
					accessTokenTask.execute();
				}
				break;
		}

	}

	@Override
	public void finish() {
		// Every close path, including the dialog buttons, passes through this override.
		super.finish();
		Util.logd();
	}

	/**
	 * AsyncTaskが終了した際のコールバック
	 * @param accessTokenTask
	 */
	private void onAccessTokenTaskFinish(AccessTokenTask accessTokenTask) {
		Log.d("TweetActivity", "onFinishAccessTokenTask");
		TwitterException te = accessTokenTask.getTwitterException();
		AccessToken accessToken = accessTokenTask.getAccessToken();

		// With neither an exception nor a token the activity stays open and shows nothing.
		if(te != null) {
			// アクセストークンが取得できなかった
			dispatchTwitterException(te);
		} else if(accessToken != null) {
			// 正しくアクセストークンが取得できた時
			editPreference(accessToken);
			// The token is committed before finishing, so the next launch finds STATUS valid in
			// isValid and posts directly.
			finish();
		}

	}

	/**
	 * Twitter接続タスクが終了した際に呼び出される
	 * @param connectTwitterTask
	 */
	private void onConnectTwitterTaskFinish(ConnectTwitterTask connectTwitterTask) {
		Log.d("TweetActivity", "onConnectTwitterTaskFinish");

		TwitterException te = connectTwitterTask.getTwitterException();
		// On failure requestToken may be unset, so returning here keeps the code below from
		// dereferencing it.
		if(te != null) {
			// Twitterに接続できなかった
			dispatchTwitterException(te);
			return;
		}

		Log.d("auth_url", requestToken.getAuthorizationURL());
		Intent intent = new Intent(this, LoginActivity.class);
		intent.putExtra(getString(R.string.extra_twitter_callback_scheme), callbackScheme);
		intent.putExtra(getString(R.string.extra_twitter_callback_host), callbackHost);
		intent.putExtra(getString(R.string.extra_twitter_auth_url), requestToken.getAuthorizationURL());
		startActivityForResult(intent, LOGIN_ACTIVITY_REQUEST_CODE);

	}
	/**
	 * ツイートが終了した際に呼び出される
	 * @param asyncTask
	 */
	private void onTweetTaskFinish(TweetAsyncTask asyncTask){
		Log.d("TweetActivity", "onTweetTaskFinish");

		// statusCode is 200 only after updateStatus returned normally; on error it holds the
		// exception's status code instead, and the success dialog is shown only for 200.
		int statusCode = asyncTask.getStatusCode();
		TwitterException te = asyncTask.getTwitterException();

		if(te != null) {
			dispatchTwitterException(te);
		}

		if(statusCode == 200) {
			Resources resources = getResources();
			AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
			alertDialog.setTitle(resources.getString(R.string.post_succeeded));
			alertDialog.setPositiveButton(resources.getString(R.string.OK), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					// This is the only place the activity sets RESULT_OK, after the user
					// acknowledges a successful post.
					setResult(RESULT_OK);
					finish();
				}
			});
			alertDialog.show();
		}

	}
	/**
	 * set accessToken to SharedPreference
	 * @param accessToken
	 */
	private void editPreference(AccessToken accessToken) {
		// save access token to preferences
		SharedPreferences pref = getSharedPreferences(PreferenceInterface.NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		// isValid checks the STATUS_VALID marker stored with the token pair; the token values
		// themselves are read by TweetAsyncTask.getConfigurationBuilder.
		edit.putString(PreferenceInterface.Key.OAUTH_TOKEN, accessToken.getToken());
		edit.putString(PreferenceInterface.Key.OAUTH_TOKEN_SECRET, accessToken.getTokenSecret());
		edit.putString(PreferenceInterface.Key.STATUS, PreferenceInterface.STATUS_VALID);
		// commit writes synchronously, so the next isValid call sees the new values.
		edit.commit();
	}

	/**
	 * clear SharedPreferences
	 */
	private void clearPreference() {
		SharedPreferences pref = getSharedPreferences(PreferenceInterface.NAME, Activity.MODE_PRIVATE);
		SharedPreferences.Editor edit = pref.edit();
		// Putting null for a key removes it in SharedPreferences, so isValid returns false
		// afterwards and the next launch signs in again.
		edit.putString(PreferenceInterface.Key.OAUTH_TOKEN, null);
		edit.putString(PreferenceInterface.Key.OAUTH_TOKEN_SECRET, null);
		edit.putString(PreferenceInterface.Key.STATUS, null);
		edit.commit();
	}

	/**
	 * 正当なAccessTokenがあるかないかを返す。
	 * @return
	 */
	private boolean isValid() {
		SharedPreferences pref = getSharedPreferences(PreferenceInterface.NAME, Activity.MODE_PRIVATE);
		String status = pref.getString(PreferenceInterface.Key.STATUS, null);

		// A missing or empty status, or any value other than STATUS_VALID, means no usable token:
		// "valid" returns true, while "" or null returns false.
		if(status != null && status.length() > 0) {
			if(status.equals(PreferenceInterface.STATUS_VALID)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * コールバックURLを取得する
	 * @return
	 */
	private String getCallbackUrl() {
		return callbackScheme + "://" + callbackHost;
	}

	/**
	 * エラーの発生に応じて、画面上にエラーメッセージを表示
	 * @param te
	 */
	private void dispatchTwitterException(TwitterException te) {

		AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
		Resources resource = getResources();
		// Each dialog shown ends the switch. A 401 or 403 whose message matches none of the phrases,
		// or that has none, falls through to the unforeseen dialog in default.
		String errorMessage = te.getErrorMessage() != null ? te.getErrorMessage() : "";
		switch(te.getStatusCode()){
			case 401:
				// Only this branch also clears the stored token, forcing a fresh sign-in on the
				// next launch.
				if(errorMessage.contains("authenticate")){
					alertDialog.setTitle(resource.getString(R.string.post_failed));
					alertDialog.setMessage(resource.getString(R.string.error_application_denied));
					alertDialog.setPositiveButton(resource.getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					alertDialog.show();
					clearPreference();
					break;
				}
			case 403:
				if(errorMessage.contains("duplicate")){
					alertDialog.setTitle(resource.getString(R.string.post_failed));
					alertDialog.setMessage(resource.getString(R.string.error_post_duplicated));
					alertDialog.setPositiveButton(resource.getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					alertDialog.show();
					break;
				}
				if(errorMessage.contains("Missing required parameter")) {
					alertDialog.setTitle(resource.getString(R.string.post_failed));
					alertDialog.setMessage(resource.getString(R.string.error_post_parameter));
					alertDialog.setPositiveButton(resource.getString(R.string.OK), new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							finish();
						}
					});
					alertDialog.show();
					break;
				}
			default:
				alertDialog.setTitle(resource.getString(R.string.error_unforeseen));
				// Shows the raw status code, e.g. "StatusCode:500".
				alertDialog.setMessage("StatusCode:"+te.getStatusCode());
				alertDialog.setPositiveButton(resource.getString(R.string.OK), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						finish();
					}
				});
				alertDialog.show();
				break;
		}
	}

	/**
	 * Twitterのアプリケーション情報を保持するプリファレンスインターフェース
	 */
	interface PreferenceInterface {
		/**
		 * Name of the private preferences file shared by editPreference, clearPreference, isValid
		 * and the tweet task.
		 */
		String NAME = "twitter_setting";
		String STATUS_VALID = "valid";

		public interface Key {
			String OAUTH_TOKEN = "oauth_token";
			String OAUTH_TOKEN_SECRET = "oauth_token_secret";
			String STATUS = "status";
		}
	}

	/**
	 * Twitter4jへのアクセスを行うタスク AsyncTaskを継承
	 */
	private class TweetAsyncTask extends AsyncTask<Void, Void, Void> {
		/**
		 * Set in doInBackground and read by onTweetTaskFinish once the task ends; stays null when
		 * the post succeeds.
		 */
		TwitterException twitterException;
		ProgressDialog progressDialog;
		String text;
		Context context;
		/**
		 * Stays 0 until doInBackground sets 200 or the exception's code.
		 */
		int statusCode;

		public TweetAsyncTask(Context context, String strData) {
			super();
			this.context = context;
			text = strData;
		}

		public int getStatusCode() {
			return statusCode;
		}

		public TwitterException getTwitterException() {
			return twitterException;
		}

		@Override
		protected void onPreExecute() {
			// Created on the UI thread before the background work and dismissed in finish on
			// either completion path.
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getResources().getString(R.string.sending));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			Log.d("TweetAsyncTask", "doInBackground");
			ConfigurationBuilder cBuilder = getConfigurationBuilder();
			// Builds a new client from the stored tokens instead of the shared twitter field, so
			// this path works without the sign-in tasks having run.
			Twitter twitter = new TwitterFactory(cBuilder.build()).getInstance();
			try {
				twitter.updateStatus(text);
				statusCode = 200;
			} catch (TwitterException te) {
				te.printStackTrace();
				twitterException = te;
				statusCode = te.getStatusCode();
				// Cancelling from inside doInBackground makes the framework call onCancelled
				// instead of onPostExecute; both route to the same finish, so the activity
				// callback runs once either way.
				this.cancel(true);
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void t) {
			finish();
		}

		@Override
		protected void onCancelled() {
			finish();
		}

		/**
		 * Despite the name this does not end the activity: it dismisses the task's dialog and
		 * hands the task to onTweetTaskFinish.
		 */
		private void finish() {
			Log.d("TweetAsyncTask", "finish");
			progressDialog.dismiss();
			TweetActivity.this.onTweetTaskFinish(this);
		}

		private ConfigurationBuilder getConfigurationBuilder() {
			ConfigurationBuilder cBuilder = new ConfigurationBuilder();
			SharedPreferences pref = getSharedPreferences(PreferenceInterface.NAME, Activity.MODE_PRIVATE);
			// Missing token values default to empty strings.
			String oAuthAccessToken = pref.getString(PreferenceInterface.Key.OAUTH_TOKEN, "");
			String oAuthAccessTokenSecret = pref.getString(PreferenceInterface.Key.OAUTH_TOKEN_SECRET, "");

			cBuilder.setOAuthAccessToken(oAuthAccessToken)
					.setOAuthAccessTokenSecret(oAuthAccessTokenSecret)
					.setOAuthConsumerKey(consumerKey)
					.setOAuthConsumerSecret(consumerSecret);

			return cBuilder;
		}
	}

	private class ConnectTwitterTask extends AsyncTask<Void, Void, Void> {
		private TwitterException twitterException;
		private ProgressDialog progressDialog;
		private Context context;

		public ConnectTwitterTask(Context context) {
			super();
			this.context = context;
		}

		public TwitterException getTwitterException() {
			return twitterException;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getResources().getString(R.string.connecting));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... voids) {
			// Only the consumer key and secret are configured on this client.
			ConfigurationBuilder builder = new ConfigurationBuilder();
			builder.setOAuthConsumerKey(consumerKey);
			builder.setOAuthConsumerSecret(consumerSecret);

			// setConfigration
			twitter = new TwitterFactory(builder.build()).getInstance();

			// getRequestToken
			try {
				// will throw IllegalStateException if access token is already available
				// TODO アクセストークンをプリファレンスから作る場合、このあたりを改善しなければならない。
				requestToken = twitter.getOAuthRequestToken(getCallbackUrl());
			} catch (TwitterException te) {
				te.printStackTrace();
				// The exception is kept for onConnectTwitterTaskFinish; requestToken keeps its
				// previous value.
				twitterException = te;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void t) {
			finish();
		}

		@Override
		protected void onCancelled() {
			finish();
		}

		private void finish() {
			progressDialog.dismiss();
			// Runs on the UI thread, where the callback can start LoginActivity.
			TweetActivity.this.onConnectTwitterTaskFinish(this);
		}
	}

	private class AccessTokenTask extends AsyncTask<Void, Void, Void> {
		private AccessToken accessToken;
		private String oauthVerifierValue;
		private ProgressDialog progressDialog;
		private TwitterException twitterException;
		private Context context;

		public AccessTokenTask(Context context, String oAuthVerifierValue) {
			super();
			this.context = context;
			oauthVerifierValue = oAuthVerifierValue;
		}

		public AccessToken getAccessToken() {
			return accessToken;
		}
		public TwitterException getTwitterException() {
			return twitterException;
		}

		@Override
		protected void onPreExecute() {
			progressDialog = new ProgressDialog(context);
			progressDialog.setMessage(getResources().getString(R.string.connecting));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.show();
		}

		@Override
		protected Void doInBackground(Void... aVoid) {
			// get accessToken
			try {
				// Uses the client and request token from ConnectTwitterTask together with the
				// verifier from the LoginActivity result.
				accessToken = twitter.getOAuthAccessToken(requestToken, oauthVerifierValue);
			} catch (TwitterException te) {
				Log.d("verify", te.getMessage());
				te.printStackTrace();
				twitterException = te;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void t) {
			finish();
		}

		@Override
		protected void onCancelled() {
			finish();
		}
		private void finish() {
			progressDialog.dismiss();
			// onAccessTokenTaskFinish reads accessToken and twitterException from this task after
			// the dialog is dismissed.
			TweetActivity.this.onAccessTokenTaskFinish(this);
		}
	}

}
