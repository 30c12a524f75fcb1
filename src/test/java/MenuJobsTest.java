import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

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

	@Test
	void startShowsTheSplashThenTheMainMenu() {
		assertEquals(0, phone.getInt("gameState"));
		phone.waitFor("gameState", 1);
		assertEquals(0, phone.getInt("menuLevel"));
		assertArrayEquals(new String[] { "START", "OPTIONS", "TOPPERS", "HELP", "EXIT" },
				(String[]) phone.get("currentMenu"));
	}
}
