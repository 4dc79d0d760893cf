/*
 * Wraps a full-screen GameCanvas as a static service layer for the game midlet: it forwards key
 * events, draws soft-key labels over each frame, plays sounds, reads packed resource and language
 * files, and stores records. Setup order matters: setMidlet creates the single canvas, then
 * initialize loads configuration, builds the language table and creates the soft-key map, font and
 * Graphics that renderFrame and setSoftKey depend on. Every resource and string read goes through
 * one cached buffer, resourceData, which loadResource replaces whenever a different file name is
 * requested. Sound methods and the player listener share currentSound, soundId, loopCount and
 * volume.
 */
import com.nokia.mid.sound.Sound;
import com.nokia.mid.sound.SoundListener;
import com.nokia.mid.ui.DeviceControl;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class MainCanvas
        extends GameCanvas
        implements SoundListener, PlayerListener {
	private static GameMidlet midlet;

	/**
	 * Set just before the canvas is shown from code, so the next showNotify does not restart the
	 * midlet.
	 */
	private static boolean skipShowNotify;

	/**
	 * While true, hideNotify does not call pauseApp on the midlet.
	 */
	private static boolean pauseSuppressed;

	private static int leftKeyId;

	private static String leftKeyLabel;

	private static Image leftKeyImage;

	private static int leftKeyPriority;

	private static int rightKeyPriority;

	private static String rightKeyLabel;

	private static Image rightKeyImage;

	private static int rightKeyId;

	// Soft key data keyed by id | 0x0 (text id), 0x1000000 (label), 0x2000000 (image), 0x3000000 (priority)
	private static Hashtable softKeys;

	private static Font font;

	private static MainCanvas canvas;

	/**
	 * Key codes currently held, filled in press order from index 0 up to lastPressedIndex; -1 in
	 * lastPressedIndex means none are held.
	 */
	private static int[] pressedKeys;

	private static int lastPressedIndex;

	private static int rowHeight;

	private static Graphics graphics;

	/**
	 * Only the first entry is used; createPlayer always opens sounds as MIDI.
	 */
	private static final String[] mimeTypes = {"audio/midi", "audio/wav", "audio/amr", "audio/mpeg", null};


	/**
	 * Holds either a MMAPI Player or a Nokia Sound, so each use checks the type before casting.
	 */
	private static Object currentSound;

	/**
	 * Id of the sound to restart when volume changes or the device comes back; -1 means no sound
	 * is active.
	 */
	private static int soundId;

	private static int loopCount;

	private static int volume;

	private static boolean vibrateEnabled;

	private static boolean lightsEnabled = true;

	/**
	 * Name of the file held in resourceData, so repeat reads from the same file skip the reload.
	 */
	private static String loadedResourceName = null;

	private static byte[] resourceData;

	private static int language;

	private static String[] languageCodes;

	private static String[][] languageTable;

	/**
	 * Configuration values indexed from zero, while getConfigValue and the "DCHOC-n" properties
	 * count from one.
	 */
	private static String[] config;

	private static boolean recordsLocked;

	private static DemoController controller;


	public MainCanvas() {
		super(false);
		setFullScreenMode(true);
		pressedKeys = new int[5];
		lastPressedIndex = -1;
	}


	/**
	 * flushKeys does nothing for any mode other than 0, so held keys are kept. When the held-key
	 * array is full it grows by one slot, so a sixth held key makes it length 6. Key codes -6 and
	 * -7 go to the midlet as the current left or right soft key id with event type 3, or are
	 * dropped if that side is empty.
	 */
	protected final void keyPressed(int keyCode) {
		flushKeys(3);
		lastPressedIndex += 1;
		if (lastPressedIndex >= pressedKeys.length) {
			int[] oldKeys = pressedKeys;
			pressedKeys = new int[oldKeys.length + 1];
			System.arraycopy(oldKeys, 0, pressedKeys, 0, oldKeys.length);
		}
		pressedKeys[lastPressedIndex] = keyCode;
		if (keyCode == -6) {
			if (leftKeyId == -1) {
				return;
			}
			midlet.onKeyEvent(leftKeyId, 3);
			return;
		}
		if (keyCode == -7) {
			if (rightKeyId == -1) {
				return;
			}
			midlet.onKeyEvent(rightKeyId, 3);
			return;
		}
		midlet.onKeyEvent(keyCode, 0);
	}


	public static int getScreenHeight() {
		return canvas.getHeight();
	}


	/**
	 * Returns null for id -1; other ids are read through readResource.
	 */
	public static DataInputStream openResourceStream(int id) {
		if (id != -1) {
			return new DataInputStream(new ByteArrayInputStream(readResource(id)));
		}
		return null;
	}


	public static byte[] readRecord(String name) {
		// Every record and resource access sets this GameMidlet flag before doing I/O.
		GameMidlet.skipNextTick = true;
		byte[] data = null;
		// A missing store or record makes this return null, because every exception is swallowed.
		try {
			RecordStore store = RecordStore.openRecordStore(name, false);
			try {
				data = store.getRecord(1);
			} finally {
				store.closeRecordStore();
			}
		} catch (Exception ignored) {
		}
		return data;
	}


	public static boolean isVibrateEnabled() {
		return vibrateEnabled;
	}


	// The id holds the resource file number in the high 16 bits and the entry index in the low 16 bits
	public static byte[] readResource(int id) {
		// Example: id 0x00020005 loads file "r2" and returns its entry 5.
		byte[] data = null;
		if (id != -1) {
			int fileIndex = id >>> 16;
			int entryIndex = id & 0xFFFF;
			String str = "r" + fileIndex;
			loadResource(str);
			data = readEntry(entryIndex);
		}
		return data;
	}


	private static Player startPlayer(int id, int loops, int level) {
		Player player = null;
		try {
			// If createPlayer returned null, the NullPointerException below is swallowed and null
			// is returned.
			player = createPlayer(id);
			// State 300 is PREFETCHED, so prefetch runs only when the player is not yet
			// prefetched.
			if (player.getState() != 300) {
				player.prefetch();
			}
			player.setLoopCount(loops);
			VolumeControl volumeControl = (VolumeControl) player.getControl("VolumeControl");
			if (volumeControl != null) {
				// VolumeControl takes 0 to 100, so level 3 becomes 60.
				volumeControl.setLevel(level * 20);
			}
			player.start();
		} catch (Exception ignored) {
		}
		return player;
	}


	public static int getLanguage() {
		return language;
	}


	public static String[][] getLanguageTable() {
		return languageTable;
	}


	// Entry count is stored at offset 4, followed by one 4-byte start offset per entry
	private static byte[] readEntry(int index) {
		// Entry offsets are absolute positions in resourceData. Example: with count 3, entry 1
		// runs from readInt(12) to readInt(16); the last entry runs to the end of the buffer.
		int size = resourceData.length;

		int count = readInt(4);

		int offset = readInt(8 + (index << 2));


		if (index == count - 1) {
			size -= offset;
		} else {
			size = readInt(8 + (index << 2) + 4) - offset;
		}
		byte[] data = new byte[size];
		System.arraycopy(resourceData, offset, data, 0, size);

		return data;
	}


	/**
	 * Replaces only the first occurrence of each token: one argument fills "%U", several fill
	 * "%0U", "%1U" and so on. A null args array ends in the swallowed exception and returns text
	 * unchanged.
	 */
	public static String formatString(String text, String[] args) {
		try {
			if (args.length == 1) {
				text = replaceToken(text, "%U", args[0]);
			} else {
				for (int i = 0; i < args.length; i++) {
					text = replaceToken(text, "%" + i + "U", args[i]);
				}
			}
		} catch (Exception ignored) {
		}
		return text;
	}


	public static void renderFrame() {
		// The midlet draws the frame first; the clip is then reset to the full screen so the soft
		// keys are drawn whatever clip the midlet left set.
		midlet.paint(graphics);

		Graphics g = graphics;

		g.setClip(0, 0, canvas.getWidth(), canvas.getHeight());


		int width = canvas.getWidth();


		int baseY = canvas.getHeight();

		baseY -= 2;

		g.setFont(font);

		if (leftKeyId != -1) {
			if (leftKeyImage != null) {
				// Anchor 20 is TOP|LEFT, so the image's bottom edge sits 2 pixels above the screen
				// bottom.
				drawAnchored(g, leftKeyImage, 2, baseY - leftKeyImage.getHeight(), 20);
			} else {
				int textX = 2;

				int textY = baseY - 1;

				// Black outline, then the white label on top
				g.setColor(0);

				// Anchor 36 is BOTTOM|LEFT; the four black copies sit one pixel left, up, right
				// and down from the white label drawn at textX + 1.
				g.drawString(leftKeyLabel, textX, textY, 36);

				g.drawString(leftKeyLabel, textX + 1, textY - 1, 36);

				g.drawString(leftKeyLabel, textX + 2, textY, 36);

				g.drawString(leftKeyLabel, textX + 1, textY + 1, 36);

				g.setColor(16777215);

				g.drawString(leftKeyLabel, textX + 1, textY, 36);
			}
		}
		if (rightKeyId != -1) {
			if (rightKeyImage != null) {
				drawAnchored(g, rightKeyImage, width - 2 - rightKeyImage.getWidth(), baseY - rightKeyImage.getHeight(), 20);
			} else {
				int textX = width - 2;
				int textY = baseY - 1;

				g.setColor(0);

				// Anchor 40 is BOTTOM|RIGHT, so the label ends 2 pixels from the right edge, with
				// the same outline pattern.
				g.drawString(rightKeyLabel, textX - 1, textY, 40);

				g.drawString(rightKeyLabel, textX, textY - 1, 40);

				g.drawString(rightKeyLabel, textX + 1, textY, 40);

				g.drawString(rightKeyLabel, textX, textY + 1, 40);

				g.setColor(16777215);

				g.drawString(rightKeyLabel, textX, textY, 40);
			}
		}
		// Copies the off-screen buffer to the display; nothing drawn appears until this call.
		canvas.flushGraphics();
	}


	public static void lockRecords() {
		recordsLocked = true;
	}


	protected final void showNotify() {
		if (skipShowNotify) {
			skipShowNotify = false;
			return;
		}
		try {
			// Errors thrown by startApp are swallowed so a failed resume does not escape the
			// system callback.
			midlet.startApp();
		} catch (Throwable ignored) {
		}
	}


	public static Image loadImage(int id) {
		Image image = null;
		if (id != -1) {
			byte[] data = readResource(id);
			// Throws if the resource is missing, since readResource then returns null.
			image = Image.createImage(data, 0, data.length);
		}
		return image;
	}


	public static void clearSoftKeys() {
		// Clears both sides at once; setSoftKey relies on this when it moves a displaced key.
		leftKeyId = -1;
		leftKeyImage = null;
		leftKeyLabel = null;
		rightKeyId = -1;
		rightKeyImage = null;
		rightKeyLabel = null;
	}


	// Digits, '*' and '#' pass through; game actions map to the matching keypad digit
	public static int mapKeyCode(int keyCode) {
		if (((keyCode >= 48) && (keyCode <= 57)) || (keyCode == 42) || (keyCode == 35)) {
			return keyCode;
		}
		int action = 0;
		try {
			// Game actions are FIRE 8, UP 1, DOWN 6, LEFT 2 and RIGHT 5, mapped to '5', '2', '8',
			// '4' and '6'; any other key returns 0.
			action = canvas.getGameAction(keyCode);
		} catch (Exception ignored) {
		}
		if (action != 0) {
			if (action == 8) {
				return 53;
			}
			if (action == 1) {
				return 50;
			}
			if (action == 6) {
				return 56;
			}
			if (action == 2) {
				return 52;
			}
			if (action == 5) {
				return 54;
			}
		}
		return 0;
	}


	public static int getRowHeight() {
		return rowHeight;
	}


	public static int getVolume() {
		return volume;
	}


	/**
	 * Stores the id's data under four keys in the softKeys map, resolving the label text right
	 * away in the current language; a null image leaves any earlier image for that id in place.
	 */
	public static void putSoftKey(int id, int textId, Image image, int priority) {
		softKeys.put(new Integer(0x0 | id), new Integer(textId));


		softKeys.put(new Integer(0x1000000 | id), readString(textId));
		if (image != null) {
			softKeys.put(new Integer(0x2000000 | id), image);
		}
		softKeys.put(new Integer(0x3000000 | id), new Integer(priority));
	}


	public static String readString(int id) {
		// Id -1 gives null and -2 gives an empty string without touching any file; other ids hold
		// the file number in the high 16 bits and the entry in the low 16 bits.
		if (id == -1) {
			return null;
		}
		if (id == -2) {
			return "";
		}
		String str = null;
		try {
			int fileIndex = id >>> 16;
			int entryIndex = id & 0xFFFF;

			byte[] data = null;

			DataInputStream in = null;
			loadResource("l" + language + "_" + fileIndex);


			data = readEntry(entryIndex);
			in = new DataInputStream(new ByteArrayInputStream(data));
			// Each entry is a Java modified-UTF string with its own 2-byte length prefix.
			str = in.readUTF();
			in.close();
		} catch (Exception ignored) {
		}
		return str;
	}


	public static void keepLightsOn() {
		if (lightsEnabled) {
			DeviceControl.setLights(0, 100);
		}
	}


	public static void setVibrateEnabled(boolean enabled) {
		if (!enabled) {
			// A duration of 0 stops any vibration that is still running.
			Display.getDisplay(midlet).vibrate(0);
		}
		vibrateEnabled = enabled;
	}


	public static int getKeyPriority(int id) {
		// Throws NullPointerException if the id was never registered with putSoftKey.
		return ((Integer) softKeys.get(new Integer(0x3000000 | id))).intValue();
	}


	public static int getScreenWidth() {
		return canvas.getWidth();
	}


	public static void playSound(int id, int loops) {
		if (volume != 0) {
			if (id == -1) {
				return;
			}
			// Passing null makes this call do nothing; resetSound below releases the previous
			// sound.
			releasePlayer(null);

			resetSound();


			loopCount = loops;

			soundId = id;

			currentSound = startPlayer(id, loops, volume);
		}
	}


	private static boolean loadResource(String name) {
		// A read from a file already loaded reuses the buffer, so alternating between two files
		// reloads each time.
		if (name.equals(loadedResourceName)) {
			return true;
		}
		GameMidlet.skipNextTick = true;


		loadedResourceName = null;
		resourceData = null;
		try {
			resourceData = new byte[4];


			InputStream in = canvas.getClass().getResourceAsStream(name);
			if (in != null) {
				in.read(resourceData, 0, 4);
				// The length header counts the whole file including its own 4 bytes, so bytes 0 to
				// 3 of the new buffer stay zero.
				int total = readInt(0);
				resourceData = new byte[total];
				// The 4-byte length header is not copied; the rest is read from offset 4
				int offset = 4;

				// read may return fewer bytes than asked, so the loop keeps reading until the
				// buffer is full.
				for (; offset < total; offset += in.read(resourceData, offset, total - offset)) {
				}
				in.close();

				loadedResourceName = name;

				return true;
			}
		} catch (Exception ignored) {
		}
		return false;
	}


	public static String getLocalizedLabel(int id) {
		String label = null;
		int[][] labelIds = {{-1, -2, -2, -2, -2, -1}, {-1, -2, -2, -2, -1, -1}, {-1, 545, -2, 546, 547, 548}};


		int choice = 0;
		// config[21] selects a column of the third row of labelIds; a one-character string is
		// treated as no label and gives "".
		if ((label = config[21]) != null) {
			choice = Integer.parseInt(label);
			if (((label = readString(labelIds[2][choice])) != null) && (label.length() == 1)) {
				label = null;
			}

		}
		if (label != null) {
			return label;
		}
		return "";
	}


	public static void setSoftKey(int id, int mode) {
		String label = (String) softKeys.get(new Integer(0x1000000 | id));


		Image image = (Image) softKeys.get(new Integer(0x2000000 | id));

		// The id must have been registered with putSoftKey, or unboxing the priority throws
		// NullPointerException.
		int priority = ((Integer) softKeys.get(new Integer(0x3000000 | id))).intValue();


		boolean left = true;

		int displaced = -1;
		// Mode 0 places the key by priority, mode 1 forces it left, and any other mode forces it
		// right. Priority 0 or 1 prefers the left side: a lower value than the current left key
		// displaces it, otherwise the new key takes the right side. Higher priorities take the
		// right side when it is empty or when they beat the current right key, otherwise the left.
		if (mode == 0) {
			if ((priority != 0) && (priority != 1)) {
				if (rightKeyId == -1) {
					left = false;
				} else if (priority > rightKeyPriority) {
					displaced = rightKeyId;
					left = false;
				}
			} else if (leftKeyId != -1) {
				if (priority < leftKeyPriority) {
					displaced = leftKeyId;
				} else {
					left = false;
				}
			}
			// The key that gets replaced moves to the other side
			if (displaced != -1) {
				// Clearing both sides removes whichever key sat on the side not being replaced.
				clearSoftKeys();
				if (left) {
					setSoftKey(displaced, 3);
				} else {
					setSoftKey(displaced, 1);
				}
			}
		} else if (mode != 1) {
			left = false;
		}

		if (left) {
			leftKeyId = id;
			leftKeyImage = image;
			leftKeyLabel = label;
			leftKeyPriority = priority;
		} else {
			rightKeyId = id;


			rightKeyImage = image;

			rightKeyLabel = label;

			rightKeyPriority = priority;
		}
	}


	public static void stopSound() {
		// A closed Player cannot restart, while a stopped Sound stays available to resume;
		// currentSound is kept either way.
		if (currentSound != null) {
			try {
				if ((currentSound instanceof Player)) {
					((Player) currentSound).close();
				} else {
					((Sound) currentSound).stop();
				}
			} catch (Exception ignored) {
			}
		}
	}


	public static void setLanguage(int index) {
		language = index;
	}


	public static void setCanvasShown(boolean shown) {
		if (shown) {
			pauseSuppressed = false;


			skipShowNotify = true;
			// Passing false only stops the next hideNotify from pausing the midlet.
			GameMidlet.setDisplay(canvas);
		} else {
			pauseSuppressed = true;
		}
	}


	public static void resetPlayer() {
		releasePlayer(null);
	}


	protected final void keyRepeated(int keyCode) {
		if (keyCode == -6) {
			return;
		}
		if (keyCode == -7) {
			return;
		}
		// Soft keys produce no repeat events; other keys go to the midlet with type 2.
		midlet.onKeyEvent(keyCode, 2);
	}


	public final void paint(Graphics g) {
		super.paint(g);
	}


	public final void playerUpdate(Player player, String event, Object eventData) {
		// State 400 is STARTED: a started player is closed when the audio device is taken, and
		// restarted when the device returns.
		if ((event == "deviceUnavailable") && (player.getState() == 400) && (soundId != -1)) {
			if (currentSound != null) {
				try {
					((Player) currentSound).close();
				} catch (Exception ignored) {
				}
			}
		}
		if ((event == "deviceAvailable") && (player.getState() != 400) &&
		    (soundId != -1)) {
			try {
				((Player) currentSound).start();
			} catch (Exception ignored) {
			}
		}
	}


	protected final void keyReleased(int keyCode) {
		// Shifts surviving entries left over every match. Example: held {4, 7, 4} and release 4
		// leaves {7}, and lastPressedIndex drops from 2 to 0.
		int removed = 0;
		for (int index = 0; index <= lastPressedIndex; index++) {
			if (pressedKeys[index] == keyCode) {
				removed++;
			}
			if (index + removed <= lastPressedIndex) {
				pressedKeys[index] = pressedKeys[(index + removed)];
			}
		}
		lastPressedIndex -= removed;
		if (keyCode == -6) {
			return;
		}
		if (keyCode == -7) {
			return;
		}
		midlet.onKeyEvent(keyCode, 1);
	}


	public final void soundStateChanged(Sound sound, int state) {
	}


	public static void writeRecord(String name, byte[] data, int mode) {
		GameMidlet.skipNextTick = true;
		// While records are locked, only mode 1 may write.
		if ((recordsLocked) && (mode != 1)) {
			return;
		}
		try {
			// The store is deleted first so it always holds at most one record, with id 1, as
			// readRecord expects; null data only deletes it.
			RecordStore.deleteRecordStore(name);
		} catch (Exception ignored) {
		}
		if (data != null) {
			try {
				RecordStore store = RecordStore.openRecordStore(name, true);
				try {
					store.addRecord(data, 0, data.length);
				} finally {
					store.closeRecordStore();
				}
			} catch (Exception ignored) {
			}
		}
	}


	public static void setVolume(int level) {
		volume = level;
		if (volume == 0) {
			resetSound();
		} else {
			// releasePlayer closes a Player, leaving it in state 0 (CLOSED), so the branch below
			// normally rebuilds it at the new volume from soundId and loopCount.
			releasePlayer(currentSound);
			if (volume != 0) {
				if (currentSound == null) {
					return;
				}
				try {
					if ((currentSound instanceof Player)) {
						Player player = (Player) currentSound;
						if (player.getState() == 0) {
							currentSound = startPlayer(soundId, loopCount, volume);
							return;
						}


						player.start();
					} else {
						((Sound) currentSound).resume();
					}
				} catch (Exception ignored) {
				}
			}
		}
	}


	private static String replaceToken(String text, String token, String value) {
		// Only the first match is replaced.
		int index = text.indexOf(token);
		if (index >= 0) {
			return text.substring(0, index) + value + text.substring(index + token.length());
		}
		return text;
	}


	public static void vibrate(int duration) {
		if (vibrateEnabled) {
			Display.getDisplay(midlet).vibrate(duration);
		}
	}


	private static int readInt(int offset) {
		// Reads a big-endian 32-bit value from resourceData.
		return (resourceData[offset] & 0xFF) << 24 |
		       (resourceData[(offset + 1)] & 0xFF) << 16 |
		       (resourceData[(offset + 2)] & 0xFF) << 8 |

		       resourceData[(offset + 3)] & 0xFF;
	}


	public static void setMidlet(GameMidlet gameMidlet) {
		// The canvas is created once; later calls only replace the midlet reference.
		if (canvas == null) {
			canvas = new MainCanvas();
		}
		midlet = gameMidlet;
	}


	public static void resetSound() {
		releasePlayer(currentSound);
		soundId = -1;
		currentSound = null;
	}


	protected final void hideNotify() {
		try {
			// Errors from pauseApp are swallowed like those from startApp.
			if (!pauseSuppressed) {
				midlet.pauseApp();
			}
		} catch (Throwable ignored) {
		}
	}


	private static Player createPlayer(int id) {
		try {
			Player player = Manager.createPlayer(new ByteArrayInputStream(readResource(id)), mimeTypes[0]);


			// Registers the canvas so playerUpdate can react to audio device loss.
			player.addPlayerListener(canvas);
			return player;
		} catch (Exception ignored) {
		}
		return null;
	}


	public static void initialize() {
		GameMidlet.skipNextTick = true;
		// Filled from the bundled file "p", a sequence of one-based index bytes each followed by a
		// UTF value, read until end of file.
		config = new String[22];
		try {
			InputStream in = canvas.getClass().getResourceAsStream("p");
			if (in != null) {
				DataInputStream dataIn = new DataInputStream(in);
				try {
					for (;;) {
						int index = dataIn.readByte() - 1;

						String value = dataIn.readUTF();
						config[index] = value;
					}
				} catch (EOFException endOfFile) {
				}
				dataIn.close();
			}
		} catch (Exception ignored) {
		}
		String property;

		// Application properties override the bundled values
		for (int i = 1; i <= 22; i++) {
			if ((property = GameMidlet.instance.getAppProperty("DCHOC-" + i)) != null) {
				config[(i - 1)] = property;
			}
		}
		int count = 0;


		Vector strings = new Vector();
		// Language 0 is always read; each later language is read only if its file "l<n>_0" loads.
		// Entries 0, 1 and 3 give the name, the code compared against config[6] and a third
		// string.
		for (;;) {
			language = count;

			strings.addElement(readString(0));

			strings.addElement(readString(1));

			strings.addElement(readString(3));

			count++;
			if (!loadResource("l" + count + "_0")) {
				break;
			}
		}
		languageTable = new String[count][2];

		languageCodes = new String[count];

		int next = 0;
		int selected = 0;
		for (int i = 0; i < count; i++) {
			languageTable[i][0] = ((String) strings.elementAt(next++));

			languageCodes[i] = ((String) strings.elementAt(next++));

			if (languageCodes[i].equals(config[6])) {
				selected = i;
			}
			languageTable[i][1] = ((String) strings.elementAt(next++));
		}

		language = selected;

		softKeys = new Hashtable();
		leftKeyId = -1;

		rightKeyId = -1;

		// Proportional face (64) is not used: 32 is monospace, 1 bold, 8 small.
		font = Font.getFont(32, 1, 8);


		// Adds 6 pixels of padding to the font height.
		rowHeight = (font.getHeight() + 2 + 2 + 2);


		// Drawing from renderFrame goes to this single off-screen Graphics of the canvas.
		graphics = canvas.getGraphics();
	}


	public static void setSelectKeyLabel(String text) {
		// Key 0x1000000 is the label slot of soft key id 0; a side showing id 0 gets the new text
		// at once.
		softKeys.put(new Integer(0x1000000), text);
		if (leftKeyId == 0) {
			leftKeyLabel = text;
		}
		if (rightKeyId == 0) {
			rightKeyLabel = text;
		}
	}


	public static String getConfigValue(int index) {
		return config[(index - 1)];
	}


	public static void flushKeys(int mode) {
		// Mode 0 sends a release event (type 1) for each held key in press order and forgets them
		// all.
		if (mode == 0) {
			for (int i = 0; i <= lastPressedIndex; i++) {
				midlet.onKeyEvent(pressedKeys[i], 1);
			}
			lastPressedIndex = -1;
		}
	}

	private static void releasePlayer(Object sound) {
		if (sound != null) {
			try {
				if ((sound instanceof Player)) {
					Player player = (Player) sound;
					// State 0 is CLOSED, so an already closed player is not closed again.
					if (player.getState() != 0) {
						player.close();
					}
				} else {
					((Sound) sound).release();
				}
			} catch (Exception ignored) {
			}
		}
	}


	// Applies the anchor flags by hand and always draws with TOP|LEFT
	public static void drawAnchored(Graphics g, Image image, int x, int y, int anchor) {
		// Flags are RIGHT 8, BOTTOM 32, VCENTER 2 and HCENTER 1; centering uses half the size,
		// rounded down.
		if ((anchor & 0x8) != 0) {
			x -= image.getWidth();
		}
		if ((anchor & 0x20) != 0) {
			y -= image.getHeight();
		}
		if ((anchor & 0x2) != 0) {
			y -= (image.getHeight() >> 1);
		}
		if ((anchor & 0x1) != 0) {
			x -= (image.getWidth() >> 1);
		}
		g.drawImage(image, x, y, 20);
	}


	public static DemoController getController() {
		// Created on first request and reused afterwards.
		if (controller == null) {
			controller = new DemoController();
		}
		return controller;
	}
}
