/**
 * Holds a table of options as parallel key, label, extra, shown and enabled arrays, which are kept
 * as given rather than copied. It also keeps a compact copy of just the shown entries and a cursor
 * into that copy. setShown and setEnabled change the table and rebuild the copy. The cursor stays
 * on the same key while it is still shown and otherwise moves to the first entry.
 */
public final class OptionList {

    private short[]   keys;
    private boolean[]  shown;
    private boolean[]  enabled;
    private short[]    labels;
    private short[]    extras;
    private short[]    activeKeys;
    private boolean[]  activeEnabled;
    private short[]    activeLabels;
    private short[]    activeExtras;
    private short      index;

    public OptionList(short[] keys, short[] labels, short[] extras, boolean[] shown, boolean[] enabled, short startKey) {
        this.keys = keys;
        this.labels = labels;
        this.extras = extras;
        this.shown = shown;
        this.enabled = enabled;
        rebuild();
        select(startKey);
    }

    /**
     * Searches the shown keys one by one; a key that is not found puts the cursor on the first
     * entry and returns false.
     */
    public final boolean select(short key) {
        short target = -1;
        for (short i = 0; i < activeKeys.length; i++) {
            if (activeKeys[i] == key) {
                target = i;
                break;
            }
        }
        index = target != -1 ? target : (short) 0;
        return target != -1;
    }

    /**
     * next and previous stop at the ends instead of wrapping around.
     */
    public final void next() {
        if (index < activeKeys.length - 1) {
            index++;
        }
    }

    public final void previous() {
        if (index > 0) {
            index--;
        }
    }

    public final boolean isFirst() {
        return index == 0;
    }

    public final boolean isLast() {
        return index == activeKeys.length - 1;
    }

    public final short currentKey() {
        // Returns -1 when no entry is shown.
        return activeKeys == null || activeKeys.length == 0 ? (short) -1 : activeKeys[index];
    }

    public final void setShown(short key, boolean value) {
        short pos = indexOf(key);
        shown[pos] = value;
        rebuild();
    }

    public final void setEnabled(short key, boolean value) {
        short pos = indexOf(key);
        enabled[pos] = value;
        rebuild();
    }

    public final boolean currentEnabled() {
        return activeEnabled != null && activeEnabled.length != 0 ? activeEnabled[index] : false;
    }

    public final short currentLabel() {
        return activeLabels[index];
    }

    public final short currentExtra() {
        return activeExtras[index];
    }

    private void rebuild() {
        // Reads the current key before the active arrays are overwritten and reselects it at the
        // end. On the first call the arrays are still null, so the key read is -1.
        short lastKey = currentKey();
        short visibleCount = 0;
        for (short i = 0; i < shown.length; i++) {
            if (shown[i]) {
                visibleCount++;
            }
        }
        // Arrays are reallocated only when the shown count changes.
        if (activeKeys == null || activeKeys.length != visibleCount) {
            activeKeys = new short[visibleCount];
        }
        if (activeEnabled == null || activeEnabled.length != visibleCount) {
            activeEnabled = new boolean[visibleCount];
        }
        if (activeLabels == null || activeLabels.length != visibleCount) {
            activeLabels = new short[visibleCount];
        }
        if (activeExtras == null || activeExtras.length != visibleCount) {
            activeExtras = new short[visibleCount];
        }
        short slot = 0;
        for (short i = 0; i < keys.length; i++) {
            if (shown[i]) {
                activeKeys[slot] = keys[i];
                activeEnabled[slot] = enabled[i];
                activeLabels[slot] = labels[i];
                activeExtras[slot] = extras[i];
                slot++;
            }
        }
        select(lastKey);
    }

    private short indexOf(short key) {
        short target = -1;
        for (short i = 0; i < keys.length; i++) {
            if (keys[i] == key) {
                target = i;
                break;
            }
        }
        return target;
    }
}
