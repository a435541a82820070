/*
 * Shows an animated message box that opens by widening and then heightening a framed box. It draws
 * a portrait sprite beside wrapped text and reveals that text one character at a time. Typing
 * waits whenever the visible lines fill up, and the box closes by shrinking. state runs 0 closed,
 * 1 opening, 2 open, 3 closing. init must run before show; each frame, handleInput sets the typing
 * speed and answers confirm presses, update advances the box and the text, and draw paints them.
 * clear drops the loaded objects, so init is needed again after it.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBox {

    static boolean                 active;

    /**
     * Filled by the sprite measuring calls; entries 2 and 3 serve as the portrait's width and
     * height.
     */
    private static int[]           dimensions           = new int[5];

    /**
     * Time left over between updates; each charDelay of it reveals one character.
     */
    private static int             scrollAccumulator;
    /**
     * Full box height: the measured height plus 12 pixels.
     */
    static int                     contentHeight;
    private static WrappedText     pager;
    private static boolean         finished;
    /**
     * Set when the last line slot of the screen is typed; typing then waits for a confirm press.
     */
    private static boolean         pageFull;
    private static int             linesPerPage;
    /**
     * Lines already typed on the current screen, indexed by pageIndex modulo linesPerPage.
     */
    private static String[]         lines;
    private static int             charIndex;
    /**
     * Indexes the wrapped line now being typed in pages; pageCount is the number of those lines.
     */
    private static int             pageIndex;
    private static int             pageCount;
    /**
     * Set by handleInput: 25 normally, 0 on frames with a confirm or right press.
     */
    private static int             charDelay;
    private static int             textOffset;
    private static int             textY;
    private static int             textX;
    /**
     * True for one update after closing, so draw paints the frame once more and update requests a
     * repaint.
     */
    private static boolean         pending;
    private static String          currentLine;
    private static String[]         pages;
    private static int             frameColor;
    private static AnimatedSprite  spriteList;
    private static SpriteSheet     drawer;

    private static int             boxWidth;
    private static int             boxHeight;
    private static int             maxWidth;
    private static int             cursorY;
    private static int             cursorX;
    private static int             state;
    private static int             boxLeft;
    private static int             boxTop;

    public static void init() {
        pager = new WrappedText();
        Layer[] parts = ResourceLoader.loadLayers(3078);
        drawer = ResourceLoader.loadSheet(3074);
        drawer.setParts(parts);

        spriteList = new AnimatedSprite(drawer);
        active = false;
        pending = false;
        drawer.fillAllPrimitives(5, 0, dimensions);
        contentHeight = dimensions[3] + 12;

        GameScreen.instance.useFont(GameScreen.normalizeIndex((byte) 0));
        // Counts the lines that fit in the box minus a 12-pixel margin, never fewer than 3. A
        // 60-pixel box with a 14-pixel font gives 48 / 14 = 3.
        linesPerPage = (contentHeight - 12) / GameScreen.instance.getFontHeight();
        linesPerPage = Math.max(3, linesPerPage);
        textY = (GameScreen.centerY + 5) - (contentHeight >> 1);
        lines = new String[linesPerPage];
        maxWidth = GameScreen.screenWidth - 6;
        state = 0;
        // The box starts at its smallest size of 8 by 7.
        boxWidth = 8;
        boxHeight = 7;
        layoutBox();
    }

    public static void show(int kind, String text) {
        // From closed the box starts opening; from any other state it moves to closing.
        switch (state) {
            case 0:
                state = 1;
                break;

            case 3:
            case 2:
            case 1:
                state = 3;
                break;
        }
        active = true;
        finished = false;
        // Kinds 2 to 5 share one portrait background, kinds 0 and 1 each have their own, and any
        // other kind gets black.
        if (kind == 2) {
            frameColor = 659742;
        } else if (kind == 5) {
            frameColor = 659742;
        } else if (kind == 4) {
            frameColor = 659742;
        } else if (kind == 3) {
            frameColor = 659742;
        } else if (kind == 0) {
            frameColor = 197900;
        } else if (kind == 1) {
            frameColor = 396053;
        } else {
            frameColor = 0;
        }
        // The kind also selects the portrait model, and its size is measured into dimensions.
        spriteList.setModelIndex(kind);
        spriteList.countPrimitives(dimensions);
        // The text column starts to the right of the portrait.
        textX = dimensions[2] + 9 + 5;
        // The wrap width is maxWidth less a 6-pixel margin, the portrait width and 10 more. A
        // 240-pixel screen gives maxWidth 234, which leaves 178 beside a 40-pixel portrait.
        int wrapWidth = (maxWidth - 4 - 2) - dimensions[2] - 10;

        StringBuffer body = new StringBuffer(text);
        String marker = "{NEXT_PAGE}";
        int idx = body.toString().indexOf(marker);
        if (idx != -1) {
            // Replace the marker with blank lines so the text after it
            // starts on a new page.
            GameScreen.instance.useFont(GameScreen.normalizeIndex((byte) 0));
            int wrapped = pager.wrap(body.toString().substring(0, idx), wrapWidth, GameScreen.normalizeIndex((byte) 0));
            StringBuffer padding = new StringBuffer();
            // Appends linesPerPage minus the wrapped count plus one newlines: with 3 lines per
            // page and 2 lines before the marker, it adds 2.
            for (int i = wrapped; i <= linesPerPage; i++) {
                padding.append("\n");
            }
            WrappedText.replaceAll(body, marker, padding.toString());
        }
        GameScreen.instance.useFont(GameScreen.normalizeIndex((byte) 0));
        pageCount = pager.wrap(body.toString(), wrapWidth, GameScreen.normalizeIndex((byte) 0));
        pages = pager.getLines();
        pageFull = false;
        charIndex = 0;
        pageIndex = 0;
        currentLine = "";
        GameScreen.setSoftKeys((short) 1, (short) 3);
    }

    public static void drawBar(Graphics graphics) {
        int barY = GameScreen.screenHeight - GameScreen.cursorHeight - 3;
        graphics.setColor(5401459);
        graphics.fillRect(0, barY, GameScreen.screenWidth, 3);
        graphics.setColor(2700858);
        graphics.drawLine(0, barY, GameScreen.screenWidth, barY);
        graphics.setColor(16777215);
        graphics.drawLine(0, barY + 1, GameScreen.screenWidth, barY + 1);
    }

    public static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
        graphics.setColor(4387);
        // Fills the inside of a 4-pixel border drawn as four nested rectangles, then adds a dark
        // outline and white lines along the top edge and the inner bottom edge.
        graphics.fillRect(x + 4, y + 4, width - 6, height - 6);
        graphics.setColor(5401459);
        for (int i = 0; i < 4; i++) {
            graphics.drawRect(x + i, y + i, width - (i << 1), height - (i << 1));
        }
        graphics.setColor(2700858);
        graphics.drawRect(x, y, width, height);
        graphics.setColor(16777215);
        graphics.drawLine(x + 1, y + 1, (x + width) - 1, y + 1);
        graphics.drawLine(x + 4, ((y + height) - 4) + 1, (x + width) - 4, ((y + height) - 4) + 1);
    }

    public static void draw(Graphics graphics) {
        // pending keeps the frame painted for one more frame after closing.
        if (active || pending) {
            drawFrame(graphics, boxLeft, boxTop, boxWidth, boxHeight);
            if (state == 2) {
                int x = (boxLeft + 4) + 2;
                // Shift binds looser than minus, so this centres the portrait in the inner height
                // contentHeight - 8. With 52 inner pixels and a 48-pixel portrait, the offset is
                // 2.
                int y = (boxTop + 4) + ((contentHeight - 8) - dimensions[3] >> 1);
                graphics.setColor(frameColor);
                graphics.fillRect(x, y, dimensions[2], dimensions[3]);
                graphics.setColor(3490656);
                graphics.drawRect(x, y, dimensions[2], dimensions[3]);
                spriteList.paint(graphics, x, y, 0);

                GameScreen.instance.useFont(GameScreen.normalizeIndex((byte) 0));
                graphics.setColor(GameScreen.fontColor((byte) 0));
                textOffset = 0;
                graphics.setColor(16777215);
                // Draws the finished lines of this screen, each one line height plus 2 pixels
                // apart, then the line being typed beneath them.
                for (int line = 0; line < pageIndex % linesPerPage; line++) {
                    GameScreen.instance.drawString(graphics, lines[line], textX, textY + textOffset, 20);
                    textOffset += pager.getLineHeight() + 2;
                }
                GameScreen.instance.drawString(graphics, currentLine, textX, textY + textOffset, 20);
                // When not paused, the more icon appears on a full page and the end icon appears
                // once all text is typed.
                if (!GameController.paused) {
                    if (pageFull && !finished) {
                        Hud.moreIcon.paint(graphics, GameScreen.centerX, GameScreen.centerY + (contentHeight >> 1), 0);
                    }
                    else if (finished) {
                        Hud.endIcon.paint(graphics, GameScreen.centerX, GameScreen.centerY + (contentHeight >> 1), 0);
                    }
                }
            }
            GameController.paintHud(graphics);
        }
    }

    public static void clear() {
        pages = null;
        pager = null;
        lines = null;
        spriteList = null;
        drawer = null;
    }

    private static void layoutBox() {
        // Converts the growth counters into a size, clamped to 8..maxWidth and 7..contentHeight,
        // and centres the box on screen.
        boxWidth = GameScreen.scaleLength(cursorX, maxWidth, 0);
        boxHeight = GameScreen.scaleLength(cursorY, contentHeight, 200);
        if (boxWidth > maxWidth) {
            boxWidth = maxWidth;
        } else if (boxWidth < 8) {
            boxWidth = 8;
        }
        if (boxHeight > contentHeight) {
            boxHeight = contentHeight;
        } else if (boxHeight < 7) {
            boxHeight = 7;
        }
        boxLeft = GameScreen.centerX - (boxWidth >> 1);
        boxTop = GameScreen.centerY - (boxHeight >> 1);
    }

    public static void update(int delta) {
        if(pending == true) {
        	GameScreen.instance.requestRepaint();
        }
        pending = false;
        if (active) {
            // The portrait animates only while text is typing and is held at its first frame
            // otherwise.
            if (!pageFull && !finished) {
                spriteList.advance(delta);
            } else {
                GameScreen.restartAnimation(spriteList);
            }
            if (pageFull && !finished) {
                GameScreen.advanceOrRestart(Hud.moreIcon, delta);
            } else if (finished) {
                GameScreen.advanceOrRestart(Hud.endIcon, delta);
            }
            // Opening grows the width fully and then the height, returning each frame until that
            // stage is done, so no text types before state 2.
            if (state == 1) {
                if (boxWidth < maxWidth) {
                    cursorX += delta;
                    layoutBox();
                    if (boxWidth < maxWidth) {
                        return;
                    }
                }
                if (boxHeight < contentHeight) {
                    cursorY += delta;
                    layoutBox();
                    if (boxHeight < contentHeight) {
                        return;
                    }
                }
                state = 2;
            } else if (state == 3) {
                // Closing shrinks the height first and then the width, at twice the opening speed.
                // At minimum size the box becomes inactive and pending.
                if (boxHeight > 7) {
                    cursorY -= delta << 1;
                    layoutBox();
                    if (boxHeight > 7) {
                        return;
                    }
                }
                if (boxWidth > 8) {
                    cursorX -= delta << 1;
                    layoutBox();
                    if (boxWidth > 8) {
                        return;
                    }
                }
                state = 0;
                active = false;
                pending = true;
            }
            if (!finished && !pageFull) {
                scrollAccumulator += delta;
                // Spends the stored time at one character per charDelay. With charDelay 0 the time
                // is never used up, so the rest of the screen types in a single update, until a
                // full page or the end.
                while (scrollAccumulator > charDelay && !pageFull && !finished) {
                    if (charIndex < pages[pageIndex].length() && pageIndex < pageCount) {
                        currentLine = pages[pageIndex];
                        charIndex++;
                        scrollAccumulator -= charDelay;
                        currentLine = currentLine.substring(0, charIndex);
                        continue;
                    }
                    // A finished line goes into its screen slot. The last slot sets pageFull, and
                    // any other slot moves on to the next line. The final line stays in
                    // currentLine and sets finished.
                    if (charIndex >= currentLine.length()) {
                        if (pageIndex != pageCount - 1) {
                            lines[pageIndex % linesPerPage] = currentLine;
                            if (pageIndex % linesPerPage == linesPerPage - 1) {
                                pageFull = true;
                                continue;
                            }
                            pageIndex++;
                            currentLine = "";
                            charIndex = 0;
                            continue;
                        }
                        finished = true;
                    }
                }
            }
        }
    }

    public static void handleInput() {
        // Every call restores the normal delay, so fast typing lasts only for frames with a press.
        charDelay = 25;
        if (GameScreen.instance.anyPressed(GameScreen.fireKeys) || GameScreen.instance.wasPressed((byte) 27) || GameScreen.instance.anyPressed(GameScreen.rightKeys))  {
            charDelay = 0;
            // On a full page the press moves on to the next line, whose index is a multiple of
            // linesPerPage, so the new screen starts empty. Once everything is shown, the press
            // starts closing the box.
            if (pageFull) {
                pageFull = false;
                pageIndex++;
                currentLine = "";
                charIndex = 0;
                charDelay = 25;
                return;
            }
            if (finished) {
                state = 3;
                charDelay = 25;
            }
        }
    }
}
