/**
 * Holds static level tables plus per-record arrays filled from a bit stream. allocateTiles and
 * allocateCells size the arrays. readTileRecord and readCellRecord then each pull one record's
 * fields from GameScreen.instance.readBits, in a fixed order and width, and store them at the
 * given index. Per-level tables have 11 rows indexed by level, and per-mode tables have 4.
 * loadAnimations turns sheet part references into spawnRules, and pickCandidate draws a tile
 * record index for the map builder.
 */
public final class LevelData {
  /**
   * One divisor per mode; the map builder divides a layout's progress cap by the entry for the
   * current mode.
   */
  static final int[] sizeTable = { 1, 1, 2, 3 };
  static final int[] modeNames = { 25, 26, 27, 28 };
  static final int[] levelNames = { 170, 171, 172, 173, 174, 175,
      176, 177, 178, 179,
      180 };
  /**
   * Each row has the same length as the matching row of tutorialTexts, pairing a speaker with each
   * text entry; loreSpeakers and loreTexts pair up the same way.
   */
  static final int[][] tutorialSpeakers = { { 2 }, { 5 }, { 3 }, { 0 }, { 4 }, { 2, 1 }, { 5 }, { 4 }, { 5, 1 }, { 2 } };
  static final int[][] tutorialTexts = { { 75 }, { 78 }, { 80 }, { 83 }, { 85 }, { 87, 88 }, { 90 }, { 92 },
      { 94, 95 }, { 97 } };
  static final int[][] loreSpeakers = { { 7 }, { 10, 9, 8, 6 }, { 6, 10, 9, 7 }, { 7, 6, 10, 9 }, { 10, 10, 8, 9 },
      { 6, 10, 9, 9 },
      { 8, 9, 9, 10 }, { 9, 8, 9, 10 }, { 9, 6, 10, 10 }, { 7, 9, 9, 8 }, { 10, 9, 10, 6 } };
  static final int[][] loreTexts = { { 107 }, { 99, 100, 101, 102 }, { 103, 104, 105, 106 }, { 107, 108, 109, 110 },
      { 111, 112, 113, 114 }, { 115, 116, 117, 118 }, { 119, 120, 121, 122 }, { 123, 124, 125, 126 },
      { 127, 128, 129, 130 }, { 131, 132, 133, 134 }, { 135, 136, 137, 138 } };
  static final int[] frameCounts = { 2, 5, 2, 2, 4, 2, 5, 4, 5, 2 };
  static final int[] frameStarts = { 77, 79, 82, 84, 86, 89, 91, 93, 96, 98 };
  static final int[] layoutIds = { 7259, 7260, 7261, 7262, 7263, 7264, 7267, 7268, 7265, 7269, 7266 };
  public static byte zeroFlag = 0;
  public static byte firstLevel = 1;
  public static byte lastLevel = 10;
  /**
   * One row per mode, each holding a min and max pair per level at offsets level*2 and level*2+1,
   * passed to pickCandidate as the allowed code range.
   */
  static final byte[][] codeRanges = { {
      (byte) 0, (byte) 2, (byte) 0, (byte) 3, (byte) 0, (byte) 4,
      (byte) 0, (byte) 5, (byte) 2, (byte) 5, (byte) 2, (byte) 6,
      (byte) 2, (byte) 7, (byte) 4, (byte) 7, (byte) 4, (byte) 8,
      (byte) 4, (byte) 9, (byte) 6, (byte) 9
  }, {
      (byte) 0, (byte) 2, (byte) 0, (byte) 3, (byte) 0, (byte) 4,
      (byte) 0, (byte) 5, (byte) 2, (byte) 5, (byte) 2, (byte) 6,
      (byte) 2, (byte) 7, (byte) 4, (byte) 7, (byte) 4, (byte) 8,
      (byte) 4, (byte) 9, (byte) 6, (byte) 9
  }, {
      (byte) 0, (byte) 2, (byte) 0, (byte) 3, (byte) 0, (byte) 4,
      (byte) 1, (byte) 5, (byte) 2, (byte) 5, (byte) 2, (byte) 6,
      (byte) 3, (byte) 7, (byte) 4, (byte) 7, (byte) 4, (byte) 8,
      (byte) 5, (byte) 9, (byte) 6, (byte) 9
  }, {
      (byte) 0, (byte) 2, (byte) 0, (byte) 4, (byte) 1, (byte) 5,
      (byte) 2, (byte) 5, (byte) 3, (byte) 6, (byte) 3, (byte) 7,
      (byte) 4, (byte) 8, (byte) 5, (byte) 8, (byte) 5, (byte) 9,
      (byte) 6, (byte) 9, (byte) 7, (byte) 9
  }
  };
  static final byte[] altStartLevels = { 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9 };
  static final byte[] startLevels = { 0, 0, 0, 1, 1, 2, 2, 3, 4, 5, 6 };
  /**
   * Per-level pairs: the even entry is the group pickCandidate admits without a roll, and the odd
   * entry is the percent chance for records of other groups.
   */
  static final byte[] pieceChances = { 3, 65, 3, 65, 3, 85, 2, 80, 3, 60, 1, 60, 0, 75, 1, 60, 0, 60, 0, 60, 2, 85 };
  static final byte[] suggestedForces = { 0, 3, 3, 0, 0, 3, 2, 2, 1, 1, 1 };
  static final int[] forceNames = { 215, 216, 214, 217 };
  static final byte[][] artifactKinds = { {
      (byte) 23
  }, {
      (byte) 20, (byte) 21, (byte) 22, (byte) 24
  }, {
      (byte) 24, (byte) 20, (byte) 21, (byte) 23
  }, {
      (byte) 23, (byte) 24, (byte) 20, (byte) 21
  }, {
      (byte) 20, (byte) 20, (byte) 22, (byte) 21
  }, {
      (byte) 24, (byte) 20, (byte) 21, (byte) 21
  }, {
      (byte) 22, (byte) 21, (byte) 21, (byte) 20
  }, {
      (byte) 21, (byte) 22, (byte) 21, (byte) 20
  }, {
      (byte) 21, (byte) 24, (byte) 20, (byte) 20
  }, {
      (byte) 23, (byte) 21, (byte) 21, (byte) 22
  }, {
      (byte) 20, (byte) 21, (byte) 20, (byte) 24
  }
  };
  /**
   * pickCandidate walks this table, so the tile arrays must hold at least as many entries as it
   * does. A negative id keeps a record from ever being counted.
   */
  static int[] pieceIds = { 7170, 7171, 7172, 7173, 7174, 7175, 7176, 7177, 7178, 7179, 7180, 7181, 7182, 7183, 7184,
      7185, 7186, 7187,
      7188, 7189, 7190, 7191, 7192, 7193, 7194, 7195, 7196, 7197, 7198, 7199, 7200, 7201, 7202, 7203, 7204, 7205,
      7206, 7207, 7208,
      7209, 7210, 7211, 7212, 7213, 7214, 7215, 7216, 7217, 7218, 7219, 7220, 7221, 7222, 7223, 7224, 7225, 7226,
      7227, 7228, 7229,
      7230, 7231, 7232, 7233, 7234, 7235, 7236, 7237, 7238, 7239, 7240, 7241, 7242, 7243, 7244, 7245, 7246, 7247,
      7248, 7249, 7250,
      7251, 7252, 7253, 7254, 7255, 7256, 7257, 7258 };
  private static byte[] pieceGroups;
  private static byte[] pieceCodes;
  static byte[] pieceKinds;
  static int[] altPieceTimes;
  static int[] pieceTimes;
  static byte[] altPiecePercents;
  static byte[] piecePercents;
  static int[][] spawnRules = new int[21][];
  static byte[] tiers;
  static byte[] baseLevels;
  static int[] costs;
  static byte[] tileSpans;
  static byte[] bonusTable;
  static short[] maxHealth;
  static final byte[] deltaX = { 2, 1, 0, -1, -2, -4 };
  static final byte[][] deltaTable = { { 1, -1, -1 }, { -3, 1, 1 }, { 3, -3, -1 }, { -3, -1, 3 } };

