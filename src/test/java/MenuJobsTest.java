/*
 * Drives the game's menus end to end: each test gets a fresh Phone, which starts the MIDlet on
 * MicroEmulator's headless device, then presses keys and reads or sets the canvas's private fields
 * by reflection. The game runs on its own threads, so the tests poll field values such as
 * gameState and menuLevel through waitFor and waitUntil rather than sleeping. Record stores
 * outlive Phone.restart, which is how stored options and the saved game are checked. After each
 * test the MIDlet is destroyed if it is still the current one.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.microedition.media.Player;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.microemu.MIDletBridge;

// The menu jobs of the game, each through the MIDlet as MicroEmulator runs it.
class MenuJobsTest {
	Phone phone;

	@BeforeEach
	void start() {
		phone = new Phone();
	}

	@AfterEach
	void stop() throws Exception {
		phone.stop();
	}

	/**
	 * Reads the state of one entry of the game's players array; the tests watch entry 0 as the
	 * menu music and entry 3 after a swap.
	 */
	int playerState(int player) {
		return ((Player[]) phone.get("players"))[player].getState();
	}

	// OPTIONS > SOUNDS > level from the main menu
	void sounds(String level) {
		phone.waitFor("gameState", 1);
		phone.choose("OPTIONS");
		phone.choose("SOUNDS");
		phone.choose(level);
	}

	// waits until the help screen shows page of 7
	static void waitForHelpPage(List<String> drawn, int page) {
		// Scans from the newest drawn string back, so only the latest "Help: " title counts. The
		// loop runs under the list's lock because the game thread appends to it while this thread
		// iterates.
		Phone.waitUntil("help page " + page, () -> {
			synchronized (drawn) {
				for (int i = drawn.size() - 1; i >= 0; i--) {
					if (drawn.get(i).startsWith("Help: ")) {
						return drawn.get(i).equals("Help: " + page + "/7");
					}
				}
			}
			// Nothing titled yet, so polling goes on.
			return false;
		});
	}

	@Test
	void startShowsTheSplashThenTheMainMenu() {
		assertEquals(0, phone.getInt("gameState"));
		phone.waitFor("gameState", 1);
		assertEquals(0, phone.getInt("menuLevel"));
		assertArrayEquals(new String[] { "START", "OPTIONS", "TOPPERS", "HELP", "EXIT" },
				(String[]) phone.get("currentMenu"));
	}

	@Test
	void helpPagesFromOneToSeven() {
		phone.waitFor("gameState", 1);
		// The recording Graphics must be in place before HELP is chosen, or the first title would
		// be missed.
		List<String> drawn = phone.drawnStrings();
		phone.choose("HELP");
		waitForHelpPage(drawn, 1);
		// LEFT on page 1 must leave it there, so the single RIGHT after it reaches page 2.
		phone.playKey(Phone.LEFT);
		phone.playKey(Phone.RIGHT);
		waitForHelpPage(drawn, 2);
		// '6' steps forward like RIGHT: five presses take page 2 to 7.
		for (int i = 0; i < 5; i++) {
			phone.playKey('6');
		}
		waitForHelpPage(drawn, 7);
		// RIGHT on page 7 must not move on, so '4' stepping back lands on 6.
		phone.playKey(Phone.RIGHT);
		phone.playKey('4');
		waitForHelpPage(drawn, 6);
		phone.playKey(Phone.LEFT_SOFT);
		phone.waitFor("gameState", 1);
		assertEquals(0, phone.getInt("menuLevel"));
	}

	@Test
	void toppersListsTheFiveBest() throws Exception {
		// Each name is padded to six characters because Phone.score copies exactly six bytes of
		// it.
		String[] names = { "ALICE ", "BOB   ", "CLARA ", "DORA  ", "EVE   " };
		for (int i = 0; i < 5; i++) {
			// Records 1 to 5 get 5000, 4000, 3000, 2000 and 1000; for i = 4 that is 5000 - 4000 =
			// 1000.
			Phone.setRecord("FloScoresDB", i + 1, Phone.score(names[i], 5000 - i * 1000));
		}
		phone.waitFor("gameState", 1);
		List<String> drawn = phone.drawnStrings();
		phone.choose("TOPPERS");
		// Five rows of a name and a score make ten strings.
		Phone.waitUntil("the toppers", () -> drawn.size() >= 10);
		assertArrayEquals(new Object[] { "ALICE ", "5000", "BOB   ", "4000", "CLARA ", "3000",
				"DORA  ", "2000", "EVE   ", "1000" }, drawn.subList(0, 10).toArray());
		phone.press(Phone.LEFT_SOFT);
		phone.waitFor("gameState", 1);
		assertEquals(0, phone.getInt("menuLevel"));
	}

	@Test
	void pauseResumesPlayOrLeavesForTheMainMenu() {
		phone.newGame();
		phone.playKey(Phone.RIGHT);
		// The shoe under the cursor is kept to show that pausing leaves the board as it was.
		int shoe = phone.board().getCell(1, 0);
		phone.press(Phone.RIGHT_SOFT);
		assertEquals(1, phone.getInt("gameState"));
		assertEquals(1, phone.getInt("menuLevel"));
		phone.choose("SETTINGS");
		// BACK from SETTINGS must return to the pause menu, or RESUME would not be found.
		phone.choose("BACK");
		phone.choose("RESUME");
		phone.waitFor("gameState", 9);
		assertEquals(1, phone.getInt("selCol"));
		assertEquals(shoe, phone.board().getCell(1, 0));
		phone.press(Phone.RIGHT_SOFT);
		// Leaving asks first (menuLevel 6); YES must also clear paused.
		phone.choose("MAINMENU");
		phone.waitFor("menuLevel", 6);
		phone.choose("YES");
		phone.waitFor("menuLevel", 0);
		assertEquals(1, phone.getInt("gameState"));
		assertFalse((Boolean) phone.get("paused"));
	}

	@Test
	void continueResumesTheSavedGame() throws Exception {
		phone.waitFor("gameState", 1);
		phone.choose("START");
		phone.waitFor("menuLevel", 2);
		assertEquals("NEWGAME", phone.selected());
		// A first item starting with '*' is what Phone.newGame takes to mean NEWGAME needs no YES.
		assertEquals('*', ((String[]) phone.get("continueMenuItems"))[0].charAt(0));
		phone.choose("NEWGAME");
		phone.waitFor("gameState", 9);
		phone.set("level", 3);
		phone.set("totalScore", 500);
		// Covering the canvas pauses the game, and the CONTINUE below shows that level 3 and 500
		// points were stored.
		phone.hide();
		assertEquals(1, phone.getInt("gameState"));
		assertEquals(1, phone.getInt("menuLevel"));
		phone.restart();
		phone.waitFor("gameState", 1);
		phone.choose("START");
		phone.choose("CONTINUE");
		phone.waitFor("gameState", 9);
		assertEquals(3, phone.getInt("level"));
		// The 500 are summed because they may be split between the total and the level score.
		assertEquals(500, phone.getInt("totalScore") + phone.getInt("levelScore"));
		// left with points on the level, then continued again
		phone.set("levelScore", 40);
		phone.press(Phone.RIGHT_SOFT);
		phone.choose("MAINMENU");
		phone.choose("YES");
		phone.choose("START");
		phone.choose("CONTINUE");
		phone.waitFor("gameState", 9);
		assertEquals(3, phone.getInt("level"));
		assertEquals(500, phone.getInt("totalScore") + phone.getInt("levelScore"));
	}

	@Test
	void optionsAreAppliedAndKeptForTheNextStart() throws Exception {
		sounds("HIGH");
		Phone.waitUntil("menu music", () -> playerState(0) == Player.STARTED);
		phone.choose("VIBRA");
		phone.choose("ON");
		phone.waitFor("menuLevel", 3);
		phone.restart();
		phone.waitFor("gameState", 1);
		// Both options being read back after a restart shows they were stored, not just held in
		// fields.
		assertTrue((Boolean) phone.get("vibraOn"));
		phone.choose("OPTIONS");
		phone.choose("SOUNDS");
		phone.waitFor("menuLevel", 4);
		assertEquals("HIGH", phone.selected());
	}

	@Test
	void soundsOffStopsTheMenuMusic() {
		sounds("LOW");
		Phone.waitUntil("menu music", () -> playerState(0) == Player.STARTED);
		phone.choose("SOUNDS");
		phone.choose("OFF");
		phone.waitFor("menuLevel", 3);
		phone.choose("BACK");
		phone.waitFor("menuLevel", 0);
		// By the time the main menu is back, OFF must have stopped player 0.
		assertNotEquals(Player.STARTED, playerState(0));
	}

	@Test
	void musicStopsForPlayAndASwapSounds() {
		sounds("LOW");
		phone.waitFor("menuLevel", 3);
		phone.choose("BACK");
		phone.newGame();
		// Starting play must stop the menu music even though sounds are on.
		assertNotEquals(Player.STARTED, playerState(0));
		// '5' then RIGHT swaps the shoe at the cursor with its right neighbour, which starts
		// player 3.
		phone.playKey('5');
		phone.playKey(Phone.RIGHT);
		Phone.waitUntil("the swap effect", () -> playerState(3) == Player.STARTED);
	}

	@Test
	void exitAsksThenEndsTheMidlet() {
		phone.waitFor("gameState", 1);
		phone.choose("EXIT");
		phone.waitFor("menuLevel", 6);
		phone.choose("NO");
		phone.waitFor("menuLevel", 0);
		phone.choose("EXIT");
		phone.choose("YES");
		// The bridge no longer reporting this MIDlet shows that destroyApp has run.
		Phone.waitUntil("the MIDlet to end", () -> MIDletBridge.getCurrentMIDlet() != phone.midlet);
		assertFalse((Boolean) phone.get("running"));
	}
}
