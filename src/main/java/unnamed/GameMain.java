/*
 * Drives the top-level boot and menu flow as a stack of byte states. updateState advances the
 * state on top of stateStack once per frame and renderState draws it. The splash, legal, language,
 * boot-progress, sound-choice and pause screens are handled here, while gameplay states are handed
 * to other modules. pushState and popState load and release the init.bin sections and sprite frame
 * sets each state needs, so states should be entered and left only through them. Packed resource
 * files go through a shared loader whose path, offset table and entry array stay set from
 * loadResourceFile until releaseResources. Boot runs splash, legal screen, optional language
 * choice, stepped loading, sound choice, then the main menu.
 */
package unnamed;

import com.ea.hpc.HPMGMidlet;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMain extends GameRuntime {
	public static GameCanvas2 mainScreen;

	/** The running midlet, used to read application properties. */
	public static HPMGMidlet midlet;

	/** When set, the main menu opens with all pages available. */
	public static boolean allUnlocked = false;

	/** Enables the hidden cheat screen. */
	public static boolean cheatEnabled = false;

	public static boolean debugMode = false;

	/** Key-press counter of state 122. */
	public static int keyPressCount = 0;

	/** Time elapsed since the previous frame. */
	public static int frameDelta;

	/** Number of frames run so far. */
	public static int frameCounter;

	/** Boot-progress step run by `runInitStep`. */
	public static int initStep = 0;

	/**
	 * Set by the state machine: 32 while the main menu runs, 64 in states 14 and 15.
	 */
	public static int frameInterval;

	/**
	 * Created in startLoading; onPause and onResume check it for null because it is unset until
	 * then.
	 */
	public static SoundPlayer soundPlayer;

	/** Stack of top-level states. */
	public static byte[] stateStack;

	/** Index of the current state in `stateStack`. */
	public static byte stateTop;

	public static boolean testMode = false;

	/** 0 = no MoreGames entry, 1 = WAP link, 2 = static page. */
	public static int moreGamesMode;

	/** WAP address of the MoreGames entry. */
	public static String moreGamesUri;

	/** Index of the selected language. */
	public static int selectedLanguage = -1;

	/** Number typed in the hidden cheat screen. */
	public static int cheatCode;

	/** Path of the resource file currently opened by the loader. */
	private static String loadedPath;

	/** Cumulative entry offsets of the current resource file. */
	private static int[] resourceOffsets;

	/** Entries of the current resource file. */
	private static byte[][] resourceData;

	/** Always reports WAP as available. */
	private static boolean isWapAvailable() {
		return true;
	}

	/** Reads the MoreGames settings from the application properties. */
	private static void readMoreGamesConfig() {
		// Reset first, so a missing or unrecognised MoreGames_Impl leaves the entry off.
		moreGamesMode = 0;
		String impl = midlet.getAppProperty("MoreGames_Impl");
		moreGamesUri = midlet.getAppProperty("MoreGames_WAP_URI");
		if (impl != null) {
			// Matching ignores case, so "WAP" and "wap" choose the same mode.
			String mode = impl.toLowerCase();
			if (mode.equals("static")) {
				moreGamesMode = 2;
			} else if (mode.equals("wap") && isWapAvailable() && moreGamesUri != null && moreGamesUri.trim().length() > 0) {
				// A plain "wap" setting without a non-blank URI falls through to mode 0, whereas
				// "wapstatic" falls back to the static page.
				moreGamesMode = 1;
			} else if (mode.equals("wapstatic")) {
				if (isWapAvailable() && moreGamesUri != null && moreGamesUri.trim().length() > 0) {
					moreGamesMode = 1;
				} else {
					moreGamesMode = 2;
				}
			}
		}
	}

	/** Resets the module counters and the shared runtime state. */
	public static void initGame() {
		try {
			GameBase2.resetScreenClip();
			System.gc();
			// Calling a static method makes the JVM initialize each of these classes now; adding 0
			// leaves every tick total unchanged.
			SpriteData.addTicks(0);
			ImageCache.addTicks(0);
			Flags.addTicks(0);
			SoundPlayer.addTicks(0);
			MainMenu.addTicks(0);
			GameBase2.addTicks(0);
			Game.addTicks(0);
			LevelScene.addTicks(0);
			BaseEffect.addTicks(0);
			GameBase.addTicks(0);
			Puzzle.addTicks(0);
			LevelController.addTicks(0);
			Level.addTicks(0);
			CardGameScreen.addTicks(0);
			LinkSprite.addTicks(0);
			EdgeRenderer.addTicks(0);
			PanelSprite.addTicks(0);
			CurveTracker.addTicks(0);
			SpriteMover.addTicks(0);
			DungeonLogic.addTicks(0);
			WheelSprite.addTicks(0);
			LevelSequencer.addTicks(0);
			SpriteDrawer.addTicks(0);
			SpriteLogic.addTicks(0);
			ScrollSprite.addTicks(0);
			CursorSelect.addTicks(0);
			GaugeSprite.addTicks(0);
			Projectile.addTicks(0);
			HudSprite.addTicks(0);
			MoveAnimation.addTicks(0);
			BattleTurn.addTicks(0);
			EffectPool.addTicks(0);
			ScriptRunner.addTicks(0);
			ByteText.addTicks(0);
			DataLoader.addTicks(0);
			SaveData.addTicks(0);
			SaveRecords.addTicks(0);
			HudText.addTicks(0);
			System.gc();
			// Four-entry rectangle buffers shared through GameRuntime; bufferB is later filled by
			// SpriteData.sequenceBounds in renderState and LevelSequencer.
			rectBuffer = new short[4];
			bufferA = new short[4];
			bufferB = new short[4];
			// activeRandom starts as the very same object as defaultRandom; seededRandom is a
			// separate generator.
			defaultRandom = activeRandom = new Random();
			seededRandom = new Random();
			// The stack starts with a single entry, state 0 (splash). It has room for four
			// entries, so pushes can nest at most three deep above it.
			stateTop = 0;
			stateStack = new byte[4];
			stateStack[stateTop] = 0;
			// The splash lasts until 2500 units of frameDelta have been subtracted in updateState.
			GameBase2.phaseTimer = 2500;
		} catch (Exception e) {
			return;
		}
	}

	/** Loads the fonts and the language table, then asks for a language or starts loading. */
	private static void loadStartupResources() {
		// Runs only when SaveRecords.loaded is false. The font is built first so that the language
		// screen (state 3) can draw the locale labels with HudText.
		loadResourceFile("/fonts.bin", true);
		byte[] fontData = getResourceData(0);
		// releaseResources drops the loader's references, but the local fontData still holds entry
		// 0 for createSpriteData.
		releaseResources();
		System.gc();
		HudText.slots[0] = DataLoader.createSpriteData(ImageCache.getImage(15), fontData);
		System.gc();
		HudText.setMode(1);
		ImageCache.unloadImage(15);
		loadResourceFile("/base.bin", true);
		byte[] descriptor = getResourceData(0);
		releaseResources();
		System.gc();
		DataLoader.loadLocaleTable(descriptor);
		System.gc();
		int locale;
		// A negative result asks the user to choose. -1 - locale recovers the preselected index
		// (-3 gives 2), and state 3 shows the list.
		if ((locale = DataLoader.chooseLocale(selectedLanguage, midlet)) < 0) {
			selectedLanguage = -1 - locale;
			stateStack[stateTop] = 3;
		} else {
			selectedLanguage = locale;
			startLoading();
		}
	}

	/** Creates the sound player, draws the loading background and enters the loading state. */
	private static void startLoading() {
		// SaveData.load runs here, so both boot paths read saved data before the stepped loading
		// begins.
		soundPlayer = new SoundPlayer();
		SaveData.load();
		SpriteData.loadFrames(12);
		// The shared graphics field is swapped and then restored, so this one-off draw goes to
		// GameBase2.screenGraphics and later frames keep their original target.
		Graphics previous = graphics;
		graphics = GameBase2.screenGraphics;
		graphics.setColor(0);
		graphics.fillRect(0, 0, 176, 208);
		// The sequence index is selectedLanguage, so each language picks its own loading picture.
		SpriteData.drawSequenceAt(12, selectedLanguage, 0, 0);
		graphics = previous;
		SpriteData.unloadFrames(12);
		stateStack[stateTop] = 1;
	}

	/** Loads the string tables of the selected language. */
	public static void loadLanguageStrings() {
		// The file name is built from the index, e.g. language 2 reads "/strings2.bin". With
		// loadData false, entries are read one at a time. Entries 0–1 form line set 0 and entries
		// 2–3 form line set 1, and a gc runs between the pairs to limit how many blocks are held
		// at once.
		DataLoader.setLocale((byte) selectedLanguage);
		loadResourceFile("/strings" + selectedLanguage + ".bin", false);
		DataLoader.storeLineData(0, readResourceEntry(0), readResourceEntry(1));
		System.gc();
		byte[] menu = readResourceEntry(2);
		byte[] info = readResourceEntry(3);
		// The table is released before storeLineData; the locals menu and info keep entries 2 and
		// 3 alive.
		releaseResources();
		DataLoader.storeLineData(1, menu, info);
		System.gc();
	}

	/** Starts one numbered gameplay selection from the main menu. */
	public static void handleMenuAction(int category, int detail) {
		// characterIndex becomes 0 when GameBase2.state is 0 or 4, stays unchanged in state 2, and
		// otherwise comes from saved global 13.
		if (GameBase2.state != 0 && GameBase2.state != 4) {
			if (GameBase2.state != 2) {
				LevelController.characterIndex = SaveData.globalData[13];
			}
		} else {
			LevelController.characterIndex = 0;
		}
		// popState later uses this mode to read the unlocked page count from save data.
		GameBase2.mode = (byte) category;
		// Categories 0–5 push states 6, 12, 7, 9, 8 and 11. Each push happens first, so pushState
		// has loaded that state's init.bin section and frames before the module starts. Any other
		// category only sets mode.
		switch (category) {
		case 0:
			pushState((byte) 6);
			BaseEffect.startEffect(detail);
			break;
		case 1:
			pushState((byte) 12);
			Level.playTurn(detail);
			break;
		case 2:
			pushState((byte) 7);
			Game.startLevel(detail);
			break;
		case 3:
			pushState((byte) 9);
			LevelScene.startLevel(detail);
			break;
		case 4:
			pushState((byte) 8);
			GameBase.startLevel(detail);
			break;
		case 5:
			pushState((byte) 11);
			Puzzle.playRound(detail);
			break;
		default:
			break;
		}
	}

	/** Performs one boot-progress step and advances the step counter. */
	private static void runInitStep() {
		// One step runs per frame, so state 1 redraws the progress bar between steps. Steps 1 and
		// 5 repeat what loadStartupResources does, and only when SaveRecords.loaded caused that
		// method to be skipped.
		try {
			switch (initStep) {
			case 0:
				// Globals are written only when SaveRecords found no stored records.
				if (!SaveRecords.loaded) {
					SaveData.saveGlobals();
				}
				break;
			case 1:
				if (SaveRecords.loaded) {
					loadResourceFile("/base.bin", true);
					byte[] descriptor = getResourceData(0);
					releaseResources();
					System.gc();
					DataLoader.loadLocaleTable(descriptor);
					System.gc();
				}
				break;
			case 2:
				loadLanguageStrings();
				break;
			case 3:
				SpriteData.loadFrames(8);
				SpriteData.loadFrames(0);
				SpriteData.loadFrames(10);
				break;
			case 4:
				readMoreGamesConfig();
				break;
			case 5:
				if (SaveRecords.loaded) {
					loadResourceFile("/fonts.bin", true);
					byte[] fontData = getResourceData(0);
					releaseResources();
					System.gc();
					HudText.slots[0] = DataLoader.createSpriteData(ImageCache.getImage(15), fontData);
					System.gc();
				}
				break;
			// Loads init.bin sections 0 and 1, then hands a fresh 1616-entry table to EffectPool.
			case 6:
				loadInitData(0);
				loadInitData(1);
				GameBase2.tempTable = new short[1616];
				EffectPool.initPool(GameBase2.tempTable, (short) 0);
				break;
			// Step 7, or any later value, ends boot. Splash image 13 is released, the timer and
			// flags are reset, and state 4 (sound choice) is entered. initStep then becomes 8, so
			// renderState stops drawing the bar.
			default:
				ImageCache.unloadImage(13);
				GameBase2.phaseTimer = 2500;
				Flags.activeFlags = 0;
				stateStack[stateTop] = 4;
				break;
			}
			// Skipped when a step throws, so the same step is tried again on the next frame.
			initStep++;
		} catch (Exception e) {
			return;
		}
	}

	/** Stores the sound choice and enters the main menu. */
	private static void confirmSoundChoice() {
		// The low two bits of entry 73 hold the sound choice: 1 when prepared, 2 otherwise. & -4
		// clears only those bits, so 0x10 becomes 0x11 with sound on.
		GameBase2.spriteTable[73] = (short)((GameBase2.spriteTable[73] & -4) | (soundPlayer.prepared ? 1 : 2));
		stateStack[stateTop] = 5;
		MainMenu.resetState();
		soundPlayer.play(5, true);
		MainMenu.showMainMenu();
		GameBase2.resetScreenClip();
	}

	/** Draws the auxiliary screens owned by the top-level state machine. */
	public static void renderState() {
		// States without a case here (10, 13, 120, 122) draw nothing.
		switch (stateStack[stateTop]) {
		case 0: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			Image splash = ImageCache.getImage(13);
			// Anchor 20 is Graphics.TOP | LEFT. Subtracting half the image size therefore centres
			// it on (88, 104), the middle of the 176×208 area.
			graphics.drawImage(splash, 88 - (splash.getWidth() >> 1), 104 - (splash.getHeight() >> 1), 20);
			break;
		}
		case 1:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			graphics.drawImage(GameBase2.screenImage, 0, 0, 0);
			// Each finished init step adds 14 pixels of bar, e.g. initStep 3 fills x 39 to 80. A
			// white middle line sits between two dark grey lines.
			if (initStep <= 7) {
				graphics.setColor(255, 255, 255);
				int startX = 39;
				int barWidth = 103;
				graphics.drawRect(37, 174, barWidth, 4);
				graphics.drawLine(startX, 176, startX + (initStep * 14) - 1, 176);
				graphics.setColor(63, 63, 63);
				graphics.drawLine(startX, 175, startX + (initStep * 14) - 1, 175);
				graphics.drawLine(startX, 177, startX + (initStep * 14) - 1, 177);
			}
			break;
		case 2: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			Image legal = ImageCache.getImage(14);
			graphics.drawImage(legal, 88 - (legal.getWidth() >> 1), 104 - (legal.getHeight() >> 1), 20);
			break;
		}
		case 3: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			// Locale labels are text ids -1, -2, … for locales 0, 1, …. The list is centred
			// vertically: 4 locales with font height 11 give rows of 16 and a start y of 104 - 32
			// = 72.
			int count = DataLoader.localeLabels.length;
			int itemHeight = HudText.fontHeight + 5;
			int y = 104 - ((count * itemHeight) >> 1);
			for (int i = 0; i < count; i++) {
				if (selectedLanguage == i) {
					// Asterisks bracket the selected label 5 pixels beyond its half width; the
					// left one is also shifted by the width of '<'.
					int labelLen = HudText.measureTextId(-i - 1);
					HudText.drawChar('*', 88 - (labelLen >> 1) - 5 - HudText.measureChar('<'), y);
					HudText.drawChar('*', 88 + (labelLen >> 1) + 5, y);
				}
				HudText.drawTextId(-i - 1, 88, y, 1);
				y += itemHeight;
			}
			break;
		}
		// Sound-choice screen: text 104 is drawn scrolled in a block, with texts 107 and 108 on
		// the row at y 184.
		case 4:
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			SpriteData.drawSequenceAt(8, 46, 88, 104);
			HudText.setMode(0);
			HudText.drawScrolledText(104, 5, 104, 166, 1, 30);
			HudText.drawTextId(107, 5, 184, 4);
			HudText.drawTextId(108, 171, 184, 8);
			break;
		// States 5 to 15 hand drawing over to their own module.
		case 5:
			MainMenu.reloadResources();
			break;
		case 6:
			BaseEffect.drawEffect();
			break;
		case 7:
			Game.render();
			break;
		case 8:
			GameBase.clearScreen();
			break;
		case 9:
			LevelScene.render();
			break;
		case 11:
			Puzzle.refresh();
			break;
		case 12:
			Level.updateFrame();
			break;
		case 14:
			LevelController.resetGame();
			break;
		case 15:
			CardGameScreen.drawScreen();
			break;
		// Pause screen. After sequence 20 is drawn, its bounds go into bufferB. Two further
		// sequences are then placed 17 pixels past its first two entries, with rightX taken as
		// bufferB[2] minus leftX.
		case 16: {
			graphics.setColor(0);
			graphics.fillRect(0, 0, 176, 208);
			SpriteData.drawSequenceAt(8, 0, 88, 104);
			HudText.drawTextId(23, 88, 104 - (HudText.fontHeight >> 1), 1);
			SpriteData.drawSequenceAt(8, 28, 134, 128);
			SpriteData.drawSequenceAt(8, 36, 42, 80);
			SpriteData.drawSequenceAt(8, 20, 88, 208);
			SpriteData.sequenceBounds(8, 20, 88, 208, bufferB);
			int boxY = bufferB[1] + 17;
			int leftX = bufferB[0] + 17;
			int rightX = bufferB[2] - leftX;
			SpriteData.drawSequenceAt(8, -32768, rightX, boxY);
			SpriteData.drawSequenceAt(8, 78, leftX, boxY);
			break;
		}
		default:
			break;
		}
	}

	/** Runs one frame of the top-level boot/menu state machine. */
	public static boolean updateState() {
		// Returns true only when MainMenu.handleInput does in state 5; every other state returns
		// false.
		frameCounter++;
		boolean result = false;
		// Flag 262144 toggles the cheat screen: it pushes state 120 with a zeroed code, or pops it
		// if that screen is already shown. Flags are cleared first so the key is not handled again
		// below.
		if (cheatEnabled && Flags.hasActiveFlag(262144)) {
			Flags.activeFlags = 0;
			if (stateStack[stateTop] != 120) {
				cheatCode = 0;
				pushState((byte) 120);
			} else {
				popState();
				setScreenRect(GameBase2.bounds);
			}
		}
		switch (stateStack[stateTop]) {
		case 0:
			// The splash ends when the timer drops below zero or any input flag is set. The legal
			// screen (2) then gets a fresh 2500, and SaveRecords.load runs so its result can pick
			// the next path.
			GameBase2.phaseTimer -= frameDelta;
			if (GameBase2.phaseTimer < 0 || Flags.activeFlags != 0) {
				stateStack[stateTop] = 2;
				ImageCache.unloadImage(13);
				GameBase2.phaseTimer = 2500;
				SaveRecords.load();
				Flags.activeFlags = 0;
			}
			break;
		case 1:
			runInitStep();
			break;
		case 2:
			GameBase2.phaseTimer -= frameDelta;
			if (GameBase2.phaseTimer <= 0 || Flags.activeFlags != 0) {
				ImageCache.unloadImage(14);
				Flags.activeFlags = 0;
				GameBase2.phaseTimer = 2500;
				// Without loaded records, fonts and locales load now so the language can be asked.
				// Otherwise loading starts at once with the stored language.
				if (!SaveRecords.loaded) {
					loadStartupResources();
				} else {
					startLoading();
				}
			}
			break;
		case 3:
			// Flags 49152 confirm and start loading. 1028 steps the selection back and 4352 steps
			// it forward, clamped to 0 .. labels - 1.
			if (Flags.hasActiveFlag(49152)) {
				startLoading();
			} else if (Flags.hasActiveFlag(1028)) {
				if (selectedLanguage > 0) {
					selectedLanguage--;
				}
				Flags.activeFlags = 0;
			} else if (Flags.hasActiveFlag(4352)) {
				if (selectedLanguage < DataLoader.localeLabels.length - 1) {
					selectedLanguage++;
				}
				Flags.activeFlags = 0;
			}
			break;
		case 4:
			// 98304 is 32768 + 65536; prepared is true only when the 32768 flag is among those
			// pressed.
			if (Flags.hasActiveFlag(98304)) {
				soundPlayer.prepared = Flags.hasActiveFlag(32768);
				confirmSoundChoice();
				Flags.activeFlags = 0;
			}
			break;
		case 5:
			frameInterval = 32;
			result = MainMenu.handleInput();
			break;
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			// All gameplay states share one per-frame driver in GameBase2.
			GameBase2.runFrame();
			break;
		case 14:
			frameInterval = 64;
			LevelController.onTick();
			break;
		case 15:
			frameInterval = 64;
			CardGameScreen.handleInput();
			break;
		case 16:
			// Only flag 32768 leaves the pause screen, popping back to the paused game state.
			if (Flags.hasActiveFlag(32768)) {
				Flags.activeFlags = 0;
				popState();
				GameBase2.resetScreenClip();
			}
			break;
		case 120:
			// Each key in the low ten flags appends the index of its lowest set flag as a decimal
			// digit, so indices 1, 2, 3 give cheatCode 123.
			if (Flags.hasActiveFlag(1023)) {
				int key = Flags.lowestSetBitIndex();
				Flags.activeFlags = 0;
				System.out.println("Key Press in cheat mode " + key);
				cheatCode *= 10;
				cheatCode += key;
			}
			break;
		// Every 443rd key press moves to the next language, wrapping back to 0, and reloads its
		// strings.
		case 122:
			if (Flags.hasActiveFlag(1023)) {
				keyPressCount++;
				if (keyPressCount >= 443) {
					keyPressCount = 0;
					selectedLanguage++;
					if (selectedLanguage >= DataLoader.localeLabels.length) {
						selectedLanguage = 0;
					}
					loadLanguageStrings();
				}
			}
			break;
		default:
			break;
		}
		return result;
	}

	/** Pushes a state and loads the per-state resource family. */
	public static void pushState(byte next) {
		// stateTop is pre-incremented, so the previous state stays below for popState to return
		// to. Every push stops sound and drops pending input.
		stateStack[++stateTop] = next;
		soundPlayer.stop();
		Flags.activeFlags = 0;
		// Each gameplay state loads its init.bin section and sprite frame sets. State 7 also
		// unloads frame set 0, which popState loads back.
		switch (next) {
		case 5:
			break;
		case 6:
			loadInitData(4);
			SpriteData.loadFrames(1);
			break;
		case 7:
			SpriteData.unloadFrames(0);
			loadInitData(2);
			SpriteData.loadFrames(2);
			SpriteData.loadFrames(11);
			break;
		case 8:
			loadInitData(3);
			SpriteData.loadFrames(3);
			break;
		case 9:
			loadInitData(5);
			SpriteData.loadFrames(7);
			SpriteData.loadFrames(9);
			break;
		case 11:
			loadInitData(6);
			SpriteData.loadFrames(5);
			break;
		case 12:
			loadInitData(7);
			SpriteData.loadFrames(4);
			break;
		default:
			break;
		case 14:
			loadInitData(8);
			SpriteData.loadFrames(6);
			break;
		}
	}

	/** Pops one state and releases the matching resource family. */
	public static byte popState() {
		// Releases the frame sets that pushState loaded for the leaving state; leaving 14 also
		// unloads image 16.
		soundPlayer.stop();
		Flags.activeFlags = 0;
		byte leaving = stateStack[stateTop--];
		switch (leaving) {
		case 6:
			SpriteData.unloadFrames(1);
			break;
		case 7:
			SpriteData.unloadFrames(11);
			SpriteData.unloadFrames(2);
			SpriteData.loadFrames(0);
			break;
		case 8:
			SpriteData.unloadFrames(3);
			break;
		case 9:
			SpriteData.unloadFrames(9);
			SpriteData.unloadFrames(7);
			break;
		case 11:
			SpriteData.unloadFrames(5);
			break;
		case 12:
			SpriteData.unloadFrames(4);
			break;
		case 14:
			SpriteData.unloadFrames(6);
			ImageCache.unloadImage(16);
			break;
		default:
			break;
		}
		// Returning to the menu (5) rebuilds its tables and page mask. Returning to 14 reloads its
		// section and resumes according to GameBase2.state.
		byte next = stateStack[stateTop];
		if (next == 5) {
			SaveData.gradeTotal = 0;
			// The mask sets one bit per unlocked page: 3 pages give (1 << 3) - 1 = 7, and
			// allUnlocked forces 4 pages, mask 15.
			int unlockedPages = allUnlocked ? 4 : SaveData.readUnsignedByte(GameBase2.mode, 179);
			loadInitData(1);
			GameBase2.spriteTable[67] = (short)((1 << unlockedPages) - 1);
			soundPlayer.play(5, true);
			MainMenu.showMainMenu();
			if (MainMenu.menuState[MainMenu.stackTop + 0] == 1) {
				MainMenu.resetState();
				MainMenu.pushLevel(1);
			}
		} else if (next == 14) {
			loadInitData(8);
			if (GameBase2.state == 1) {
				LevelController.startLevel();
			} else if (GameBase2.state == 3) {
				// If the level had already started in state 3, the flag is cleared and state 14 is
				// popped as well, so control returns two levels at once.
				if (!LevelController.levelStarted) {
					LevelController.showMapSelect();
				} else {
					LevelController.levelStarted = false;
					popState();
				}
			}
		} else if (next == 15) {
			GameBase2.phase = CardGameScreen.cardSlots[3];
		}
		return leaving;
	}

	/** Reads the offset table of a packed resource file and optionally all of its entries. */
	public static int loadResourceFile(String path, boolean loadData) {
		// Layout: a count byte, one skipped byte, count little-endian 16-bit sizes, then the
		// entries back to back. Offsets are absolute, with entry 0 at 2 + 2·count. Count 3 with
		// sizes 10, 20, 5 gives offsets 8, 18, 38, 43.
		loadedPath = path;
		try {
			InputStream stream = GameMain.class.getResourceAsStream(path);
			// A missing file gives a null stream. The exception that follows makes the method
			// return -1 with loadedPath still set.
			int count = stream.read();
			stream.read();
			resourceOffsets = new int[count + 1];
			if (count > 0) {
				resourceData = new byte[count][];
			}
			int offset = 2 + (count << 1);
			resourceOffsets[0] = offset;
			for (int i = 1; i <= count; i++) {
				int size0 = stream.read() & 0xff;
				int size1 = stream.read() & 0xff;
				int size = size0 + (size1 << 8);
				offset += size;
				resourceOffsets[i] = offset;
			}
			// Entries are read in order straight after the size table, so the stream already sits
			// at each entry's offset without seeking. Zero-size entries stay null.
			if (loadData) {
				for (int i = 0; i < count; i++) {
					int size = resourceOffsets[i + 1] - resourceOffsets[i];
					if (size > 0) {
						byte[] tmp = new byte[size];
						new DataInputStream(stream).readFully(tmp);
						resourceData[i] = tmp;
					}
				}
			}
			stream.close();
			return 0;
		} catch (Exception e) {
			return -1;
		}
	}

	/** Drops the data of the current resource file. */
	public static void releaseResources() {
		loadedPath = null;
		resourceOffsets = null;
		resourceData = null;
	}

	/** Reads one entry of the current resource file from its stream. */
	private static byte[] readResourceEntry(int index) {
		// Reopens the file for every call and skips to the entry's absolute offset.
		// loadResourceFile must have run for the same path, and the table must not yet be
		// released. Any failure returns null.
		try {
			InputStream stream = GameMain.class.getResourceAsStream(loadedPath);
			stream.skip(resourceOffsets[index]);
			int size = resourceOffsets[index + 1] - resourceOffsets[index];
			byte[] tmp = new byte[size];
			new DataInputStream(stream).readFully(tmp);
			// The entry is also kept in resourceData until releaseResources.
			resourceData[index] = tmp;
			stream.close();
			return tmp;
		} catch (Exception e) {
			return null;
		}
	}

	/** Returns one loaded resource entry. */
	public static byte[] getResourceData(int index) {
		// Filled only for files loaded with loadData true, or for entries already read by
		// readResourceEntry.
		return resourceData[index];
	}

	/** Releases one stored resource entry. */
	public static void releaseResource(int index) {
		resourceData[index] = null;
	}

	/** Loads one section of `/init.bin`, skipping the sections before it. */
	private static void loadInitData(int section) {
		// init.bin holds up to 11 sections read in order from the shared input stream. Each
		// section before the wanted one is passed over, and the loop stops right after loading the
		// wanted one.
		try {
			input = GameMain.class.getResourceAsStream("/init.bin");
			for (int i = 0; i < 11; i++) {
				if (i == section) {
					switch (i) {
					case 0:
						ScriptRunner.readScript();
						break;
					case 1:
						MainMenu.buildTables();
						break;
					case 2:
						Game.loadLevel();
						break;
					case 3:
						GameBase.loadLevel();
						break;
					case 4:
						BaseEffect.initEffect();
						break;
					case 5:
						// Section 5 holds one length-prefixed block per locale. Only the selected
						// locale's block is parsed; the others are skipped by their 16-bit length.
						for (int iLocale = 0; iLocale < DataLoader.localeLabels.length; iLocale++) {
							if (iLocale == selectedLanguage) {
								LevelScene.loadLevelData();
							} else {
								skipBytes(readShort());
							}
						}
						break;
					case 6:
						Puzzle.loadLevel();
						break;
					case 7:
						Level.loadLevel();
						break;
					case 8:
						LevelController.loadLevelData();
						break;
					default:
						break;
					}
					break;
				}
				// Sections are passed over mostly by their length prefix. Section 0 uses
				// ScriptRunner.skipScript and section 1 goes through MainMenu.loadState.
				switch (i) {
				case 0:
					ScriptRunner.skipScript();
					break;
				case 1:
					MainMenu.loadState();
					break;
				case 2:
				case 3:
				case 4:
				case 6:
				case 7:
				case 8:
					skipBytes(readShort());
					break;
				case 5:
					for (int iLocale = 0; iLocale < DataLoader.localeLabels.length; iLocale++) {
						skipBytes(readShort());
					}
					break;
				default:
					break;
				}
			}
			input.close();
			// input is a shared field and is set back to null once the section is read.
			input = null;
		} catch (Exception e) {
			return;
		}
	}

	/** Pauses sound and opens the pause screen while a game is running. */
	public static void onPause() {
		// Only gameplay states 6 to 13 get the pause screen pushed. Active and enabled input flags
		// are cleared in every case.
		if (soundPlayer != null) {
			soundPlayer.pause();
		}
		switch (stateStack[stateTop]) {
		case 6:
		case 7:
		case 8:
		case 9:
		case 10:
		case 11:
		case 12:
		case 13:
			pushState((byte) 16);
			break;
		default:
			break;
		}
		Flags.activeFlags = 0;
		Flags.enabledFlags = 0;
	}

	/** Resumes sound and resets the screen clip. */
	public static void onResume() {
		// The pause screen stays on the stack; state 16 waits for flag 32768 before popping it.
		if (soundPlayer != null) {
			soundPlayer.resume();
		}
		GameBase2.resetScreenClip();
	}
}
