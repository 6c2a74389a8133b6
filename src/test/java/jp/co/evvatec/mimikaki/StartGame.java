package jp.co.evvatec.mimikaki;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs mimikaki in Robolectric, its host here, through create, start and resume.
 * Not one of the tests: run it with mvn -B -ntp test -Dtest=StartGame
 */
@RunWith(RobolectricTestRunner.class)
public class StartGame {

	@Test
	public void start() {
		mimikaki game = Robolectric.buildActivity(mimikaki.class).create().start().resume().get();
		System.out.println("mimikaki is up: " + game.getComponentName().flattenToShortString());
	}
}
