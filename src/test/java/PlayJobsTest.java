/*
 * Checks the rules of play through the running MIDlet: dealing, swaps that match or roll back,
 * clearing and scoring, shuffling, finishing a level and ending the game into the score table.
 * Most tests lay the board cell by cell on the TiledLayer so the result does not hang on the
 * random deal, or fix randomSeed before a deal and then check its shape with assertDealt. Keys go
 * in through Phone.playKey or press, and each step is awaited by polling gameState. Saves and
 * scores are read back from the FloDB and FloScoresDB record stores.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.microedition.lcdui.game.TiledLayer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The play jobs of the game, each through the MIDlet as MicroEmulator runs it.
class PlayJobsTest {
	// a seed whose deal holds triples to break, one of them of the top kind
	static final int TRIPLES_SEED = 31;
	// no three alike in a row or column; column 0 is laid by each test
	static final String[] CALM = { "02345234", "04523452", "02345234", "04523452",
			"02345234", "04523452", "02345234", "04523452" };
	Phone phone;

	@BeforeEach
	void start() {
		phone = new Phone();
	}

	@AfterEach
	void stop() throws Exception {
		phone.stop();
	}

	// column 0 laid out top to bottom on the calm board
	void layColumn0(String shoes) {
		// CALM first, so no shoe outside column 0 can form a line; its column 0 holds zeros that
		// every test overwrites.
		phone.layBoard(CALM);
		for (int row = 0; row < 8; row++) {
			phone.board().setCell(0, row, shoes.charAt(row) - '0');
		}
	}

	// swaps the shoe at column 0, row 2 with the one below it
	void swapDownAtRow2() {
		// cursorTo only steps right and down, which works because both wrap around the 8 by 8
		// board.
		phone.cursorTo(0, 2);
		phone.playKey('5');
		phone.playKey(Phone.DOWN);
	}

	/**
	 * Every cell must hold a kind from 1 to kinds, and no run of three may start at it across or
	 * down; the col < 6 and row < 6 bounds keep col + 2 and row + 2 on the board.
	 */
	void assertDealt(int kinds) {
		TiledLayer board = phone.board();
		for (int col = 0; col < 8; col++) {
			for (int row = 0; row < 8; row++) {
				int shoe = board.getCell(col, row);
				assertTrue(shoe >= 1 && shoe <= kinds, "shoe " + shoe + " at " + col + "," + row);
				if (col < 6) {
					assertFalse(shoe == board.getCell(col + 1, row) && shoe == board.getCell(col + 2, row),
							"three alike from " + col + "," + row);
				}
				if (row < 6) {
					assertFalse(shoe == board.getCell(col, row + 1) && shoe == board.getCell(col, row + 2),
							"three alike from " + col + "," + row);
				}
			}
		}
	}

	@Test
	void newGameDealsLevelOne() {
		phone.waitFor("gameState", 1);
		// The seed is set while the menu shows, so it governs the level-one deal.
		phone.set("randomSeed", TRIPLES_SEED);
		phone.newGame();
		assertEquals(1, phone.getInt("level"));
		assertEquals(20, phone.getInt("barTarget"));
		assertDealt(6);
	}

	@Test
	void newGameOverASavedGameAsksFirst() throws Exception {
		phone.newGame();
		phone.set("level", 3);
		phone.set("totalScore", 500);
		phone.hide();
		phone.restart();
		phone.waitFor("gameState", 1);
		phone.choose("START");
		phone.choose("NEWGAME");
		// With a saved game, NEWGAME asks first, and YES starts again from level 1 with no points.
		phone.waitFor("menuLevel", 6);
		phone.choose("YES");
		phone.waitFor("gameState", 9);
		assertEquals(1, phone.getInt("level"));
		assertEquals(0, phone.getInt("totalScore") + phone.getInt("levelScore"));
	}

	@Test
	void swapThatLinesUpThreeClearsScoresAndRefills() {
		phone.newGame();
		// Rows read 1,1,2,1,6,5,4,3; swapping row 2 with row 3 gives 1,1,1 in rows 0 to 2.
		layColumn0("11216543");
		// From the starting cell 0,0, UP and LEFT wrap to 7,7.
		phone.playKey(Phone.UP);
		phone.playKey(Phone.LEFT);
		assertEquals(7, phone.getInt("selCol"));
		assertEquals(7, phone.getInt("selRow"));
		swapDownAtRow2();
		phone.waitFor("gameState", 14);
		// One run of three scores 30.
		assertEquals(30, phone.getInt("levelScore"));
		assertTrue(phone.getInt("barTarget") > 20);
		phone.waitFor("gameState", 9);
		assertDealt(6);
	}

	@Test
	void swapThatLinesUpNothingRollsBack() {
		phone.newGame();
		// Swapping 0,0 with 1,0 gives column 0 the shoes 2,2,1,2 and row 0 the shoes 2,1,3, so
		// nothing lines up and the swap is undone.
		layColumn0("12121212");
		phone.playKey('5');
		phone.playKey(Phone.RIGHT);
		phone.waitFor("gameState", 11);
		phone.waitFor("gameState", 9);
		assertEquals(1, phone.board().getCell(0, 0));
		assertEquals(2, phone.board().getCell(1, 0));
		assertEquals(0, phone.getInt("levelScore"));
	}

	@Test
	void shuffleDealsAnewForPoints() {
		phone.newGame();
		phone.layBoard(CALM);
		phone.set("levelScore", 300);
		phone.set("totalScore", 200);
		phone.set("randomSeed", TRIPLES_SEED);
		phone.press(Phone.LEFT_SOFT);
		// A shuffle costs 250: 300 level points leave 50.
		assertEquals(50, phone.getInt("levelScore"));
		assertEquals(200, phone.getInt("totalScore"));
		assertNotEquals(0, phone.board().getCell(0, 0));
		assertDealt(6);
		// With 50 level and 200 total, the 250 takes both to 0.
		phone.press(Phone.LEFT_SOFT);
		assertEquals(0, phone.getInt("levelScore"));
		assertEquals(0, phone.getInt("totalScore"));
		phone.set("totalScore", 100);
		// With 100 total and no level points, the total stops at 0.
		phone.press(Phone.LEFT_SOFT);
		assertEquals(0, phone.getInt("totalScore"));
	}

	@Test
	void fullBarCompletesTheLevel() throws Exception {
		phone.newGame();
		phone.set("level", 19);
		phone.set("totalScore", 1000);
		phone.set("levelScore", 300);
		// With 300 level points over a target of 119, the bar is full (state 8) without a move.
		phone.set("barTarget", 119);
		phone.waitFor("gameState", 8);
		phone.press(Phone.FIRE);
		phone.waitFor("gameState", 9);
		assertEquals(20, phone.getInt("level"));
		assertEquals(1300, phone.getInt("totalScore"));
		assertEquals(0, phone.getInt("levelScore"));
		// Level 20 deals seven kinds where level 1 dealt six.
		assertDealt(7);
		byte[] saved = Phone.record("FloDB", 1);
		// The level is kept in two bytes and the total in three, low first: 1300 = 5 * 256 + 20.
		assertEquals(20, saved[0] & 0xff | (saved[1] & 0xff) << 8);
		assertEquals(1300, saved[2] & 0xff | (saved[3] & 0xff) << 8 | (saved[4] & 0xff) << 16);
	}

	@Test
	void emptyBarEndsTheGameAndTheScoreTakesItsPlace() throws Exception {
		Phone.setRecord("FloScoresDB", 1, Phone.score("TOPPER", 100000));
		Phone.setRecord("FloScoresDB", 2, Phone.score("LOWEST", 10));
		phone.newGame();
		layColumn0("11216543");
		swapDownAtRow2();
		phone.waitFor("gameState", 9);
		phone.set("barTarget", 1);
		phone.waitFor("gameState", 6);
		// press, not playKey, because the name screen does not clear keyAction; these keys enter
		// the name checked below.
		for (int key : new int[] { '4', '4', '4', '2', '2', Phone.LEFT_SOFT, '6' }) {
			phone.press(key);
		}
		phone.waitFor("nameIndex", 2);
		phone.press('6');
		phone.press(Phone.FIRE);
		phone.waitFor("gameState", 5);
		int score = phone.getInt("totalScore");
		assertTrue(score >= 30);
		assertArrayEquals(Phone.score("TOPPER", 100000), Phone.record("FloScoresDB", 1));
		// The new score ranks between 100000 and 10, so it takes record 2 and LOWEST moves down to
		// 3.
		assertArrayEquals(Phone.score("IMM   ", score), Phone.record("FloScoresDB", 2));
		assertArrayEquals(Phone.score("LOWEST", 10), Phone.record("FloScoresDB", 3));
	}

	@Test
	void twoMatchesInOneColumnAreBothClearedAndScored() {
		phone.newGame();
		// Rows read 1,1,6,1,6,6,3,4; the swap gives 1,1,1,6,6,6,3,4, two runs of three.
		layColumn0("11616634");
		swapDownAtRow2();
		Phone.waitUntil("the clearing", () -> phone.getInt("gameState") == 12 && phone.getInt("timer") >= 2);
		for (int row = 0; row < 6; row++) {
			// While clearing, a removed cell holds a tile above 8, and row 6 keeps its 3.
			assertTrue(phone.board().getCell(0, row) > 8, "row " + row + " is cleared");
		}
		assertEquals(3, phone.board().getCell(0, 6));
		phone.waitFor("gameState", 14);
		// Two runs of three score 2 × 30 = 60.
		assertEquals(60, phone.getInt("levelScore"));
	}
}
