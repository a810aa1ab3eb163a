import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;

import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public abstract class GameView extends FullCanvas implements Runnable {

	// --- Key press constants (discrete one-shot flags) ---
	static final int KEY_PRESS_UP    = 1;
	static final int KEY_PRESS_DOWN  = 2;
	static final int KEY_PRESS_LEFT  = 3;
	static final int KEY_PRESS_RIGHT = 4;
	static final int KEY_PRESS_FIRE  = 5;
	static final int KEY_PRESS_CLEAR = 6;

	 /**
	  * Volatile so the running loop sees the null written by stop() on another thread.
	  */
	 private volatile Thread thread = null;
	protected CMIDlet midlet;
	public int screenWidth;
	public int screenHeight;
	public int clipX;
	public int clipY;
	public int clipRight;
	public int clipBottom;
	public int clipWidth;
	public int clipHeight;
	public Graphics graphics;
	public int frameCount;
	public GameView(CMIDlet midlet) {
		this.midlet = midlet;
		screenWidth = getWidth();
		screenHeight = getHeight();
		clipRight = screenWidth;
		clipBottom = screenHeight;
		clipWidth = screenWidth;
		clipHeight = screenHeight;
		// The order matters: sprite fonts need resourceData, statusBarY needs system font -2
		// loaded, and initSounds reads chunks 0x40..0x44.
		initResources();
		initFonts();
		ensureLoaded(-1);
		ensureLoaded(-2);
		initLayout();
		initSounds();
		resetInput();
	}

	public synchronized void start() {
		thread = new Thread(this);
		thread.start();
	}

	public synchronized void stop() {
		thread = null;
	}

	 /**
	  * Runs until stop() clears the thread field or start() replaces it; an older thread sees the
	  * mismatch and exits after its current frame.
	  */
	 public final void run() {
		Thread currentThread = Thread.currentThread();
		try {
			while (currentThread == thread) {
				long startTime = System.currentTimeMillis();
				repaint(0, 0, screenWidth, screenHeight);
				serviceRepaints();
				long elapsed = System.currentTimeMillis() - startTime;
				// Frame period is 92 ms, about 10.9 frames per second. A frame that already took
				// 92 ms or more only yields, so slow frames are not delayed further.
				if (elapsed < 92L) {
					synchronized (this) {
						wait(92L - elapsed);
					}
				} else {
					Thread.yield();
				}
			}
		} catch (InterruptedException e) {
		}
	}

	 protected final void paint(Graphics graphics) {
		this.graphics = graphics;
		this.graphics.setClip(clipX, clipY, clipWidth, clipHeight);
		// Input is swapped first so drawContent sees this frame's key press and action.
		swapInputState();
		// Soft-key labels are cleared every frame, so drawContent must call setSoftKeys on each
		// frame or the labels and their soft-key actions disappear.
		clearSoftKeys();
		drawContent();
		// Drawn after the content so the bar sits on top. This also records which soft keys were
		// labelled this frame, for keyPressed.
		drawSoftKeys();
		latchKeys();
		frameCount++;
		// graphics is only valid during paint; setViewport, applyClip and system-font drawing
		// called outside paint hit a null graphics.
		this.graphics = null;
	}

	// =========================================================================
	// CLIPPING AND RESOURCE I/O
	// =========================================================================
	public void setViewport(int x, int y, int width, int height) {
		clipX = x;
		clipY = y;
		clipWidth = width;
		clipHeight = height;
		// clipRight and clipBottom are kept in step for the centering helpers.
		clipRight = x + width;
		clipBottom = y + height;
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	public void applyClip() {
		graphics.setClip(clipX, clipY, clipWidth, clipHeight);
	}

	// --- Internal helpers ---

	// Returns an InputStream for a resource path bundled in the JAR
	private final InputStream openResource(String path) {
		return getClass().getResourceAsStream(path);
	}

	private final byte[] loadResource(String url) {
		byte[] buf = null;
		try {
			InputStream is = openResource(url);
			// Skipping to the end measures the resource, and the stream is then reopened to read
			// from the start. read may return fewer bytes than asked, hence the loop.
			int size = (int) is.skip(Integer.MAX_VALUE);
			is.close();
			is = openResource(url);
			buf = new byte[size];
			for (int pos = 0; pos < size;) {
				pos += is.read(buf, pos, size - pos);
			}
			is.close();
		} catch (IOException e) {
		}
		return buf;
	}

	private final Image loadImage(String url, boolean hasAlpha) {
		Image img = null;
		try {
			img = Image.createImage(url);
		} catch (IOException e) {
		}
		return img;
	}

	// =========================================================================
	// INSTANCE FIELDS
	// =========================================================================

	// Runtime callbacks - override these in subclasses.
	// drawContent is called each frame between clearSoftKeys() and drawSoftKeys().
	protected void drawContent() {}
	public void hideNotify() {}
	public void showNotify() {}
	public void onStateChanged(boolean state) {}
	// -- Input --

	private int pendingKey; // keyCode from most recent keyPressed, 0 if consumed
	private int pendingAction; // action code set by the most recent keyPressed, 0 if consumed
	private int keyAccum; // accumulates keyBits; each bit set during the frame it is held
	private int keyBits; // changes on every keyPressed / keyReleased
	private boolean keyLatched; // true once latchKeyState() has been called this frame
	private int keySnapshot; // keyAccum value latched at the first latchKeyState() of the frame

	public int keysPressed; // discrete key-press flag, cleared after each frame
	public int lastKey; // most recent keyPressed code, reset to 0 in keyReleased
	public int action; // action code captured for the current frame
	public int actionCode; // action code of the key currently down, reset to 0 in keyReleased

	// -- Resources --
	private byte[] resourceData; // full resource pack
	private Image[] images; // cached atlas images
	private int[] imageRefCounts; // reference count per atlas image
	private Sprite[] sprites; // cached sprites by resource index
	private int bankBase;                     // base resource index for the active bank
	private int lastFlags;                        // flags byte of the last chunk read by loadChunk
	// -- Fonts --
	private Font[] fonts;
	private int[] fontColors; // per-font color for system fonts
	private Sprite[] fontSprites;

	// -- Text color --
	public int colorR = 255, colorG = 255, colorB = 0;
	public boolean useCustomColor = false; // when true, system-font text uses colorR/G/B

	// -- Sound --
	public boolean soundEnabled; // false → all sound calls are no-ops
	private Sound[] sounds; // sound chunks 0x40..0x44
	// -- Layout --
	public int statusBarY; // pixel Y of status-bar top
	private String leftText; // soft-key label drawn at the right edge
	private String rightText; // soft-key label drawn at the left edge
	private boolean statusVisible;
	private int statusColor;
	private boolean statusOverlay;
	private boolean leftKeyAvailable;
	private boolean rightKeyAvailable;

	// --- Record Store ---
	private byte[] buffer; // read/write buffer temporary
	private int bufferPos;

	// =========================================================================
	// RESOURCE CACHE / TILE LOADER
	// =========================================================================

	private final int unsignedByte(int index) {
		return resourceData[index] & 0xFF;
	}

	private final int readShort(int index) {
		int lb = resourceData[index] & 0xFF;
		int hb = resourceData[index + 1] & 0xFF;
		return lb | (hb << 8);
	}

	private final void initResources() {
		// Initialize resource management storage
		resourceData = loadResource("/resource.bin");
		images = new Image[3];
		imageRefCounts = new int[3];
		// Resolved sprite indices, after bank rebasing, must stay below 59.
		sprites = new Sprite[59];
	}

	// --- Resource bank selection ---

	 public final void setBankBase(int base) { bankBase = base; }
	 public final int getBankBase() { return bankBase; }

	 public final byte[] loadChunk(int sectionIndex) {
		// Bit 0x1000 makes the index relative to bankBase. With bankBase 200, 0x1005 resolves to
		// 205.
		if ((sectionIndex & 0x1000) != 0)
			sectionIndex += bankBase - 0x1000;
		// The pack starts with a table of 16-bit little-endian offsets, with entry i at byte 2*i.
		// A chunk's length is the next entry minus its start, so entry i+1 must exist. The first
		// byte of each chunk is its flags byte.
		int sectionStart = readShort(sectionIndex * 2);
		int nextSectionStart = readShort((sectionIndex + 1) * 2);
		int dataStart = sectionStart;
		lastFlags = unsignedByte(dataStart++);
		int dataRemaining = nextSectionStart - dataStart;
		if ((lastFlags & 0x02) != 0)
			return null;
		// Flag 0x01 means the data lives in its own file named by the index's four octal digits.
		// Index 69 (octal 0105) reads "/r0105.bin", so indices must stay below 4096.
		if ((lastFlags & 0x01) != 0) {
			return loadResource("/r" + (sectionIndex >> 9 & 0x07) + (sectionIndex >> 6 & 0x07)
					+ (sectionIndex >> 3 & 0x07) + (sectionIndex >> 0 & 0x07) + ".bin");
		} else {
			byte[] sectionData = new byte[dataRemaining];
			for (int srcOffset = 0; srcOffset < dataRemaining; srcOffset++)
				sectionData[srcOffset] = resourceData[dataStart + srcOffset];
			return sectionData;
		}
	}

	// Reads a string chunk. Indices >= 0x2000 select a sub-string:
	// index = 0x2000 * (1 + subIndex) + chunkIndex, with an offset table at the chunk start.
	 public final String readString(int index) {
		int sub = -1;
		if (index >= 0x2000)
			{ sub = (index >> 13) - 1; index = index & 0x1FFF; }
		byte[] data = loadChunk(index);
		if (data == null)
			return null;
		if (sub >= 0) {
			// The table holds 16-bit little-endian offsets within the chunk data. Sub-string k
			// spans entry k up to entry k+1, so a chunk with n strings needs n+1 entries.
			int start = (data[sub * 2 + 0] & 0xFF) | ((data[sub * 2 + 1] & 0xFF) << 8);
			int end   = (data[sub * 2 + 2] & 0xFF) | ((data[sub * 2 + 3] & 0xFF) << 8);
			byte[] d = new byte[end - start];
			for (int k = start; k < end; k++) d[k - start] = data[k];
			data = d;
		}
		// lastFlags is the flags byte of the chunk just loaded. Flags 0x04 or 0x08 make the result
		// null. Bytes decode with the platform default encoding.
		return ((lastFlags & 0x04) != 0 || (lastFlags & 0x08) != 0) ? null : new String(data);
	}

	// Loads and caches the sprite for a resource index; alias entries resolve to their target.
	public final Sprite getSprite(int index) {
		if ((index & 0x1000) != 0)
			index += bankBase - 0x1000;

		if (sprites[index] == null) {
			int sectionStart = readShort(index * 2);
			readShort((index + 1) * 2);
			int pos = sectionStart;
			int flags = unsignedByte(pos++);
			// Flag bit 7 marks an alias whose 16-bit target is resolved instead. 0xFFFF means no
			// sprite. Alias results are not stored under the alias index, so each call re-reads
			// the header.
			if ((flags >> 7) != 0) {
				int targetSE = readShort(pos);
				if (targetSE == 0xFFFF) return null;
				return getSprite(targetSE);
			}
			// Header layout: bit 0 compressed, bit 1 stretch (which disables alpha), bits 2-3 the
			// sprite's row mode, bits 4-5 flip, bit 6 atlas cell. The frame count and row divisor
			// follow.
			int frames = unsignedByte(pos++);
			int rowDivisor = unsignedByte(pos++);
			boolean isCompressed = ((flags >> 0 & 0x01) != 0);
			boolean defaultStretch = ((flags >> 1 & 0x01) != 0);
			int rowMode = (flags >> 2 & 0x03);
			boolean isAtlasCell = ((flags >> 6 & 0x01) != 0);
			boolean hasAlpha = !defaultStretch;
			Sprite img;
			if (!isAtlasCell) {
				Image imgFile = loadImage(
						"/r" + (index >> 9 & 0x07) + (index >> 6 & 0x07) + (index >> 3 & 0x07)
								+ (index >> 0 & 0x07) + ".png",
						hasAlpha);
				img = new Sprite(this, imgFile.getWidth(), imgFile.getHeight(), frames, rowDivisor, rowMode,
						imgFile, 0, 0, hasAlpha, index, -1, isCompressed);
			} else {
				
			// Atlas cells add an atlas byte followed by the origin x and y, cellWidth and cellHeight
			// as 16-bit values. The atlas byte must stay below images.length (3).
			int atlasIndex = unsignedByte(pos++);
			int originX = readShort(pos); pos += 2;
			int originY = readShort(pos); pos += 2;
			int cellWidth = readShort(pos); pos += 2;
			int cellHeight = readShort(pos); pos += 2;
				// Atlas images are shared between sprites. imageRefCounts counts the sprites
				// created on each one.
				Image imgFile = images[atlasIndex];
				if (imgFile == null) {
					imgFile = loadImage(
							"/c" + (atlasIndex >> 9 & 0x07) + (atlasIndex >> 6 & 0x07) + (atlasIndex >> 3 & 0x07)
									+ (atlasIndex >> 0 & 0x07) + ".png",
							hasAlpha);
				}
				img = new Sprite(this, cellWidth, cellHeight, frames, rowDivisor, rowMode,
						imgFile, originX, originY, hasAlpha, index, atlasIndex, isCompressed);
				images[atlasIndex] = imgFile;
				imageRefCounts[atlasIndex]++;
			}
			sprites[index] = img;
		}
		return sprites[index];

	}

	public final Sprite peekSprite(int index) {
		return (sprites[index] != null) ? null : null;
	}

	// Release sprite reference
	 public final Sprite releaseSprite(Sprite sprite) {
		if (sprite != null) {
			peekSprite(sprite.resourceIndex);
		}
		return null;
	}

	// Release every cached sprite slot
	public final void releaseAllSprites() {
		for (int i = 0; i < sprites.length; i++) peekSprite(i);
	}

	// =========================================================================
	// FONT RENDERING ENGINE
	// =========================================================================

	// Allocate font tables
	public final void initFonts() {
		fonts = new Font[2];
		fontColors = new int[2];
		fontSprites = new Sprite[2];
	}

	// Load and cache a font: negative ids are system fonts, others sprite fonts
	 public final void ensureLoaded(int fontId) {
		if (fontId < 0) {
			// System font ids -1 and -2 use slots 0 and 1; sprite font ids 0 and 1 use
			// fontSprites.
			if (fonts[-fontId - 1] == null) {
				DragRaceScreen.setFontStyle(fontId);
				fonts[-fontId - 1] = DragRaceScreen.font;
				fontColors[-fontId - 1] = DragRaceScreen.fontColor;
			}
		} else {
			if (fontSprites[fontId] == null) {
				fontSprites[fontId] = getSprite(DragRaceScreen.spriteIdFor(fontId));
			}
		}
	}

	// Width of a string in the given font
	public final int textWidth(int fontId, String str) {
		return (fontId < 0) ? fonts[-fontId - 1].stringWidth(str)
				: str.length() * (fontSprites[fontId].frameWidth + 1);
	}

	// Line height of the given font
	public final int textHeight(int fontId) {
		return (fontId < 0) ? fonts[-fontId - 1].getHeight() : fontSprites[fontId].frameHeight + 1;
	}

	// Render a string
	public final void drawText(String text, int x, int y, int align, int fontId) {
		char[] chars = text.toCharArray();
		drawChars(chars, x, y, align, fontId);
	}

	// Render chars with a sprite font (fontId >= 0) or a system font
	public final void drawChars(char[] chars, int x, int y, int align, int fontId) {
		if (fontId >= 0) {
			// Sprite fonts advance frameWidth+1 pixels per character and ignore align, matching
			// textWidth.
			int charWidth = fontSprites[fontId].frameWidth + 1;

			for (int i = 0; i < chars.length; i++) {
				DragRaceScreen.unpackCell(chars[i], fontId);
				fontSprites[fontId].draw(x, y, DragRaceScreen.cellCol, DragRaceScreen.cellRow);
				x += charWidth;
			}
		} else {
			applyClip();
			// Use pending color if set, else the font's registered color
			if (useCustomColor)
				graphics.setColor(colorR, colorG, colorB);
			else
				graphics.setColor(fontColors[-fontId - 1]);
			graphics.setFont(fonts[-fontId - 1]);
			graphics.drawChars(chars, 0, chars.length, x, y, align);
		}
	}

	// Render multiline text block
	 public final void drawMultiline(String text, int x, int y, int align, int fontId) {
		int lineHeight = textHeight(fontId);
		char[] line = null;
		int from = 0, to;

		for (to = 0; to < text.length(); to++) {
			char c = text.charAt(to);
			if (c == '\n') {
				line = new char[to - from];
				text.getChars(from, to, line, 0);
				drawChars(line, x, y, align, fontId);
				from = to + 1;
				line = null;
				y += lineHeight;
			}
		}
		// A trailing newline adds no empty line; consecutive newlines still advance y.
		if (from != to) {
			line = new char[to - from];
			text.getChars(from, to, line, 0);
			drawChars(line, x, y, align, fontId);
			line = null;
		}
	}

	// =========================================================================
	// SOUND PLAYBACK
	// =========================================================================

	// Loads the five sound resources starting at chunk 0x40
	private final void initSounds() {
		soundEnabled = true;
		sounds = new Sound[5];

		int i;

		for (i = 0; i < 5; i++) {
			sounds[i] = new Sound(loadChunk(0x40 + i), 1);
			sounds[i].init(loadChunk(0x40 + i), 1);
			sounds[i].setGain(128);
		}
	}

	// Clear all sounds
	 public void stopSounds() {
		int bank;
		for (bank = 0; bank < sounds.length; bank++) stopSound(bank + 0x40);
	}

	// Play sound sample
	 public final void playSound(int soundCode) {
		// Only codes 0x40..0x44 play; playback exceptions are swallowed.
		if (!soundEnabled || sounds == null || soundCode < 0x40 || soundCode >= 0x45)
			return;
		try {
			sounds[soundCode - 0x40].play(1);
		} catch (Exception e) {
		}
	}

	// Stop sound sample
	 public final void stopSound(int soundCode) {
		if (!soundEnabled)
			return;
	}

	// =========================================================================
	// INPUT STATE MANAGEMENT
	// =========================================================================

	// Called at the start of paint() to snapshot keysPressed for this frame.
	private final void swapInputState() {
		keysPressed = pendingKey;
		pendingKey = 0;
		action = pendingAction;
		pendingAction = 0;
		keyLatched = false;
	}

	// Called at the end of paint() to accumulate current key state for next frame.
	private final void latchKeys() {
		latchKeyState();
	}

	public void resetKeyBits() { keyBits = 0; }

	protected final void keyPressed(int keyCode) {
		pendingKey = keyCode;
		lastKey = keyCode;

		boolean bDiscrete = false;

		switch (keyCode) {
		 case KEY_NUM1: {
			keyBits |= 0x20;
			bDiscrete = true;
			break;
		}

		 case KEY_NUM2: {
			keyBits |= 0x01;
			bDiscrete = true;
			pendingAction = KEY_PRESS_UP;
			break;
		}

		case KEY_NUM4: {
			keyBits |= 0x04;
			bDiscrete = true;
			pendingAction = KEY_PRESS_LEFT;
			break;
		}

		case KEY_NUM6: {
			keyBits |= 0x08;
			bDiscrete = true;
			pendingAction = KEY_PRESS_RIGHT;
			break;
		}

		case KEY_NUM8: {
			keyBits |= 0x02;
			bDiscrete = true;
			pendingAction = KEY_PRESS_DOWN;
			break;
		}

		 case KEY_NUM5: {
			keyBits |= 0x10;
			bDiscrete = true;
			pendingAction = KEY_PRESS_FIRE;
			break;
		}

		case KEY_NUM3: {
			keyBits |= 0x80;
			bDiscrete = true;
			break;
		}

		case KEY_NUM7: {
			keyBits |= 0x40;
			bDiscrete = true;
			break;
		}

		 case KEY_NUM9: {
			keyBits |= 0x100;
			bDiscrete = true;
			break;
		}
		 case -7: {
			bDiscrete = true;
			// A soft key yields action 10 or 11 only if its label was drawn on the last frame. The
			// flag is consumed, so repeated presses give one action until the next drawSoftKeys.
			if (leftKeyAvailable) {
				pendingAction = 10;
				leftKeyAvailable = false;
			}
			break;
		 }
		 case -6: {
			bDiscrete = true;
			if (rightKeyAvailable) {
				pendingAction = 11;
				rightKeyAvailable = false;
			}
			break;
		 }
		}

		if (!bDiscrete)
			switch (getGameAction(keyCode)) {
			case Canvas.UP: {
				pendingAction = KEY_PRESS_UP;
				keyBits |= 0x01;
				break;
			}
			case Canvas.DOWN: {
				pendingAction = KEY_PRESS_DOWN;
				keyBits |= 0x02;
				break;
			}
			case Canvas.LEFT: {
				pendingAction = KEY_PRESS_LEFT;
				keyBits |= 0x04;
				break;
			}
			case Canvas.RIGHT: {
				pendingAction = KEY_PRESS_RIGHT;
				keyBits |= 0x08;
				break;
			}
			case Canvas.FIRE: {
				pendingAction = KEY_PRESS_FIRE;
				keyBits |= 0x10;
				break;
			}
			case Canvas.GAME_A: {
				pendingAction = KEY_PRESS_CLEAR;
				break;
			}
			case Canvas.GAME_B: {
				pendingAction = 7;
				break;
			}
			case Canvas.GAME_C: {
				pendingAction = 8;
				break;
			}
			case Canvas.GAME_D: {
				pendingAction = 9;
				break;
			}
			}
		// Accumulating means a press released before the next frame still shows up in
		// latchKeyState.
		keyAccum |= keyBits;
		actionCode = pendingAction;
	}

	 protected final void keyReleased(int keyCode) {
		// pendingKey and pendingAction are left set, so a press and release between frames still
		// reaches keysPressed and action.
		lastKey = 0;
		actionCode = 0;

		boolean bDiscrete = false;

		 switch (keyCode) {
		 case KEY_NUM1: {
			keyBits &= ~0x20;
			bDiscrete = true;
			break;
		 }

		 case KEY_NUM2: {
			keyBits &= ~0x01;
			bDiscrete = true;
			break;
		 }

		 case KEY_NUM4: {
			keyBits &= ~0x04;
			bDiscrete = true;
			break;
		 }

		 case KEY_NUM6: {
			keyBits &= ~0x08;
			bDiscrete = true;
			break;
		 }

		 case KEY_NUM8: {
			keyBits &= ~0x02;
			bDiscrete = true;
			break;
		 }

		 case KEY_NUM5: {
			keyBits &= ~0x10;
			bDiscrete = true;
			break;
		 }

		 case KEY_NUM3: {
			keyBits &= ~0x80;
			bDiscrete = true;
			break;
		 }

		 case KEY_NUM7: {
			keyBits &= ~0x40;
			bDiscrete = true;
			break;
		 }

		 case KEY_NUM9: {
			keyBits &= ~0x100;
			bDiscrete = true;
			break;
		 }

		}

		if (!bDiscrete)
			switch (getGameAction(keyCode)) {
			case Canvas.UP: {
				keyBits &= ~0x01;
				break;
			}
			case Canvas.DOWN: {
				keyBits &= ~0x02;
				break;
			}
			case Canvas.LEFT: {
				keyBits &= ~0x04;
				break;
			}
			case Canvas.RIGHT: {
				keyBits &= ~0x08;
				break;
			}
			case Canvas.FIRE: {
				keyBits &= ~0x10;
				break;
			}

			}
	}

	// Override in subclasses for pointer handling
	protected void pointerReleased(int x, int y) {
	}

	// Reset input state; call at level/state transitions
	 public final void resetInput() {
		// Unlike resetAll, this keeps action, actionCode and pendingAction.
		keysPressed = 0;
		lastKey = 0;
		keyAccum = 0;
		pendingKey = 0;
		keyBits = 0;
		keyLatched = false;
		keySnapshot = 0;
	}

	// Clears discrete and held state, including the action codes.
	 public final void resetAll() {
		keysPressed = 0;
		lastKey = 0;
		action = 0;
		actionCode = 0;
		keyAccum = 0;
		pendingKey = 0;
		pendingAction = 0;
		keyBits = 0;
		keyLatched = false;
		keySnapshot = 0;
	}

	// Returns a bitmask of keys pressed or held since the previous latch;
	// subsequent calls within the same frame return the same snapshot.
	public final int latchKeyState() {
		// Returns keys seen since the last latch, then restarts from the keys still held. Tapping
		// 5 within one frame returns 0x10, and 0 on the next frame.
		if (!keyLatched) {
			keySnapshot = keyAccum;
			keyAccum = keyBits;
			keyLatched = true;
		}
		return keySnapshot;
	}

	// =========================================================================
	// UI LAYOUT AND SOFT KEYS
	// =========================================================================

	// Initialize screen layout
	private final void initLayout() {
		computeStatusBarY();
	}

	// The status bar is one line of system font -2 tall at the bottom of the screen.
	private final void computeStatusBarY() {
		statusBarY = screenHeight - textHeight(-2);
	}

	public final void setSoftKeys(String left, String right, boolean visible, int color, boolean overlay) {
		leftText = left;
		rightText = right;
		statusVisible = visible;
		statusColor = color;
		statusOverlay = overlay;
	}

	private final void clearSoftKeys() {
		leftText = null;
		rightText = null;
		statusVisible = false;
		statusColor = -1;
		statusOverlay = false;
	}

	private final void drawSoftKeys() {
		leftKeyAvailable = leftText != null;
		rightKeyAvailable = rightText != null;
		// Returning early still updates soft-key availability, so overlay labels stay pressable.
		if (!statusVisible || statusOverlay)
			return;
		// Clip is saved and drawing switches to full-screen coordinates, then the clip is
		// restored.
		int oCX = clipX, oCY = clipY, oCW = clipWidth, oCH = clipHeight;
		setViewport(0, 0, screenWidth, screenHeight); // screen coords
		if (statusColor != -1) {
			graphics.setColor(statusColor);
			graphics.fillRect(0, statusBarY, screenWidth, screenHeight - statusBarY);
		}
		final int marginRaw = 1, marginAdj = 0;
		// Anchor 0x14 is TOP|LEFT. rightText sits 1 px from the left edge and leftText 1 px from
		// the right.
		if (rightText != null)
			drawText(rightText, marginRaw, screenHeight - (textHeight(-2) - 1) - marginAdj, 0x14,
					-2);
		if (leftText != null)
			drawText(leftText, screenWidth - textWidth(-2, leftText) - marginRaw,
					screenHeight - (textHeight(-2) - 1) - marginAdj, 0x14, -2);
		setViewport(oCX, oCY, oCW, oCH);
	}

	// =========================================================================
	// RECORD STORE
	// =========================================================================

	// RMS binary record helpers - write

	public final void writeByte(int value) {
		buffer[bufferPos++] = (byte) value;
	}

	public final void writeShort(int value) {
		writeByte(value & 0xFF);
		// Little-endian, keeping only the low 16 bits.
		writeByte(value >> 8);
	}

	public final void writeBool(boolean value) {
		writeByte(value ? 1 : 0);
	}

	// RMS binary record helpers - read

	public final int readUnsignedByte() {
		byte value = buffer[bufferPos++];
		// Maps -128..-1 to 128..255.
		return value >= 0 ? value : 256 + value;
	}

	public final int readRecordShort() {
		int lb = readUnsignedByte();
		int hb = readUnsignedByte();
		return lb | (hb << 8);
	}

	public final boolean readBool() {
		// Only the value 1 reads as true.
		return readUnsignedByte() == 1;
	}

	private final int firstRecordId(RecordStore record) {
		RecordEnumeration re = null;
		try {
			re = record.enumerateRecords(null, null, false);
			return re.nextRecordId();
		} catch (RecordStoreException rse) {
		} finally {
			re.destroy();
		}
		return -1;
	}

	public final boolean loadRecordStore(String name) {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore(name, false);
			// Only the first record is used. A missing store, or one without records, returns
			// false.
			buffer = rs.getRecord(firstRecordId(rs));
			rs.closeRecordStore();
			bufferPos = 0;
			return true;
		} catch (RecordStoreException rse) {
			try {
				if (rs != null) rs.closeRecordStore();
			} catch (RecordStoreException e) {
			}
		}
		return false;
	}

	// Discard a buffer loaded by loadRecordStore() without saving.
	 public final void clearBuffer() {
		buffer = null;
		bufferPos = 0;
	}

	public final void createWriteBuffer() {
		// Records hold at most 2048 bytes; writing past that throws
		// ArrayIndexOutOfBoundsException.
		buffer = new byte[2048];
		bufferPos = 0;
	}

	public final void saveRecordStore(String name) {
		try {
			RecordStore rs = RecordStore.openRecordStore(name, true);
			// Keeps the store at a single record: added on first save, overwritten afterwards.
			if (rs.getNumRecords() == 0)
				rs.addRecord(buffer, 0, bufferPos);
			else
				rs.setRecord(firstRecordId(rs), buffer, 0, bufferPos);
			rs.closeRecordStore();
		} catch (RecordStoreException ex) {
		}
		// The buffer is discarded even when saving fails.
		buffer = null;
		bufferPos = 0;
	}

	// =========================================================================
	// RENDER HELPERS
	// =========================================================================

	// Draw text at explicit coordinates; setCX/CY=true centers on that axis.
	 public final void drawTextAligned(String text, int fontId, boolean setCX, int cx, boolean setCY, int cy) {
		if (setCX) {
			int w = textWidth(fontId, text);
			// cx 0 centers in the clip; any other cx is the text's center. With clipX 0, clipRight
			// 176 and w 40, cx becomes 68.
			if (cx == 0)
				cx = clipX + (clipRight - clipX - w) / 2;
			else
				cx -= w / 2;
		}
		if (setCY) {
			int h = textHeight(fontId);
			if (cy == 0)
				cy = clipY + (clipBottom - clipY - h) / 2;
			else
				cy -= h / 2;
		}
		drawChars(text.toCharArray(), cx, cy, 0x14, fontId);
	}

	// Draw sprite at viewport-clip-relative coords; setCX/CY=true centers on clip region.
	public final void drawSpriteAligned(Sprite sprite, int frame, int align, boolean setCX, int cx, boolean setCY,
			int cy) {
		if (setCX) {
			// cx 0 centers the frame in the clip; otherwise cx is the frame's center.
			if (cx == 0)
				cx = clipX + (clipRight - clipX - sprite.frameWidth) / 2;
			else
				cx -= sprite.frameWidth / 2;
		}
		if (setCY) {
			if (cy == 0)
				cy = clipY + (clipBottom - clipY - sprite.frameHeight) / 2;
			else
				cy -= sprite.frameHeight / 2;
		}
		sprite.draw(cx, cy, frame, align);
	}

	// Split a StringBuffer into lines at '\n', replacing each '%' with the next
	// entry of args (when args is given).
	public final String[] formatText(StringBuffer textStr, String[] args) {
		int lineCount = 0;
		for (int i = 0; i < textStr.length(); i++)
			if (textStr.charAt(i) == '\n')
				lineCount++;
		// Lines are the newline count plus one, so the result always has at least one entry.
		lineCount++;

		String[] result = new String[lineCount];
		StringBuffer line = new StringBuffer();
		int li = 0;
		int ai = 0;

		for (int i = 0; i < textStr.length(); i++) {
			// With args present, each '%' is replaced in order and dropped once args run out. With
			// null args, '%' stays literal.
			if (args != null && textStr.charAt(i) == '%') {
				if (ai < args.length) {
					line.append(args[ai++]);
				}
			} else if (textStr.charAt(i) == '\n') {
				result[li++] = line.toString();
				line = new StringBuffer();
			} else {
				line.append(textStr.charAt(i));
			}
		}
		result[li] = line.toString();
		return result;
	}

}
