import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;

import javax.microedition.media.Player;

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

	int musicState() {
		return ((Player[]) phone.get("players"))[0].getState();
	}

	@Test
	void soundsOffStopsTheMenuMusic() {
		phone.waitFor("gameState", 1);
		phone.choose("OPTIONS");
		phone.choose("SOUNDS");
		phone.choose("LOW");
		Phone.waitUntil("menu music", () -> musicState() == Player.STARTED);
		phone.choose("SOUNDS");
		phone.choose("OFF");
		phone.waitFor("menuLevel", 3);
		phone.choose("BACK");
		phone.waitFor("menuLevel", 0);
		assertNotEquals(Player.STARTED, musicState());
	}
}
