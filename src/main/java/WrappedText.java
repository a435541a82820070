import javax.microedition.lcdui.Graphics;

public final class WrappedText {
    /**
     * A break at a space drops the space; a break at '@' or '-' keeps that character at the end of
     * the line.
     */
    private static final char[] DEFAULT_BREAK_CHARS = {
            ' ', '@', '-'
    };

    private int padding = 0; //extra spacing between lines of text in pixels
    private int fontHeight = 0;
    private int width = 0;
    private int offset =0 ;
    private short[] lineSpans = null; //each two entries define a substring of 'text': index 0 is the start index, index 1 is the length
    private String text = null;
    private char[] breakChars = DEFAULT_BREAK_CHARS;
    private byte font = -1; //font id, or -1 by default

    public final void paint(Graphics g, int x, int y, int anchor) {
        // bail if no valid text
        if (text == null)
            return;

        // apply the hint color, if any
        if (font != -1) {
            GameScreen.instance.useFont(font);
            g.setColor(GameScreen.fontColor(font));
        }

        int ix = x;
        // x is the left edge of the wrapped box. The anchor point moves to its centre or right
        // edge, and the same anchor is passed on for each line.
        if ((anchor & Graphics.HCENTER) == Graphics.HCENTER) {
            ix = x + (width >> 1);
        } else if ((anchor & Graphics.RIGHT) == Graphics.RIGHT) {
            ix = x + width;
        }
        
        int clipTop = g.getClipY();
        int clipBottom = clipTop + g.getClipHeight();
        int lineHeight = this.getLineHeight();

        // skip lines that are above the clip
        int spanStart;
        int drawY = y;
        if (y < clipTop) {
            // Only whole lines above the clip are skipped. With y 100, clipTop 130 and line height
            // 14, skip is 2, so drawing starts at 128 on the third line, which is partly visible.
            int skip = (clipTop - y) / lineHeight;
            drawY = y + skip * lineHeight;
            spanStart = skip << 1;   // each line has 2 span entries
        } else {
            spanStart = 0;
        }

        int w = this.lineSpans.length;

        // draw all lines, clipping to the visible vertical range
        for (int i = spanStart; i < w && drawY <= clipBottom; i += 2) {
            // get the string length for the current substring
            short startIndex = this.lineSpans[i];
            short strLength = this.lineSpans[i + 1];

            // Empty lines, such as one between two newlines, still take up a line height.
            if (strLength > 0) {
                // draw the current line only when it has a valid length
                // color is already applied at the start of the paint function
                GameScreen.instance.drawStringAligned(g, this.text, startIndex, strLength, ix, drawY, anchor);
            }
            drawY += lineHeight;
        }
    }

