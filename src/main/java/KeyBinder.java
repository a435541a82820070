/**
 * Maps game action slots to device key codes in GameEngine.keyCodes, asks the engine to ignore
 * codes -36, -37 and -22, and sets secondary codes in altKeyCodes. init must run before those
 * tables are read; volume starts at 50.
 */
public final class KeyBinder
extends Language {
    public static int volume = 50;

    public static void init() {
        GameEngine.keyCodes[1] = -1;
        GameEngine.keyCodes[2] = -3;
        GameEngine.keyCodes[3] = 35;
        GameEngine.keyCodes[4] = -8;
        GameEngine.keyCodes[5] = -4;
        GameEngine.keyCodes[6] = -2;
        GameEngine.keyCodes[8] = -5;
        GameEngine.keyCodes[10] = 42;
        GameEngine.ignoreKey(-36);
        GameEngine.ignoreKey(-37);
        GameEngine.keyCodes[15] = -11;
        // Slots 16–25 get the character codes of '0' to '9' (48–57).
        for (int k = 0; k < 10; ++k) {
            GameEngine.keyCodes[k + 16] = k + 48;
        }
        GameEngine.keyCodes[27] = -6;
        GameEngine.keyCodes[29] = -7;
        GameEngine.keyCodes[35] = -25;
        GameEngine.ignoreKey(-22);
        GameEngine.altKeyCodes[3] = 106;
        GameEngine.altKeyCodes[10] = 117;
        GameEngine.altKeyCodes[17] = 114;
        GameEngine.altKeyCodes[18] = 116;
        GameEngine.altKeyCodes[19] = 121;
        GameEngine.altKeyCodes[20] = 102;
        GameEngine.altKeyCodes[21] = 103;
        GameEngine.altKeyCodes[22] = 104;
        GameEngine.altKeyCodes[23] = 118;
        GameEngine.altKeyCodes[24] = 98;
        GameEngine.altKeyCodes[25] = 110;
    }
}