  static void allocateTiles(int count) {
    pieceGroups = new byte[count];
    pieceCodes = new byte[count];
    pieceKinds = new byte[count];
    altPieceTimes = new int[count];
    pieceTimes = new int[count];
    altPiecePercents = new byte[count];
    piecePercents = new byte[count];
  }

  static void allocateCells(int count) {
    tiers = new byte[count];
    baseLevels = new byte[count];
    costs = new int[count];
    tileSpans = new byte[count << 1];
    bonusTable = new byte[count << 2];
    maxHealth = new short[count];
  }

  /**
   * Reads 57 bits per record: group 2, code 4, kind 3, two 16-bit times each scaled by 1000, and
   * two 8-bit percents. The order must match the stream.
   */
  static void readTileRecord(int index) {
    pieceGroups[index] = (byte) GameScreen.instance.readBits(2);
    pieceCodes[index] = (byte) GameScreen.instance.readBits(4);
    pieceKinds[index] = (byte) GameScreen.instance.readBits(3);
    altPieceTimes[index] = GameScreen.instance.readBits(16) * 1000;
    pieceTimes[index] = GameScreen.instance.readBits(16) * 1000;
    altPiecePercents[index] = (byte) GameScreen.instance.readBits(8);
    piecePercents[index] = (byte) GameScreen.instance.readBits(8);
  }

