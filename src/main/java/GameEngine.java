/*
 * Abstract full-screen canvas that runs a game on one background thread and supplies the services
 * its screens share: record-store saving, a string table, bitmap or system-font text, a bit-packed
 * map decoder and per-frame key state. The constructor starts the thread and waits until run()
 * moves the state off 0. run() then waits for showNotify before entering its loop, which applies
 * queued pause and resume requests, times the frame, calls updateFrame, and drives paint() through
 * a flag handshake. paint() centres drawFrame output inside a 320-wide logical area, optionally
 * through an offscreen image. Key callbacks on the UI thread write into one buffer that updateKeys
 * swaps in once per frame, and state 4 ends everything.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class GameEngine extends GameCanvas
  implements Runnable
{
  public boolean sizeUnsupported;
  public WrappedText sizeMessage;
  private static long lastFrameTime;
  private static Painter drawHelper;
  public static GameEngine current;
  private static Thread gameThread;
  /**
   * Lifecycle shared with the UI thread: 0 while constructing, 1 waiting to be shown, 2 shown, 3
   * loop running, 4 shut down for good.
   */
  private static volatile byte state;
  private long lastUpdateTime;
  protected MIDlet midlet;
  SoundPlayer soundPlayer;
  private boolean audioInitialized;
  boolean audioEnabled;
  /**
   * Raw UTF-8-style bytes and 16-bit start offsets, kept only while loadStringTable builds the
   * decoded table.
   */
  private byte[] stringData;
  private char[] stringOffsets;
  private String[] stringTable;
  private byte[] fontSpec;
  private Layer[] glyphs;
  private char[] charBuffer;
  private Font font;
  private DataInputStream bitStream;
  private int bitBuffer;
  private int bitsLeft;
  /**
   * Platform key codes for logical keys 1 to 63, matched with either sign; slot 0 is never used.
   */
  public static final int[] keyCodes = new int[64];
  public static final int[] altKeyCodes = new int[64];
  /**
   * Per logical key: bits 0x3F count presses up to 63, 0x40 means held, 0x80 marks a release;
   * keyStatePrev collects events until updateKeys swaps the buffers.
   */
  private byte[] keyState;
  private byte[] keyStatePrev;
  private boolean keyChanged;
  private boolean keyChangedPrev;
  private static int[] ignoredKeys;
  private int frameTime;
  private int targetFrameTime;
  private int maxFrameTime;
  private boolean resetTiming;
  private int viewWidth;
  private int viewHeight;
  private int offsetX;
  private int offsetY;
  /**
   * Pause (1) or resume (2) request waiting for the game thread, or -1 for none.
   */
  private volatile int pendingState;
  private volatile boolean fullRedraw;
  private volatile boolean repaintRequested;
  private Image offscreenImage;
  private Graphics offscreenGraphics;
  /**
   * Set by run() before repaint and cleared by paint() once a frame is drawn, so paints outside
   * the loop draw nothing.
   */
  private volatile boolean painting;
  private volatile long stateChangeTime;
  /**
   * Last pause/resume event delivered to onStateChange, so a pause is reported only once per run
   * of requests.
   */
  private int stateIndex;
  /**
   * Logical height before canvasVariance is added; the logical width is fixed at 320.
   */
  private static int baseHeight = 240;
  public static boolean hashPressed;
  public static boolean cheatsEnabled;
  public static boolean playCounted;
  public static boolean demoEnabled;
  private static boolean ignoreNotify;
  public static boolean debugFlag;
  private static boolean releaseAllKeys;
  public static boolean soundFlag;
  private static boolean useDoubleBuffer;
  public static String demoUrl;
  public static String demoText;
  public static String upsellUrl;
  public static int wapType;
  private static int idleThreshold;
  public static int softkeyXOffset;
  private static int canvasVariance;
  private static int soundVolume;
  public static int demoPlayLimit;
  public static int demoPlaysUsed;
  public static long demoTimeLimit;
  public static long demoTimeUsed;
  public static int demoGameLimit;
  public static long demoLastTime;
  public static int leftSoftKeyCode;
  public static int rightSoftKeyCode;
  private static int buttonSize = 20;
  public static boolean unusedFlagB;
  public static boolean unusedFlagC;
  public static boolean unusedFlagD;
  public static boolean unusedFlagE;
  public static boolean unusedFlagF;
  public static boolean unusedFlagG;
  public static boolean unusedFlagH;
  public static boolean softKeysReversed;
  public static boolean softKeysSwapped;

  static {
    KeyBinder.init();
  }

  public abstract void drawFrame(Graphics paramGraphics);

  public abstract void updateFrame();

  public final MIDlet getMidlet()
  {
    return this.midlet;
  }

  /**
   * Waits of 50 ms or more yield first; an interruption just ends the wait early.
   */
  private static void sleep(long msecs) {
    if (msecs >= 50L)
      Thread.yield();
    try
    {
      Thread.sleep(msecs);
    }
    catch (InterruptedException e)
    {
    } 
  }

  /**
   * The store is named after the decimal id, and its records are joined in id order 1 to n,
   * matching how saveRecord writes them. Any failure gives null, and the store is closed either
   * way.
   */
  public static byte[] loadRecord(int recordId) { RecordStore rs = null;
    byte[] b;
    try { rs = RecordStore.openRecordStore(String.valueOf(recordId), false);

      int count = rs.getNumRecords();
      int size = 0;
      for (int i = 1; i <= count; i++) size += rs.getRecordSize(i);
      b = new byte[size];
      int offset = 0;
      for (int i = 1; i <= count; i++) offset += rs.getRecord(i, b, offset);
    }
    catch (Throwable t) {
      b = null;
    }

    if (rs != null) try { rs.closeRecordStore(); }
      catch (Throwable t) {  }

    return b; }

  /**
   * The old store is deleted first so record ids restart at 1; null data only deletes and returns
   * true. Data is split into 786432-byte records, so 1,000,000 bytes becomes two records of 786432
   * and 213568, and an empty array leaves an empty store. Any failure returns false.
   */
  public static boolean saveRecord(int recordId, byte[] data) {
    String name = String.valueOf(recordId);
    RecordStore rs = null;
    boolean result = true;
    try {
      String[] stores = RecordStore.listRecordStores();
      if (stores != null)
        for (int i = 0; i < stores.length; i++)
          if (name.equals(stores[i])) {
            RecordStore.deleteRecordStore(name);
            break;
          }
      if (data != null) {
        rs = RecordStore.openRecordStore(name, true);
        int chunkSize = 786432;
        int count = (data.length + chunkSize - 1) / chunkSize;
        int offset = 0;
        for (int i = 1; i <= count; i++) {
          int len = data.length - offset;
          if (len > chunkSize) len = chunkSize;
          rs.addRecord(data, offset, len);
          offset += len;
        }
      }
    }
    catch (Throwable t) {
      result = false;
    }

    if (rs != null) try { rs.closeRecordStore(); }
      catch (Throwable t) {  }

    return result;
  }

  /**
   * Only the first call switches audio on; later calls leave audioEnabled as it is.
   */
  final synchronized void initAudio()
  {
    if (!this.audioInitialized) {
      this.audioInitialized = true;
      this.audioEnabled = true;
    }
  }

  /**
   * Once a table is loaded this is a plain lookup. Otherwise the byte span between two offsets is
   * decoded: leading ASCII is copied directly, then 0xC/0xD lead bytes take two bytes and 0xE lead
   * bytes take three. For example, C3 A9 gives (3 << 6) | 0x29 = 0xE9. Any exception returns null.
   */
  public final String readString(int index)
  {
    if (this.stringTable != null) {
      return this.stringTable[index];
    }

    int offset = this.stringOffsets[index];
    int bytes = this.stringOffsets[(index + 1)] - offset;

    // When the first offset is nonzero, the last two bytes of each span are left out.
    if (this.stringOffsets[0] != 0)
    {
      bytes -= 2;
    }

    String s = null;
    try {
      char[] chars = new char[bytes];
      int i = 0; int j = 0;
      byte[] data = this.stringData;
      while (i < bytes) {
        int a = data[(offset + i)] & 0xFF;
        if (a > 127)
          break;
        i++; chars[(j++)] = (char)a;
      }
      while (i < bytes) {
        int a = data[(offset + i)] & 0xFF;
        switch (a >> 4) {
        case 12:
        case 13: {
          i += 2;
          int b = data[(offset + i - 1)];
          chars[(j++)] = (char)((a & 0x1F) << 6 | b & 0x3F);

          break;
        }
        case 14: {
          i += 3;
          int b = data[(offset + i - 2)];
          int c = data[(offset + i - 1)];
          chars[(j++)] = (char)((a & 0xF) << 12 | (b & 0x3F) << 6 | c & 0x3F);

          break;
        }
        case 0:
        case 1:
        case 2:
        case 3:
        case 4:
        case 5:
        case 6:
        case 7:
          i++; chars[(j++)] = (char)a;
        }
      }
      s = new String(chars, 0, j);
    }
    catch (Exception e) {
    }
    return s;
  }

  /**
   * The resource holds a short count, then a short length and that many bytes per string. The data
   * buffer is the resource size less the 2 * (count + 1) bytes of shorts. Every string is then
   * decoded once into stringTable and the raw buffers are dropped. An index of -1 only clears the
   * table. If reading fails partway, whatever was read is still decoded.
   */
  public final void loadStringTable(int index) {
    this.stringTable = null;
    this.stringData = null;
    this.stringOffsets = null;
    if (index == -1) return;
    try {
      DataInputStream dis = ResourceLoader.getStream(index);
      this.stringOffsets = new char[dis.readShort() + 1];
      this.stringData = new byte[ResourceLoader.sizes[(index & 0x3FF)] - (this.stringOffsets.length << 1)];
      char offset = 0;
      int i = 0;
      for (; i < this.stringOffsets.length - 1; i++) {
        this.stringOffsets[i] = offset;
        int bytes = dis.readShort();
        if (bytes > 0) dis.readFully(this.stringData, offset, bytes);
        offset += bytes;
      }
      this.stringOffsets[i] = offset;
    } catch (Exception e) {
    }
    this.stringTable = null;
    if (this.stringData != null) {
      String[] stringTable = new String[this.stringOffsets.length - 1];
      for (int i = 0; i < stringTable.length; i++)
        stringTable[i] = readString(i);
      this.stringTable = stringTable;
      this.stringData = null;
      this.stringOffsets = null;
    }
  }

  /**
   * The helper is created on first use and reused afterwards.
   */
  public static void fillTranslucent(Graphics g, int x, int y, int width, int height, int alpha)
  {
    if (drawHelper == null) drawHelper = new RendererProxy();
    drawHelper.paint(g, x, y, width, height, alpha);
  }

  /**
   * Resets the translation to zero and adds it to x and y, so drawRGB gets the same screen pixels.
   * The translation is restored afterwards.
   */
  public static void drawRgbBlock(Graphics g, int[] data, int offset, int stride, int x, int y, int width, int height, boolean alpha)
  {
    int tx = g.getTranslateX();
    int ty = g.getTranslateY();
    if ((tx != 0) || (ty != 0)) {
      g.translate(-tx, -ty);
      x += tx;
      y += ty;
    }
    g.drawRGB(data, offset, stride, x, y, width, height, alpha);
    if ((tx != 0) || (ty != 0))
      g.translate(tx, ty);
  }

  /**
   * The bitmap font is a glyph array sorted by character code. Entry 0's frameH is the line
   * height, entry 1's the baseline and entry 2's the width of a missing character. A frameH of 255
   * on entry 3 marks a raw array: it is reset to 0 so the conversion runs once per array.
   */
  public final void setFont(Layer[] glyphs)
  {
    this.glyphs = glyphs;
    if ((glyphs != null) && (glyphs[3].frameH == 255)) {
      glyphs[3].frameH = 0;
      int offset = 0;
      for (int i = 0; i < glyphs.length; i++) {
        Layer glyph = glyphs[i];
        // Codes are stored as deltas (offsetX high byte, offsetY low byte) and summed into frameX,
        // which findGlyph searches. For example, deltas 32 then 1 give codes 32 and 33. The real
        // offsets are moved in from frameX/frameY.
        offset += (glyph.offsetX << 8) + (glyph.offsetY & 0xFF);
        glyph.offsetX = glyph.frameX;
        glyph.offsetY = glyph.frameY;
        glyph.frameX = (short)offset;
      }
    }
  }

  /**
   * Drops any bitmap font and builds a system font from fontSpec[0]. Bits 0x60 are the face, 0x07
   * the style and 0x18 the size, so the default 8 gives the system face, plain style and small
   * size. If that returns null, the other faces among 0, 32 and 64 are tried.
   */
  public final void selectFont(int size)
  {
    this.glyphs = null;
    if (this.fontSpec == null) this.fontSpec = new byte[] { 8, 0, 16, 9, 1, 17 };
    int style = this.fontSpec[0];
    this.font = Font.getFont(style & 0x60, style & 0x7, style & 0x18);
    if (this.font == null) {
      int largestSize = style & 0x60;
      for (int sz = 0; sz <= 64; sz += 32)
        if (sz != largestSize) {
          this.font = Font.getFont(sz, style & 0x7, style & 0x18);
          if (this.font != null)
            break;
        }
    }
  }

  private void ensureCharBuffer(int size) {
    if ((this.charBuffer == null) || (this.charBuffer.length < size))
      this.charBuffer = new char[size];
  }

  public final int stringWidth(String s)
  {
    int n = s.length();
    ensureCharBuffer(n);
    for (int i = 0; i < n; i++) this.charBuffer[i] = s.charAt(i);
    int w = measureChars(this.charBuffer, 0, n);
    return w;
  }

  public final int charWidth(char ch) {
    ensureCharBuffer(1);
    this.charBuffer[0] = ch;
    int w = measureChars(this.charBuffer, 0, 1);
    return w;
  }

  /**
   * Bitmap glyphs are summed one by one, with unknown characters taking entry 2's width; otherwise
   * the system font measures them.
   */
  private int measureChars(char[] ch, int offset, int n) {
    if (this.glyphs != null) {
      int n2 = offset + n; int width = 0;
      while (offset < n2) {
        Layer glyph = findGlyph(ch[offset]);
        width += (glyph == null ? this.glyphs[2].frameH : glyph.frameW);
        offset++;
      }
      return width;
    }
    if (n == 0) return 0;
    return this.font.charsWidth(ch, offset, n);
  }

  /**
   * Binary search on the code held in frameX, so setFont must already have sorted and converted
   * the array.
   */
  private Layer findGlyph(char ch) {
    int low = 0; int high = this.glyphs.length - 1;
    while (low <= high) {
      int mid = low + high >> 1;
      char c = (char)this.glyphs[mid].frameX;
      if (c < ch) low = mid + 1; else
        if (c > ch) high = mid - 1; else
          return this.glyphs[mid];
    }
    return null;
  }

  public final int getFontHeight() {
    if (this.glyphs != null) {
      return this.glyphs[0].frameH;
    }
    return this.font.getHeight();
  }

  public final void drawString(Graphics g, String s, int x, int y, int anchor)
  {
    drawStringAligned(g, s, 0, s.length(), x, y, anchor);
  }

  /**
   * Text is copied into the shared charBuffer and then aligned by hand. BASELINE (0x40) lifts y by
   * the baseline and BOTTOM (0x20) by the height. RIGHT (0x08) shifts x by the full width and
   * HCENTER (0x01) by half, since the shift is width >> (anchor & 1); 50 px centred moves x back
   * 25. The text is then drawn TOP|LEFT.
   */
  public final void drawStringAligned(Graphics g, String s, int offset, int n, int x, int y, int anchor)
  {
    ensureCharBuffer(n);
    for (int i = 0; i < n; i++) this.charBuffer[i] = s.charAt(offset + i);
    char[] ch = this.charBuffer; offset = 0;

    if ((anchor & 0x40) != 0) y -= (this.glyphs != null ? this.glyphs[1].frameH : this.font.getBaselinePosition());
    else if ((anchor & 0x20) != 0) y -= getFontHeight();
    if ((anchor & 0x9) != 0) x -= (measureChars(ch, 0, n) >> (anchor & 0x1));
    Graphics go;
    if (this.glyphs != null) {
      while (offset < n) {
        Layer glyph = findGlyph(ch[offset]);
        if (glyph != null) {
          glyph.paint(g, x, y, 0);
          x += glyph.frameW;
        } else {
          x += this.glyphs[2].frameH;
        }
        offset++;
      }
    }
    else if (n != 0) {
      go = g;
      if (go.getFont() != this.font) go.setFont(this.font);
      go.drawChars(ch, 0, n, x, y, 20);
    }
  }

  /**
   * The anchor is fixed at TOP|LEFT, so the anchor offsets are zero. The source rectangle is
   * trimmed to the current clip before drawRegion: with clip x 0, dst_x -5 and width 20, it draws
   * 15 px from src_x + 5 at x 0. Nothing is drawn if the trimmed region is empty.
   */
  public static void drawImageRegion(Image image, int src_x, int src_y, int width, int height, Graphics g, int dst_x, int dst_y)
  {
    int anchor = 20;
    dst_x += ((anchor & 0x8) != 0 ? -width : (anchor & 0x1) != 0 ? -width / 2 : 0);
    dst_y += ((anchor & 0x20) != 0 ? -height : (anchor & 0x2) != 0 ? -height / 2 : 0);
    int dx; int dy;
    int x = g.getClipX(); int y = g.getClipY(); int cw = g.getClipWidth(); int ch = g.getClipHeight();
    if ((dx = x - dst_x) > 0) {
      width -= dx;
      src_x += dx;
      dst_x += dx;
    }
    if ((dx = dst_x + width - (x + cw)) > 0) width -= dx;
    if ((dy = y - dst_y) > 0) {
      height -= dy;
      src_y += dy;
      dst_y += dy;
    }
    if ((dy = dst_y + height - (y + ch)) > 0) height -= dy;
    if ((width <= 0) || (height <= 0)) return;
    g.drawRegion(image, src_x, src_y, width, height, 0, dst_x, dst_y, 20);
  }

  /**
   * Reads a bit-packed map and reports it through the hooks in this order: onTileset, onTile for
   * each id, onMapSize, onMapCell row by row, then onObject per object. The top bit of the first
   * byte selects a layout with 6 extra padding bits at fixed places. Each of the three sections is
   * present only if its flag bit is set.
   */
  public final void decodeMap(int index) {
    this.bitStream = ResourceLoader.getStream(index);
    this.bitBuffer = 0; this.bitsLeft = 0;
    boolean narrowFormat = (readBits(8) << 24) < 0;
    if (readBit()) {
      readBits(10);
      if (narrowFormat) readBits(6);
    }
    if (readBit()) {
      readBits(8);
      int tileCount = readBits(12);
      // 17-bit field sign-extended by shifting left then right 15.
      int imageId = readBits(17) << 15 >> 15;
      int tileWidth = readBits(10);
      int tileHeight = readBits(10);
      int tag = readBit() ? readBits(10) : -1;

      // Entry 0 stays 0 for empty cells. Stored values v become (v-1) / tileCount in bits 12 and
      // up, with (v-1) % tileCount + 1 below, so tileCount 16 and v 20 give 0x1004.
      char[] idMap = new char[readBits(12) + 1];
      onTileset(tileCount, imageId, tileWidth, tileHeight);
      int idBits = readBits(4);
      for (int i = 0; i < idMap.length - 1; i++) {
        int val = readBits(idBits) - 1;
        idMap[(i + 1)] = (char)(val / tileCount << 12 | val % tileCount + 1);
      }
      for (int i = 0; i < idMap.length - 1; i++)
        onTile(tag, idMap[(i + 1)]);
      if (narrowFormat) readBits(6);

      int mapWidth = readBits(12); int mapHeight = readBits(12);
      onMapSize(mapWidth, mapHeight);
      int indexBits = 0;
      // Cell indexes use the bit length of the highest id: 4 ids need 3 bits.
      for (int i = idMap.length - 1; i > 0; i >>= 1) indexBits++;
      for (int py = 0; py < mapHeight; py++)
        for (int px = 0; px < mapWidth; px++)
          onMapCell(px, py, idMap[readBits(indexBits)]);
    }
    if (readBit()) {
      int stride = readBits(16); int ox = readBits(10); int oy = readBits(10);
      int lineCount = readBits(10); int delBits = readBits(5);
      for (int line = 0; line < lineCount; line++) {
        int c = readBits(10); int del = 0;
        int[] pos = new int[readBits(12)];
        // Positions are delta-coded, and each is split by stride into a cell: with stride 100, 205
        // is x = ox + 5, y = oy + 2.
        for (int i = 0; i < pos.length; i++) pos[i] = (del += readBits(delBits));
        for (int i = 0; i < pos.length; i++) onObject(c, ox + pos[i] % stride, oy + pos[i] / stride);
        if (narrowFormat) readBits(6);
      }
    }
    this.bitStream = null;
  }

  /**
   * Reads n bits most-significant first, refilling a byte at a time, so 12 bits with 3 left take
   * those 3, 8 more, then 1. At end of stream read() returns -1, so the remaining bits read as
   * ones.
   */
  public final int readBits(int n) {
    int value = 0;
    while (n > 0) {
      if (this.bitsLeft == 0) {
        try {
          this.bitBuffer = this.bitStream.read();
        }
        catch (Exception e) {
        }
        this.bitsLeft = 8;
      }
      int m = Math.min(n, this.bitsLeft);
      value |= (this.bitBuffer >> (this.bitsLeft -= m) & (1 << m) - 1) << (n -= m);
    }
    return value;
  }

  public final boolean readBit()
  {
    return readBits(1) == 1;
  }

  public void onTileset(int tileCount, int imageId, int tileWidth, int tileHeight)
  {
  }

  public void onTile(int tag, int id)
  {
  }

  public void onMapSize(int mapWidth, int mapHeight)
  {
  }

  public void onMapCell(int x, int y, int id)
  {
  }

  public void onObject(int id, int x, int y)
  {
  }

  /**
   * Ignored codes do not set the any-key flag on their own, though mapped keys still do. Each code
   * is stored once.
   */
  public static void ignoreKey(int keyCode)
  {
    if (ignoredKeys == null) ignoredKeys = new int[0];
    boolean found = false;
    for (int i = 0; i < ignoredKeys.length; i++)
      if (ignoredKeys[i] == keyCode) {
        found = true;
        break;
      }
    if (!found) {
      int[] keys = new int[ignoredKeys.length + 1];
      System.arraycopy(ignoredKeys, 0, keys, 0, ignoredKeys.length);
      keys[ignoredKeys.length] = keyCode;
      ignoredKeys = keys;
    }
  }

  /**
   * Call once per frame. The swap makes this frame's events current. The new collecting buffer
   * keeps only the held bits, and any key pressed this frame counts as held. A key pressed and
   * released within one frame is therefore held for just this frame.
   */
  public final void updateKeys() {
    byte[] tmp = this.keyState;
    this.keyState = this.keyStatePrev;
    this.keyStatePrev = tmp;

    for (int i = 0; i < 64; ++i) {
      this.keyStatePrev[i] = (byte)(this.keyState[i] & 0x40);
      if ((this.keyState[i] & 0x3F) != 0) this.keyState[i] = (byte)(this.keyState[i] | 0x40);
    }
    this.keyChangedPrev = this.keyChanged;
    this.keyChanged = false;
  }

  /**
   * Keys that were held get a release mark so the next swap shows them as released. Every count is
   * dropped.
   */
  private void clearKeyStates() {
    for (int keyIndex = 1; keyIndex < 64; keyIndex++) {
      if ((this.keyState[keyIndex] & 0x40) != 0)
        this.keyStatePrev[keyIndex] = -128;
      else this.keyStatePrev[keyIndex] = 0;
      this.keyState[keyIndex] = 0;
    }

    this.keyChanged = false;
    this.keyChangedPrev = false;
  }

  public final boolean wasPressed(byte key) {
    return checkKeyBit(key, (byte)63);
  }

  public final boolean isKeyHeld(byte key) {
    return checkKeyBit(key, (byte)64);
  }

  /**
   * Reports any unignored or mapped key press during the frame before the last updateKeys.
   */
  public final boolean anyKeyPressed() {
    return this.keyChangedPrev;
  }

  /**
   * Keys outside 1 to 63, negative ones included, always read as not set.
   */
  private boolean checkKeyBit(byte key, byte bit) {
    int index = key;
    if ((key == 0) || (index >= 64) || (index < 0)) { index = -1; } else {
      if (key < 0) index = 63 - key;  }
    int keyValue = 0;
    if (index >= 0) keyValue = this.keyState[index];
    if ((keyValue & bit) != 0) return true;
    return false;
  }

  /**
   * Code -50 is dropped, and so is every key while the size is unsupported, except on screen 127.
   * The key in slot 39 also requests a pause.
   */
  protected void keyPressed(int keyCode)
  {
    if (keyCode == -50) return;

    if ((this.sizeUnsupported) && (GameScreen.screenId != 127)) {
      return;
    }
    if (keyCode == keyCodes[39]) setState(1);

    updateKey(keyCode, true);
    super.keyPressed(keyCode);
    if (GameEngine.cheatsEnabled) {
      switch (keyCode) { case 35:
        hashPressed = true; }
    }
  }

  /**
   * With the release-all option on, any release clears every key, so a lost release event cannot
   * leave a key stuck.
   */
  protected void keyReleased(int keyCode)
  {
    if (keyCode == -50) return;

    if (this.sizeUnsupported) {
      return;
    }

    updateKey(keyCode, false);
    super.keyReleased(keyCode);
    if (GameEngine.releaseAllKeys) clearKeyStates();
  }

  public void keyRepeated(int keyCode)
  {
    if (this.sizeUnsupported) {
      return;
    }
    super.keyRepeated(keyCode);
  }

  /**
   * Runs on the UI thread and writes only into keyStatePrev. A press raises the count, saturating
   * at 63, and sets held. A release is recorded only if the key is held; it keeps the count and
   * replaces held with 0x80.
   */
  private void updateKey(int code, boolean pressed) {
    if (code != 0)
    {
      if (pressed) {
        boolean ignore = false;
        if (ignoredKeys != null) {
          for (int i = ignoredKeys.length - 1; i >= 0; --i)
            if (code == ignoredKeys[i]) { ignore = true; break; }
        }
        if (ignore != true) this.keyChanged = true;
      }
      for (int i = 1; i < 64; i++) {
        if ((keyCodes[i] == code) || (keyCodes[i] == -code) || (altKeyCodes[i] == code) || (altKeyCodes[i] == -code)) {
          if (pressed) this.keyChanged = true;

          int value = this.keyStatePrev[i] & 0x3F;
          if (pressed) {
            if (value < 63) value++;
            this.keyStatePrev[i] = (byte)(value | 0x40);
          } else if ((this.keyStatePrev[i] & 0x40) != 0) {
            this.keyStatePrev[i] = (byte)(0xFFFFFF80 | value);
          }
        }
      }
    }
  }

  public final void setMaxFrameTime(int time) {
    this.maxFrameTime = time;
  }

  /**
   * Sets the per-frame target that run() pads frames up to, in ms.
   */
  public final void setFrameRate(int fps) {
    this.targetFrameTime = 30;
  }

  public final int getFrameTime() {
    return this.frameTime;
  }

  /**
   * With an unsupported size, a black screen shows string 319, wrapped once and cached. On screen
   * 127 drawFrame gets the raw Graphics. Otherwise drawing happens only during run()'s handshake,
   * into the offscreen image if enabled. Output is centred in a 320 x (baseHeight + variance)
   * area, and borders are blacked out only on a full redraw.
   */
  public final void paint(Graphics g) {
    if ((this.sizeUnsupported) && (GameScreen.screenId != 127)) {
      g.setColor(0);
      g.fillRect(0, 0, getWidth(), getHeight());
      if (this.sizeMessage == null) {
        this.sizeMessage = new WrappedText();
        setFont(GameScreen.defaultFont);
        this.sizeMessage.wrap(readString(319), getWidth() - 10, GameScreen.normalizeIndex((byte)0));
      }
      this.sizeMessage.paint(g, 10, getHeight() >> 1, 17);
      return;
    }
    if (GameScreen.screenId == 127) {
      drawFrame(g);
      return;
    }
    if ((!isShown()) || (g == null)) {
      this.repaintRequested = true;
      return;
    }
    if (!this.painting) {
      return;
    }

    int maxHeight = baseHeight + canvasVariance;
    Graphics og = g;
    if (useDoubleBuffer) g = this.offscreenGraphics;
    g.translate(-g.getTranslateX(), -g.getTranslateY());
    g.setClip(0, 0, 320, maxHeight);

    g.setFont(Font.getDefaultFont());
    g.setColor(0);
    g.setStrokeStyle(0);

    boolean letterbox = (320 != this.viewWidth) || (maxHeight != this.viewHeight);
    if (letterbox) {
      if (this.fullRedraw) {
        // Border sizes round up: with height 240 and view 200, offsetY is 20 and border is 41 >>>
        // 1 = 20, so rows 0-20 and 220-240 are filled.
        int border = (maxHeight - this.viewHeight + 1) >>> 1;
        g.setColor(-16777216);
        if (border > 0) {
          if (this.offsetY > 0) g.fillRect(0, 0, 320, this.offsetY);
          g.fillRect(0, maxHeight - border, 320, border);
        }
        border = (320 - this.viewWidth + 1) >>> 1;
        if (border > 0) {
          if (this.offsetX > 0) g.fillRect(0, this.offsetY, this.offsetX, this.viewHeight);
          g.fillRect(320 - border, this.offsetY, border, this.viewHeight);
        }
      }
      g.translate(this.offsetX, this.offsetY);
    }
    g.setClip(0, 0, this.viewWidth, this.viewHeight);
    int tx = g.getTranslateX(); int ty = g.getTranslateY();
    drawFrame(g);
    // Undoes any translation drawFrame left behind, so the letterbox and buffer steps see known
    // coordinates.
    g.translate(tx - g.getTranslateX(), ty - g.getTranslateY());
    if (letterbox) {
      g.translate(-this.offsetX, -this.offsetY);
      g.setClip(0, 0, 320, maxHeight);
    }

    if (useDoubleBuffer) {
      og.setClip(0, 0, 320, maxHeight);
      og.drawImage(this.offscreenImage, 0, 0, 20);
    }
    this.painting = false;
  }

  /**
   * Non-positive sizes mean the full logical area. Offsets centre the view, and 1 is added before
   * halving a negative gap so it rounds toward zero: width 323 gives -3, then -2, then -1, while
   * width 301 gives 9.
   */
  public final void applySize(int w, int h)
  {
    this.repaintRequested = true;

    int maxHeight = baseHeight + canvasVariance;
    if (w <= 0) w = 320;
    if (h <= 0) h = maxHeight;
    this.viewWidth = w;
    this.viewHeight = h;
    this.offsetX = (320 - w);
    this.offsetY = (maxHeight - h);
    if (this.offsetX < 0) this.offsetX += 1;
    if (this.offsetY < 0) this.offsetY += 1;
    this.offsetX >>= 1;
    this.offsetY >>= 1;
  }

  /**
   * Only in a letterboxed layout, the rectangle is trimmed to the view's bounds in view
   * coordinates.
   */
  public final void setClipRect(Graphics g, int x, int y, int width, int height) {
    if ((this.offsetX | this.offsetY) != 0) {
      if (x < 0) { width += x; x = 0; }
      int dx;
      if ((dx = x + width - this.viewWidth) > 0) width -= dx;
      if (y < 0) { height += y; y = 0; }
      int dy;
      if ((dy = y + height - this.viewHeight) > 0) height -= dy;
    }
    g.setClip(x, y, width, height);
  }

  public final int getCanvasWidth() {
    return this.viewWidth;
  }

  public final int getCanvasHeight() {
    return this.viewHeight;
  }

  public final boolean needsFullRedraw() { return this.fullRedraw; } 
  public final void requestRepaint() {
    this.repaintRequested = true;
  }

  /**
   * Event 3 shuts down once: it sets state 4, stops sound and tells the MIDlet it is destroyed.
   * Events 0, 1 and 2 (start, pause, resume) force a full redraw, restart timing and clear keys.
   * Other events do nothing here.
   */
  public void onStateChange(int event)
  {
    if (event == 3) {
      if (state == 4) return;
      state = 4;
      gameThread = null;
      if (this.soundPlayer != null) this.soundPlayer.stop();
      this.midlet.notifyDestroyed();
    }

    if ((event == 0) || (event == 1) || (event == 2)) {
      this.repaintRequested = true;
      this.resetTiming = true;

      clearKeyStates();
    }
  }

  public final void hideNotify() {
    if (ignoreNotify) return;
    setState(1);
  }

  /**
   * Besides the resume request, this lifts state from 0 or 1 to 2, which lets run() leave its
   * startup wait.
   */
  public final void showNotify() {
    if (ignoreNotify) return;
    setState(2);
    if (state < 2) state = 2;
  }

  /**
   * State 4 ignores everything, and 3 shuts down at once. Pause and resume are only queued, with a
   * timestamp, while the loop runs in state 3, and a pause also stops playback. Any other value
   * goes straight to onStateChange.
   */
  public final void setState(int newState) {
    if (state == 4) return;
    if (newState == 3) { onStateChange(newState); return; }
    if ((newState == 1) || (newState == 2)) {
      if (state == 3) {
        if ((newState == 1) && (this.soundPlayer != null)) this.soundPlayer.stopPlayback();
        this.pendingState = newState;
        this.stateChangeTime = System.currentTimeMillis();
      }
      return;
    }
    onStateChange(newState);
  }

  public final boolean openUrl(String url) {
    return launchUrl(url);
  }

  /**
   * Returns true unless platformRequest throws. When it returns true, the platform needs the
   * MIDlet to exit before it handles the request, so the game shuts down.
   */
  private boolean launchUrl(String url) {
    if (this.soundPlayer != null) this.soundPlayer.stopPlayback();
    try {
      if (this.midlet.platformRequest(url)) setState(3);
    }
    catch (Throwable t) {
      return false;
    }
    return true;
  }

  /**
   * The startup handshake sets 1 to release the constructor, then waits for showNotify before
   * creating the offscreen image and entering state 3.
   */
  public final void run()
  {
    state = 1;
    while (state == 1) sleep(50L);
    if (useDoubleBuffer) {
      this.offscreenImage = Image.createImage(320, baseHeight + canvasVariance);
      this.offscreenGraphics = this.offscreenImage.getGraphics();
    }
    state = 3;
    onStateChange(0);
    while (state != 4) {
      long curTime;
      long idleTime;
      // busy-wait until at least 10 ms have passed since the last frame
      while ((idleTime = (curTime = System.currentTimeMillis()) - lastFrameTime) < 10L) {}
      lastFrameTime = curTime;
      // A gap between iterations longer than the threshold is treated as an interruption and goes
      // through pause and resume.
      if ((idleThreshold > 0) && (idleTime > idleThreshold)) {
        hideNotify();
        showNotify();
      }

      // A pause is delivered once and cleared. A resume first waits while hidden, then until 750
      // ms have passed since the request, polling every 250 ms. It then delivers event 2 followed
      // by 5.
      while (this.pendingState != -1) {
        if (this.stateIndex != 1) {
          onStateChange(1);
          this.stateIndex = 1;
        }
        if (this.pendingState == 1) this.pendingState = -1;
        while ((this.pendingState == 2) && (!isShown())) sleep(50L);
        while ((this.pendingState == 2) && (isShown())) {
          int dt = (int)(System.currentTimeMillis() - this.stateChangeTime);
          if (dt < 750) { sleep(250L); continue; }
          if (this.pendingState == 2) {
            this.pendingState = -1;
            if (this.soundPlayer != null) this.soundPlayer.stopPlayback();
            onStateChange(2);
            this.stateIndex = 2;
            onStateChange(5);
          }
        }
      }

      if (isShown()) {
        long time1 = System.currentTimeMillis();
        if (this.resetTiming) {
          this.resetTiming = false;
          this.frameTime = this.targetFrameTime;
        } else {
          int dt = (int)(time1 - this.lastUpdateTime);
          // Elapsed time is capped at maxFrameTime, and negative clock jumps use the cap too. A
          // faster frame sleeps at least 10 ms and counts as the full target, and time1 moves
          // forward by the padding. With target 30 and 25 ms elapsed, it sleeps 10 and frameTime
          // becomes 30.
          if ((dt > this.maxFrameTime) || (dt < 0)) dt = this.maxFrameTime;
          this.frameTime = dt;
          if (this.frameTime < this.targetFrameTime) {
            int slptime = this.targetFrameTime - this.frameTime;
            if (slptime < 10) slptime = 10;
            int deltaT = this.targetFrameTime - this.frameTime;
            this.frameTime += deltaT;
            time1 += deltaT;
            sleep(slptime);
          }
        }
        this.lastUpdateTime = time1;
        updateFrame();
        if (state == 4) return;
        if (this.soundPlayer != null) this.soundPlayer.run();
        if (state == 4) return;
        if (isShown()) {
          this.fullRedraw = this.repaintRequested;
          this.repaintRequested = false;

          // Repaints until paint() clears the flag. After 250 ms, or if the canvas is hidden, it
          // gives up and asks for a full redraw next frame.
          this.painting = true;
          long startTime = System.currentTimeMillis();
          do {
            repaint();
            serviceRepaints();
            if (!this.painting) break;
            int dt = (int)(System.currentTimeMillis() - startTime);
            if ((dt > 250) || (!isShown())) {
              this.repaintRequested = true;
              break;
            }
            Thread.yield();
            if (!this.painting) break;
            sleep(20L);
          }
          while (this.painting);

          this.painting = false;
        }
      } else {
        // While hidden, the loop polls slowly, and the first visible frame starts from fresh
        // timing.
        sleep(100L);
        this.resetTiming = true;
      }
      Thread.yield();
    }
    if (state == 4) current = null;
  }

  /**
   * Nonzero application properties override canvas variance and the up, down, left, right and fire
   * codes in slots 1, 6, 2, 5 and 8. Integer.parseInt throws on non-numeric values. The
   * constructor starts the game thread and waits for it to reach state 1 before sizing the view.
   */
  public GameEngine(MIDlet m) {
    super(false);
    this.midlet = m;
    String temp;
    int value;
    if (((temp = this.midlet.getAppProperty("Glu-Canvas-Variance")) != null) && ((value = Integer.parseInt(temp)) != 0)) canvasVariance = value;
    if (((temp = this.midlet.getAppProperty("Glu-Up-Key-Code")) != null) && ((value = Integer.parseInt(temp)) != 0)) keyCodes[1] = value;
    if (((temp = this.midlet.getAppProperty("Glu-Down-Key-Code")) != null) && ((value = Integer.parseInt(temp)) != 0)) keyCodes[6] = value;
    if (((temp = this.midlet.getAppProperty("Glu-Left-Key-Code")) != null) && ((value = Integer.parseInt(temp)) != 0)) keyCodes[2] = value;
    if (((temp = this.midlet.getAppProperty("Glu-Right-Key-Code")) != null) && ((value = Integer.parseInt(temp)) != 0)) keyCodes[5] = value;
    if (((temp = this.midlet.getAppProperty("Glu-Fire-Key-Code")) != null) && ((value = Integer.parseInt(temp)) != 0)) keyCodes[8] = value;
    // A negative softkey offset becomes 0; a non-negative volume is passed to KeyBinder.
    if (((temp = this.midlet.getAppProperty("Glu-Softkey-X-Offset")) != null) && ((softkeyXOffset = Integer.parseInt(temp)) < 0)) softkeyXOffset = 0;
    if (((temp = this.midlet.getAppProperty("Glu-Sound-Volume")) != null) && ((soundVolume = Integer.parseInt(temp)) >= 0)) KeyBinder.volume = soundVolume;
    this.font = Font.getFont(0, 0, 0);
    this.keyState = new byte[64];
    this.keyStatePrev = new byte[64];
    this.frameTime = 10;
    this.targetFrameTime = 10;
    this.maxFrameTime = 100;
    this.pendingState = -1;
    this.stateIndex = 2;

    setFullScreenMode(true);
    current = this;
    state = 0;
    gameThread = new Thread(this);
    gameThread.start();
    while (state == 0) sleep(50L);
    applySize(-1, -1);
    temp = this.midlet.getAppProperty("Glu-Use-Double-Buffer");
    useDoubleBuffer = temp == null ? false : temp.equals("true");
    temp = this.midlet.getAppProperty("Glu-Release-All-Keys");
    releaseAllKeys = temp == null ? false : temp.equals("true");
  }

  /**
   * Needs loadStringTable first, because demoText is built from strings 308 to 311. Record 1 holds
   * the plays used as decimal text; without it, the full limit counts as used. With no limit
   * configured, the game limit defaults to 1. A negative idle threshold becomes 1500.
   */
  public final void setupMidlet(MIDlet midlet)
  {
    String temp = null;
    this.midlet = midlet;
    if ((temp = midlet.getAppProperty("Glu-Wap-Type")) != null) wapType = Integer.parseInt(temp);
    demoUrl = midlet.getAppProperty("Glu-Demo-URL");
    upsellUrl = midlet.getAppProperty("Glu-Upsell-URL");
    if ((temp = midlet.getAppProperty("Glu-Idle-Threshold")) != null) idleThreshold = Integer.parseInt(temp);
    if (idleThreshold < 0) idleThreshold = 1500;
    demoText = " ";
    if ((demoPlayLimit = Integer.parseInt((temp = midlet.getAppProperty("Glu-Demo-Play-Limit")) == null ? "0" : temp)) != 0) {
      byte[] limit = loadRecord(1);
      if (limit != null) demoPlaysUsed = Integer.parseInt(new String(limit)); else
        demoPlaysUsed = demoPlayLimit;
      demoText += demoPlaysUsed + readString(311) + "\n";
    }

    if ((demoTimeLimit = Integer.parseInt((temp = midlet.getAppProperty("Glu-Demo-Time-Limit")) == null ? "0" : temp)) != 0L) {
      demoText = demoText + demoTimeLimit + readString(309) + "\n";
    }
    if ((demoGameLimit = Integer.parseInt((temp = midlet.getAppProperty("Glu-Demo-Game-Limit")) == null ? "0" : temp)) != 0) {
      demoText = demoText + demoGameLimit + readString(310) + "\n";
    }

    if ((demoGameLimit == 0) && (demoTimeLimit == 0L) && (demoPlayLimit == 0)) {
      demoGameLimit = 1;
      demoText = demoText + demoGameLimit + readString(310) + "\n";
    }

    demoText += readString(308);

    cheatsEnabled = (temp = midlet.getAppProperty("Glu-Cheats-Enable")) == null ? false : temp.equals("true");
    demoEnabled = (temp = midlet.getAppProperty("Glu-Demo-Enabled")) == null ? false : temp.equals("true");
    ignoreNotify = (temp = midlet.getAppProperty("Glu-Ignore-Notify")) == null ? false : temp.equals("true");
  }

  /**
   * Outlines a white 3 x 3 grid of buttonSize cells in the bottom-left corner, ending at
   * baseHeight, so 20-px cells span y 180 to 240.
   */
  public static void drawKeyGrid(Graphics g)
  {
    g.setColor(16777215);
    g.drawRect(1, baseHeight - 3 * buttonSize, 3 * buttonSize, 3 * buttonSize);
    g.drawLine(1, baseHeight - 1 * buttonSize, 3 * buttonSize, baseHeight - 1 * buttonSize);
    g.drawLine(1, baseHeight - 2 * buttonSize, 3 * buttonSize, baseHeight - 2 * buttonSize);
    g.drawLine(buttonSize, baseHeight - 3 * buttonSize, buttonSize, baseHeight);
    g.drawLine(2 * buttonSize, baseHeight - 3 * buttonSize, 2 * buttonSize, baseHeight);
  }
}