    //wrap performs a general greedy word wrap operation, given a 'text' string and a desired line width in pixels.
    //It searches for the last occuring char in breakChars and wraps at that point, generating 'line spans'
    //for each wrapped line's substring, which can be drawn by paint().
    //wrap returns the number of line spans generated, ie the amount of lines to be drawn.
    public final int wrap(String text, int width, byte font) {
        this.text = text;
        this.width = width;
        // get the length of the text
        int length = this.text.length();

        // get the font height
        this.fontHeight = GameScreen.instance.getFontHeight();
        short[] lineSpans = null;
        
        /*
         get the line spans two times
         * - the first time counts the number of lines
         * - the second time stores them in the array
         */
        for (int counterIndex = 0; counterIndex < 2; ++counterIndex) {
            int currentSpanIndex = 0;

            // cycle through the text
            for (int currentStart = 0; currentStart < length; ) {
                // set the initial break values
                int currentEnd = currentStart;
                int currentWidth = 0;
                boolean hardBreak = false;

                // loop and try to get a breaking point
                while ((currentWidth <= width) && (currentEnd < length)) {
                    char character = this.text.charAt(currentEnd);

                    // check if we have a white space at the first place of the string
                    if ((currentStart == currentEnd) && (character == ' ')) {
                        ++currentStart;
                        ++currentEnd;
                        if (currentEnd == length)
                            break;
                        character = this.text.charAt(currentEnd);
                    }

                    // a line break ends the line, otherwise add the character width
                    if ((character == '\n') || (character == '\r')) {
                        // The newline is left out of the line and then skipped, so "\r\n" yields
                        // an extra empty line.
                        hardBreak = true;
                        break;
                    } else {
                        int charLength = GameScreen.instance.charWidth(character);
                        // The first character is always taken even if it is wider than width, so
                        // every line advances.
                        if ((currentWidth + charLength > width) && (currentEnd > currentStart))
                            break;
                        currentWidth += charLength;
                        currentEnd++;
                    }
                }
                
                // we need to get the actual width only when we don't find a hard break
                if (!hardBreak && (currentEnd < length)) {
                    // we didn't find a hard break so we need to find the last character that we can break the string
                    int lastIndex = -1;
                    // lastIndexOf searches back from currentEnd, the first character that did not
                    // fit. The break is used only when it lies strictly inside the line; otherwise
                    // the line is cut after the last fitting character.
                    for (int i = 0; i < this.breakChars.length; i++)
                        lastIndex = Math.max(this.text.lastIndexOf(this.breakChars[i], currentEnd), lastIndex);
                    if ((lastIndex != -1) && (lastIndex > currentStart) && (lastIndex < currentEnd)) {
                        // use the variable as the index
                        currentEnd = lastIndex;

                        // do not include the space char
                        if (this.text.charAt(lastIndex) == ' ')
                            hardBreak = true;
                        else
                            currentEnd++;
                    }
                }

                // keep the current line span information if necessary
                if (lineSpans != null) {
                    // store the line span info for the current line
                    lineSpans[currentSpanIndex] = (short)currentStart;
                    lineSpans[currentSpanIndex + 1] = (short)(currentEnd - currentStart);
                }
                currentSpanIndex += 2;
                // After a hard break, the newline or the space is skipped.
                currentStart = (hardBreak ? currentEnd + 1 : currentEnd);
            }

            /*
             * after we count the lines we can create the array
             */
            if (lineSpans == null) {
                // we need to instantiate the array
                lineSpans = new short[currentSpanIndex];
            }
        }
        
        this.lineSpans = lineSpans;

        // save the color information, if any
        this.font = font;
        
        if (this.font != -1)
            this.offset = 0;

        // return the number of lines
        return getLineCount();
    }

    // setPadding sets the vertical padding between lines of wrapped text to 2 pixels; the argument is ignored.
    // getLineHeight() takes the padding into account.
    public final void setPadding(int padding) {
        this.padding = 2;
    }

    // getLineCount returns the number of lines created by the last wrapping operation.
    public final int getLineCount() {
        // Valid only after wrap() has run.
        return (this.lineSpans.length >> 1);
    }

    public final int getLineHeight() {
        // return the text height taking into account line padding
        return (this.fontHeight + this.padding);
    }

    /**
     * 
     * This method will search for all the occurrences of the specific string and will replace
     * them with the new string
     * 
     * @param source source string
     * @param oldString old string to search
     * @param newString new string
     */
    public static void replaceAll(StringBuffer source, String oldString, String newString) {
        // get the length of the source and destination strings
        int oldStringLength = newString.length();
        // oldStringLength holds the replacement's length and newStringLength the searched string's
        // length; the loop below relies on that pairing.
        int newStringLength = oldString.length();

        // set the initial index for looking in the source string
        int currentIndex = source.toString().indexOf(oldString);

        // The search resumes after the inserted text, so a replacement containing oldString is not
        // matched again: "a-b" with "-" replaced by "--" gives "a--b".
        while (currentIndex != -1) {
            // remove the old string from the source
            source.delete(currentIndex, currentIndex + newStringLength);

            // insert the new string in the same place
            source.insert(currentIndex, newString);

            // increase the current index with the length of the new string
            currentIndex += oldStringLength;

            // get the next index for the old string
            int nextIndex = source.toString().substring(currentIndex).indexOf(oldString);

            // check if there is another old string
            if (nextIndex == -1) {
                // no other old string found
                currentIndex = -1;
            } else {
                // found another occurence
                currentIndex = currentIndex + nextIndex;
            }
        }
    }

    // getLines returns string contents of each line that was created by the last wrapping operation.
    public final String[] getLines() {
        // loop through each entry and add the actual string to the array
        String[] result = new String[this.getLineCount()];

        for (int i = 0; i < result.length; i++) {
            result[i] = this.text.substring(this.lineSpans[i * 2], this.lineSpans[i * 2] + this.lineSpans[(i * 2) + 1]);
        }
        return result;
    }
};
