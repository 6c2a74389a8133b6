package jp.co.evvatec.mimikaki;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Looper;
import android.os.Process;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

import net.nend.android.NendAdView;

import org.cocos2dx.lib.Cocos2dxRenderer;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

/** The game's start, its exit, and the static methods that the native game calls through JNI. */
@RunWith(RobolectricTestRunner.class)
public class MimikakiTest {

	private ActivityController<mimikaki> controller;
	private mimikaki game;

	@Before
	public void setUp() {
		// The app's static fields outlive one test in the sandbox: each test starts as a new process would.
		for (String field : new String[] { "_iconLoader1", "_iconLoader2", "_nendAdView" }) {
			ReflectionHelpers.setStaticField(mimikaki.class, field, null);
		}
		for (String flag : new String[] { "_tweetFlag", "_iconLoader1Flag", "_iconLoader2Flag" }) {
			ReflectionHelpers.setStaticField(mimikaki.class, flag, false);
		}
		controller = Robolectric.buildActivity(mimikaki.class).setup();
		game = controller.get();
	}

	private static List<String> logs(String tag) {
		List<String> messages = new ArrayList<>();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
			messages.add(item.msg);
		}
		return messages;
	}

	private static String last(List<String> messages) {
		return messages.get(messages.size() - 1);
	}

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void startsTheGame() {
		GLSurfaceView glView = game.findViewById(R.id.mimikaki_frame);
		assertEquals(2, (int) ReflectionHelpers.getField(glView, "mEGLContextClientVersion"));
		assertTrue(ReflectionHelpers.getField(glView, "mRenderer") instanceof Cocos2dxRenderer);
		for (int id : new int[] { R.id.iconCellLayout1, R.id.iconCellLayout2 }) {
			View group = game.findViewById(id);
			assertEquals(View.GONE, group.getVisibility());
			assertFalse(group.isEnabled());
		}
		List<String> cells = logs("IconCell");
		assertEquals(1, cells.stream().filter(m -> m.endsWith("YOUR_MRD_MEDIA_CODE1")).count());
		assertEquals(4, cells.stream().filter(m -> m.endsWith("YOUR_MRD_MEDIA_CODE2")).count());
		assertTrue(logs("AppCCloud").contains("start mimikaki"));
		assertEquals("start YOUR_IMOBILE_SPOT_ID", last(logs("ImobileSdkAd")));
		assertTrue(logs("InjectActivity").contains("initView mimikaki"));
	}

	@Test
	public void backAsksBeforeLeaving() {
		assertTrue(game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK)));
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertFalse(dialog.isShowing());
		assertFalse(game.isFinishing());

		game.onKeyUp(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertTrue(game.isFinishing());
		assertEquals("finish mimikaki", last(logs("AppCCloud")));
	}

	@Test
	public void opensPages() {
		mimikaki.launchUrl(" http://example.com/a ");
		Intent intent = shadowOf(game).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		assertEquals("http://example.com/a", intent.getDataString());

		mimikaki.launchUrlEncording("http://example.com/share?text=", "a b&c");
		assertEquals("http://example.com/share?text=a+b%26c", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void vibrates() {
		mimikaki.vibration();
		assertEquals(300, shadowOf(game.getSystemService(Vibrator.class)).getMilliseconds());
	}

	@Test
	public void iconAdsShowHideAndRestartWhenShown() {
		View group1 = game.findViewById(R.id.iconCellLayout1);
		View group2 = game.findViewById(R.id.iconCellLayout2);
		mimikaki.visibleMRDIcon1();
		mimikaki.visibleMRDIcon2();
		idle();
		assertEquals(View.VISIBLE, group2.getVisibility());
		assertTrue(group2.isEnabled());
		assertEquals("YOUR_MRD_MEDIA_CODE2 startLoading", last(logs("IconLoader")));
		mimikaki.invisibleMRDIcon2();
		idle();
		assertEquals(View.GONE, group2.getVisibility());
		assertFalse(group2.isEnabled());
		assertEquals("YOUR_MRD_MEDIA_CODE2 stopLoading", last(logs("IconLoader")));

		// only the shown group starts loading again
		ShadowLog.clear();
		controller.pause().resume();
		assertEquals(List.of("YOUR_MRD_MEDIA_CODE1 startLoading"), logs("IconLoader"));
		assertEquals(View.VISIBLE, group1.getVisibility());
		assertTrue(group1.isEnabled());

		mimikaki.invisibleMRDIcon1();
		idle();
		assertEquals(View.GONE, group1.getVisibility());
		assertEquals("YOUR_MRD_MEDIA_CODE1 stopLoading", last(logs("IconLoader")));
	}

	@Test
	public void nendBannerShowsHidesAndComesBackNew() {
		ViewGroup content = game.findViewById(android.R.id.content);
		mimikaki.visibleNendAd();
		idle();
		NendAdView first = (NendAdView) content.getChildAt(content.getChildCount() - 1);
		assertEquals(View.VISIBLE, first.getVisibility());
		assertEquals(Gravity.TOP | Gravity.CENTER_HORIZONTAL, first.getGravity());

		mimikaki.invisibleNendAd();
		idle();
		assertEquals(View.GONE, first.getVisibility());

		mimikaki.visibleNendAd();
		idle();
		View second = content.getChildAt(content.getChildCount() - 1);
		assertNotSame(first, second);
		assertTrue(second instanceof NendAdView);
		assertEquals(View.VISIBLE, second.getVisibility());
	}

	@Test
	public void appCAdOpensItsPage() {
		mimikaki.visibleAppCAd();
		idle();
		assertEquals("callWebActivity mimikaki", last(logs("AppCCloud")));
	}

	@Test
	public void imobileAdShowsTheSpot() {
		mimikaki.oepnImobileAdJava();
		idle();
		assertEquals("showAd YOUR_IMOBILE_SPOT_ID", last(logs("ImobileSdkAd")));
	}

	@Test
	public void destroyKillsTheProcessUnlessAPageWasLaunched() {
		mimikaki.launchUrl("http://example.com/");
		controller.pause().stop().destroy();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));

		// a new start's onResume clears the flag, and launchUrlEncording does not set it
		controller = Robolectric.buildActivity(mimikaki.class).setup();
		mimikaki.launchUrlEncording("http://example.com/?q=", "x");
		controller.pause().stop().destroy();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}
}
