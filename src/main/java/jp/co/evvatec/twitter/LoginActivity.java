package jp.co.evvatec.twitter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import jp.co.evvatec.mimikaki.R;
import jp.co.evvatec.util.Util;

public class LoginActivity extends Activity {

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
		// Each early finish here skips setResult, so the caller receives the default
		// RESULT_CANCELED.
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

				/*
				 * エクストラから値を取得
				 */
				callbackScheme = extras.getString(extraCallbackScheme);
				if(callbackScheme == null) {
					Log.d("callbackScheme", "null");
					finish();
				} else {
					callbackHost = extras.getString(extraCallbackHost);
					if(callbackHost == null) {
						Log.d("callbackHost", "null");
						finish();
					} else {

						setContentView(R.layout.twitter_login);

						// WebView
						WebView twitterLogin = (WebView) findViewById(R.id.twitterlogin);
						twitterLogin.getSettings().setJavaScriptEnabled(true);
						twitterLogin.setWebViewClient(new WebViewClient() {

							@Override
							public void onPageFinished(WebView view, String url) {
								String callback = callbackScheme + "://" + callbackHost;
								// Callback URLs skip the default page-finished handling, since
								// onPageStarted has already finished the activity for them.
								if (url == null || !url.startsWith(callback)) {
									super.onPageFinished(view, url);
								}
							}
							@Override
							public void onPageStarted(WebView view, String url, Bitmap favicon) {
								super.onPageStarted(view, url, favicon);

								String callback = callbackScheme + "://" + callbackHost;
								if (url != null && url.startsWith(callback)) {
									Uri uri = Uri.parse(url);
									String oauthVerifierValue = getOauthVerifierValue(uri);
									if (isOauthVerifierValueValid(oauthVerifierValue)) {
										// create a new intent for returning verifier value and method's result
										Intent intent = new Intent();

										// One resource string names both the query parameter read
										// from the redirect URL and this result extra, which
										// TweetActivity.onActivityResult reads back.
										intent.putExtra(getString(R.string.twitter_oauth_verifer_key), oauthVerifierValue);
										setResult(RESULT_OK, intent);
										finish();
									} else {
										setResult(RESULT_CANCELED);
										finish();
									}
								}
							}
						});

						// Loading this URL starts the sign-in whose final redirect the client
						// above intercepts.
						String authUrl = getIntent().getExtras().getString(getString(R.string.extra_twitter_auth_url));
						Log.d("authUrl", authUrl);
						twitterLogin.loadUrl(authUrl);

					}
				}
			}
		}
	}

	private boolean isOauthVerifierValueValid(String oauthVerifierValue) {
		// A null (parameter absent) or empty verifier counts as invalid, which makes onPageStarted
		// return RESULT_CANCELED.
		return oauthVerifierValue != null && oauthVerifierValue.length() > 0;
	}

	private String getOauthVerifierValue(Uri uri) {
		// Returns null when the redirect URL has no query parameter of that name.
		return uri.getQueryParameter(getString(R.string.twitter_oauth_verifer_key));
	}

}
