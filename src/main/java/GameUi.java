/*
 * Provides static helpers for a canvas game: a bitmap font renderer, a scrolling text viewer, a
 * nested menu, a cell progress bar, a byte buffer kept as a record store record, and resource
 * loaders. start must run first, because it stores the canvas in engine and loads the glyph
 * metrics that the text measuring and drawing methods read. The viewer and the menu each run a
 * blocking loop (animateScroll, runMenu). Each loop reads keyCode, which the key handlers set, and
 * asks engine to refresh, while paint and paintMenu draw from the same static fields. The record
 * buffer acts as a stack: writeBytes appends at bufferPosition and the read methods take bytes
 * from the end, so values come back in reverse order of writing.
 */
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class GameUi {

    /**
     * Canvas given to start. It paints the backdrop and sprite frames and is asked to refresh by
     * the blocking loops. Rows 3 and 4 of its frames table are read as a frame's width and height,
     * and its class is used to find resources.
     */
    public static GameCanvas engine = null;

    /**
     * Largest glyph height plus rise, computed in loadFont. It is the row height used when
     * wrapping, and the baseline offset for top-anchored text.
     */
    public static int lineHeight;
    public static int halfLineHeight;
    public static int screenWidth;
    public static int screenHeight;
    public static int centerX;
    public static int centerY;

    public static int keyCode;
    /**
     * Press time plus 250 ms, because onKeyPressed adds the delay after storing it.
     */
    public static long lastKeyTime;
    public static boolean keyHandled;
    /**
     * Set when a key is released before a loop pass has acted on it, so the pass clears keyCode
     * after one use instead of repeating it.
     */
    public static boolean keyQueued;

    /**
     * State of a 48-bit linear congruential generator; only the low 48 bits are ever kept.
     */
    public static long randomSeed;

    public static long frameStartTime;
    public static long frameNowTime;

    public static Image contentImage;
    public static boolean needsRedraw;
    /**
     * True after a paint in which the loop drew past the active group's last row; animateScroll
     * then refuses further moves down.
     */
    public static boolean atEnd;
    public static boolean showScrollbar;
    public static boolean autoScrolling;
    /**
     * Three flags set by key sequences in onKeyPressed, indexed by keySequenceState minus 10;
     * setContent allocates them anew for each content.
     */
    public static boolean[] pressedFlags;
    public static long previousKeyTime;
    /**
     * 0 waits for '#', 1 waits for the slot key, and 10 to 12 wait for the confirming key of slot
     * 0 to 2.
     */
    public static byte keySequenceState;

    public static int areaX;
    public static int areaY;
    public static int areaWidth;
    public static int areaHeight;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int halfAreaWidth;
    public static int halfClipWidth;
    public static int itemHeight;
    public static int scrollOffset;
    public static int maxScroll;
    public static int itemWidth;
    public static int scrollbarShadowColor;
    public static int scrollbarColor;
    public static int scrollbarHighlightColor;
    /**
     * First body row drawn at the top of the clip. topIndex is the title row, whose height slot
     * holds the last row's y after parsing.
     */
    public static int currentIndex;
    public static int topIndex;
    public static int activeGroup;
    /**
     * Rows after the title in the active group; this bounds how far currentIndex may move from
     * topIndex.
     */
    public static int groupSize;
    public static int targetIndex;
    /**
     * Pixel offset still to slide. paint moves it toward 0 by scrollStep each frame, so the two
     * must have opposite signs.
     */
    public static int scrollDelta;
    public static int scrollStep;
    /**
     * Divides the per-frame scroll step. animateScroll(true) sets it to 3 and nothing in this
     * class sets it back, so later interactive scrolling also moves in thirds of a row.
     */
    public static int speedDivisor = 1;

    /**
     * Capacity of lineSegments; a text must wrap into at most this many rows.
     */
    public static int maxLines = 200;
    /**
     * Length of each row record; setLineSegment writes indexes 0 to 7, so it must stay at least 8.
     */
    public static int segmentLength = 8;
    public static int groupCount = 1;

    public static char[] textChars;
    /**
     * One record per wrapped row: height, first and last char index, alignment (0 left, 1 centre,
     * 2 right), width, a slot parseText sets to -1, top y, and colour. Row 0 is the title.
     */
    public static int[][] lineSegments;
    /**
     * First and last row index of each group; parseText fills group 0 only.
     */
    public static int[][] groupSegments;
    public static int leftPadding;
    public static int rightPadding;
    public static int topPadding;
    public static int bottomPadding;
    public static int lineOffset;

    public static byte[] frameBytes;
    public static byte frameIndex;
    public static byte currentFrame;
    public static String contentLabel;

    /**
     * Six rows indexed by glyph: source x and y in fontImage, width, height, x offset, and rise
     * above the baseline. The values are signed bytes, so each must lie in -128 to 127.
     */
    private static byte[][] glyphMetrics;
    private static Image fontImage;

    /**
     * Added to every glyph width to get its advance, so -1 sets glyphs one pixel closer than their
     * widths.
     */
    public static int glyphSpacing = -1;
    public static int lineGap = 4;

    public static int menuX;
    public static int menuBaseY;
    public static int menuScrollY;
    public static int menuHeight;
    public static int menuItemWidth;

    public static int iconOffset;
    public static int animStep;
    public static int animTicks;
    public static int animVelocity;
    public static int animAmount;
    public static int menuRowSpacing;
    public static int menuRowHeight;
    public static int menuTextX;
    public static int menuColor;
    public static int highlightColor;

    public static byte menuIndex;
    public static byte labelIndex;
    public static byte iconFrame;
    public static byte iconFrameIndex;
    public static byte blinkPhase;
    public static byte cursorIndex;
    public static byte visibleCount;
    public static byte visibleRows;
    public static byte visibleStart;

    /**
     * Node table. Slot [0] is a node's kind as runMenu treats it: 1 returns on selection, 2 cycles
     * an option, 3 opens another menu. A menu node holds its title label at [1], item count at
     * [2], saved cursor at [3] and child node indexes from [4].
     */
    public static byte[][] menuData;
    public static byte[] iconFrames;
    /**
     * Index 0 is the bottom-left soft label. Bottom right shows index 2 at the root menu and index
     * 1 inside a submenu; the other entries are item and title labels.
     */
    public static String[] menuLabels;

    public static Image menuBackground;
    public static Image menuOverlay;
    public static boolean menuLooping;
    public static boolean menuScrolling;

    public static int progressTotal;
    public static int progressDone;
    public static int progressCells;
    public static int lastProgressCells;
    public static int progressColor;
    public static int progressX;
    public static int progressY;
    public static int progressHeight;
    public static int progressBarTop;

    public static int cellSize;
    public static int cellGap;
    public static int cellCount;

    public static Image progressBackground;
    public static Image progressForeground;
    public static String progressLabel;
    public static boolean progressDirty;

    public static byte[] recordBuffer;
    /**
     * Write position for writeBytes and, after loadRecord, the count of bytes not yet read back
     * from the end.
     */
    public static int bufferPosition = 0;

    /**
     * Stores the canvas and screen size, loads the font and seeds the generator from the clock,
     * returning false only if that part throws. The three class lookups after it cannot fail the
     * call, because each exception is caught and the result is not kept.
     */
    public static boolean start(GameCanvas canvas, int width, int height) {
        try {
            engine = canvas;
            screenWidth = width;
            screenHeight = height;
            centerX = width >> 1;
            centerY = height >> 1;
            loadFont();
            setRandomSeed(System.currentTimeMillis());
        } catch (Exception e1) {
            return false;
        }
        try {
            Class.forName("com.siemens.mp.media.control.VolumeControl");
        } catch (Exception e1) { }
        try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
        } catch (Exception e1) { }
        try {
            Class.forName("com.samsung.util.AudioClip");
        } catch (Exception e1) { }
        return true;
    }

    private static int absValue(int value) {
        if (value >= 0) {
            return value;
        }
        return -value;
    }

    private static void setRandomSeed(long seed) {
        // XORs the seed with the generator's multiplier and keeps 48 bits, the same seed
        // scrambling java.util.Random uses.
        randomSeed = (seed ^ 0x5deece66dL) & 0xffffffffffffL;
    }

    public static final int nextRandom(int bits) {
        // Advances the state by the multiplier 25214903917 plus 11 and returns its top bits bits.
        // For bits 8 the shift is 40, giving 0 to 255; for bits 32 the int cast can give a
        // negative value.
        randomSeed = (randomSeed * 25214903917L + 11L) & 0xffffffffffffL;
        return (int) (randomSeed >>> (48 - bits));
    }

    public static void recordFrameTime() {
        frameStartTime = System.currentTimeMillis();
    }

    /**
     * Sleeps whatever is left of frameMs since recordFrameTime, then 7 ms more in every case.
     * Example: frameMs 100 with 30 ms spent gives a 70 ms sleep plus 7. frameStartTime becomes the
     * time before sleeping, so the loops call recordFrameTime again at the start of each pass.
     */
    public static void throttleFrame(long frameMs) {
        frameNowTime = System.currentTimeMillis();
        try {
            if (frameNowTime - frameStartTime < frameMs) {
                Thread.sleep(frameMs - frameNowTime + frameStartTime);
            }
        } catch (Exception e1) { }
        try {
            Thread.sleep(7L);
        } catch (Exception e1) { }
        frameStartTime = frameNowTime;
    }

    /**
     * Allocates the row's record on first use and overwrites all eight slots. parseText relies on
     * this to pre-store an empty row and replace it later once the row has text.
     */
    private static void setLineSegment(int lineIndex, int lineHeight, int startChar,
                                       int endChar, int align, int width, int wrapped,
                                       int y, int color) {
        if (lineSegments[lineIndex] == null) {
            lineSegments[lineIndex] = new int[segmentLength];
        }
        lineSegments[lineIndex][0] = lineHeight;
        lineSegments[lineIndex][1] = startChar;
        lineSegments[lineIndex][2] = endChar;
        lineSegments[lineIndex][3] = align;
        lineSegments[lineIndex][4] = width;
        lineSegments[lineIndex][5] = wrapped;
        lineSegments[lineIndex][6] = y;
        lineSegments[lineIndex][7] = color;
    }

    /**
     * Reads the resource as one char per byte and word-wraps it into lineSegments against
     * clipWidth, so clipWidth must be set first. '[', '|' and ']' set the alignment stored with
     * rows written afterwards, '\r' ends a row, and '{' starts a new row without writing an empty
     * one.
     */
    private static void parseText(String resourceName, int length) {
        int align = 0;
        int lineStart = -1;
        int lineEnd = -1;
        int lineWidth = 0;
        int rowHeight = 0;
        int rowIndex = 0;
        int rowY = 0;
        int pos = 0;
        int lastBreak = 0;
        int lastBreakWidth = -1;
        int color = 0xFFFFFF;
        byte[] bytes = readResource(resourceName, 0, length);
        int textLength;
        // Finds the first '}' byte; text after it is ignored, and without one the whole resource
        // is used.
        for (textLength = 0; textLength < bytes.length;
                textLength++) {
            if (toUnsigned(bytes[textLength]) == '}') {
                break;
            }
        }
        textChars = new char[textLength];
        for (int idx = 0; idx < textLength; idx++) {
            textChars[idx] = (char) toUnsigned(bytes[idx]);
        }
        lineSegments = new int[maxLines][];
        groupSegments = new int[groupCount][];
        groupSegments[0] = new int[2];
        // Row 0 starts empty; text before the first row break fills it and paint draws it as the
        // title above the text area.
        setLineSegment(0, 0, -1, -1, 0, 0, -1, 0, color);
        lastBreak = 0;
        pos = 0;
        while (pos < textChars.length) {
            switch (textChars[pos]) {
                case '[':
                    align = 0;
                    pos++;
                    continue;
                case '|':
                    align = 1;
                    pos++;
                    continue;
                case ']':
                    align = 2;
                    pos++;
                    continue;
                case '{':
                    if (lineWidth > 0) {
                        setLineSegment(rowIndex, rowHeight, lineStart, lineEnd, 
                                align, lineWidth, -1, rowY, color);
                    }
                    // Unlike '\r', this adds to rowY even when leaving row 0, whose height is
                    // still 0, so the next row starts lineGap lower.
                    rowY += rowHeight + lineGap;
                    rowIndex++;
                    rowHeight = lineHeight;
                    lineStart = -1;
                    lineEnd = -1;
                    lineWidth = 0;
                    lastBreak = -1;
                    setLineSegment(rowIndex, rowHeight, -1, -1, align, 
                            0, -1, rowY, color);
                    pos++;
                    continue;
                case '}':
                    if (lineWidth > 0) {
                        setLineSegment(rowIndex, rowHeight, lineStart, lineEnd, 
                                align, lineWidth, -1, rowY, color);
                    }
                    pos = textChars.length;
                    continue;
                case '\r':
                    // Writes the row even when it is empty, so consecutive line breaks leave blank
                    // rows of lineHeight.
                    setLineSegment(rowIndex, rowHeight, lineStart, lineEnd, 
                            align, lineWidth, -1, rowY, color);
                    // Row 0 is drawn outside the scrolling area, so leaving it adds no vertical
                    // space.
                    if (rowIndex != 0) {
                        rowY += rowHeight + lineGap;
                    }
                    rowIndex++;
                    rowHeight = lineHeight;
                    lineStart = -1;
                    lineEnd = -1;
                    lineWidth = 0;
                    lastBreak = -1;
                    setLineSegment(rowIndex, rowHeight, -1, -1, align, 
                            0, -1, rowY, color);
                    // Steps over the byte after '\r' as well, which expects CR LF line ends.
                    pos += 2;
                    continue;
                case ' ':
                case ',':
                case '-':
                case '.':
                    // remember the last possible wrap point
                    lastBreak = pos;
                    // The width before the break char is kept, so a row wrapped here stores a
                    // width without that char even though lineEnd includes it.
                    lastBreakWidth = lineWidth;
                      // fall through
                default:
                    // Example with chars 6 pixels wide, clipWidth 40, text "aaa bbb": at index 6
                    // the width would reach 42. lastBreak 3 is after lineStart 0, so chars 0 to 3
                    // are stored with width 18, and the new row starts at index 4 and scans on
                    // from 5.
                    if (lineWidth + charWidth(textChars[pos]) > clipWidth) {
                        // Without a break char after the row start, the row is cut before the
                        // current char, which opens the next row.
                        if (lastBreak > lineStart) {
                             pos = lastBreak + 1;
                             lineWidth = lastBreakWidth;
                             lineEnd = pos - 1;
                        }
                        setLineSegment(rowIndex, rowHeight, lineStart, 
                                lineEnd, align, lineWidth, -1, rowY, color);
                        rowY += rowHeight + lineGap;
                        rowIndex++;
                        rowHeight = lineHeight;
                        // lastBreak is left before the new lineStart, so this row can only wrap at
                        // a hard cut until another break char appears.
                        lineStart = pos;
                        lineEnd = pos;
                        lineWidth = charWidth(textChars[pos]);
                        setLineSegment(rowIndex, rowHeight, lineStart, 
                                lineEnd, align, lineWidth, -1, rowY, color);
                        break;
                    }
                    lineWidth += charWidth(textChars[pos]);
                    // The first char of a row also counts as a break point of width 0. A wrap back
                    // needs lastBreak strictly after lineStart, so a row never wraps back to
                    // empty.
                    if (lineStart < 0) {
                        lineStart = pos;
                        lineEnd = pos;
                        lastBreak = pos;
                        lastBreakWidth = 0;
                        break;
                    }
                    lineEnd++;
                    break;
            }
            pos++;
        }
        // After storing the last row, row 0's height slot receives the last row's top y;
        // animateScroll reads it as the scroll range.
        setLineSegment(rowIndex, rowHeight, lineStart, lineEnd, align, 
                lineWidth, -1, rowY, color);
        groupSegments[0][0] = 0;
        groupSegments[0][1] = rowIndex;
        lineSegments[0][0] = rowY;
        activeGroup = 0;
        topIndex = 0;
        // Body rows start at 1; row 0 stays the title drawn separately by paint.
        currentIndex = 1;
        groupSize = groupSegments[0][1] - groupSegments[0][0];
    }

    public static void setContent(String resourceName, int length,
                                  int x, int y, int width, int height,
                                  boolean scrollbar, int colorScrollbar,
                                  int colorHighlight, int colorShadow,
                                  byte[] frameData, String label, Image image) {
        contentImage = image;
        frameBytes = frameData;
        contentLabel = label;
        // With frames, the thumb size comes from the first frame; without them a 10 by 10 thumb is
        // assumed.
        if (frameBytes != null) {
            frameIndex = 0;
            currentFrame = frameBytes[frameIndex];
            itemWidth = engine.frames[3][currentFrame];
            itemHeight = engine.frames[4][currentFrame];
        } else {
            itemHeight = 10;
            itemWidth = 10;
        }
        showScrollbar = scrollbar;
        scrollOffset = 0;
        leftPadding = 8;
        rightPadding = 2;
        bottomPadding = 2;
        topPadding = 2;
        areaX = x;
        areaY = y;
        areaWidth = width;
        areaHeight = height;
        halfAreaWidth = areaWidth >> 1;
        clipX = x + leftPadding;
        clipY = y + topPadding;
        // The text width excludes the side padding and a column of itemWidth for the scrollbar,
        // and parseText below wraps against this value.
        clipWidth = width - leftPadding - rightPadding - itemWidth;
        clipHeight = height - topPadding - bottomPadding;
        halfClipWidth = clipWidth >> 1;
        scrollbarColor = colorScrollbar;
        scrollbarHighlightColor = colorHighlight;
        scrollbarShadowColor = colorShadow;
        scrollDelta = 0;
        scrollStep = 0;
        // Range of the thumb's top within the track: areaY to areaY plus maxScroll.
        maxScroll = areaHeight - itemHeight;
        needsRedraw = false;
        atEnd = false;
        parseText(resourceName, length);
        pressedFlags = new boolean[3];
        // Centres whole rows in the clip. Example: clipHeight 100, lineHeight 12 and lineGap 4 fit
        // 6 rows using 72 plus 20 pixels, so lineOffset is 4.
        int rows = clipHeight / (lineHeight + lineGap);
        lineOffset = (clipHeight - rows * lineHeight - (rows - 1) * lineGap) >> 1;
    }

    /**
     * Drops the viewer's arrays and images; paint and animateScroll need setContent again before
     * they run.
     */
    public static void releaseContent() {
        textChars = null;
        lineSegments = null;
        groupSegments = null;
        pressedFlags = null;
        contentImage = null;
        contentLabel = null;
        frameBytes = null;
    }

    /**
     * Draws one viewer frame: advances the slide, lets engine paint the backdrop, then draws row 0
     * as a centred title at the top, contentLabel at bottom right, the rows inside the clip, and
     * the scrollbar.
     */
    public static void paint(Graphics graphics) {
        // Example: delta 16 with step -5 becomes 11, then 6, then 1, which is within one step and
        // snaps to 0.
        if (scrollDelta != 0) {
            scrollDelta += scrollStep;
            if (absValue(scrollDelta) <= absValue(scrollStep)) {
                scrollDelta = 0;
                needsRedraw = true;
            }
        } else {
            needsRedraw = true;
        }
        engine.paint(graphics);
        drawChars(graphics, textChars, lineSegments[topIndex][1],
                lineSegments[topIndex][2], areaX + halfAreaWidth, 5, 17);
        if (contentLabel != null) {
            drawString(graphics, contentLabel, screenWidth - 2, 
                    screenHeight - 3, 40);
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
        if (contentImage != null) {
            graphics.drawImage(contentImage, clipX + halfClipWidth, 
                    clipY + (clipHeight >> 1), 3);
        }
        // Rows start at the clip top plus the pending slide offset, so every row drawn during a
        // slide is shifted by scrollDelta.
        int lineY = clipY + scrollDelta + lineOffset;
        int segIndex = currentIndex;
        int lastIndex = targetIndex;
        int bottomLimit = clipY + clipHeight - lineOffset;
        if (lineSegments[lastIndex][5] >= 0) {
            lastIndex++;
        }
        // A positive delta follows a move down: the row that just left is drawn above the first
        // one, and the bottom limit grows by the same amount so rows pushed down still show.
        if (scrollDelta > 0) {
            segIndex--;
            if (targetIndex < groupSegments[activeGroup][1]) {
                lastIndex++;
            }
            lineY -= lineSegments[segIndex][0] + lineGap;
            bottomLimit += scrollDelta;
        } else if (scrollDelta < 0) {
            if (autoScrolling) {
                bottomLimit += lineSegments[lastIndex][0];
            }
        }
        int row = segIndex;
        // Draws each row that fits fully above bottomLimit, stopping at the first that does not or
        // after lastIndex.
        while (row <= lastIndex && ((lineY + lineSegments[row][0] <= bottomLimit) ||
                ((lineSegments[row][5] >= 0) && 
                (lineY + lineHeight <= bottomLimit)))) {
            int startChar = 0;
            int endChar = 0;
            int align = 0;
            int penX = clipX;
            int flags = Graphics.LEFT;
            startChar = lineSegments[row][1];
            endChar = lineSegments[row][2];
            align = lineSegments[row][3];
            graphics.setColor(lineSegments[row][7]);
            switch (align) {
                case 1:
                    penX += halfClipWidth;
                    flags = Graphics.HCENTER;
                    break;
                case 2:
                    penX += clipWidth - 1;
                    flags = Graphics.RIGHT;
                    break;
                default:
                    break;
            }
            // Empty rows keep -1 char indexes; they draw nothing but still advance lineY.
            if (startChar >= 0 && endChar >= 0) {
                drawChars(graphics, textChars, startChar, endChar, penX, 
                        lineY, Graphics.TOP | flags);
            }
            lineY += lineSegments[row][0] + lineGap;
            row++;
        }
        // atEnd is true only when the loop drew past the group's last row.
        atEnd = row > groupSegments[activeGroup][1];
        if (showScrollbar) {
            // The 5-pixel track is centred in the thumb column. Example: itemWidth 10 gives
            // barOffset 3.
            int barOffset = (itemWidth >> 1) - 2;
            int barX = areaX + areaWidth - itemWidth + barOffset;
            graphics.setClip(0, 0, screenWidth, screenHeight);
            graphics.setColor(scrollbarColor);
            // Three fills, each inset by one more pixel, give the track a base colour, a one-pixel
            // highlight line and a two-pixel shadow strip.
            graphics.fillRect(barX, areaY, 5, areaHeight);
            graphics.setColor(scrollbarHighlightColor);
            graphics.fillRect(barX + 1, areaY + 1, 1, areaHeight - 1);
            graphics.setColor(scrollbarShadowColor);
            graphics.fillRect(barX + 2, areaY + 2, 2, areaHeight - 2);
            if (frameBytes != null) {
                int barY = areaY + scrollOffset;
                engine.drawFrame(graphics, currentFrame,
                         areaX + areaWidth - itemWidth, barY, false);
            }
            graphics.setColor(0xFF0000);
            // Arrows built from rows 9, 7, 5, 3 and 1 pixels wide sit above and below the track,
            // pointing up and down.
            drawArrow(graphics, barX - 2, areaY - 5, 9, -1);
            drawArrow(graphics, barX - 2, areaY + areaHeight + 4, 9, 1);
        }
    }

    /**
     * Blocking loop. With forward true it slides the body once from below the clip up to the
     * group's last row while key handlers ignore input. With false the user moves one row per key
     * press until an exit key.
     */
    public static void animateScroll(boolean forward) {
        if (forward) {
            speedDivisor = 3;
        }
        boolean running = true;
        long pauseMs;
        autoScrolling = forward;
        targetIndex = groupSegments[activeGroup][1];
        keyCode = 0;
        scrollDelta = 0;
        // Example: lineHeight 12 and lineGap 4 give 16 divided by speedDivisor, 5 pixels at
        // divisor 3. A result of 0 is raised to 1 so every slide reaches 0.
        scrollStep = (lineHeight + lineGap) / speedDivisor;
        if (scrollStep == 0) {
            scrollStep = 1;
        }
        if (forward) {
            needsRedraw = true;
            currentIndex = topIndex + 1;
            targetIndex = groupSegments[activeGroup][1];
            scrollStep = -scrollStep;
            // The step is negative, so subtracting it adds one step that the first paint removes
            // again. After that paint the first body row's top sits exactly at the clip's bottom
            // edge.
            scrollDelta = clipHeight - lineOffset - scrollStep;
            pauseMs = 500 / speedDivisor;
        } else {
            pauseMs = 50L;
        }
        engine.refresh();
        while (running) {
            recordFrameTime();
            if (!forward) {
                // A press is handled at once. If the key is still held, it repeats every pass once
                // 500 ms have passed since the press, because lastKeyTime already holds the press
                // time plus 250.
                if (!keyHandled || System.currentTimeMillis() 
                        > lastKeyTime + 250L) {
                    switch (keyCode) {
                        case -60:
                        case Canvas.KEY_NUM8:
                            // Moves down only while rows remain and the last paint had not reached
                            // the group's end. The new delta is the height of the row that
                            // scrolled off plus lineGap, so the rest slides up.
                            if (currentIndex - topIndex < groupSize 
                                    && !atEnd) {
                                currentIndex++;
                                needsRedraw = true;
                                scrollDelta = lineSegments[currentIndex - 1][0]
                                        + lineGap;
                                scrollStep = -absValue(scrollStep);
                            }
                            break;
                        case -59:
                        case Canvas.KEY_NUM2:
                            // Row topIndex plus 1 is the first body row, so the view cannot move
                            // above it.
                            if (currentIndex > topIndex + 1) {
                                currentIndex--;
                                needsRedraw = true;
                                scrollDelta = -lineSegments[currentIndex][0] 
                                        - lineGap;
                                scrollStep = absValue(scrollStep);
                            }
                            break;
                        case Canvas.KEY_NUM5:
                        case -4:
                        case -1:
                        case -26:
                            keyCode = 0;
                            running = false;
                            break;
                        default:
                            break;
                    }
                }
                // Scales the current row's y to the thumb range. Example: maxScroll 80, row y 60,
                // last row y 200, clipHeight 100 and lineHeight 12 give 80 times 60 over 112,
                // which is 42; results past the track's end are clamped.
                scrollOffset = maxScroll * lineSegments[currentIndex][6] 
                        / (lineSegments[topIndex][0] 
                        - clipHeight + lineHeight);
                if (scrollOffset + itemHeight > areaHeight) {
                    scrollOffset = areaHeight - itemHeight;
                }
                keyHandled = true;
                // A key released before this pass acted on it is cleared now, so a short tap acts
                // once instead of repeating.
                if (keyQueued) {
                    keyCode = 0;
                    keyQueued = false;
                }
            }
            if (frameBytes != null) {
                // Steps the thumb through its frame list, wrapping to the first.
                frameIndex++;
                if (frameIndex >= frameBytes.length) {
                    frameIndex = 0;
                }
                currentFrame = frameBytes[frameIndex];
            }
            engine.refresh();
            // In forward mode each finished slide advances one row and starts a slide of one line
            // pitch. The loop ends once currentIndex reaches the group's last row.
            if (forward && scrollDelta == 0) {
                currentIndex++;
                needsRedraw = true;
                scrollDelta = lineHeight + lineGap;
                if (currentIndex >= targetIndex) {
                    running = false;
                }
            }
            throttleFrame(pauseMs);
        }
    }

    public static void onKeyPressed(int key) {
        if (autoScrolling) {
            return;
        }
        keyCode = key;
        keyHandled = false;
        lastKeyTime = System.currentTimeMillis();
        // Over one second since the last sequence key abandons a partly typed sequence.
        if (lastKeyTime - previousKeyTime > 1000L) {
            keySequenceState = 0;
        }
        // '#', then a direction or 7, then 5 sets one of the pressed flags
        if (keySequenceState == 0 && key == Canvas.KEY_POUND) {
            previousKeyTime = lastKeyTime;
            keySequenceState = 1;
            keyCode = 0;
        } else if (keySequenceState == 1) {
            previousKeyTime = lastKeyTime;
            switch (key) {
                case -60:
                case Canvas.KEY_NUM8:
                    keySequenceState = 10;
                    keyCode = 0;
                    break;
                case -59:
                case Canvas.KEY_NUM2:
                    keySequenceState = 11;
                    keyCode = 0;
                    break;
                case Canvas.KEY_NUM7:
                    keySequenceState = 12;
                    keyCode = 0;
                    break;
                default:
                    keySequenceState = 0;
                    break;
            }
        } else if (keySequenceState >= 10) {
            // The confirming key is not swallowed, so keyCode keeps NUM5 or -26, which
            // animateScroll also treats as exit. previousKeyTime is not updated here, so other
            // keys leave the sequence waiting until one second after the slot key.
            switch (key) {
                case Canvas.KEY_NUM5:
                case -26:
                    pressedFlags[keySequenceState - 10] = true;
                    keySequenceState = 0;
                    break;
                default:
                    break;
            }
        }
        // This delay is what makes animateScroll wait 500 ms before repeating a held key.
        lastKeyTime += 250L;
    }

    /**
     * Ignored during forward scrolling. A release after the loop handled the key clears it; an
     * earlier release sets keyQueued so the loop clears it after one use.
     */
    public static void onKeyReleased() {
        if (autoScrolling) {
            return;
        }
        if (keyHandled) {
            keyCode = 0;
        } else {
            keyQueued = true;
        }
    }

    /**
     * Loads 100 glyph records of six bytes each from the metrics resource, and the glyph sheet
     * image. Each is loaded once; later calls keep what is already loaded.
     */
    private static void loadFont() {
        if (glyphMetrics == null) {
            int offset = 0;
            byte[] bs = readResource("/cf.png", 0, 600);
            // Column 100 is never filled, so the fallback glyph chosen by glyphIndex has zero size
            // and advances by glyphSpacing alone.
            glyphMetrics = new byte[6][101];
            lineHeight = 0;
            for (int glyph = 0; glyph < 100; glyph++) {
                // With lineHeight set to the largest height plus rise, a baseline at y plus
                // lineHeight keeps every glyph's top at or below y.
                if (bs[offset + 3] + bs[offset + 5] > lineHeight) {
                    lineHeight = bs[offset + 3] + bs[offset + 5];
                }
                int row = 0;
                while (row < 6) {
                    glyphMetrics[row][glyph] = bs[offset];
                    row++;
                    offset++;
                }
            }
            halfLineHeight = lineHeight >> 1;
        }
        if (fontImage == null) {
            try {
                // A failure to load the sheet is caught and leaves fontImage null.
                fontImage = Image.createImage("/fnt.png");
            } catch (Exception e1) {
            }
        }
    }

    /**
     * Maps a char code to a glyph column. Codes above 848 are first lowered by 848; a to z fold
     * onto A to Z; 192 to 223 and 224 to 255 both land on 96 to 127; then 32 is subtracted.
     * Examples: 'a' gives 33 and 224 gives 64. Anything outside 0 to 100 uses column 100.
     */
    private static int glyphIndex(int code) {
        if (code > 848) {
            code -= 848;
        }
        if ((code >= 97) & (code <= 122)) {
            code -= 32;
        } else if ((code >= 192) & (code <= 223)) {
            code -= 96;
        } else if ((code >= 224) & (code <= 255)) {
            code -= 128;
        }
        code -= 32;
        if (code >= 0 && code <= 100) {
            return code;
        }
        return 100;
    }

    private static int charWidth(char c) {
        return glyphSpacing + glyphMetrics[2][glyphIndex(c)];
    }

    /**
     * Sums the advances, then removes the spacing after the last glyph. Example: two glyphs 5 wide
     * with spacing -1 give 4 plus 4 plus 1, which is 9. A null string measures 0.
     */
    private static int textWidth(String text) {
        if (text == null) {
            return 0;
        }
        int width = 0;
        int length = text.length();
        for (int i = 0; i < length; i++) {
            width += charWidth(text.charAt(i));
        }
        return width - glyphSpacing;
    }

    /**
     * Draws chars startIndex to endIndex inclusive using Graphics anchor bits. TOP puts the
     * baseline at y plus lineHeight, VCENTER at y plus halfLineHeight, and BOTTOM at y. HCENTER
     * starts at x minus half the summed advances. RIGHT lays glyphs from the last one leftwards,
     * starting from x.
     */
    private static void drawChars(Graphics graphics, char[] chars, 
                                  int startIndex, int endIndex, int x, int y, 
                                  int flags) {
        int baseY = y + lineHeight;
        int penX = x;
        if ((flags & Graphics.BOTTOM) == Graphics.BOTTOM) {
            baseY = y;
        } else if ((flags & Graphics.VCENTER) == Graphics.VCENTER) {
            baseY = y + halfLineHeight;
        }
        if ((flags & Graphics.HCENTER) == Graphics.HCENTER) {
            int total = 0;
            for (int i = startIndex; i <= endIndex; i++) {
                total += charWidth(chars[i]);
            }
            penX = x - (total >> 1);
        }
        if ((flags & Graphics.RIGHT) == Graphics.RIGHT) {
            int cursor = x - charWidth(chars[endIndex]);
            for (int i = endIndex; i > startIndex; i--) {
                drawChar(graphics, chars[i], cursor, baseY);
                cursor -= charWidth(chars[i - 1]);
            }
            drawChar(graphics, chars[startIndex], cursor, baseY);
            return;
        }
        for (int i = startIndex; i <= endIndex; i++) {
            penX += drawChar(graphics, chars[i], penX, baseY);
        }
    }

    /**
     * Uses the same anchoring as drawChars, for a String. In the RIGHT case glyphSpacing is added
     * back, so the last glyph's trailing spacing is not counted. RIGHT needs a non-empty string.
     */
    public static void drawString(Graphics graphics, String text, int x, 
                                  int y, int flags) {
        int length = text.length();
        int baseY = y + lineHeight;
        int penX = x;
        if ((flags & Graphics.BOTTOM) == Graphics.BOTTOM) {
            baseY = y;
        } else if ((flags & Graphics.VCENTER) == Graphics.VCENTER) {
            baseY = y + halfLineHeight;
        }
        if ((flags & Graphics.HCENTER) == Graphics.HCENTER) {
            penX = x - (textWidth(text) >> 1);
        }
        if ((flags & Graphics.RIGHT) == Graphics.RIGHT) {
            int cursor = x - charWidth(text.charAt(length - 1)) 
                    + glyphSpacing;
            for (int i = length - 1; i > 0; i--) {
                drawChar(graphics, text.charAt(i), cursor, baseY);
                cursor -= charWidth(text.charAt(i - 1));
            }
            drawChar(graphics, text.charAt(0), cursor, baseY);
            return;
        }
        for (int i = 0; i < length; i++) {
            penX += drawChar(graphics, text.charAt(i), penX, baseY);
        }
    }

    /**
     * Copies the glyph's rectangle from the sheet untransformed. Its top-left lands at x plus the
     * x offset, with its top height plus rise above baseline y. Returns the advance so the caller
     * can move its pen.
     */
    private static int drawChar(Graphics graphics, char c, int x, int y) {
        int index = glyphIndex(c);
        byte height = glyphMetrics[3][index];
        graphics.drawRegion(fontImage, glyphMetrics[0][index], 
                glyphMetrics[1][index], glyphMetrics[2][index], height, 0,
                x + glyphMetrics[4][index], 
                y - height - glyphMetrics[5][index], 20);
        return glyphSpacing + glyphMetrics[2][index];
    }

    /**
     * Widest label; null entries measure 0.
     */
    private static int maxTextWidth(String[] texts) {
        int max = 0;
        for (int i = texts.length - 1; i >= 0; i--) {
            int w = textWidth(texts[i]);
            if (max < w) {
                max = w;
            }
        }
        return max;
    }

    /**
     * Stores the menu table and geometry, centres the widest label in the box, makes room for the
     * selection icon, lays out the root menu and resets the slide. The root menu is node 0, and
     * its saved cursor at [3] becomes the starting cursor.
     */
    public static void setMenu(byte[][] data, String[] labels, int x, int y, 
            int width, int height, int rowSpacing, int rowHeight, int color,
            int highlight, byte[] icons, Image background, Image overlay,
            boolean looping) {
        // Example: width 120 and a widest label of 60 put the text column at x plus 30.
        int startX = x + (width - maxTextWidth(labels) >> 1);
        menuData = data;
        menuLabels = labels;
        menuX = startX;
        menuScrollY = y;
        menuBaseY = y;
        menuItemWidth = width;
        menuHeight = height;
        menuRowSpacing = rowSpacing;
        menuRowHeight = rowHeight;
        menuIndex = 0;
        cursorIndex = menuData[menuIndex][3];
        menuLooping = looping;
        menuBackground = background;
        menuOverlay = overlay;
        menuColor = color;
        highlightColor = highlight;
        iconFrameIndex = 0;
        blinkPhase = 0;
        iconFrames = icons;
        if (iconFrames != null) {
            iconFrame = iconFrames[iconFrameIndex];
            // Centres the icon against a text line by half the height difference. The column
            // shifts left by half of the icon width plus 4, so icon and text stay centred
            // together.
            iconOffset = (engine.frames[4][iconFrame]
                    - lineHeight) / 2;
            int pad = engine.frames[3][iconFrame] + 4;
            menuItemWidth -= pad;
            menuX -= pad >> 1;
            menuTextX = menuX + pad;
        } else {
            iconFrame = 0;
            menuTextX = menuX;
        }
        layoutMenu();
        // With animStep 1, animAmount is a full row pitch. A move sets the offset to one pitch of
        // the opposite sign, and the next paint adds animAmount back to 0, so the slide ends
        // within that paint. A zero pitch sets animStep to 0, so moves start no slide.
        int total = rowSpacing + rowHeight;
        animStep = 1;
        animTicks = 0;
        animVelocity = 0;
        menuScrolling = false;
        animAmount = total / animStep;
        if (animAmount == 0) {
            animAmount = 1;
            animStep = total;
        }
    }

    /**
     * paintMenu returns at once after this, because menuData is null.
     */
    public static void clearMenu() {
        menuData = null;
        menuLabels = null;
        menuBackground = null;
        menuOverlay = null;
        iconFrames = null;
        menuHeight = 0;
        menuItemWidth = 0;
    }

    /**
     * Blocking loop. It returns the node index of a chosen kind 1 node, or -1 when backing out of
     * the root, or out of any menu when menuLooping is set. Each pass handles keyCode, advances
     * the icon and blink, and lasts at least 107 ms.
     */
    public static byte runMenu() {
        // A non-zero animTicks makes onMenuKeyPressed drop presses until a paint has used the
        // tick.
        animTicks = 1;
        while (true) {
            recordFrameTime();
            switch (keyCode) {
                case -62:
                case -60:
                case Canvas.KEY_NUM6:
                case Canvas.KEY_NUM8:
                    cursorIndex++;
                    // Moving past the last item wraps to the first and resets the window with no
                    // slide.
                    if (cursorIndex >= menuData[menuIndex][2]) {
                        cursorIndex = 0;
                        visibleStart = 0;
                        animTicks = 1;
                    } else {
                        animTicks = animStep;
                        animAmount = Math.abs(animAmount);
                        animVelocity = -(menuRowSpacing + menuRowHeight);
                        // The window follows the cursor one row at a time. menuScrolling tells
                        // paintMenu to slide the whole list rather than only move the highlight.
                        if (cursorIndex - visibleStart >= visibleRows) {
                            menuScrolling = true;
                            visibleStart++;
                        } else {
                            menuScrolling = false;
                        }
                    }
                    keyCode = 0;
                    break;
                case -61:
                case -59:
                case Canvas.KEY_NUM2:
                case Canvas.KEY_NUM4:
                    cursorIndex--;
                    if (cursorIndex < 0) {
                        // Wrapping to the last item makes it the window's bottom row. Example: 8
                        // items and 5 visible rows give visibleStart 3.
                        cursorIndex = (byte) (menuData[menuIndex][2] - 1);
                        visibleStart = (byte) (cursorIndex - visibleRows + 1);
                        if (visibleStart < 0) {
                            visibleStart = 0;
                        }
                        animTicks = 1;
                    } else {
                        animTicks = animStep;
                        animAmount = -Math.abs(animAmount);
                        animVelocity = menuRowSpacing + menuRowHeight;
                        if (cursorIndex < visibleStart) {
                            menuScrolling = true;
                            visibleStart--;
                        } else {
                            menuScrolling = false;
                        }
                    }
                    keyCode = 0;
                    break;
                case Canvas.KEY_STAR:
                case Canvas.KEY_NUM5:
                case -1:
                case -26:
                    keyCode = 0;
                    // Saves the cursor in the current menu's [3] before acting, so coming back
                    // restores it.
                    menuData[menuIndex][3] = cursorIndex;
                    byte target = menuData[menuIndex][cursorIndex + 4];
                    switch (menuData[target][0]) {
                        // A kind 1 node returns its index only when its [2] is non-zero.
                        case 1:
                            if (menuData[target][2] != 0) {
                                return target;
                            }
                            break;
                        case 2:
                            // A kind 2 node does nothing while its [3] is 0. Otherwise [2] steps
                            // through 0 to [1] minus 1 and wraps; with [1] equal to 2 it
                            // alternates 0 and 1.
                            if (menuData[target][3] == 0) {
                                break;
                            }
                            if (menuData[target][2] 
                                    < menuData[target][1] - 1) {
                                menuData[target][2]++;
                            } else {
                                menuData[target][2] = 0;
                            }
                            // Node 4 controls sound: value 0 turns sound on and starts the menu
                            // song, and any other value turns it off and pauses playback.
                            if (target == 4) {
                                if (menuData[target][2] == 0) {
                                    GameCanvas.soundEnabled = true;
                                    GameCanvas.playMusic(GameCanvas.MENU_SONG, true);
                                    break;
                                }
                                GameCanvas.soundEnabled = false;
                                GameCanvas.pauseSound();
                            }
                            break;
                        case 3:
                            if (menuData[target][3] == 0) {
                                break;
                            }
                            // Leaving a submenu clears its saved cursor, so the next visit starts
                            // at its first item; the root keeps its position.
                            if (menuIndex > 0) {
                                menuData[menuIndex][3] = 0;
                            }
                            menuIndex = menuData[target][2];
                            // The root restores its saved cursor; a submenu restores it only if it
                            // is positive, and otherwise starts at 0.
                            if (menuIndex != 0 && menuData[menuIndex][3] <= 0) {
                                menuData[menuIndex][3] = 0;
                                cursorIndex = 0;
                            } else {
                                cursorIndex = menuData[menuIndex][3];
                            }
                            layoutMenu();
                            break;
                        default:
                            break;
                    }
                    animTicks = 1;
                    break;
                case Canvas.KEY_NUM0:
                case Canvas.KEY_POUND:
                case -4:
                    keyCode = 0;
                    // Back from a submenu goes to the root and restores the root's cursor. At the
                    // root, or when menuLooping is true, it ends runMenu with -1.
                    if (!menuLooping && menuIndex != 0) {
                        menuData[menuIndex][3] = cursorIndex;
                        menuIndex = 0;
                        cursorIndex = menuData[menuIndex][3];
                        layoutMenu();
                        animTicks = 1;
                        break;
                    }
                    return -1;
                default:
                    break;
            }
            // The icon frame and blinkPhase change every pass, so the icon animates and active
            // arrows bob by one pixel even without input.
            if (++iconFrameIndex >= iconFrames.length) {
                iconFrameIndex = 0;
            }
            iconFrame = iconFrames[iconFrameIndex];
            blinkPhase = (byte) (1 - blinkPhase);
            engine.releaseKey();
            engine.refresh();
            throttleFrame(100L);
        }
    }

    /**
     * Draws the backdrop, overlay, soft labels, scroll arrows, title and visible rows. An arrow
     * turns to highlightColor and bobs with blinkPhase only when rows are hidden in its direction.
     */
    public static void paintMenu(Graphics graphics) {
        if (menuData == null) {
            return;
        }
        if (menuBackground != null) {
            graphics.drawImage(menuBackground, centerX, centerY, 3);
        } else {
            engine.paint(graphics);
        }
        if (menuOverlay != null) {
            graphics.drawImage(menuOverlay, centerX, 2, 17);
        }
        drawString(graphics, menuLabels[0], 3, screenHeight - 3, 36);
        drawString(graphics, menuLabels[menuIndex == 0 ? 2 : 1],
                screenWidth - 2, screenHeight - 3, 40);
        int upY = menuBaseY - 4;
        int cx = centerX;
        int rowStep = menuRowSpacing + menuRowHeight;
        if (visibleStart > 0) {
            graphics.setColor(highlightColor);
            upY -= blinkPhase;
        } else {
            graphics.setColor(menuColor);
        }
        drawArrow(graphics, cx - 2, upY, 9, -1);
        int downY = menuBaseY + menuHeight + 3;
        if ((visibleStart + visibleRows) < menuData[menuIndex][2]) {
            graphics.setColor(highlightColor);
            downY += blinkPhase;
        } else {
            graphics.setColor(menuColor);
        }
        drawArrow(graphics, cx - 2, downY, 9, 1);
        // Each paint uses one tick of the slide; when the last tick is used, the offset returns to
        // 0.
        if (animTicks > 0) {
            animTicks--;
            animVelocity += animAmount;
            if (animTicks == 0) {
                animVelocity = 0;
            }
        }
        int y = menuScrollY;
        byte count = visibleRows;
        byte row = visibleStart;
        // While the list slides, one extra row is drawn. For a move down (animAmount positive)
        // drawing starts one row above the window, where the row leaving the top sits; for a move
        // up the extra row is the one leaving at the bottom.
        if (animTicks != 0 && menuScrolling) {
            count++;
            y -= animVelocity;
            if (animAmount > 0) {
                row--;
                y -= rowStep;
            }
        }
        if (labelIndex >= 0) {
            drawString(graphics, menuLabels[labelIndex], cx, 5, 17);
        }
        for (int i = 0; i < count; i++) {
            drawMenuItem(graphics, menuX, y, row, row == cursorIndex);
            row++;
            y += rowStep;
        }
    }

    /**
     * Rows whose node kind gives no label are left blank. The icon is drawn only beside the
     * selected row, at menuX, while the text starts at menuTextX.
     */
    private static void drawMenuItem(Graphics graphics, int x, int y, 
                                     byte index, boolean selected) {
        byte label;
        if ((label = getMenuLabel(index)) >= 0) {
            if (selected) {
                engine.drawFrame(graphics, iconFrame, x, 
                        y - iconOffset, false, 20);
            }
            drawString(graphics, menuLabels[label], menuTextX, y, 20);
        }
    }

    /**
     * Fits as many rows as the box allows, centres them vertically and picks the window start so
     * cursorIndex is visible. Example: menuHeight 100 with no title, rowHeight 12 and spacing 4:
     * rowY goes 12, 28, 44, 60, 76, 92, so 5 rows fit and the list starts at menuBaseY plus 4.
     */
    private static void layoutMenu() {
        labelIndex = menuData[menuIndex][1];
        visibleCount = 0;
        visibleStart = 0;
        int rowY = menuRowHeight;
        int step = menuRowSpacing + menuRowHeight;
        byte rowCount = menuData[menuIndex][2];
        // A title takes one text line plus 6 pixels from the top of the box.
        int avail = (labelIndex >= 0) ? 
                (menuHeight - lineHeight - 6) : menuHeight;
        for (int i = 0; rowY + step <= avail && i < rowCount; i++) {
            rowY += step;
            visibleCount++;
        }
        visibleRows = visibleCount;
        menuScrollY = menuBaseY + (avail - rowY >> 1);
        if (labelIndex >= 0) {
            menuScrollY += lineHeight + 6;
        }
        // Example: cursor 7 with 5 visible rows gives visibleStart 3, showing items 3 to 7.
        if (cursorIndex >= visibleRows) {
            visibleStart = (byte) (cursorIndex - visibleRows + 1);
        }
    }

    /**
     * Presses are dropped while a slide is under way, so keys cannot pile up during the animation.
     */
    public static void onMenuKeyPressed(int key) {
        if (animTicks != 0) {
            return;
        }
        keyCode = key;
        keyHandled = false;
    }

    public static void onMenuKeyReleased() {
        if (keyHandled) {
            keyCode = 0;
            return;
        }
        keyQueued = true;
    }

    public static byte getMenuRows(int index) {
        return menuData[index][2];
    }

    /**
     * Gives the label index for an item slot of the current menu. Kinds 1 and 3 use [1]; kind 2
     * uses the label listed for its current value, at [value plus 4]; any other kind gives -1.
     */
    private static byte getMenuLabel(byte slot) {
        byte node = menuData[menuIndex][slot + 4];
        byte result = -1;
        switch (menuData[node][0]) {
            case 1:
                result = menuData[node][1];
                break;
            case 2:
                result = menuData[node][menuData[node][2] + 4];
                break;
            case 3:
                result = menuData[node][1];
                break;
            default:
                break;
        }
        return result;
    }

    /**
     * Draws rows of width, width minus 2 and so on down to 1. Each row is one pixel further in dir
     * and one pixel further right, so the rows stay centred and form a triangle pointing in dir.
     * Width 9 gives five rows.
     */
    private static void drawArrow(Graphics graphics, int x, int y, 
                                  int width, int dir) {
        while (width >= 0) {
            graphics.drawLine(x, y, x + width - 1, y);
            y += dir;
            x++;
            width -= 2;
        }
    }

    /**
     * cellCount is the number of 4-pixel cells plus 1-pixel gaps that fit in the width. For
     * example, a width of 52 holds 10 cells.
     */
    public static void setProgress(int total, int color, int x, int y, 
            int width, int height, Image background, Image foreground, 
            String label) {
        progressTotal = total;
        lastProgressCells = 0;
        progressCells = 0;
        progressDone = 0;
        progressLabel = label;
        progressColor = color;
        progressX = x;
        progressY = y;
        cellSize = 4;
        cellGap = 1;
        cellCount = width / (cellSize + cellGap);
        // Centres the 4-pixel cells in the bar's height; height 10 gives y plus 3.
        progressBarTop = y + (height - cellSize >> 1);
        progressHeight = height;
        progressBackground = background;
        progressForeground = foreground;
        // Makes the next paintProgress redraw the whole screen once.
        progressDirty = true;
    }

    /**
     * With progressTotal 0, advanceProgress does nothing, and paintProgress shows only the label
     * band when a label is set.
     */
    public static void clearProgress() {
        progressLabel = null;
        progressBackground = null;
        progressForeground = null;
        progressDone = 0;
        progressTotal = 0;
        progressDirty = true;
    }

    /**
     * progressCells is the number of filled cells. A repaint is asked for only when
     * that count changes, or while it is still 0. Progress past the total is clamped.
     */
    public static void advanceProgress(int amount) {
        if (progressTotal == 0) {
            return;
        }
        if ((progressDone += amount) > progressTotal) {
            progressDone = progressTotal;
        }
        // Example: total 200, cellCount 10 and 45 done give 450 over 200, which is 2 cells.
        // progressDone times cellCount must fit in an int.
        progressCells = progressDone * cellCount / progressTotal;
        if (progressCells != lastProgressCells || progressCells < 1) {
            engine.refresh();
            lastProgressCells = progressCells;
        }
    }

    /**
     * With no total but a label, paints only a black band across the middle with the label
     * centred. Otherwise the first paint after setProgress clears the screen and draws the images
     * and label, then drops them. Every paint draws the filled cells over what is already on
     * screen.
     */
    public static void paintProgress(Graphics graphics) {
        if (progressTotal == 0 && progressLabel != null) {
            graphics.setColor(0);
            graphics.fillRect(0, centerY - lineHeight, 
                    screenWidth, lineHeight * 2);
            drawString(graphics, progressLabel, 
                    centerX, centerY - halfLineHeight, 17);
            return;
        }
        if (progressDirty) {
            graphics.setColor(0);
            graphics.fillRect(0, 0, screenWidth, screenHeight);
            if (progressBackground != null) {
                graphics.drawImage(progressBackground, centerX, 
                        centerY, 3);
            }
            if (progressForeground != null) {
                graphics.drawImage(progressForeground, centerX, 
                        progressY - 1, 33);
            }
            // The colour is still black from setColor(0), so these fills blank the bar row and a
            // top strip of the same height, and the label is then drawn in that strip.
            graphics.fillRect(0, progressY, screenWidth, progressHeight);
            graphics.fillRect(0, 0, screenWidth, progressHeight);
            drawString(graphics, progressLabel, centerX, 2, 17);
            progressBackground = null;
            progressForeground = null;
            progressLabel = null;
            progressDirty = false;
        }
        graphics.setColor(progressColor);
        int i = 0;
        int x = progressX;
        int y = progressBarTop;
        int step = cellSize + cellGap;
        // The loop runs to progressCells inclusive, so one cell shows even at 0 and a full bar
        // shows one cell more than cellCount.
        while (i <= progressCells) {
            graphics.fillRect(x, y, cellSize, cellSize);
            i++;
            x += step;
        }
    }

    /**
     * Replaces the buffer with a zeroed one of size bytes and rewinds to 0 for writing. An
     * exception, such as a negative size, returns false.
     */
    public static final boolean allocRecordBuffer(int size) {
        try {
            recordBuffer = null;
            recordBuffer = new byte[size];
            bufferPosition = 0;
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static final void resetRecordBuffer() {
        recordBuffer = null;
        bufferPosition = 0;
    }

    /**
     * Reads record 1 of the named store, creating the store if needed, into a new buffer of size
     * bytes, ready for the read methods. Returns true after reading when the store held exactly
     * one record. A store with zero or several records returns false and leaves no buffer.
     */
    public static final boolean loadRecord(String name, int size) {
        boolean ok = false;
        recordBuffer = null;
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(name, true))
                    .getNumRecords() == 1) {
                allocRecordBuffer(size);
                store.getRecord(1, recordBuffer, 0);
                // The position is the buffer's full size, not the record's length. A record
                // shorter than size leaves zero bytes at the end, and reads meet those first.
                bufferPosition = (recordBuffer == null ? 0 
                        : recordBuffer.length);
                ok = true;
            }
            store.closeRecordStore();
        } catch (Exception e1) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
            allocRecordBuffer(size);
            saveRecord(name);
            resetRecordBuffer();
        }
        return ok;
    }

    /**
     * Writes the whole buffer as a record, whatever bufferPosition is. A store that already holds
     * exactly one record is deleted and recreated first, so it ends with just the new one. Returns
     * false if there is no buffer or any step throws.
     */
    public static final boolean saveRecord(String name) {
        if (recordBuffer == null) {
            return false;
        }
        boolean ok = false;
        RecordStore store = null;
        try {
            if ((store = RecordStore.openRecordStore(name, true))
                    .getNumRecords() == 1) {
                store.closeRecordStore();
                if (RecordStore.listRecordStores() != null) {
                    RecordStore.deleteRecordStore(name);
                }
                store = RecordStore.openRecordStore(name, true);
            }
            store.addRecord(recordBuffer, 0, recordBuffer.length);
            store.closeRecordStore();
            ok = true;
        } catch (Exception e1) {
            try {
                store.closeRecordStore();
            } catch (Exception e2) {
            }
        }
        return ok;
    }

    /**
     * Byte as 0 to 255; for example -1 gives 255.
     */
    private static int toUnsigned(byte b) {
        if (b >= 0) {
            return b;
        }
        return 256 + b;
    }

    public static final byte[] wrapByte(byte value) {
        return new byte[]{value};
    }

    public static final byte[] boolToBytes(boolean flag) {
        return new byte[]{flag ? (byte) 1 : (byte) 0};
    }

    /**
     * Little-endian 16-bit encoding, low byte first, with negatives in two's complement. Example:
     * -2 becomes 65534, stored as 254 then 255. Values from -32768 to 32767 come back unchanged
     * through readShort.
     */
    private static byte[] shortToBytes(int value) {
        int high;
        long unsigned;
        if (value >= 0) {
            unsigned = value;
        } else {
            unsigned = 65536 + value;
        }
        high = (int) (unsigned / 256L);
        return new byte[]{(byte) (unsigned - high * 256), (byte) high};
    }

    /**
     * Two bytes per value in array order, so readInts can rebuild the array when these are the
     * last bytes written.
     */
    public static final byte[] intsToBytes(int[] values) {
        int index = 0;
        int pos = 0;
        byte[] bs = new byte[values.length * 2];
        while (index < values.length) {
            byte[] pair = shortToBytes(values[index]);
            bs[pos] = pair[0];
            bs[pos + 1] = pair[1];
            index++;
            pos += 2;
        }
        return bs;
    }

    public static final byte[] boolsToBytes(boolean[] flags) {
        byte[] bs = new byte[flags.length];
        for (int i = 0; i < flags.length; i++) {
            bs[i] = flags[i] ? (byte) 1 : (byte) 0;
        }
        return bs;
    }

    /**
     * Appends bs at bufferPosition if it fits; otherwise it writes nothing and returns false. A
     * buffer from allocRecordBuffer or loadRecord must exist.
     */
    public static final boolean writeBytes(byte[] bs) {
        if (recordBuffer.length - bufferPosition < bs.length) {
            return false;
        }
        int end = bufferPosition + bs.length;
        int pos = bufferPosition;
        int j = 0;
        while (pos < end) {
            recordBuffer[pos] = bs[j];
            pos++;
            j++;
        }
        bufferPosition = end;
        return true;
    }

    public static final boolean readBoolean() {
        if (readByte((byte) 0) == 0) {
            return false;
        }
        return true;
    }

    /**
     * Takes the last unread byte by moving bufferPosition back one. At position 0 it returns def
     * and leaves the buffer untouched.
     */
    public static final byte readByte(byte def) {
        if (bufferPosition == 0) {
            return def;
        }
        bufferPosition--;
        return recordBuffer[bufferPosition];
    }

    /**
     * Takes two bytes in shortToBytes order and sign-extends values over 32767. Example: 254 then
     * 255 gives 65534, returned as -2; fewer than two bytes left returns def.
     */
    private static int readShort(int def) {
        if (bufferPosition < 2) {
            return def;
        }
        bufferPosition -= 2;
        int value;
        if ((value = toUnsigned(recordBuffer[bufferPosition]) 
                + 256 * toUnsigned(recordBuffer[bufferPosition + 1])) > 
                32767) {
            value -= 65536;
        }
        return value;
    }

    /**
     * Returns null without reading when fewer than count bytes remain. Bytes come off the end, so
     * it fills the array from its last element back, restoring the order boolsToBytes wrote.
     * Example: written true, false; the first byte read gives false for result[1].
     */
    public static final boolean[] readBooleans(int count) {
        if (count > bufferPosition) {
            return null;
        }
        boolean[] result = new boolean[count];
        for (int i = count - 1; i >= 0; i--) {
            result[i] = readBoolean();
        }
        return result;
    }

    /**
     * Works like readBooleans with two bytes per value. Values must be read in reverse order of
     * writing; a byte written after an int array is read before it.
     */
    public static final int[] readInts(int count) {
        if (count * 2 > bufferPosition) {
            return null;
        }
        int[] result = new int[count];
        for (int i = count - 1; i >= 0; i--) {
            result[i] = readShort(0);
        }
        return result;
    }

    /**
     * Splits a text resource into rows ended by CR (13) and fields separated by '=' (61). The row
     * count is the number of CR bytes, so text after the last CR is skipped, and pos advancing by
     * 2 steps over each CR and the byte after it. Example: "a=b=" then CR LF gives one row: "a",
     * "b", null.
     */
    public static final String[][] parseRecordTable(String resourceName,
                                                   int length) {
        int k = 0;
        byte[] bytes = readResource(resourceName, 0, length);
        String[][] table = null;
        if (bytes != null) {
            int byteCount = bytes.length;
            int rowCount = 0;
            for (k = 0; k < byteCount; k++) {
                if (bytes[k] == 13) {
                    rowCount++;
                }
            }
            table = new String[rowCount][];
            int pos = 0;
            for (int row = 0; pos < byteCount && row < rowCount; row++, 
                    pos += 2) {
                int fieldCount = 1;
                for (int scan = pos; scan < byteCount 
                        && bytes[scan] != 13; scan++) {
                    if (bytes[scan] == 61) {
                        fieldCount++;
                    }
                }
                String[] fields = new String[fieldCount];
                int fieldStart = pos;
                int fieldIndex = 0;
                while (pos < byteCount && bytes[pos] != 13) {
                    if (bytes[pos] == 61) {
                        // An empty field leaves its slot null rather than an empty string.
                        if (fieldStart != pos) {
                            fields[fieldIndex] = new String(bytes, 
                                    fieldStart, pos - fieldStart);
                        }
                        fieldStart = pos + 1;
                        fieldIndex++;
                    }
                    pos++;
                }
                if (fieldStart != pos) {
                    fields[fieldIndex] = new String(bytes, fieldStart, 
                            pos - fieldStart);
                }
                table[row] = fields;
            }
            return table;
        }
        return table;
    }

    /**
     * XORs each byte with a key that rises by one per byte and wraps within a byte; key 5 XORs
     * bytes 0, 1 and 2 with 5, 6 and 7. Running it again with the same start key restores the
     * data.
     */
    private static void xorRange(byte[] bytes, byte key) {
        int length = bytes.length;
        for (int i = 0; i < length; i++) {
            bytes[i] ^= key;
            key++;
        }
    }

    /**
     * Byte 0 and byte 1 give the payload length, high byte first; byte 2 is the start key; the
     * payload follows from index 3. Example: 1 and 2 give 258 bytes. data must hold at least 3
     * bytes plus that length.
     */
    public static final byte[] unpackBlob(byte[] data) {
        if (data == null) {
            return null;
        }
        byte[] out = new byte[toUnsigned(data[1]) + 256 * toUnsigned(data[0])];
        System.arraycopy(data, 3, out, 0, out.length);
        xorRange(out, data[2]);
        return out;
    }

    /**
     * Counts bytes by reading to the end. size starts at -1 and also counts the final read of -1,
     * so an n-byte resource gives n and an empty one gives 0. A missing resource or a read error
     * gives -1.
     */
    private static int resourceSize(String name) {
        int value = 0;
        int size = -1;
        try {
            InputStream resourceStream;
            if ((resourceStream = engine.getClass()
                    .getResourceAsStream(name)) == null) {
                return -1;
            }
            for (value = 0; value != -1; size++) {
                value = resourceStream.read();
            }
            resourceStream.close();
            return size;
        } catch (Exception e) {
            size = -1;
        }
        return size;
    }

    /**
     * Skips offset bytes and reads up to length bytes. A length of 0 or less reads the whole
     * resource, measured by a separate pass in resourceSize. If the stream ends early the rest
     * stays 0 and the array keeps its full length. A missing or empty resource returns null.
     */
    public static final byte[] readResource(String name, int offset, 
                                            int length) {
        byte[] data = null;
        InputStream resourceStream = null;
        try {
            InputStream stream = resourceStream = engine.getClass()
                    .getResourceAsStream(name);
            if (resourceStream == null) {
                return null;
            }
            try {
                // When this class loads, reads go through a DataInputStream wrapper, whose
                // single-byte read passes through to the wrapped stream.
                Class.forName("com.nokia.mid.ui.FullCanvas");
                stream = new DataInputStream(resourceStream);
            } catch (Exception e) {
            }
            if (length <= 0) {
                length = resourceSize(name);
            }
            if (length > 0) {
                data = new byte[length];
                for (int i = 0; i < offset; i++) {
                    stream.read();
                }
                int read;
                for (int j = 0; j < length; j++) {
                    if ((read = stream.read()) < 0) {
                        break;
                    }
                    data[j] = (byte) read;
                }
                return data;
            }
            return null;
        } catch (Exception e1) {
        } finally {
            try {
                resourceStream.close();
            } catch (Exception e2) {
            }
        }
        // After an exception, whatever was filled so far is returned, or null if the array was not
        // yet made.
        return data;
    }

    /**
     * Loads an image that may be stored scrambled. Streams shorter than 16 bytes, and plain files,
     * are reopened with Image.createImage(name). A scrambled file keeps the IHDR tag but uses
     * bytes 8 to 11 as the big-endian length of the whole file.
     */
    public static final Image loadPngResource(String name) throws Exception {
        InputStream resourceStream;
        InputStream stream = resourceStream = engine.getClass()
                .getResourceAsStream(name);
        if (resourceStream == null) {
            return null;
        }
        try {
            Class.forName("com.nokia.mid.ui.FullCanvas");
            stream = new DataInputStream(resourceStream);
        } catch (Exception e) {
        }
        byte[] header = new byte[16];
        for (int i = 0; i < 16; i++) {
            int read;
            if ((read = stream.read()) == -1) {
                stream.close();
                return Image.createImage(name);
            }
            header[i] = (byte) read;
        }
        // a plain PNG signature or a missing IHDR chunk means the file is not scrambled
        if (header[0] == -119 && header[1] == 80 && header[2] == 78 
                && header[3] == 71 && header[4] == 13 && header[5] == 10 
                && header[6] == 26 && header[7] == 10 || header[12] != 73 
                || header[13] != 72 || header[14] != 68 
                || header[15] != 82) {
            stream.close();
            return Image.createImage(name);
        }
        int dataLength;
        // The declared length must cover the whole stream; reading past it throws, and the
        // exception reaches the caller.
        byte[] image = new byte[dataLength = (toUnsigned(header[8]) << 24) 
                + (toUnsigned(header[9]) << 16) 
                + (toUnsigned(header[10]) << 8) 
                + toUnsigned(header[11])];
        int unusedOffset = 0;
        System.arraycopy(header, 0, image, 0, 16);
        int pos = 16;
        int read;
        while ((read = stream.read()) >= 0) {
            image[pos] = (byte) read;
            pos++;
        }
        // the signature bytes hold a key and the scrambled IHDR fields
        byte key1 = image[0];
        byte key2 = image[1];
        // Keys start at byte 0 and add byte 1 each time. Example: bytes 10 and 3 give keys 10, 13,
        // 16, 19, 22 and 25 for bytes 2 to 7. Those fill IHDR offsets 18, 19, 22 and 23, the low
        // halves of width and height, then 24 and 25, bit depth and colour type.
        image[18] = (byte) (image[2] ^ key1);
        byte key3 = (byte) (key1 + key2);
        image[19] = (byte) (image[3] ^ key3);
        byte key4 = (byte) (key3 + key2);
        image[22] = (byte) (image[4] ^ key4);
        byte key5 = (byte) (key4 + key2);
        image[23] = (byte) (image[5] ^ key5);
        byte key6 = (byte) (key5 + key2);
        image[24] = (byte) (image[6] ^ key6);
        image[25] = (byte) (image[7] ^ (byte) (key6 + key2));
        // Puts back the standard signature and the IHDR length of 13 before decoding.
        image[0] = -119;
        image[1] = 80;
        image[2] = 78;
        image[3] = 71;
        image[4] = 13;
        image[5] = 10;
        image[6] = 26;
        image[7] = 10;
        image[8] = 0;
        image[9] = 0;
        image[10] = 0;
        image[11] = 13;
        try {
            resourceStream.close();
        } catch (Exception e1) {
        }
        try {
            stream.close();
        } catch (Exception e2) {
        }
        // Decodes only the first dataLength bytes of the buffer.
        return Image.createImage(image, 0, dataLength);
    }
}
