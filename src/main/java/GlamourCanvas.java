/*
 * Runs a match-three puzzle of shoes on an 8 by 8 TiledLayer inside a full-screen GameCanvas,
 * together with its splash, menus, help pages, name entry and high-score table. A single thread
 * started by startGame loops in run, dispatching on gameState once per frame, drawing into the
 * off-screen Graphics g and flushing roughly every 50 ms. keyPressed, keyReleased and hideNotify
 * arrive on the event thread and mostly change shared fields such as keyAction, nameChars, paused
 * and gameState for the next frame to act on, though the shuffle key also refills and paints the
 * board there. A swap flows through beginSwap, state 10 or 11, findMatches and applyMatches, then
 * the clear-and-refill states 12 and 14, and back to play in state 9. Progress and settings
 * persist in the FloDB record store and the score table in FloScoresDB, so the constructor, which
 * creates that table and loads settings and players, must run before startGame.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.lcdui.game.TiledLayer;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GlamourCanvas extends GameCanvas implements Runnable {

	// gamestate
	// 0 = splash, no menu
	// 1 = menu running
	// 3 = help running
	// 4 = ready to begin level, zoom out background
	// 5 = scores screen
	// 6 = game over, enter username
	// 7 = scrolling down grid, ready to play
	// 8 = show score, level complete
	// 9 = in play
	// 10 = swapping two shoes
	// 11 = swapping back, no match
	// 12 = score seq 1
	// 14 = score seq 2

	private Image hudImage = null, overlayImage = null;

	// menu
	private int menuLevel;
	// 0 = main menu
	// 1 = pause menu
	// 2 = game menu
	// 3 = options menu
	// 4 = volume menu
	// 5 = vibra menu
	// 6 are you sure menu
	private int menuIndex;
	/**
	 * The menu array handleMenuInput draws and navigates; switching menus means setting both this
	 * and menuLevel together.
	 */
	private String[] currentMenu;
	/**
	 * A leading '*' hides an item and makes it unselectable, either as a blank spacer at index 0
	 * or, for CONTINUE, when there is no saved level; continueMenuItems[0] is rewritten at run
	 * time for that.
	 */
	private String[] mainMenuItems = { "START", "OPTIONS", "TOPPERS", "HELP",
			"EXIT" }, continueMenuItems = { "CONTINUE", "NEWGAME", "BACK" },
			soundMenuItems = { "SOUNDS", "VIBRA", "BACK" }, volumeItems = {
					"OFF", "LOW", "MEDIUM", "HIGH", "BACK" }, vibraItems = {
							"*", "ON", "OFF", "BACK" },
					confirmItems = { "*", "NO", "YES" },
					pauseItems = { "*", "RESUME", "SETTINGS", "MAINMENU" };
	/**
	 * enteringName is set at game over and cleared by keyReleased on confirm; confirmAction marks
	 * a pending new-game confirmation; paused is set while the pause menu stands in for a level.
	 */
	private boolean enteringName, vibraOn, confirmAction, paused;
	// gfx
	private Sprite cursorSprite, swapSpriteA, swapSpriteB, bigFont, selector,
			vineSprite = null;
	private Image background, titleImage;
	// grid
	private int boardX = 4, boardY = 25, levelScore = 0, totalScore,
			keyAction, level = 1, timer = -40, selCol, selRow, letterSpacing,
			swapProgress, swapCol, swapRow, swapTypeA, swapTypeB,
			lastKey = -1,
			stateBeforePause = -1, barTarget = 0,
			nameIndex, nameRepeat, randomSeed, volume = 33, gameState, sfxIndex;
	/**
	 * Static: nameLength is the six name slots, matching nameChars and the six name bytes of a
	 * score record; shoeKinds is how many shoe types are drawn, set per level in state 4.
	 */
	private static int nameLength = 6, shoeKinds = 4;
	/**
	 * swapping is true while a shoe is picked in state 9; backgrounded is set by hideNotify and
	 * cleared by any menu key.
	 */
	private boolean swapping, running, backgrounded;
	/**
	 * The GameCanvas off-screen buffer; everything drawn here appears only on flushGraphics.
	 */
	private Graphics g;
	/**
	 * nextKeyTime serves both the 200 ms menu key guard and the name-entry auto-advance;
	 * nextScoreTick is when the bar next decays, -1 while no score has been made this level.
	 */
	private long nextKeyTime, nextScoreTick = -1;
	/**
	 * The typed name, one char per slot, with a space meaning an empty slot.
	 */
	private char[] nameChars = { ' ', ' ', ' ', ' ', ' ', ' ' };
	// per row/column: start, end and type of up to two matches
	private int[][] rowMatches = { { -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
			{ -1, -1, -1, -1, -1, -1 } },

			colMatches = { { -1, -1, -1, -1, -1, -1 },
					{ -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
					{ -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
					{ -1, -1, -1, -1, -1, -1 }, { -1, -1, -1, -1, -1, -1 },
					{ -1, -1, -1, -1, -1, -1 } };

	/**
	 * 8 by 8 grid of 15-pixel tiles drawn at (boardX, boardY), 120 pixels square; cell values are
	 * shoe tiles plus animation bands of 8.
	 */
	private TiledLayer board;
	/**
	 * Milliseconds after a typing key before state 6 moves the cursor on to the next slot.
	 */
	private static long nameKeyDelay = 3000;
	/**
	 * Frame sequence of the blinking cursor; cursorSprite.nextFrame steps through it while a shoe
	 * is picked.
	 */
	private int[] flipFrames = { 39, 47, 55, 47 };
	private RecordStore recordStore;
	/**
	 * Progress record shared by saveProgress and loadProgress; on load it is replaced by the array
	 * the record store returns.
	 */
	private byte[] saveData = new byte[6];
	/**
	 * uiFont for the help text and score list, scoreFont for the level-complete totals.
	 */
	private Font uiFont, scoreFont;
	// sound
	private Player[] players;
	/**
	 * Owning MIDlet, used for vibration and for shutdown.
	 */
	private GlamourHeels160 midlet;

	public GlamourCanvas(GlamourHeels160 midlet) {
		super(false);
		setFullScreenMode(true);
		// The clock seeds nextRandom, so each start gives different boards.
		randomSeed = (int) System.currentTimeMillis();
		g = getGraphics();
		this.midlet = midlet;
		g.setColor(0);
		// Clears the whole 128x160 screen; every clip and layout in this class assumes that screen
		// size.
		g.fillRect(0, 0, 128, 160);
		uiFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_SMALL);
		scoreFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN,
				Font.SIZE_MEDIUM);
		currentMenu = mainMenuItems;
		Image flo;
		try {
			flo = Image.createImage("/flo.png");
			cursorSprite = new Sprite(flo, 15, 15);
			cursorSprite.setFrameSequence(flipFrames);
			swapSpriteA = new Sprite(flo, 15, 15);
			// shoeKinds is still its initial 4 here; state 4 sets it per level before any board is
			// filled.
			swapSpriteA.setFrame(nextRandom(shoeKinds));
			swapSpriteB = new Sprite(flo, 15, 15);
			swapSpriteB.setFrame(nextRandom(shoeKinds));
			// The board shares flo.png with the sprites: tile 0 is empty, a shoe of type t
			// (0-based) is tile t+1, and multiples of 8 on top select its reveal and clearing
			// frames.
			board = new TiledLayer(8, 8, flo, 15, 15);
			board.setPosition(boardX, boardY);
			bigFont = new Sprite(Image.createImage("/fbig2.png"), 7, 7);
			smallFont = new Sprite(Image.createImage("/fsmall.png"), 8, 8);
			selector = new Sprite(Image.createImage("/pf.png"), 20, 20);
			background = Image.createImage("/m.png");
			titleImage = Image.createImage("/title.png");
		} catch (Exception e) {
			System.out.println("cant create player... " + e);
		}
		// Loads level, total score, volume and vibra first, so initMedia below sees the saved
		// volume.
		loadProgress();
		try {
			recordStore = RecordStore.openRecordStore("FloScoresDB", true);
			// A new score table gets five zeroed 14-byte records with ids 1 to 5, which loadScores
			// and saveScore address directly; a zero score is never shown in the table.
			if (recordStore.getNumRecords() <= 0) {
				byte[] emptyRecord = new byte[14];
				recordStore.addRecord(emptyRecord, 0, 14);
				recordStore.addRecord(emptyRecord, 0, 14);
				recordStore.addRecord(emptyRecord, 0, 14);
				recordStore.addRecord(emptyRecord, 0, 14);
				recordStore.addRecord(emptyRecord, 0, 14);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("cant write into rs : " + e);
		}
		initMedia();
	}

	public final void run() {
		// s holds the splash logo, later replaced by the curtain image that slides over the board
		// in states 6, 7 and 8.
		Image s = null;
		try {
			hudImage = Image.createImage("/b.png");
			s = Image.createImage("/lg.png");
			vineSprite = new Sprite(Image.createImage("/vine.png"), 128, 15);
		} catch (Exception e) {
			e.printStackTrace();
		}
		// splash fade counter, later also the help page
		int pb = 20, barLength = 0;
		// highScores stays null until state 5 loads it; setting it back to null forces a reload on
		// the next visit.
		String[] highScores = null;
		int[] scores = new int[5];
		// Fills scores at start; the returned names are dropped and reloaded by state 5.
		loadScores(scores);

		while (running) {
			long start = System.currentTimeMillis();
			switch (gameState) {
			// State 10: sprite A carries the picked shoe from (swapCol, swapRow) and sprite B the
			// neighbour's shoe from (selCol, selRow), each sliding towards the other's cell;
			// beginSwap set both cells to tile 0 so the board does not show them twice.
			case 10:
				// Erases last frame's sprite positions with the current colour; at progress 0
				// nothing has been drawn yet.
				if (swapProgress != 0) {
					g.setClip(swapSpriteA.getX(), swapSpriteA.getY(), 15, 15);
					g.fillRect(swapSpriteA.getX(), swapSpriteA.getY(), 15, 15);
					g.setClip(swapSpriteB.getX(), swapSpriteB.getY(), 15, 15);
					g.fillRect(swapSpriteB.getX(), swapSpriteB.getY(), 15, 15);
				}

				// The cells are orthogonal neighbours, so exactly one branch applies; e.g. selCol
				// < swapCol means A moves left and B moves right.
				if (selCol < swapCol) {
					swapSpriteA.setFrame(swapTypeA);
					swapSpriteA
							.setPosition(boardX + swapCol * 15 - swapProgress,
									boardY + swapRow * 15);
					swapSpriteB.setFrame(swapTypeB);
					swapSpriteB
							.setPosition(boardX + selCol * 15 + swapProgress,
									boardY + selRow * 15);
				} else if (selCol > swapCol) {
					swapSpriteA.setFrame(swapTypeA);
					swapSpriteA
							.setPosition(boardX + swapCol * 15 + swapProgress,
									boardY + swapRow * 15);
					swapSpriteB.setFrame(swapTypeB);
					swapSpriteB
							.setPosition(boardX + selCol * 15 - swapProgress,
									boardY + selRow * 15);
				} else if (selRow < swapRow) {
					swapSpriteA.setFrame(swapTypeA);
					swapSpriteA
							.setPosition(boardX + swapCol * 15,
									boardY + swapRow * 15 - swapProgress);
					swapSpriteB.setFrame(swapTypeB);
					swapSpriteB
							.setPosition(boardX + selCol * 15, boardY + selRow
									* 15 + swapProgress);
				} else if (selRow > swapRow) {
					swapSpriteA.setFrame(swapTypeA);
					swapSpriteA
							.setPosition(boardX + swapCol * 15,
									boardY + swapRow * 15 + swapProgress);
					swapSpriteB.setFrame(swapTypeB);
					swapSpriteB
							.setPosition(boardX + selCol * 15, boardY + selRow
									* 15 - swapProgress);
				}
				g.setClip(swapSpriteA.getX(), swapSpriteA.getY(), 15, 15);
				swapSpriteA.paint(g);
				g.setClip(swapSpriteB.getX(), swapSpriteB.getY(), 15, 15);
				swapSpriteB.paint(g);
				swapProgress += 5;
				// Three steps of 5 pixels cover one 15-pixel tile, so the slide lasts three
				// frames.
				if (swapProgress >= 15) {
					// Commits the swap to the board before testing it; tile indices are types plus
					// one.
					board.setCell(selCol, selRow, swapTypeA + 1);
					board.setCell(swapCol, swapRow, swapTypeB + 1);
					// A match keeps the swap, starts the clearing in state 12 and plays one of the
					// match tunes in players 4 to 7, remembered in sfxIndex so beginSwap can hold
					// back the move tune while it plays.
					if (findMatches(false)) {
						applyMatches();
						swapping = false;
						swapProgress = 0;
						g.setClip(0, 0, 128, 160);
						gameState = 12;
						if (volume > 0) {
							try {
								sfxIndex = nextRandom(4);
								players[sfxIndex + 4].start();
							} catch (MediaException e) {
								e.printStackTrace();

							}
						}
					} else {
						// No match: play the error tune, blank both cells again and let state 11
						// slide the shoes back.
						if (volume > 0) {
							try {
								players[2].start();
							} catch (MediaException e) {
								e.printStackTrace();
							}
						}
						swapProgress = 0;
						gameState = 11;
						board.setCell(selCol, selRow, 0);
						board.setCell(swapCol, swapRow, 0);
					}
				}
				break;
			// State 11 mirrors state 10 with the frames exchanged, so each shoe travels back from
			// the cell it was tried in to the one it came from.
			case 11:
				if (swapProgress != 0) {
					g.setClip(swapSpriteA.getX(), swapSpriteA.getY(), 15, 15);
					g.fillRect(swapSpriteA.getX(), swapSpriteA.getY(), 15, 15);
					g.setClip(swapSpriteB.getX(), swapSpriteB.getY(), 15, 15);
					g.fillRect(swapSpriteB.getX(), swapSpriteB.getY(), 15, 15);
				}

				if (selCol < swapCol) {
					swapSpriteA.setFrame(swapTypeB);
					swapSpriteA
							.setPosition(boardX + swapCol * 15 - swapProgress,
									boardY + swapRow * 15);
					swapSpriteB.setFrame(swapTypeA);
					swapSpriteB
							.setPosition(boardX + selCol * 15 + swapProgress,
									boardY + selRow * 15);
				} else if (selCol > swapCol) {
					swapSpriteA.setFrame(swapTypeB);
					swapSpriteA
							.setPosition(boardX + swapCol * 15 + swapProgress,
									boardY + swapRow * 15);
					swapSpriteB.setFrame(swapTypeA);
					swapSpriteB
							.setPosition(boardX + selCol * 15 - swapProgress,
									boardY + selRow * 15);
				} else if (selRow < swapRow) {
					swapSpriteA.setFrame(swapTypeB);
					swapSpriteA
							.setPosition(boardX + swapCol * 15,
									boardY + swapRow * 15 - swapProgress);
					swapSpriteB.setFrame(swapTypeA);
					swapSpriteB
							.setPosition(boardX + selCol * 15, boardY + selRow
									* 15 + swapProgress);
				} else if (selRow > swapRow) {
					swapSpriteA.setFrame(swapTypeB);
					swapSpriteA
							.setPosition(boardX + swapCol * 15,
									boardY + swapRow * 15 + swapProgress);
					swapSpriteB.setFrame(swapTypeA);
					swapSpriteB
							.setPosition(boardX + selCol * 15, boardY + selRow
									* 15 - swapProgress);
				}
				g.setClip(swapSpriteA.getX(), swapSpriteA.getY(), 15, 15);
				swapSpriteA.paint(g);
				g.setClip(swapSpriteB.getX(), swapSpriteB.getY(), 15, 15);
				swapSpriteB.paint(g);
				swapProgress += 5;
				if (swapProgress >= 15) {
					// Restores the original layout, then repaints the whole board on its
					// background colour because the sprites were drawn outside board.paint.
					board.setCell(selCol, selRow, swapTypeB + 1);
					board.setCell(swapCol, swapRow, swapTypeA + 1);
					swapping = false;
					swapProgress = 0;
					g.setColor(0xfcf0c0);
					g.setClip(boardX, boardY, 120, 120);
					g.fillRect(boardX, boardY, 120, 120);
					board.paint(g);
					gameState = 9;
				}
				break;
			case 9:
				// A bar target above 118 completes the level; getKeyStates clears game keys
				// latched during play so they do not at once end state 8.
				if (barTarget > 118) {
					g.setClip(0, 0, 128, 160);
					gameState = 8;
					// swapSpriteA is not drawn in states 6, 7 and 8; its y only serves as the
					// curtain position, here starting at the board top.
					swapSpriteA.setPosition(0, boardY);
					getKeyStates();
					break;
				}
				// Erases the cursor at its old cell by repainting the board inside that cell's
				// clip; fillRect uses the current colour, the board background once play has
				// started.
				g.setClip(boardX + selCol * 15, boardY + selRow * 15, 15, 15);
				g.fillRect(boardX + selCol * 15, boardY + selRow * 15, 15, 15);
				board.paint(g);
				// While a shoe is picked the cursor blinks, fire cancels the pick, and a direction
				// moves one cell, clamped rather than wrapped, and starts the swap; at an edge the
				// cursor stays, so beginSwap sees the same shoe twice and just drops the pick.
				if (swapping) {
					cursorSprite.nextFrame();
					// keyAction holds the raw code stored by keyPressed: -1 to -4 and -5 are the
					// codes this game treats as up, down, left, right and fire, with the digits 2,
					// 8, 4, 6 and 5 as alternatives.
					if (keyAction == -5 || keyAction == '5') {
						swapCol = selCol;
						swapRow = selRow;
						swapping = false;
					} else if (keyAction == -1 || keyAction == '2') {
						if (selRow != 0) {
							selRow--;
						}
						beginSwap();
					} else if (keyAction == -2 || keyAction == '8') {
						if (selRow != 7) {
							selRow++;
						}
						beginSwap();
					} else if (keyAction == -3 || keyAction == '4') {
						if (selCol != 0) {
							selCol--;
						}
						beginSwap();
					} else if (keyAction == -4 || keyAction == '6') {
						if (selCol != 7) {
							selCol++;
						}
						beginSwap();
					}
				} else if (keyAction == -5 || keyAction == '5') {
					swapCol = selCol;
					swapRow = selRow;
					swapping = true;
				} else if (keyAction == -1 || keyAction == '2') {
					if (selRow == 0) {
						selRow = 7;
					} else {
						selRow--;
					}
				} else if (keyAction == -2 || keyAction == '8') {
					if (selRow == 7) {
						selRow = 0;
					} else {
						selRow++;
					}
				} else if (keyAction == -3 || keyAction == '4') {
					if (selCol == 0) {
						selCol = 7;
					} else {
						selCol--;
					}
				} else if (keyAction == -4 || keyAction == '6') {
					if (selCol == 7) {
						selCol = 0;
					} else {
						selCol++;
					}
				}
				// Each stored key is consumed by a single frame.
				keyAction = 0;
				cursorSprite.setPosition(boardX + selCol * 15, boardY + selRow
						* 15);
				g.setClip(boardX + selCol * 15, boardY + selRow * 15, 15, 15);
				g.fillRect(boardX + selCol * 15, boardY + selRow * 15, 15, 15);
				board.paint(g);
				cursorSprite.paint(g);
				break;
			// State 5: the first frame only loads the overlay and the names; drawing starts on the
			// next frame.
			case 5: // scores

				if (overlayImage == null) {
					try {
						overlayImage = Image.createImage("/hs.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
				if (highScores == null) {
					highScores = loadScores(scores);
					break;
				}
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(overlayImage, 15, 25, Graphics.TOP
						| Graphics.LEFT);
				g.setColor(0xFFFFFF);
				g.setFont(uiFont);
				// Ranks with score 0, such as the constructor's empty records, are left blank.
				for (int rank = 0; rank < 5; rank++) {
					if (scores[rank] > 0) {
						g.drawString(highScores[rank], 25, 60 + rank * 12,
								Graphics.TOP | Graphics.LEFT);
						g.drawString("" + scores[rank], 100, 60 + rank * 12,
								Graphics.TOP | Graphics.RIGHT);
					}
				}
				drawText("DONE", 0, 152);
				// -6 reaches this state raw from keyPressed and acts as DONE; getKeyStates clears
				// latched game keys so they do not carry into the menu.
				if (keyAction == -6) {
					menuIndex = 0;
					paused = false;
					currentMenu = mainMenuItems;
					menuLevel = 0;
					g.setClip(0, 0, 128, 160);
					gameState = 1;
					highScores = null;
					keyAction = 0;
					// Dropping the overlay and names makes the next visit reload both, picking up
					// scores saved since.
					overlayImage = null;
					getKeyStates();
					break;
				} else {
					keyAction = 0;
					getKeyStates();
				}
				break;
			// State 14 brings in the new shoes: each of four frames paints the board, then lowers
			// every cell above 8 by one band, so a new tile 27 is shown as 27, 19, 11 and finally
			// 3.
			case 14:
				if (timer < 4) {
					timer++;
					g.fillRect(boardX, boardY, 120, 120);
					board.paint(g);
					for (int col = 0; col < 8; col++) {
						for (int row = 0; row < 8; row++) {
							if (board.getCell(col, row) > 8) {
								board.setCell(col, row, board.getCell(col, row) - 8);
							}
						}
					}
				} else {
					// Clearing entries 0 and 3 marks both run slots of every line free, as
					// applyMatches tests only those; the recheck lets new shoes that happen to
					// line up chain into another clear, otherwise play resumes.
					for (int line = 0; line < 8; line++) {
						for (int i = 0; i < 4; i++) {
							rowMatches[line][i] = -1;
							colMatches[line][i] = -1;
						}
					}
					timer = 0;
					if (findMatches(false)) {
						applyMatches();
						swapping = false;
						swapProgress = 0;
						gameState = 12;
					} else {
						g.setColor(0xfcf0c0);
						g.fillRect(boardX, boardY, 120, 120);
						board.paint(g);
						gameState = 9;
					}
				}
				break;
			// State 12 calls applyMatches with timer 0 to 4, stepping matched cells through their
			// clearing frames and scoring on the timer 4 pass; then every cell still above 8,
			// which is exactly the cleared ones, gets a random shoe in the top band (tile 25
			// upward) for state 14 to lower.
			case 12:
				if (timer < 5) {
					applyMatches();
					timer++;
				} else {
					timer = 0;
					for (int col = 0; col < 8; col++) {
						for (int row = 0; row < 8; row++) {
							if (board.getCell(col, row) > 8) {
								board.setCell(col, row, nextRandom(shoeKinds) + 1
										+ 24);
							}
						}
					}
					gameState = 14;
				}
				g.fillRect(boardX, boardY, 120, 120);
				board.paint(g);
				break;
			// State 3: pb is the page, 0 to 6, and page k is drawn at x + 128k; x eases towards 64
			// - 128*pb, so page 2 targets -192 and puts its centre at 64. Only a page and its
			// neighbours are drawn, which covers everything visible during a slide.
			case 3: { // help screen
				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(titleImage, 64, 5, Graphics.TOP | Graphics.HCENTER);
				int x = cursorSprite.getX();
				int target = 64 - (pb << 7);
				if (x < target) {
					// Moves a fifth of the remaining distance plus one pixel, which never
					// overshoots; from 0 towards 64 it goes 13, 24, 33 and so on. The other slides
					// in run ease the same way.
					x += ((target - x) / 5) + 1;
				} else if (x > target) {
					x -= ((x - target) / 5) + 1;
				}
				cursorSprite.setPosition(x, 100);
				// pb is also scratch in state 7, where it can be left at up to 8, so a value above
				// the last page restarts at page 0.
				if (pb > 7) {
					pb = 0;
				}
				// The page arrows and DONE appear only once the slide has stopped.
				if (x == target) {
					g.setColor(0xffffff);
					if (pb != 0) {
						g.fillTriangle(12, 23, 18, 17, 18, 29);
					}
					if (pb != 6) {
						g.fillTriangle(116, 23, 110, 17, 110, 29);
					}
					drawText("DONE", 0, 152);
				}
				g.setColor(0xffffff);
				g.setFont(uiFont);
				g.drawString("Help: " + (pb + 1) + "/7", 64, 17,
						Graphics.TOP | Graphics.HCENTER);
				if (pb == 0 || pb == 1) {
					g.drawString("Glamour heels is", x, 36,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("a fun game for the", x, 48,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("fashion crazy.In this", x, 60,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("game player has to", x, 72,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("arrange the shoes in", x, 84,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("triplets or more of", x, 96,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("the same shoe ", x, 108,
							Graphics.TOP | Graphics.HCENTER);
				}
				if (pb == 0 || pb == 1 || pb == 2) {
					g.drawString("by swapping the shoes", x + 128, 36,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("of two neighboring shoes", x + 128, 48,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("in the grid. If the swap", x + 128, 60,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("does not result in a", x + 128, 72,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("triplet, the shoes", x + 128, 84,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("roll back to their", x + 128, 96,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("original place.", x + 128, 108,
							Graphics.TOP | Graphics.HCENTER);
				}
				if (pb == 1 || pb == 2 || pb == 3) {
					g.drawString("Objective:", x + 256, 36,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("When a group of 3 or", x + 256, 48,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("more same kind of", x + 256, 60,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("shoes is aligned in", x + 256, 72,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("a line, the player ", x + 256, 84,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("builds points and ", x + 256, 96,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("can be noticed ", x + 256, 108,
							Graphics.TOP | Graphics.HCENTER);
				}
				if (pb == 2 || pb == 3 || pb == 4) {
					g.drawString("Objective:", x + 384, 36,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("filling at the top. ", x + 384, 48,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("The objective", x + 384, 60,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("is to fill up", x + 384, 72,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("the shoe bar to", x + 384, 84,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("the max and progress", x + 384, 96,
							Graphics.TOP | Graphics.HCENTER);
				}
				if (pb == 3 || pb == 4 || pb == 5) {
					g.drawString("to the next level.", x + 512, 48,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("Beware,that the shoe", x + 512, 60,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("bar recedes back on the", x + 512, 72,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("top of the screen over", x + 512, 84,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("time if no points are", x + 512, 96,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("being scored.If the shoe", x + 512, 108,
							Graphics.TOP | Graphics.HCENTER);
				}
				if (pb == 4 || pb == 5 || pb == 6) {
					g.drawString("bar recedes back to the", x + 640, 36,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("start of the bar on the", x + 640, 48,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("left edge, the game ends.", x + 640, 60,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("NB: The user can press", x + 640, 72,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("LSK to shuffle the", x + 640, 84,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("shoes in the grid but at", x + 640, 96,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("an expense of 500 points.", x + 640, 108,
							Graphics.TOP | Graphics.HCENTER);

				}
				if (pb == 5 || pb == 6 || pb == 7) {

					g.drawString("CONTROLS:", x + 768, 36,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("Move Left: 4", x + 768, 48,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("Move Right: 6", x + 768, 60,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("Move Up: 2", x + 768, 72,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("Move Down: 8", x + 768, 84,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("Toggle Selection: 5", x + 768, 96,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("Pause: RSK", x + 768, 108,
							Graphics.TOP | Graphics.HCENTER);
					g.drawString("Shuffle: LSK", x + 768, 120,
							Graphics.TOP | Graphics.HCENTER);

				}
				// keyPressed maps left to -1 and right to 1 in this state and passes other codes
				// raw; the bounds keep pb within pages 0 to 6.
				if (keyAction == -6) {
					g.setClip(0, 0, 128, 160);
					gameState = 1;
					pb = 0;
				} else if (keyAction == 1 && pb < 6) {
					pb += keyAction;
				} else if (keyAction == -1 && pb > 0) {
					pb += keyAction;
				}
				keyAction = 0;
				break;
			}
			case 1: // menu running
				// Menu music (player 0) restarts unless sound is off, a game is paused, or the app
				// came back from the background with no menu key pressed since.
				if (volume > 0 && !paused && !backgrounded && players[0].getState() != Player.STARTED) {
					try {
						players[0].start();
					} catch (MediaException e) {
						e.printStackTrace();
					}
				}

				g.drawImage(background, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.drawImage(titleImage, 64, 5, Graphics.TOP | Graphics.HCENTER);
				if (menuLevel == 6) {
					drawCenteredText("ARE U SURE?", 85);
				} else if (paused && menuLevel == 1) {
					drawCenteredText("GAME PAUSED", 45);
				}
				// timer counts frames since the last menu key; handleMenuInput uses it to animate
				// the selector.
				timer++;
				handleMenuInput();
				break;
			case 0: // splash showing
				// State 0: timer starts at -40, so the logo shows for 39 frames; while pb is
				// positive the b.png overlay is drawn pb times down the screen, pb falling by one
				// per frame until no overlay is drawn.
				timer++;
				if (timer < 0) {
					g.drawImage(s, 64, 80, Graphics.VCENTER | Graphics.HCENTER);
					int i = pb;
					while (i > 0) {
						for (int row = 0; row < 8; row++) {
							g.drawImage(hudImage, 64, 40 + row * 20,
									Graphics.TOP | Graphics.HCENTER);
						}
						i--;
					}
					pb--;
				} else {
					try {
						// The splash images are replaced by the in-game HUD and the curtain image,
						// which later states use through hudImage and s.
						hudImage = Image.createImage("/hud.png");
						s = Image.createImage("/ctn.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
					timer = 0;
					pb = 0;
					currentMenu = mainMenuItems;
					menuLevel = 0;
					g.setClip(0, 0, 128, 160);
					gameState = 1;
					keyAction = 0;
				}
				break;
			case 4: // ready to begin level, zoom out background
				// State 4 lasts one frame: it advances level (a new game enters with 0, continue
				// with the saved level minus one), banks the finished level's score and saves, so
				// the stored level is the one about to start.
				selCol = 0;
				selRow = 0;
				nextScoreTick = -1;
				if (vibraOn) {
					midlet.vibra(1000);
				}
				level++;
				totalScore += levelScore;
				levelScore = 0;
				saveProgress(true);
				barTarget = 0;
				// Shoe kinds grow with level: 6 up to level 19, 7 up to 39, 8 beyond.
				if (level >= 0 && level < 20) {
					shoeKinds = 6;
				} else if (level >= 20 && level < 40) {
					shoeKinds = 7;
				} else {
					shoeKinds = 8;
				}
				// Every shoe starts in the top band (+24) so state 7 can reveal the board
				// gradually.
				fillBoard(24);
				for (int line = 0; line < 8; line++) {
					for (int i = 0; i < 4; i++) {
						rowMatches[line][i] = -1;
						colMatches[line][i] = -1;
					}
				}

				g.setClip(0, 0, 128, 160);
				vineSprite.setPosition(0, 144);
				vineSprite.setFrame(1);
				vineSprite.paint(g);
				gameState = 7;
				timer = 0;
				// The curtain position starts at boardY + 120 and state 7 moves it up to boardY.
				swapSpriteA.setPosition(0, boardY + 120);
				break;
			case 6: { // game over, enter username
				// State 6: the curtain slides down over the board, then the name prompt runs;
				// keyReleased edits nameChars and clears enteringName when the player confirms.
				int y = swapSpriteA.getY();
				int target = boardY + 120;
				if (y < target) {
					y += ((target - y) / 5) + 1;
				} else if (y > target) {
					y -= ((y - target) / 5) + 1;
				}
				g.fillRect(boardX, boardY, 120, 120);
				board.paint(g);
				swapSpriteA.setPosition(0, y);
				g.drawImage(s, 0, y, Graphics.BOTTOM | Graphics.LEFT);
				g.setColor(0xffe1a1);
				g.fillRect(0, 140, 128, 20);

				if (overlayImage == null) {
					try {
						overlayImage = Image.createImage("/go.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					g.drawImage(overlayImage, 30, 25,
							Graphics.TOP | Graphics.LEFT);
				}
				g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				if (y == target) {
					g.setColor(0x006a12);
					g.fillRect(0, 192, 128, 20);
					drawCenteredText("ENTER YOUR NAME", 80);
					// Once nameKeyDelay has passed since the last typing key, a filled slot is
					// accepted and the cursor moves on, up to the sixth slot.
					if (nameIndex < nameLength - 1
							&& nameChars[nameIndex] != ' '
							&& nextKeyTime < System.currentTimeMillis()) {
						nameIndex++;
						nameRepeat = 0;
					}
					if (nameIndex > 0) {
						drawText("CONTINUE", 64, 152);
						drawText("CLEAR", 0, 152);
					}
					drawMenuItem(new String(nameChars), 28, 112, false);
					// draw the cursor _
					drawText("_", 28 + nameIndex * 12 + 3, 118);
					// Runs saveScore once, on the frame after confirmation; state 5 with
					// highScores null then shows the updated table.
					if (!enteringName) // done entering name
					{
						saveScore();
						enteringName = false;
						highScores = null;
						overlayImage = null;
						gameState = 5; // scores
						keyAction = 0;

					}
				}
				break;
			}
			case 7: { // scrolling down grid, ready to play

				// State 7: the curtain slides up off the board; then for 43 frames six random
				// cells per frame drop one band of 8 (a cell may be picked twice), and on the next
				// frame every cell is forced to its plain tile.
				int y = swapSpriteA.getY();
				int target = boardY;
				if (y < target) {
					y += ((target - y) / 5) + 1;
				} else if (y > target) {
					y -= ((y - target) / 5) + 1;
				}

				g.setColor(0xfcf0c0);
				g.fillRect(boardX, boardY, 120, 120);

				board.paint(g);

				swapSpriteA.setPosition(0, y);
				if (y != target) {
					g.drawImage(s, 0, y - 160, Graphics.TOP
							| Graphics.LEFT);
					g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				if (y == target) {
					if (timer < 0 || timer > 42) {
						// reveal every shoe in its plain frame
						for (int col = 7; col >= 0; col--) {
							for (int row = 7; row >= 0; row--) {
								// cell % 8 maps any band to its plain tile, with 0 meaning tile 8:
								// 32 becomes 8 and 27 becomes 3.
								if ((pb = board.getCell(col, row) % 8) == 0) {
									pb = 8;
								}
								board.setCell(col, row, pb);
							}
						}
						getKeyStates();
						vineSprite.setPosition(0, 144);
						vineSprite.setFrame(1);
						vineSprite.paint(g);
						drawMenuItem("" + level, 103, 194, false);
						g.setColor(0xfcf0c0);
						g.fillRect(boardX, boardY, 120, 120);
						board.paint(g);
						try {
							// Music stops for play; the bar starts at 20 of the 118 needed, and
							// decay waits for the first score because nextScoreTick is still -1.
							players[0].stop();
						} catch (MediaException e) {
							e.printStackTrace();
						}
						gameState = 9;
						barLength = 20;
						barTarget = 20;
						timer = 0;
					} else {
						for (int i = 5; i >= 0; i--) {
							int tmpCol, tmpRow;
							tmpCol = nextRandom(8);
							tmpRow = nextRandom(8);
							if ((pb = board.getCell(tmpCol, tmpRow)) > 8) {
								board.setCell(tmpCol, tmpRow, pb - 8);
							}
						}
					}
					timer++;
				}
				break;
			}
			case 8: { // level complete
				// State 8: the curtain slides down, the level and total scores are shown, and a
				// game key latched since the previous check goes on to state 4 for the next level.
				if (volume > 0 && !paused && !backgrounded
						&& players[0].getState() != Player.STARTED) {
					try {
						players[0].start();
					} catch (MediaException e) {
						e.printStackTrace();
					}
				}
				int y = swapSpriteA.getY();
				int target = boardY + 120;
				if (y < target) {
					y += ((target - y) / 5) + 1;
				} else if (y > target) {
					y -= ((y - target) / 5) + 1;
				}
				g.fillRect(boardX, boardY, 120, 120);
				board.paint(g);
				swapSpriteA.setPosition(0, y);
				g.drawImage(s, 0, y, Graphics.BOTTOM | Graphics.LEFT);
				g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				g.setColor(0x6a0080);
				g.fillRect(2, 146, 4 + 3 * 12, 44 / 4);

				if (overlayImage == null) {
					try {
						overlayImage = Image.createImage("/lc.png");
					} catch (IOException e) {
						e.printStackTrace();
					}
				} else {
					g.drawImage(overlayImage, 10, 25,
							Graphics.TOP | Graphics.LEFT);
				}

				if (y == target) {
					// show level score
					g.setColor(0x000000);
					g.setFont(scoreFont);
					g.drawString("LEVEL SCORE : " + levelScore, 64, 70,
							Graphics.TOP | Graphics.HCENTER);
					// levelScore is still separate here; state 4 adds it to totalScore.
					g.drawString("TOTAL SCORE : " + (totalScore + levelScore),
							64, 90, Graphics.TOP | Graphics.HCENTER);
					g.drawString(" LEVEL NO.  :   " + level, 64, 110,
							Graphics.TOP | Graphics.HCENTER);
					// Leaves the board background colour set for the fills of the following
					// states.
					g.setColor(0xfcf0c0);
					if (getKeyStates() != 0) {
						gameState = 4;
					}
				}
				break;
			}
			default:
				// Any other gameState value returns to the menu on a game key.
				if (getKeyStates() != 0) {
					g.setClip(0, 0, 128, 160);
					gameState = 1;
				}
				break;
			} // end switch
			// Bar decay: while the score clock runs in any play state, every 1500 ms the target
			// drops by level/10 + 1, e.g. 3 at level 25, or by level/20 + 1 from level 200; each
			// score in applyMatches restarts the 1500 ms wait.
			if (gameState >= 9 && nextScoreTick != -1
					&& nextScoreTick < System.currentTimeMillis()) {
				nextScoreTick = System.currentTimeMillis() + 1500;
				if (level < 200) {
					barTarget -= (level / 10) + 1;
				} else {
					barTarget -= (level / 20) + 1;
				}
			}
			// The vine image, clipped to barLength pixels wide, is the bar; barLength eases
			// towards barTarget like the other slides.
			if (gameState >= 9) {
				g.setClip(0, 0, 128, 32);
				g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				if (barLength < barTarget) {
					barLength += ((barTarget - barLength) / 5) + 1;
				} else if (barLength > barTarget) {
					barLength -= ((barLength - barTarget) / 5) + 1;
				}
				// An empty bar ends the game: level 0 is saved so CONTINUE is hidden, the level
				// score is banked and name entry starts.
				if (barLength <= 0) {
					level = 0;
					saveProgress(true);
					continueMenuItems[0] = "*CONTINUE";
					totalScore += levelScore;
					overlayImage = null;
					g.setClip(0, 0, 128, 160);
					gameState = 6;
					enteringName = true;
					swapSpriteA.setPosition(0, boardY);
				}
				vineSprite.setPosition(0, 12);
				vineSprite.setFrame(0);
				g.setClip(0, 12, barLength, 20);
				vineSprite.paint(g);
				drawMenuItem("" + (totalScore + levelScore), 55, 3, false);
			}
			flushGraphics();
			// Sleeps a full 50 ms whenever the frame took under 50 ms, so a frame lasts at least
			// 50 ms plus its work; an interrupt ends the loop.
			if (System.currentTimeMillis() - start < 50) {
				try {
					Thread.sleep(50);
				} catch (InterruptedException ex) {
					running = false;
				}
			}
		} // while() ends
	}

	/**
	 * Sets running before the thread starts, otherwise run would exit at once.
	 */
	protected final void startGame() {
		running = true;
		Thread t = new Thread(this);
		t.start();
	}

	/**
	 * The loop sees the cleared flag only at its next check, after finishing the current frame.
	 */
	public final void stopGame() {
		running = false;
	}

	/**
	 * Called in state 9 after a direction key while a shoe is picked: (swapCol, swapRow) is the
	 * picked shoe, (selCol, selRow) the neighbour, and types are tiles minus one. The move tune
	 * plays unless the last match tune is still running. Equal types, including the same cell at
	 * an edge, only drop the pick; otherwise both cells are blanked and state 10 animates.
	 */
	private void beginSwap() {
		if (volume > 0 && players[4 + sfxIndex].getState() != Player.STARTED) {
			try {
				players[3].start();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
		swapTypeB = board.getCell(selCol, selRow) - 1;
		swapTypeA = board.getCell(swapCol, swapRow) - 1;
		swapping = false;
		if (swapTypeB == swapTypeA) {
			return;
		}

		gameState = 10;
		board.setCell(selCol, selRow, 0);
		board.setCell(swapCol, swapRow, 0);
	}

	/**
	 * Fills all 64 cells with types 1 to shoeKinds, runs findMatches in removal mode until a pass
	 * finds no run of three, then adds toAdd to every cell: 24 at level start for the reveal, 0
	 * for the shuffle.
	 */
	private void fillBoard(int toAdd) {
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				board.setCell(i, j, nextRandom(shoeKinds) + 1);
			}
		}
		// break up triples until none is left
		while (findMatches(true)) {
		}
		for (int i = 0; i < 8; i++) {
			for (int j = 0; j < 8; j++) {
				board.setCell(i, j, board.getCell(i, j) + toAdd);
			}
		}
	}

	/**
	 * Scans columns for vertical runs, then rows for horizontal ones, and returns whether any run
	 * of three or more exists. In removal mode the third cell of a run becomes the next type in
	 * the cycle, e.g. with 6 kinds 6 becomes 1 and 3 becomes 4, which can form a new run, hence
	 * the caller's loop. Otherwise each run is recorded as start, end and tile in rowMatches[col]
	 * or colMatches[row], two at most per line, which is all eight cells allow.
	 */
	private boolean findMatches(boolean onlyRemove) {
		boolean retVal = false;
		int i, count, col, row, cell;
		for (col = 0; col < 8; col++) {
			count = 0;
			// Start rows 0 to 5 leave room for the two cells compared below.
			for (row = 0; row < 6; row++) {
				if ((cell = board.getCell(col, row)) == board.getCell(col,
						row + 1)
						&& cell == board.getCell(col, row + 2)) {
					if (onlyRemove) {
						retVal = true;
						row += 2;
						try {
							board.setCell(col, row, cell % shoeKinds + 1);
						} catch (IndexOutOfBoundsException e) {
							board.setCell(col, row, cell - 1);
						}
					} else {
						i = row;
						row += 2;
						try {
							// Extends the run while the next cell matches; at the last row
							// getCell(col, 8) throws IndexOutOfBoundsException, which ends the
							// extension with row on the run's last cell.
							while (board.getCell(col, row) == board.getCell(
									col, row + 1)) {
								row++;
							}
						} catch (IndexOutOfBoundsException e) {
							System.out.println("caught " + e + " with i:" + row);
						}
						retVal = true;
						// count advances by three per run, so a line's second run lands in entries
						// 3 to 5.
						rowMatches[col][count] = i;
						count++;
						rowMatches[col][count] = row;
						count++;
						rowMatches[col][count] = cell;
						count++;
						System.out.println("got it: col :" + col + " start "
								+ i + " end:" + row);
						// Runs longer than three, end minus start above 2, vibrate when vibra is
						// on.
						if ((row - i) > 2 && vibraOn) {
							midlet.vibra(1000);
						}
					}
					// A run ending past row 4 leaves no room for another run of three.
					if (row > 4) {
						break;
					}

				}

			}
		}
		// Same scan along each row, with the roles of col and row exchanged.
		for (row = 0; row < 8; row++) {
			count = 0;
			for (col = 0; col < 6; col++) {
				if ((cell = board.getCell(col, row)) == board.getCell(col + 1, row)
						&& cell == board.getCell(col + 2, row)) {
					System.out.println("col:" + col + "  row:" + row);
					if (onlyRemove) {
						retVal = true;
						col += 2;
						try {
							board.setCell(col, row, cell % shoeKinds + 1);
						} catch (IndexOutOfBoundsException e) {
							board.setCell(col, row, cell - 1);
						}
					} else {
						i = col;
						col += 2;
						try {
							while (board.getCell(col, row) == board.getCell(
									col + 1, row)) {
								col++;
							}
						} catch (IndexOutOfBoundsException e) {
							System.out.println("caught " + e + " with j:" + col);
						}
						retVal = true;
						colMatches[row][count] = i;
						count++;
						colMatches[row][count] = col;
						count++;
						colMatches[row][count] = cell;
						count++;
						System.out.println("got it: row :" + row + " start "
								+ i + " end:" + col);
						if ((col - i) > 2 && vibraOn) {
							midlet.vibra(1000);
						}
					}
					if (col > 4) {
						break;
					}
				}
			}

		}
		return retVal;
	}

	/**
	 * Draws one step of the clearing for each recorded run by setting its cells to the record's
	 * third entry plus 8 * timer. Before timer 4 that entry is the run's tile, giving tile, tile +
	 * 8 and so on; at timer 4 it is first replaced by n = length minus 2 and scored as 10 * n * (n
	 * + 2): 30 for three, 80 for four, 150 for five.
	 */
	private void applyMatches() {
		// clear rows
		int i, j;
		for (j = 0; j < 8; j++) {
			if (rowMatches[j][0] != -1) {
				if (timer == 4) {
					rowMatches[j][2] = rowMatches[j][1] - rowMatches[j][0] - 1;
					levelScore += 10 * rowMatches[j][2]
							* (2 + rowMatches[j][2]);
					// Adds an eighth of the whole level score so far, not of this run's points: at
					// a level score of 110 the bar target gains 13.
					barTarget += levelScore >> 3;
					nextScoreTick = System.currentTimeMillis() + 1500;
				}

				for (i = rowMatches[j][0]; i <= rowMatches[j][1]; i++) {
					// rowMatches is indexed by column, so i walks rows within column j.
					board.setCell(j, i, rowMatches[j][2] + 8 * timer);
				}
			}
			if (rowMatches[j][3] != -1) {
				if (timer == 4) {
					rowMatches[j][5] = rowMatches[j][4] - rowMatches[j][3] - 1;
					levelScore += 10 * rowMatches[j][5]
							* (2 + rowMatches[j][5]);
					barTarget += levelScore >> 3;
					nextScoreTick = System.currentTimeMillis() + 1500;
				}
				for (i = rowMatches[j][3]; i <= rowMatches[j][4]; i++) {
					board.setCell(j, i, rowMatches[j][5] + 8 * timer);
				}
			}
		}
		// clear cols
		for (j = 0; j < 8; j++) {
			if (colMatches[j][0] != -1) {
				if (timer == 4) {
					colMatches[j][2] = colMatches[j][1] - colMatches[j][0] - 1;
					levelScore += 10 * colMatches[j][2]
							* (2 + colMatches[j][2]);
					barTarget += levelScore >> 3;
					nextScoreTick = System.currentTimeMillis() + 1500;
				}
				for (i = colMatches[j][0]; i <= colMatches[j][1]; i++) {
					// colMatches is indexed by row, so i walks columns along row j.
					board.setCell(i, j, colMatches[j][2] + 8 * timer);
				}

			}
			if (colMatches[j][3] != -1) {
				if (timer == 4) {
					colMatches[j][5] = colMatches[j][4] - colMatches[j][3] - 1;
					levelScore += 10 * colMatches[j][5]
							* (2 + colMatches[j][5]);
					barTarget += levelScore >> 3;
					nextScoreTick = System.currentTimeMillis() + 1500;
				}
				for (i = colMatches[j][3]; i <= colMatches[j][4]; i++) {
					board.setCell(i, j, colMatches[j][5] + 8 * timer);
				}
			}
		}
	}

	/**
	 * Polls key state and overwrites whatever keyPressed stored in keyAction. Fire, up and down
	 * count at most once per 200 ms; inside that window the raw bitmask is kept, and it matches
	 * none of -5, -1 or 1, so the press is ignored. Fire acts on menuLevel and menuIndex, up and
	 * down move the highlight past starred items, and the items and selector are then drawn.
	 */
	private void handleMenuInput() {
		int i, j;
		i = getKeyStates();
		if (nextKeyTime < System.currentTimeMillis()) {
			if ((i & FIRE_PRESSED) != 0) {
				i = -5;
				nextKeyTime = System.currentTimeMillis() + 200;
			} else if ((i & UP_PRESSED) != 0) {
				i = -1;
				nextKeyTime = System.currentTimeMillis() + 200;
			} else if ((i & DOWN_PRESSED) != 0) {
				i = 1;
				nextKeyTime = System.currentTimeMillis() + 200;
			} else {
				i = 0;
			}
		}
		keyAction = i;
		if (keyAction == -5) {
			// fire pressed
			backgrounded = false;
			keyAction = 0;
			timer = 0;
			letterSpacing = 0;
			switch (menuLevel) {
			case 1: // pause menu
				switch (menuIndex) {
				case 1: // resume
					paused = false;
					// Resume restores the saved state and repaints the board, vine and HUD at
					// once, since the play states redraw only the cells they change.
					gameState = stateBeforePause;
					g.setClip(0, 0, 128, 160);
					if (stateBeforePause == 9) {
						g.setColor(0xfcf0c0);
						g.fillRect(boardX, boardY, 120, 120);
						board.paint(g);
						cursorSprite.paint(g);
					}
					vineSprite.setPosition(0, 144);
					vineSprite.setFrame(1);
					vineSprite.paint(g);
					g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					drawMenuItem("" + (level), 103, 194, false);
					flushGraphics();
					getKeyStates();
					// Returning skips the menu redraw below so the resumed screen is not
					// overdrawn.
					return;

				case 2: // settings
					currentMenu = soundMenuItems;
					menuLevel = 3;
					break;

				case 3: // main menu
					menuIndex = 0;
					currentMenu = confirmItems;
					menuLevel = 6;
					break;

				default:
					break;
				}
				break;
			case 0: // main menu
				// menuIndex; 0=start, 1=options, 2=scores, 3=help, 4=exit
				paused = false;
				switch (menuIndex) {
				case 0: // start
					currentMenu = continueMenuItems;
					menuLevel = 2;
					break;
				case 1: // options
					currentMenu = soundMenuItems;
					menuLevel = 3;
					break;
				case 2: // high scores
					gameState = 5;
					break;
				case 3: // help
					gameState = 3;
					break;
				default: // exit
					menuIndex = 0;
					currentMenu = confirmItems;
					menuLevel = 6;
				}
				break;
			case 2: // continue, newgame, back
				switch (menuIndex) {
				case 0: // continue
					// loadProgress restores the saved level and score, and level-- offsets the
					// increment state 4 is about to make, e.g. saved level 5 becomes 4 and then 5
					// again.
					loadProgress();
					level--;
					levelScore = 0;
					gameState = 4;
					break;
				case 1:
					// With CONTINUE hidden there is no saved game to lose, so NEWGAME starts at
					// once; otherwise it asks first, and confirmAction ties the answer to this
					// menu.
					if (continueMenuItems[0].charAt(0) == '*') {
						level = 0;
						levelScore = totalScore = 0;
						gameState = 4;
					} else {
						confirmAction = true;
						menuIndex = 0;
						currentMenu = confirmItems;
						menuLevel = 6;
					}
					break;
				default: // back main menu
					currentMenu = mainMenuItems;
					menuLevel = 0;
					break;
				}
				break;
			case 3: // options = volume, vibra, back
				switch (menuIndex) {
				case 0: // volume
					// Preselects the current volume: 0, 33, 66 and 100 give items 0 to 3, since
					// 100 / 33 is 3.
					menuIndex = volume / 33;
					currentMenu = volumeItems;
					menuLevel = 4;
					break;
				case 1:
					if (vibraOn) {
						menuIndex = 0;
					} else {
						menuIndex = 1;
					}
					currentMenu = vibraItems;
					menuLevel = 5;
					break;
				default: // back
					if (paused) {
						currentMenu = pauseItems;
						menuLevel = 1;
					} else {
						currentMenu = mainMenuItems;
						menuLevel = 0;
					}
				}
				break;
			case 4:
				// volume menu
				switch (menuIndex) {
				case 0:
					volume = 0;
					saveProgress(false);
					break;
				case 1:
					volume = 33;
					saveProgress(false);
					break;
				case 2:
					volume = 66;
					saveProgress(false);
					break;
				case 3:
					volume = 100;
					saveProgress(false);
					break;
				}
				// Applies the new volume to all players, or stops them all when it is 0.
				initMedia();
				currentMenu = soundMenuItems;
				menuLevel = 3;
				break;
			case 5:
				// vibra menu
				switch (menuIndex) {
				case 1:
					vibraOn = true;
					midlet.vibra(1000);
					saveProgress(false);
					break;
				case 2:
					vibraOn = false;
					saveProgress(false);
					break;
				}
				currentMenu = soundMenuItems;
				menuLevel = 3;
				break;
			case 6: // confirmation
				switch (menuIndex) {
				case 1: // no
					// The confirmation serves three callers, told apart by confirmAction (new
					// game), paused (quit to the main menu) and neither (exit the application).
					if (confirmAction) {
						confirmAction = false;
						menuIndex = 0;
						currentMenu = continueMenuItems;
						menuLevel = 2;
					} else if (paused) {
						menuIndex = 0;
						currentMenu = pauseItems;
						menuLevel = 1;
					} else {
						menuIndex = 0;
						currentMenu = mainMenuItems;
						menuLevel = 0;
					}
					break;
				case 2: // yes
					if (confirmAction) {
						confirmAction = false;
						totalScore = levelScore = level = 0;
						gameState = 4;
						break;
					} else if (paused) {
						paused = false;
						backgrounded = false;
						currentMenu = mainMenuItems;
						menuLevel = 0;
						overlayImage = null;
					} else {
						try {
							players[0].stop();
						} catch (MediaException e) {
							e.printStackTrace();
						}
						// Stops the frame loop and hands shutdown to the MIDlet.
						running = false;
						midlet.destroyApp(true);

						midlet.notifyDestroyed();
					}
					break;
				default:
					break;
				}
				break;
			default:
				break;
			} // switch menuLevel
			// Keeps the preselection made for the volume and vibra menus; every other menu opens
			// on its first item.
			if (menuLevel != 4 && menuLevel != 5) {
				menuIndex = 0;
			}
		} // if fired
		if (keyAction == -1 || keyAction == 1) {
			backgrounded = false;
			timer = 0;
			// Steps until a plain item, wrapping at both ends; every menu holds at least one plain
			// item, so the loop ends.
			do {
				menuIndex += keyAction;
				if (menuIndex == -1) {
					menuIndex = currentMenu.length - 1;
				} else if (menuIndex == currentMenu.length) {
					menuIndex = 0;
				}
			} while (currentMenu[menuIndex].charAt(0) == '*');

		} else if (currentMenu[menuIndex].charAt(0) == '*' && menuIndex == 0) {
			// force to move down
			menuIndex = 1;
		}
		// paint the menu items that are not starred
		for (j = 0; j < currentMenu.length; j++) {
			// Items are centred at 12 pixels per letter and 18 pixels apart from y 50, or from 85
			// under ARE U SURE?, so "OPTIONS" starts at x 22; a starred item leaves its slot
			// empty.
			if (currentMenu[j].charAt(0) != '*') {
				drawMenuItem(currentMenu[j],
						(64 - (currentMenu[j].length() * 12) / 2), j * 18
								+ (menuLevel == 6 ? 85 : 50), (j == menuIndex));
			}
		}
		keyAction = 0;

		// draw the singular selector
		if (timer / 2 < 3) {
			// The selector plays frames 0 to 2 over the first six frames after a key, then holds
			// frame 3; it sits 8 pixels above the highlighted item.
			selector.setFrame(timer / 2);
		} else {
			selector.setFrame(3);
		}
		selector.setPosition(1, menuIndex * 18 + (menuLevel == 6 ? 77 : 42));
		selector.paint(g);

	}

	/**
	 * In states 7 and above, code -7 opens the pause menu unless already paused, and -6 in state 9
	 * reshuffles the board. Keys are then stored in keyAction for the loop: mapped to -1, 1 or -5
	 * in states 1, 3, 4 and 5, raw in state 9, not at all elsewhere.
	 */
	public final void keyPressed(int keyCode) {
		if (gameState >= 7) {
			if (keyCode == -7) {
				if (!paused) {
					stateBeforePause = gameState;
					currentMenu = pauseItems;
					menuLevel = 1;
					menuIndex = 0;
					keyAction = 0;
					g.setClip(0, 0, 128, 160);
					gameState = 1;
					paused = true;
				}
			} else if (keyCode == -6) {
				if (gameState == 9) {
					// fillBoard(0) leaves plain tiles, so the new board is playable without the
					// state 7 reveal.
					fillBoard(0);
					g.setClip(0, 0, 128, 160);
					g.setColor(0xfcf0c0);
					g.fillRect(boardX, boardY, 120, 120);
					board.paint(g);

					cursorSprite.paint(g);
					swapSpriteA.setPosition(0, boardY + 120);
					// The shuffle costs 250 from the level score, and any shortfall comes out of
					// totalScore, floored at 0: a level score of 100 and a total of 1000 become 0
					// and 850.
					levelScore -= 250;
					if (levelScore < 0) {
						totalScore += levelScore;
						levelScore = 0;
						if (totalScore < 0) {
							totalScore = 0;
						}
					}
					g.drawImage(hudImage, 0, 0, Graphics.TOP | Graphics.LEFT);
					drawMenuItem("" + (totalScore + levelScore), 85, 3, false);
				}
			}
		}
		if (gameState == 1) {
			if (keyCode == -1 || keyCode == '2') {
				keyAction = -1;
				return;
			} else if (keyCode == -2 || keyCode == '8') {
				keyAction = 1;
				return;
			} else if (keyCode == -5 || keyCode == '5') {
				keyAction = -5;
				return;
			}
		} else if (gameState == 3 || gameState == 5 || gameState == 4) {
			if (keyCode == -3 || keyCode == '4') {
				keyAction = -1;
				return;
			} else if (keyCode == -4 || keyCode == '6') {
				keyAction = 1;
				return;
			} else if (keyCode == -5 || keyCode == '5') {
				keyAction = -5;
				return;
			}
			// Unmapped keys pass through raw, which is how -6 reaches the DONE checks in states 3
			// and 5.
			keyAction = keyCode;
			return;
		} else if (gameState == 9) {
			keyAction = keyCode;
			return;
		}
	}

	/**
	 * Draws str around x = 64 with letterSpacing pixels per glyph: the first half of the
	 * characters leftwards of the centre, the rest from the centre rightwards. letterSpacing grows
	 * by one per call up to 8, so repeated calls spread the text out from a point; with spacing 8,
	 * "GAME PAUSED" (11 characters) starts at 64 - 5 * 8 = 24. Unhandled characters such as spaces
	 * leave a gap.
	 */
	private void drawCenteredText(String str, int y) {
		int length, alphabets, i;
		length = str.length();
		alphabets = length / 2;
		int ch = 0;
		for (i = 0; i < alphabets; i++) {
			if ((ch = str.charAt(i)) >= 'A' && ch <= '\\') {
				smallFont.setFrame(ch - 65);
				smallFont.setPosition((64 - (alphabets - i) * letterSpacing),
						y);
				smallFont.paint(g);

			} else if (ch >= '0' && ch <= '9') {
				// Digits come from the big font, frame ch - 22, so '0' is frame 26, drawn 5 pixels
				// higher than the letters.
				bigFont.setPosition((64 - (alphabets - i) * letterSpacing), y
						- 5);
				bigFont.setFrame(ch - 22);
				bigFont.paint(g);
			} else if (ch == '_') {
				smallFont.setFrame(26);
				smallFont.setPosition((64 - (alphabets - i) * letterSpacing), y);
				smallFont.paint(g);
			} else if (ch == '?') {
				smallFont.setFrame(29);
				smallFont.setPosition((64 - (alphabets - i) * letterSpacing), y);
				smallFont.paint(g);
			} else if (ch == ',') {
				smallFont.setFrame(28);
				smallFont.setPosition((64 - (alphabets - i) * letterSpacing), y);
				smallFont.paint(g);
			} else if (ch == '.') {
				smallFont.setFrame(27);
				smallFont.setPosition((64 - (alphabets - i) * letterSpacing), y);
				smallFont.paint(g);
			}
		}
		for (i = alphabets; i < length; i++) {
			if ((ch = str.charAt(i)) >= 'A' && ch <= '\\') {
				smallFont.setFrame(ch - 65);
				smallFont.setPosition((64 + (i - alphabets) * letterSpacing),
						y);
				smallFont.paint(g);
			} else if (ch >= '0' && ch <= '9') {
				bigFont.setPosition((64 + (i - alphabets) * letterSpacing), y
						- 5);
				bigFont.setFrame(ch - 22);
				bigFont.paint(g);
			} else if (ch == '_') {
				smallFont.setFrame(26);
				smallFont.setPosition((64 + (i - alphabets) * letterSpacing), y);
				smallFont.paint(g);
			} else if (ch == '?') {
				smallFont.setFrame(29);
				smallFont.setPosition((64 + (i - alphabets) * letterSpacing), y);
				smallFont.paint(g);
			} else if (ch == ',') {
				smallFont.setFrame(28);
				smallFont.setPosition((64 + (i - alphabets) * letterSpacing), y);
				smallFont.paint(g);
			} else if (ch == '.') {
				smallFont.setFrame(27);
				smallFont.setPosition((64 + (i - alphabets) * letterSpacing), y);
				smallFont.paint(g);
			}
		}
		if (letterSpacing < 8) {
			letterSpacing++;
		}
	}

	// another sprite for font
	private Sprite smallFont;

	/**
	 * Left-aligned text at 8 pixels per character, all from the small font with the same frame
	 * numbers as drawCenteredText; unhandled characters, spaces included, leave an 8-pixel gap.
	 */
	private void drawText(String str, int x, int y) {
		int i, ch = 0;
		for (i = 0; i < str.length(); i++) {
			if ((ch = str.charAt(i)) >= 'A' && ch <= '\\') {
				smallFont.setFrame(ch - 65);
				smallFont.setPosition((x + (i << 3)), y);
				smallFont.paint(g);
			} else if (ch >= '0' && ch <= '9') {
				smallFont.setPosition((x + (i << 3)), y);
				smallFont.setFrame(ch - 22);
				smallFont.paint(g);
			} else if (ch == '_') {
				smallFont.setPosition((x + (i << 3)), y);
				smallFont.setFrame(26);
				smallFont.paint(g);
			} else if (ch == '?') {
				smallFont.setPosition((x + (i << 3)), y);
				smallFont.setFrame(29);
				smallFont.paint(g);
			} else if (ch == ',') {
				smallFont.setPosition((x + (i << 3)), y);
				smallFont.setFrame(28);
				smallFont.paint(g);
			} else if (ch == '.') {
				smallFont.setPosition((x + (i << 3)), y);
				smallFont.setFrame(27);
				smallFont.paint(g);
			}
		}
	}

	/**
	 * Draws str in the 12-pixel big font. Letters first get a 15-pixel backing tile from the shoe
	 * sheet, frame 45 when highlighted and 37 otherwise, while digits, ':' and ';' are drawn bare.
	 * It reuses swapSpriteB, whose frame and position state 10 sets again before each use, and
	 * leaves the clip at the full screen.
	 */
	private void drawMenuItem(String str, int x, int y, boolean active) {
		int i, ch = 0;
		if (active) {
			swapSpriteB.setFrame(45);
		} else {
			swapSpriteB.setFrame(37);
		}
		for (i = 0; i < str.length(); i++) {
			if ((ch = str.charAt(i)) >= 'A' && ch <= '\\') {
				g.setClip(x + i * 12 - 3, y - 6, 15, 15);
				swapSpriteB.setPosition(x + i * 12 - 3, y - 6);
				swapSpriteB.paint(g);
			}
		}
		for (i = 0; i < str.length(); i++) {
			if ((ch = str.charAt(i)) >= 'A' && ch <= '\\') {
				g.setClip(x + i * 12, y, 12, 12);
				bigFont.setFrame(ch - 65);
				bigFont.setPosition(x + i * 12, y);
				bigFont.paint(g);
			} else if (ch >= '0' && ch <= ';') {
				g.setClip(x + i * 12, y, 12, 12);
				bigFont.setPosition(x + i * 12, y);
				bigFont.setFrame(ch - 22);
				bigFont.paint(g);
			}
		}
		g.setClip(0, 0, 128, 160);
	}

	/**
	 * Handles name entry only. Keys 2 to 9 type multi-tap letters: a different key advances past a
	 * filled slot and writes the key's first letter, and the same key on a filled slot cycles its
	 * letters and then its digit. The first letter is keyCode + 15 + 2 * (keyCode - 50): '2' gives
	 * A, '3' D, '6' M, '7' P, while keys 8 and 9 start at T and W. Every typing key restarts the
	 * auto-advance delay.
	 */
	public final void keyReleased(int keyCode) {
		if (enteringName) {

			if (keyCode > '1' && keyCode <= '9') {
				if (lastKey == keyCode && nameChars[nameIndex] != ' ') {
					// same key again cycles through its letters
					nameRepeat++;
					nextKeyTime = System.currentTimeMillis() + nameKeyDelay;
					lastKey = keyCode;
					switch (keyCode) {
					case '7': // P Q R S
						// Key 7 has four letters: P to S on presses 1 to 4, the digit 7 on the
						// fifth, P again on the sixth.
						if (nameRepeat < 4) {
							nameChars[nameIndex] = ((char) (keyCode + 15 + 2
									* (keyCode - 50) + nameRepeat));
						} else if (nameRepeat == 4) {
							nameChars[nameIndex] = ((char) (keyCode));
						} else {
							nameRepeat = 0;
							nameChars[nameIndex] = ((char) (keyCode + 15 + 2
									* (keyCode - 50)));
						}
						break;
					case '8': // T U V
						if (nameRepeat < 3) {
							nameChars[nameIndex] = (char) (('T' + nameRepeat));
						} else if (nameRepeat == 3) {
							nameChars[nameIndex] = ((char) (keyCode));
						} else {
							nameRepeat = 0;
							nameChars[nameIndex] = ('T');
						}
						break;
					case '9': // W X Y Z
						if (nameRepeat < 4) {
							nameChars[nameIndex] = ((char) (('W' + nameRepeat)));
						} else if (nameRepeat == 4) {
							nameChars[nameIndex] = ((char) (keyCode));
						} else {
							nameRepeat = 0;
							nameChars[nameIndex] = ('W');
						}
						break;
					default:
						// Three-letter keys: key 2 gives A, B, C on presses 1 to 3, '2' on the
						// fourth and A again on the fifth.
						if (nameRepeat < 3) {
							nameChars[nameIndex] = ((char) (keyCode + 15 + 2
									* (keyCode - 50) + nameRepeat));
						} else if (nameRepeat == 3) {
							nameChars[nameIndex] = ((char) (keyCode));
						} else {
							nameRepeat = 0;
							nameChars[nameIndex] = ((char) (keyCode + 15 + 2
									* (keyCode - 50)));
						}
						break;
					}
				} else if (nameIndex < nameLength) {
					if (nameChars[nameIndex] != ' '
							&& nameIndex < nameLength - 1) {
						nameIndex++;
					}
					nameRepeat = 0;
					nextKeyTime = System.currentTimeMillis() + nameKeyDelay;
					lastKey = keyCode;
					switch (keyCode) {
					case '1': // punctuation
						nameChars[nameIndex] = '-';
						break;
					case '8': // T U V
						nameChars[nameIndex] = ('T');
						break;
					case '9': // W X Y Z
						nameChars[nameIndex] = ('W');
						break;
					default:

						nameChars[nameIndex] = ((char) (keyCode + 15 + 2
								* (keyCode - 50)));
						break;
					}
				}
			} else if (keyCode == -8 || keyCode == -6) // clear
			{
				// Clear blanks the current slot, or if it is already blank steps back and blanks
				// the previous one.
				if (nameChars[nameIndex] != ' ') {
					nameChars[nameIndex] = ' ';
					nextKeyTime = System.currentTimeMillis();
				} else if (nameIndex > 0) {
					nameIndex--;
					nameChars[nameIndex] = ' ';
					nextKeyTime = System.currentTimeMillis();
				}
			} else if (keyCode == -4) {
				nextKeyTime = System.currentTimeMillis();
				nameRepeat = 0;
				lastKey = 0;
			} else if (keyCode == -5 || keyCode == -7) {
				// Confirmation needs the cursor past the first slot.
				if (nameIndex >= 1) {
					enteringName = false;
				}
			}
		}
	}

	/**
	 * Writes record 1 of FloDB: level as 16 bits and totalScore as 24 bits, low byte first, then
	 * the settings byte; with withProgress false only the settings byte is refreshed and the rest
	 * keeps what saveData last held. Level 300 and score 70000 store 44, 1 and 112, 17, 1.
	 */
	private void saveProgress(boolean withProgress) {
		if (withProgress) {
			saveData[0] = (byte) (level);
			saveData[1] = (byte) (level >>> 8);
			saveData[2] = (byte) (totalScore);
			saveData[3] = (byte) (totalScore >>> 8);
			saveData[4] = (byte) (totalScore >>> 16);
		}
		// volume level in the low bits, vibra flag in bit 2
		saveData[5] = (byte) (volume / 33);
		if (vibraOn) {
			saveData[5] |= (byte) (4);
		}
		try {
			recordStore = RecordStore.openRecordStore("FloDB", true);
			// Record ids start at 1, so the first addRecord creates the record later updated with
			// setRecord(1, ...).
			if (recordStore.getNumRecords() > 0) {
				recordStore.setRecord(1, saveData, 0, 6);
			} else {
				recordStore.addRecord(saveData, 0, 6);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("cant write into rs : " + e);
		}
	}

	/**
	 * Reverses saveProgress; when no record exists or reading fails, saveData keeps its current
	 * bytes, all zero on a first start, which gives sound and vibra off, level 0 and a hidden
	 * CONTINUE.
	 */
	private void loadProgress() {
		try {
			recordStore = RecordStore.openRecordStore("FloDB", true);
			if (recordStore.getNumRecords() > 0) {
				saveData = recordStore.getRecord(1);
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("cant open recordStore" + e);
			continueMenuItems[0] = "*CONTINUE";
		}
		volume = (saveData[5] & 0x03) * 33;
		if ((saveData[5] & 0x4) == 0) {
			vibraOn = false;
		} else {
			vibraOn = true;
		}

		// The masks undo the sign extension of bytes: stored 44, 1 gives 0x100 | 0x2C = 300.
		level = ((saveData[1] << 8) & 0xff00) | (saveData[0] & 0xff);
		if (level <= 0) {
			continueMenuItems[0] = "*CONTINUE";
		} else {
			continueMenuItems[0] = "CONTINUE";
		}
		totalScore = ((saveData[4] << 16) & 0xff0000)
				| ((saveData[3] << 8) & 0xff00) | (saveData[2] & 0xff);
	}

	/**
	 * Reads the five records of FloScoresDB: bytes 0 to 5 are the name and bytes 6 to 8 the score,
	 * low byte first, which goes into arr. Returns the names by rank; on a failure the names not
	 * yet read stay null and their arr entries unchanged.
	 */
	private String[] loadScores(int[] arr) {
		int offset = 6;
		byte[] temp = null;
		String[] tmp = new String[5];
		try {
			recordStore = RecordStore.openRecordStore("FloScoresDB", true);
			temp = recordStore.getRecord(1);
			// The name bytes are decoded with the platform default encoding; saveScore stores one
			// byte per character.
			tmp[0] = new String(temp, 0, 6);
			arr[0] = ((temp[2 + offset] << 16) & 0xff0000)
					| ((temp[1 + offset] << 8) & 0xff00)
					| (temp[0 + offset] & 0xff);
			temp = recordStore.getRecord(2);
			tmp[1] = new String(temp, 0, 6);
			arr[1] = ((temp[2 + offset] << 16) & 0xff0000)
					| ((temp[1 + offset] << 8) & 0xff00)
					| (temp[0 + offset] & 0xff);
			temp = recordStore.getRecord(3);
			tmp[2] = new String(temp, 0, 6);
			arr[2] = ((temp[2 + offset] << 16) & 0xff0000)
					| ((temp[1 + offset] << 8) & 0xff00)
					| (temp[0 + offset] & 0xff);
			temp = recordStore.getRecord(4);
			tmp[3] = new String(temp, 0, 6);
			arr[3] = ((temp[2 + offset] << 16) & 0xff0000)
					| ((temp[1 + offset] << 8) & 0xff00)
					| (temp[0 + offset] & 0xff);
			temp = recordStore.getRecord(5);
			tmp[4] = new String(temp, 0, 6);
			arr[4] = ((temp[2 + offset] << 16) & 0xff0000)
					| ((temp[1 + offset] << 8) & 0xff00)
					| (temp[0 + offset] & 0xff);
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out.println("cant open scores recordStore "+ e);
			mainMenuItems[2] = "TOPPERS";
		}
		return tmp;
	}

	/**
	 * Inserts totalScore with the typed name into the top-five table, shifting lower entries down
	 * a record and dropping the last one; a score of zero or less, or one that beats no stored
	 * score, changes nothing.
	 */
	private void saveScore() {
		if (totalScore <= 0) {
			return;
		}
		int i = -1;
		int[] sc = new int[5]; // for 'score' of top 5
		byte[][] records = new byte[14][5]; // the first five get the stored 14 byte records
		try {
			recordStore = RecordStore.openRecordStore("FloScoresDB", true);
			records[0] = recordStore.getRecord(1);
			sc[0] = ((records[0][6 + 2] << 16) & 0xff0000)
					| ((records[0][6 + 1] << 8) & 0xff00)
					| (records[0][6 + 0] & 0xff);
			records[1] = recordStore.getRecord(2);
			sc[1] = ((records[1][6 + 2] << 16) & 0xff0000)
					| ((records[1][6 + 1] << 8) & 0xff00)
					| (records[1][6 + 0] & 0xff);
			records[2] = recordStore.getRecord(3);
			sc[2] = ((records[2][6 + 2] << 16) & 0xff0000)
					| ((records[2][6 + 1] << 8) & 0xff00)
					| (records[2][6 + 0] & 0xff);
			records[3] = recordStore.getRecord(4);
			sc[3] = ((records[3][6 + 2] << 16) & 0xff0000)
					| ((records[3][6 + 1] << 8) & 0xff00)
					| (records[3][6 + 0] & 0xff);
			records[4] = recordStore.getRecord(5);
			sc[4] = ((records[4][6 + 2] << 16) & 0xff0000)
					| ((records[4][6 + 1] << 8) & 0xff00)
					| (records[4][6 + 0] & 0xff);
			// find the highest place the new score beats
			for (int k = 4; k >= 0; k--) {
				if (totalScore > sc[k]) {
					i = k;
				}
			}
			if (i != -1) {
				int j = 4;
				// Shifts from the bottom so each record is copied before it is overwritten, entry
				// 3 into 4 down to entry i - 1 into i, which the new entry then replaces; with i =
				// 0 the break after copying entry 0 into 1 keeps j from reaching -1.
				while (j > i - 1) {
					System.arraycopy(records[j - 1], 0, records[j], 0,
							records[0].length);
					if (--j == 0) {
						break;
					}
				}
				// Stores the low byte of each of the six name characters, spaces included.
				records[i][0] = (byte) nameChars[0];
				records[i][1] = (byte) nameChars[1];
				records[i][2] = (byte) nameChars[2];
				records[i][3] = (byte) nameChars[3];
				records[i][4] = (byte) nameChars[4];
				records[i][5] = (byte) nameChars[5];
				records[i][6] = (byte) (totalScore);
				records[i][7] = (byte) (totalScore >>> 8);
				records[i][8] = (byte) (totalScore >>> 16);
				// Rewrites only ranks i to 4; array index j is record id j + 1.
				for (j = i; j < 5; j++) {
					recordStore.setRecord(j + 1, records[j], 0,
							records[0].length);
				}
				mainMenuItems[2] = "TOPPERS";
			}
			recordStore.closeRecordStore();
		} catch (Exception e) {
			System.out
			.println("cant open scores recordStore for updation" + e);
			mainMenuItems[2] = "TOPPERS";
		}
	}

	/**
	 * Builds the eight MIDI players once, in the fixed order the rest of the class indexes: 0 the
	 * menu music, looping forever via loop count -1, 2 the failed-swap tune, 3 the move tune, 4 to
	 * 7 the match tunes. Every call then applies the volume to all players, or stops them all when
	 * it is 0.
	 */
	private void initMedia() {
		if (players == null) {
			String[] midiNames = { "/tts.mid", "/err.mid", "/mv.mid",
					"/scr.mid", "/scr2.mid", "/scr3.mid", "/scr4.mid",
			"/scr5.mid" };
			players = new Player[8];
			for (int i = 0; i < players.length; i++) {
				try {
					InputStream midiStream = this.getClass().getResourceAsStream(
							midiNames[i]);
					players[i] = Manager.createPlayer(midiStream, "audio/midi");
					// A player must be realized before getControl can return the VolumeControl
					// used below.
					players[i].realize();
				} catch (Exception e) {
					System.out.println("exception raised in initMedia " + e
							+ " with message " + e.getMessage());
				}
			}
			players[0].setLoopCount(-1);
		}
		if (volume > 0) {
			VolumeControl vc;
			vc = (VolumeControl) players[0].getControl("VolumeControl");
			vc.setLevel(volume);
			vc = (VolumeControl) players[1].getControl("VolumeControl");
			vc.setLevel(volume);
			vc = (VolumeControl) players[2].getControl("VolumeControl");
			vc.setLevel(volume);
			vc = (VolumeControl) players[3].getControl("VolumeControl");
			vc.setLevel(volume);
			vc = (VolumeControl) players[4].getControl("VolumeControl");
			vc.setLevel(volume);
			vc = (VolumeControl) players[5].getControl("VolumeControl");
			vc.setLevel(volume);
			vc = (VolumeControl) players[6].getControl("VolumeControl");
			vc.setLevel(volume);
			vc = (VolumeControl) players[7].getControl("VolumeControl");
			vc.setLevel(volume);
		} else {
			try {
				players[0].stop();
				players[1].stop();
				players[2].stop();
				players[3].stop();
				players[4].stop();
				players[5].stop();
				players[6].stop();
				players[7].stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * The 24-bit mask keeps the seed non-negative, so randomSeed >>> 8 is 0 to 65535 and the
	 * remainder lies in 0 to n - 1; n must be positive.
	 */
	private int nextRandom(int n) {
		// linear congruential step kept to 24 bits
		randomSeed = ((randomSeed * (-554899859) + 11) & 0xffffff);
		return ((randomSeed >>> 8) % n);
	}

	/**
	 * When the canvas is hidden in state 7 or above, pauses as the pause key does, saves progress
	 * and sets backgrounded so state 1 keeps the music off until a menu key is pressed.
	 */
	public final void hideNotify() {
		if (gameState >= 7) {
			if (!paused) {
				stateBeforePause = gameState;
				currentMenu = pauseItems;
				menuLevel = 1;
				menuIndex = 0;
				keyAction = 0;
				g.setClip(0, 0, 128, 160);
				gameState = 1;
				paused = true;
				saveProgress(true);
				backgrounded = true;
			}
		}
	}

}
