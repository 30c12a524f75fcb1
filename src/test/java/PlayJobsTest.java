import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// The play jobs of the game, each through the MIDlet as MicroEmulator runs it.
class PlayJobsTest {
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
		phone.layBoard(CALM);
		for (int row = 0; row < 8; row++) {
			phone.board().setCell(0, row, shoes.charAt(row) - '0');
		}
	}

	@Test
	void twoMatchesInOneColumnAreBothClearedAndScored() {
		phone.newGame();
		layColumn0("11616634");
		phone.cursorTo(0, 2);
		phone.playKey('5');
		phone.playKey('8');
		Phone.waitUntil("the clearing", () -> phone.getInt("gameState") == 12 && phone.getInt("timer") >= 2);
		for (int row = 0; row < 6; row++) {
			assertTrue(phone.board().getCell(0, row) > 8, "row " + row + " is cleared");
		}
		assertEquals(3, phone.board().getCell(0, 6));
		phone.waitFor("gameState", 14);
		assertEquals(60, phone.getInt("levelScore"));
	}
}
