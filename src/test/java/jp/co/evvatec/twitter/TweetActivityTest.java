package jp.co.evvatec.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.co.evvatec.mimikaki.R;
import jp.co.evvatec.mimikaki.mimikaki;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import twitterapi.TwitterApiServer;

/**
 * Tweeting and logging in from mimikaki.launchTwitter on, against the Twitter API stand-in on the
 * port that src/test/resources/twitter4j.properties names.
 */
@RunWith(RobolectricTestRunner.class)
public class TweetActivityTest {

	private TwitterApiServer server;
	private mimikaki game;
	private Dialog lastDialog;

	@Before
	public void setUp() throws IOException {
		server = new TwitterApiServer(18089);
		server.start();
		game = Robolectric.buildActivity(mimikaki.class).setup().get();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** TweetActivity as the game starts it. */
	private TweetActivity tweet(String text) {
		mimikaki.launchTwitter(text);
		return Robolectric.buildActivity(TweetActivity.class, shadowOf(game).getNextStartedActivity()).setup().get();
	}

	/** Runs the main looper until done holds, while the tasks talk to the server on their own threads. */
	private static void await(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(done.getAsBoolean());
	}

	/** The next dialog after the last one awaited, past the progress dialog. */
	private AlertDialog awaitDialog() throws InterruptedException {
		await(() -> {
			Dialog latest = ShadowDialog.getLatestDialog();
			return latest != null && latest != lastDialog && !(latest instanceof ProgressDialog);
		});
		lastDialog = ShadowDialog.getLatestDialog();
		return (AlertDialog) lastDialog;
	}

	private SharedPreferences prefs() {
		return game.getSharedPreferences("twitter_setting", Activity.MODE_PRIVATE);
	}

	/**
	 * Runs LoginActivity on the intent that TweetActivity started: the user follows the authorization
	 * page's link named answer, and the callback that the server redirects to starts in the WebView.
	 */
	private LoginActivity logIn(TweetActivity tweet, String answer) throws Exception {
		await(() -> shadowOf(tweet).peekNextStartedActivityForResult() != null);
		Intent intent = shadowOf(tweet).getNextStartedActivityForResult().intent;
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
		WebView webView = login.findViewById(R.id.twitterlogin);
		URL page = new URL(shadowOf(webView).getLastLoadedUrl());
		Matcher link = Pattern.compile("href=\"([^\"]+)\">" + answer).matcher(
				new String(page.openStream().readAllBytes(), StandardCharsets.UTF_8));
		assertTrue(link.find());
		HttpURLConnection connection = (HttpURLConnection) new URL(page, link.group(1).replace("&amp;", "&")).openConnection();
		connection.setInstanceFollowRedirects(false);
		shadowOf(webView).getWebViewClient().onPageStarted(webView, connection.getHeaderField("Location"), null);
		shadowOf(tweet).receiveResult(intent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		await(tweet::isFinishing);
		return login;
	}

	private void assertFailed(int message) throws InterruptedException {
		AlertDialog dialog = awaitDialog();
		assertEquals(game.getString(R.string.post_failed), shadowOf(dialog).getTitle());
		assertEquals(game.getString(message), shadowOf(dialog).getMessage());
	}

	@Test
	public void logsInAndStoresTheAccessToken() throws Exception {
		assertEquals(Activity.RESULT_OK, shadowOf(logIn(tweet("hello"), "Allow")).getResultCode());
		assertEquals("valid", prefs().getString("status", null));
		assertNotNull(prefs().getString("oauth_token", null));
	}

	@Test
	public void deniedOrBrokenLoginEndsCanceledStoringNothing() throws Exception {
		assertEquals(Activity.RESULT_CANCELED, shadowOf(logIn(tweet("hello"), "Deny")).getResultCode());
		assertNull(prefs().getString("status", null));

		Intent noHost = new Intent().putExtra(game.getString(R.string.extra_twitter_callback_scheme), "mimikaki");
		LoginActivity login = Robolectric.buildActivity(LoginActivity.class, noHost).setup().get();
		assertTrue(login.isFinishing());
		assertEquals(Activity.RESULT_CANCELED, shadowOf(login).getResultCode());
	}

	@Test
	public void tweetsWithTheStoredToken() throws Exception {
		logIn(tweet("hello"), "Allow");
		TweetActivity tweet = tweet("hello mimikaki");
		AlertDialog posted = awaitDialog();
		assertEquals(game.getString(R.string.post_succeeded), shadowOf(posted).getTitle());
		posted.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tweet.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(tweet).getResultCode());

		// the game gets the result under its request code
		shadowOf(game).receiveResult(tweet.getIntent(), Activity.RESULT_OK, null);
		assertTrue(ShadowLog.getLogsForTag("TweetActivity").stream().anyMatch(log -> log.msg.equals("OK")));
	}

	@Test
	public void twitterErrorsShowTheirDialogs() throws Exception {
		// a token that the server does not know: denied, and the stored token is cleared
		prefs().edit().putString("oauth_token", "unknown").putString("oauth_token_secret", "x")
				.putString("status", "valid").commit();
		tweet("hello");
		assertFailed(R.string.error_application_denied);
		assertNull(prefs().getString("status", null));

		logIn(tweet("hello"), "Allow");
		tweet("twice");
		awaitDialog();
		tweet("twice");
		assertFailed(R.string.error_post_duplicated);
		tweet("");
		assertFailed(R.string.error_post_parameter);
		// a 403 that none of the phrases names: the unforeseen dialog, whose OK ends the activity
		TweetActivity tooLong = tweet("a".repeat(281));
		AlertDialog unnamed = awaitDialog();
		assertEquals(game.getString(R.string.error_unforeseen), shadowOf(unnamed).getTitle());
		assertEquals("StatusCode:403", shadowOf(unnamed).getMessage());
		unnamed.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(tooLong.isFinishing());

		// the server is down: a status code that the switch does not name
		server.stop();
		tweet("hello");
		AlertDialog dialog = awaitDialog();
		assertEquals(game.getString(R.string.error_unforeseen), shadowOf(dialog).getTitle());
		assertEquals("StatusCode:-1", shadowOf(dialog).getMessage());
	}
}
