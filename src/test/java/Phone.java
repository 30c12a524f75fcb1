import static org.junit.jupiter.api.Assertions.fail;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

// Runs GlamourHeels160 on MicroEmulator's headless device and presses its keys as the device sends them.
final class Phone {
	/**
	 * MicroEmulator's codes for the arrow, fire and soft keys; digit keys are sent as their
	 * characters, as '5'
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5,
			LEFT_SOFT = -6, RIGHT_SOFT = -7;

	GlamourHeels160 midlet;
	GlamourCanvas game;

	Phone() {
		// with the system class loader the MIDlet's classes are the test's own, so the casts in
		// attach work
		Headless.main(new String[] { "--usesystemclassloader", "GlamourHeels160" });
		attach();
	}

	// ends the MIDlet and starts it again on the same record stores
	void restart() throws Exception {
		// the record stores are kept across the restart, so saved games and options carry over
		stop();
		((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
		attach();
	}

	void stop() throws Exception {
		// the MIDlet may have ended itself already, as through EXIT
		if (MIDletBridge.getCurrentMIDlet() == midlet) {
			MIDletBridge.getMIDletAccess().destroyApp(true);
		}
	}

	// the phone puts another screen over the game, as for a call
	void hide() {
		Display.getDisplay(midlet).setCurrent(new Form("call"));
		waitUntil("the game to pause", () -> (Boolean) get("paused"));
	}

	private void attach() {
		midlet = (GlamourHeels160) MIDletBridge.getCurrentMIDlet();
		// the canvas is held in a private field and read by reflection
		game = (GlamourCanvas) get(midlet, "game");
	}

	void press(int code) {
		DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
		display.keyPressed(code);
		display.keyReleased(code);
		// the device hands keys on through its event queue: wait until it has
		CountDownLatch handedOn = new CountDownLatch(1);
		// callSerially runs after the events already queued, so the key has been handled once this
		// runs
		display.getDisplay().callSerially(handedOn::countDown);
		waitUntil("the key events", () -> handedOn.getCount() == 0);
	}

	// a menu key, once the menu takes keys again (it drops a second key within 200 ms)
	void menuKey(int code) {
		// a key before nextKeyTime is dropped; nextKeyTime moving past the press shows the menu
		// took it
		waitUntil("the menu to take keys", () -> getLong("nextKeyTime") < System.currentTimeMillis());
		long pressed = System.currentTimeMillis();
		press(code);
		waitUntil("the menu to take the key", () -> getLong("nextKeyTime") > pressed);
	}

	// moves the selector down to item and selects it
	void choose(String item) {
		waitUntil("menu with " + item, () -> {
			for (String each : (String[]) get("currentMenu")) {
				if (each.equals(item)) {
					return true;
				}
			}
			return false;
		});
		// only DOWN is pressed, so an item above the selector is reached only if the menu wraps
		// round
		while (!item.equals(selected())) {
			int at = getInt("menuIndex");
			// waiting for menuIndex to change keeps one press from being counted twice
			menuKey(DOWN);
			waitUntil("the selector to move", () -> getInt("menuIndex") != at);
		}
		menuKey(FIRE);
	}

	String selected() {
		String[] menu = (String[]) get("currentMenu");
		int i = getInt("menuIndex");
		// the index can lie past a shorter menu that has just replaced a longer one; "" then
		// matches no item
		return i < menu.length ? menu[i] : "";
	}

	// a key in play, once the game has taken the one before
	void playKey(int code) {
		// keyAction is 0 when the game has no key waiting
		waitUntil("the game to take keys", () -> getInt("keyAction") == 0);
		press(code);
		waitUntil("the game to take the key", () -> getInt("keyAction") == 0);
	}

	// START, NEWGAME (YES when asked), then wait for play
	void newGame() {
		waitFor("gameState", 1);
		choose("START");
		choose("NEWGAME");
		// with a saved game NEWGAME asks YES or NO first
		if (((String[]) get("continueMenuItems"))[0].charAt(0) != '*') {
			choose("YES");
		}
		waitFor("gameState", 9);
	}

	TiledLayer board() {
		return (TiledLayer) get("board");
	}

	// lays rows out top to bottom, one digit a shoe
	void layBoard(String... rows) {
		for (int row = 0; row < 8; row++) {
			for (int col = 0; col < 8; col++) {
				// one digit per cell, row 0 first; each row needs at least 8 digits, and setCell
				// takes the column first
				board().setCell(col, row, rows[row].charAt(col) - '0');
			}
		}
	}

	// moves the cursor to a cell in play
	void cursorTo(int col, int row) {
		while (getInt("selCol") != col) {
			playKey(RIGHT);
		}
		while (getInt("selRow") != row) {
			playKey(DOWN);
		}
	}

	static byte[] record(String store, int id) throws Exception {
		// false: the store must already exist, or openRecordStore throws
		RecordStore rs = RecordStore.openRecordStore(store, false);
		try {
			return rs.getRecord(id);
		} finally {
			rs.closeRecordStore();
		}
	}

	// a FloScoresDB record: six letters of name, then the score in three bytes, low first
	static byte[] score(String name, int score) {
		// 14 bytes, name in 0 to 5, score in 6 to 8, the rest 0; a name shorter than six bytes
		// throws and a longer one is cut. 5000 is 0x001388: bytes 0x88, 0x13, 0x00. Bits above 24
		// are lost
		byte[] record = new byte[14];
		System.arraycopy(name.getBytes(), 0, record, 0, 6);
		record[6] = (byte) score;
		record[7] = (byte) (score >>> 8);
		record[8] = (byte) (score >>> 16);
		return record;
	}

	static void setRecord(String store, int id, byte[] data) throws Exception {
		RecordStore rs = RecordStore.openRecordStore(store, false);
		// the record id must already exist in the store
		rs.setRecord(id, data, 0, data.length);
		rs.closeRecordStore();
	}

	// the strings that the game draws from now on, in order
	List<String> drawnStrings() {
		// the game draws on its field g from now on, so the screen shows nothing and strings drawn
		// before are not kept
		Strings strings = new Strings();
		set("g", strings);
		return strings.drawn;
	}

	void waitFor(String field, int value) {
		waitUntil(field + " to be " + value, () -> getInt(field) == value);
	}

	static void waitUntil(String what, BooleanSupplier done) {
		// each wait fails after 20 seconds, polling every 5 ms
		long end = System.currentTimeMillis() + 20000;
		while (!done.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out waiting for " + what);
			}
			try {
				Thread.sleep(5);
			} catch (InterruptedException e) {
				fail(e);
			}
		}
	}

	int getInt(String field) {
		// the field must hold an int, or the cast throws
		return (Integer) get(field);
	}

	long getLong(String field) {
		return (Long) get(field);
	}

	Object get(String field) {
		return get(game, field);
	}

	void set(String field, Object value) {
		try {
			field(game, field).set(game, value);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Object get(Object owner, String field) {
		try {
			return field(owner, field).get(owner);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	private static Field field(Object owner, String name) throws NoSuchFieldException {
		// getDeclaredField finds only fields declared on the class itself, not inherited ones
		Field f = owner.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	// a Graphics that draws nothing and keeps the strings drawn on it
	private static final class Strings extends Graphics {
		/**
		 * synchronized, as the game thread adds while the test reads
		 */
		final List<String> drawn = Collections.synchronizedList(new ArrayList<String>());

		public void drawString(String str, int x, int y, int anchor) {
			drawn.add(str);
		}

		public void drawImage(Image img, int x, int y, int anchor) {
		}

		public void drawRegion(Image src, int xSrc, int ySrc, int width, int height,
				int transform, int xDest, int yDest, int anchor) {
		}

		public void fillRect(int x, int y, int width, int height) {
		}

		public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
		}

		public void setClip(int x, int y, int width, int height) {
		}

		public void setColor(int rgb) {
		}

		public void setFont(Font font) {
		}
	}
}