  static void readCellRecord(int index) {
    tiers[index] = (byte) GameScreen.instance.readBits(2);
    baseLevels[index] = (byte) GameScreen.instance.readBits(4);
    // The 8-bit cost is scaled by 64, so a raw 5 becomes 320.
    costs[index] = GameScreen.instance.readBits(8) << 6;
    // Spans are stored as the read value plus one, giving 1 to 8. The even slot is the width and
    // the odd slot the height, which is how the map builder reads them.
    tileSpans[index << 1] = (byte) (GameScreen.instance.readBits(3) + 1);
    tileSpans[(index << 1) + 1] = (byte) (GameScreen.instance.readBits(3) + 1);
    bonusTable[index << 2] = (byte) GameScreen.instance.readBits(3);
    bonusTable[(index << 2) + 1] = (byte) GameScreen.instance.readBits(3);
    bonusTable[(index << 2) + 2] = (byte) GameScreen.instance.readBits(3);
    bonusTable[(index << 2) + 3] = (byte) GameScreen.instance.readBits(3);
    // Health grows with the larger span: a 2 by 3 footprint gives 3840 * 3 = 11520, and the
    // largest span, 8, gives 30720, still within a short.
    maxHealth[index] = (short) (3840 * Math.max(tileSpans[index << 1], tileSpans[(index << 1) + 1]));
  }

  /**
   * Kinds 0 and 1 use the building sheet at index, and kind 2 uses the shared rubble sheet. The
   * same index chooses both the sheet and the frame id.
   */
  static Widget findFrame(int index, int kind) {
    int[] ids = null;
    SpriteSheet sheet = null;
		switch (kind) {
			case 0:
				sheet = MapRenderer.buildingSheets[index];
				ids = Indexes.intactFrames;
				break;
			case 1:
				sheet = MapRenderer.buildingSheets[index];
				ids = Indexes.damagedFrames;
				break;
			case 2:
				sheet = MapRenderer.rubbleSheet;
	  ids = Indexes.rubbleFrames;
	  break;
	 }
	 return sheet.getFrame(ids[index]);
	 }

	 static void loadAnimations() {
	  Layer[] lls;
		SpriteSheet sheet;
		int count, step;
		int[] values;
		for (int index = 0; index < 21; index++) {
			lls = ResourceLoader.loadLayers(Indexes.layerIds[index]);
			(sheet = ResourceLoader.loadSheet(Indexes.sheetIds[index])).setParts(lls);
			count = sheet.getPartCount(Indexes.effectFrames[index]);
			// Spreads weights evenly below 100. With 3 parts the step is 32, giving 68, 36 and 4
			// as the first field of the three rules.
			step = 128 / (count + 1);
			values = new int[count << 2];
			sheet.fillPartRefs(Indexes.effectFrames[index], 0, values);
			// An animation with no parts gets the single-entry rule {-1} instead of an empty
			// array.
			if (count > 0)
				spawnRules[index] = new int[count << 2];
			else
				spawnRules[index] = new int[] { -1 };
			for (int j = 0; j < count; j++) {
				int dst = j << 2, src = j << 2;
				spawnRules[index][dst] = 100 - step * (j + 1);
				// Codes 15 to 18 map to 0 to 3; any other code leaves the field at its default of
				// 0.
				switch (values[src]) {
					case 15:
						spawnRules[index][dst + 1] = 0;
						break;
					case 16:
						spawnRules[index][dst + 1] = 1;
						break;
					case 17:
						spawnRules[index][dst + 1] = 2;
						break;
					case 18:
						spawnRules[index][dst + 1] = 3;
						break;
				}
				spawnRules[index][dst + 2] = values[src + 1];
				spawnRules[index][dst + 3] = values[src + 2];
			}
		}
	}

	// Cycles through the records and returns the one on which a random number of accepted matches runs out.
	static int pickCandidate(byte pieceKind, byte excludeGroup, byte chance, byte minCode, byte maxCode) {
		// The count starts at one plus a random draw bounded by half the table length, so the
		// search walks a random distance around the table.
		byte remaining = (byte) (1 + RandomUtil.randomInt(pieceIds.length >> 1));
		byte index = -1;
		while (remaining > 0) {
			// The byte index wraps to 0, so the walk cycles through the 89 entries as often as
			// needed.
			if (++index >= pieceIds.length)
				index = 0;
			if (pieceKinds[index] == pieceKind) {
				byte group = pieceGroups[index];
				// A record passes if one plus a random draw is at most chance. A record whose
				// group equals excludeGroup passes regardless of the draw.
				boolean ok = (1 + RandomUtil.randomInt(100)) <= chance || group == excludeGroup;
				if (ok) {
					byte code = pieceCodes[index];
					boolean inRange = code >= minCode && code <= maxCode;
					// Only records in the code range with a non-negative id count down. If no
					// record of the requested kind can qualify, the loop never ends.
					if (inRange && pieceIds[index] >= 0)
						remaining--;
				}
			}
		}
		return index;
	}
}
