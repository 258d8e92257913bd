/**
 * Keeps a fixed-capacity table of on-screen widgets as parallel arrays indexed by id, with a kind
 * code per slot that selects how each widget is drawn and hit-tested. The add methods fill the
 * next slot and return its id. Each frame the caller feeds mouse input to update, then calls
 * paint, which draws every visible widget and runs the hit tests that depend on drawn geometry.
 * Results are latched in clicked, selected and hovered until read through consumeClick or
 * getHoveredIndex. Keys go to the focused text field through handleKey, and colours are scaled
 * once in the constructor from the static scale factors.
 */
public class Widgets {

    protected Settings graphics;
    /**
     * Per-id flag checked by update, handleKey, paint and consumeClick; hidden widgets are neither
     * drawn nor clickable.
     */
    public boolean[] visible;
    /**
     * When true, text draws white, hover turns grey and selection turns bright red; when false,
     * text is black, hover is white and selection is dark red.
     */
    boolean[] highlighted;
    /**
     * Set from the masked argument of the text-field add methods; when true, drawTextField draws a
     * rebuilt display string instead of the stored text.
     */
    public boolean[] wrapped;
    /**
     * True while the user drags a list's scrollbar thumb, which widens the drag zone so the thumb
     * keeps following a cursor that drifts sideways.
     */
    public boolean[] scrolling;
    /**
     * Latched click flag; set by update, handleKey or paint and cleared only by consumeClick.
     */
    public boolean[] clicked;
    /**
     * Palette derived by scaleColor in the constructor; later changes to scaleR, scaleG or scaleB
     * do not recolour an existing instance.
     */
    int frameColor;
    int textColor;
    int lightColor;
    int iconColor;
    int trackColor;
    int faceLight;
    int faceMid;
    int faceDark;
    int borderColor;
    int edgeColor;
    int rimColor;
    int shadowColor;
    /**
     * Looked up by index: entry 0 is what getText returns for null text, entry 1 separates row
     * labels, and entry 2 lists the characters handleKey accepts.
     */
    private static String[] stringTable = {"", "", ""};
    /**
     * First visible item of a list; clamped while drawing, so callers may store any value here.
     */
    public int[] scrollOffset;
    public int[] itemTotal;
    /**
     * Toggle state (0 or 1) for kind 14, chosen index for option rows, columns and drop lists, and
     * -1 for no choice in a new drop list.
     */
    public int[] selected;
    /**
     * Drop-list item under the cursor in the last paint, or -1.
     */
    public int[] hovered;
    String texts[];
    String items[][];
    /**
     * When false, drop lists do not paint the selected item in red.
     */
    public boolean enabled;
    /**
     * Number of slots used so far; also the id the next add method returns.
     */
    int count;
    int capacity;
    int mouseX;
    int mouseY;
    /**
     * Last non-zero press code from update; it stays set through the next paint, which tests it
     * and then clears it to 0.
     */
    int mouseState;
    int mouseDown;
    /**
     * Id of the text field that receives keys, or -1 for none.
     */
    int focus;
    /**
     * Counts consecutive updates with the button held, driving the auto-repeat of kind-15 buttons.
     */
    int hoverTicks;
    int left[];
    int top[];
    int kind[];
    int width[];
    int height[];
    /**
     * Maximum text length for text fields, or item capacity for list boxes and drop lists.
     */
    int maxLength[];
    /**
     * Font number for text and list widgets, or sprite number for icons.
     */
    int colorArg[];
    /**
     * Offset added to the built-in sprite numbers used for scroll arrows, button corners and the
     * window pattern.
     */
    public static int shade = 0;
    public static boolean patterned = true;
    /**
     * Per-channel colour scales; at these defaults scaleColor returns every base colour unchanged.
     */
    public static int scaleR = 114;
    public static int scaleG = 114;
    public static int scaleB = 176;
    /**
     * Pixels subtracted from the row spacing in list boxes only; drop lists always step a full
     * text height.
     */
    public static int gap;

    /**
     * Allocates every parallel array with the given size, which caps how many widgets can be
     * added; focus starts at -1 so keys are ignored until a text field is chosen.
     */
    public Widgets(Settings surface, int size) {
        focus = -1;
        enabled = true;
        graphics = surface;
        capacity = size;
        visible = new boolean[size];
        wrapped = new boolean[size];
        scrolling = new boolean[size];
        clicked = new boolean[size];
        highlighted = new boolean[size];
        scrollOffset = new int[size];
        itemTotal = new int[size];
        selected = new int[size];
        hovered = new int[size];
        left = new int[size];
        top = new int[size];
        kind = new int[size];
        width = new int[size];
        height = new int[size];
        maxLength = new int[size];
        colorArg = new int[size];
        texts = new String[size];
        items = new String[size][];
        frameColor = scaleColor(114, 114, 176);
        textColor = scaleColor(14, 14, 62);
        lightColor = scaleColor(200, 208, 232);
        iconColor = scaleColor(96, 129, 184);
        trackColor = scaleColor(53, 95, 115);
        faceLight = scaleColor(117, 142, 171);
        faceMid = scaleColor(98, 122, 158);
        faceDark = scaleColor(86, 100, 136);
        borderColor = scaleColor(135, 146, 179);
        rimColor = scaleColor(97, 112, 151);
        shadowColor = scaleColor(88, 102, 136);
        edgeColor = scaleColor(84, 93, 120);
    }

    /**
     * Scales each channel by its static factor over the default base value, using truncating
     * integer division. For example, with scaleB set to 88 a blue of 176 becomes 88 * 176 / 176 =
     * 88, while red and green stay unchanged at the defaults.
     */
    public int scaleColor(int r, int g, int b) {
        return Settings.rgb(scaleR * r / 114, scaleG * g / 114, scaleB * b / 176);
    }

    /**
     * Takes pressed as the new-press code for this frame and held as the button-down state. It
     * must run before paint each frame, because paint reads the mouse fields it stores and then
     * clears mouseState.
     */
    public void update(int x, int y, int pressed, int held) {
        mouseX = x;
        mouseY = y;
        mouseDown = held;
        // A zero press does not overwrite mouseState, so a press survives until paint consumes it.
        if (pressed != 0) {
            mouseState = pressed;
        }
        // A new press clicks a kind-10 button or flips a kind-14 toggle between 0 and 1 when the
        // cursor lies inside its box, edges included.
        if (pressed == 1) {
            for (int id = 0; id < count; id++) {
                if (visible[id] && kind[id] == 10 && mouseX >= left[id] && mouseY >= top[id] && mouseX <= left[id] + width[id] && mouseY <= top[id] + height[id]) {
                    clicked[id] = true;
                }
                if (visible[id] && kind[id] == 14 && mouseX >= left[id] && mouseY >= top[id] && mouseX <= left[id] + width[id] && mouseY <= top[id] + height[id]) {
                    selected[id] = 1 - selected[id];
                }
            }

        }
        if (held == 1) {
            hoverTicks++;
        } else {
            hoverTicks = 0;
        }
        // a held button keeps firing kind-15 widgets after a short delay
        if (pressed == 1 || hoverTicks > 20) {
            for (int id = 0; id < count; id++) {
                if (visible[id] && kind[id] == 15 && mouseX >= left[id] && mouseY >= top[id] && mouseX <= left[id] + width[id] && mouseY <= top[id] + height[id]) {
                    clicked[id] = true;
                }
            }

            // Subtracting 5 after each fire makes a held repeat button fire again every fifth
            // update. For example, ticks reach 21 and fire, drop to 16, then climb back to 21 five
            // updates later.
            hoverTicks -= 5;
        }
    }

    /**
     * Returns the click once and clears it, so a second call in the same frame returns false;
     * hidden widgets keep their flag without reporting it.
     */
    public boolean consumeClick(int id) {
        if (visible[id] && clicked[id]) {
            clicked[id] = false;
            return true;
        } else {
            return false;
        }
    }

    /**
     * Edits the focused text field. A key of 0 means no key, and nothing happens unless the
     * focused slot is visible and holds text.
     */
    public void handleKey(int key) {
        if (key == 0) {
            return;
        }
        if (focus != -1 && texts[focus] != null && visible[focus]) {
            // Length is read before backspace, so the limit check below uses the length the text
            // had before this key.
            int length = texts[focus].length();
            if (key == 8 && length > 0) {
                texts[focus] = texts[focus].substring(0, length - 1);
            }
            // Enter (10 or 13) on non-empty text reports the field as clicked, which callers read
            // through consumeClick.
            if ((key == 10 || key == 13) && length > 0) {
                clicked[focus] = true;
            }
            String allowed = stringTable[2];
            if (length < maxLength[focus]) {
                // The key is appended only when it equals one of the characters in stringTable
                // entry 2 and the text is still under maxLength.
                for (int c = 0; c < allowed.length(); c++) {
                    if (key == allowed.charAt(c)) {
                        texts[focus] = texts[focus] + (char) key;
                    }
                }

            }
            // Tab moves focus to the next kind-5 or kind-6 slot, wrapping with modulo count. When
            // the current field is itself such a kind, the search at worst comes back to it.
            if (key == 9) {
                do {
                    focus = (focus + 1) % count;
                } while (kind[focus] != 5 && kind[focus] != 6);
            }
        }
    }

    /**
     * Draws each visible widget by kind in id order, so later widgets paint over earlier ones.
     * Kinds with no branch here, such as 10 and 15, are hit-tested in update but draw nothing.
     * Clearing mouseState at the end makes a press count in only one paint.
     */
    public void paint() {
        for (int i = 0; i < count; i++) {
            if (visible[i]) {
                if (kind[i] == 0) {
                    drawCenteredText(i, left[i], top[i], texts[i], colorArg[i]);
                }
                if (kind[i] == 1) {
                    // Kind 1 is drawn centred on left by shifting left by half the text width.
                    drawCenteredText(i, left[i] - graphics.textWidth(texts[i], colorArg[i]) / 2, top[i], texts[i], colorArg[i]);
                }
                if (kind[i] == 2) {
                    drawWindow(left[i], top[i], width[i], height[i]);
                }
                if (kind[i] == 3) {
                    drawBar(left[i], top[i], width[i]);
                }
                if (kind[i] == 4) {
                    drawListBox(i, left[i], top[i], width[i], height[i], colorArg[i], items[i], itemTotal[i], scrollOffset[i]);
                }
                if (kind[i] == 5 || kind[i] == 6) {
                    drawTextField(i, left[i], top[i], width[i], height[i], texts[i], colorArg[i]);
                }
                if (kind[i] == 7) {
                    drawCenteredLabels(i, left[i], top[i], colorArg[i], items[i]);
                }
                if (kind[i] == 8) {
                    drawOptions(i, left[i], top[i], colorArg[i], items[i]);
                }
                if (kind[i] == 9) {
                    drawDropList(i, left[i], top[i], width[i], height[i], colorArg[i], items[i], itemTotal[i], scrollOffset[i]);
                }
                if (kind[i] == 11) {
                    drawButton(left[i], top[i], width[i], height[i]);
                }
                if (kind[i] == 12) {
                    drawIcon(left[i], top[i], colorArg[i]);
                }
                if (kind[i] == 14) {
                    drawFrame(i, left[i], top[i], width[i], height[i]);
                }
            }
        }

        mouseState = 0;
    }

    /**
     * Draws a toggle as a white box with a light top-left border and a dark bottom-right border.
     * When the toggle is on, it adds one-pixel diagonals from both top corners, one step per row
     * for h rows.
     */
    protected void drawFrame(int id, int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h, 16777215);
        graphics.drawHorizontalLine(x, y, w, borderColor);
        graphics.drawVerticalLine(x, y, h, borderColor);
        graphics.drawHorizontalLine(x, (y + h) - 1, w, edgeColor);
        graphics.drawVerticalLine((x + w) - 1, y, h, edgeColor);
        if (selected[id] == 1) {
            for (int d = 0; d < h; d++) {
                graphics.drawHorizontalLine(x + d, y + d, 1, 0);
                graphics.drawHorizontalLine((x + w) - 1 - d, y + d, 1, 0);
            }

        }
    }

    /**
     * Lowers y by a third of the font height, so callers pass the vertical centre of the text
     * rather than its baseline.
     */
    protected void drawCenteredText(int id, int x, int y, String text, int font) {
        drawText(id, x, y + graphics.textHeight(font) / 3, text, font);
    }

    protected void drawText(int id, int x, int y, String text, int font) {
        int colour;
        if (highlighted[id]) {
            colour = 0xffffff;
        } else {
            colour = 0;
        }
        graphics.drawString(text, x, y, font, colour);
    }

    /**
     * Draws a text field and, during the paint after a press, takes focus when the press lands
     * inside its box. The box is vertically centred on y, starts at x for kind 5 and is centred on
     * x for kind 6.
     */
    protected void drawTextField(int id, int x, int y, int w, int h, String text, int font) {
        // The masked display string is rebuilt one piece per stored character, leaving texts[id]
        // unchanged.
        if (wrapped[id]) {
            int length = text.length();
            text = "";
            for (int c = 0; c < length; c++) {
                text = text + "";
            }

        }
        if (kind[id] == 5) {
            if (mouseState == 1 && mouseX >= x && mouseY >= y - h / 2 && mouseX <= x + w && mouseY <= y + h / 2) {
                focus = id;
            }
        }
        if (kind[id] == 6) {
            if (mouseState == 1 && mouseX >= x - w / 2 && mouseY >= y - h / 2 && mouseX <= x + w / 2 && mouseY <= y + h / 2) {
                focus = id;
            }
            // Kind 6 centres the text on x, matching its centred hit box.
            x -= graphics.textWidth(text, font) / 2;
        }
        // The focused field gets an extra piece appended to the drawn string only.
        if (focus == id) {
            text = text + "";
        }
        drawText(id, x, y + graphics.textHeight(font) / 3, text, font);
    }

    /**
     * Clips to the window so the fill, pattern tiles and bevel cannot spill outside it. The clip
     * is given as right and bottom coordinates, not width and height.
     */
    public void drawWindow(int x, int y, int w, int h) {
        graphics.setClip(x, y, x + w, y + h);
        graphics.fillGradient(x, y, w, h, edgeColor, borderColor);
        if (patterned) {
            // Tiles start at x rounded down to a multiple of 64 and y rounded down to a multiple
            // of 32, so the pattern stays aligned to the screen. For example, x = 100 starts at
            // 64, and tiles then step 128 pixels.
            for (int px = x - (x & 0x3f); px < x + w; px += 128) {
                for (int py = y - (y & 0x1f); py < y + h; py += 128) {
                    graphics.drawTranslucentSprite(px, py, 6 + shade, 128);
                }

            }

        }
        // Three-pixel bevel: the two outer lines use borderColor on the top and left and edgeColor
        // on the bottom and right, with rimColor and shadowColor for the innermost line.
        graphics.drawHorizontalLine(x, y, w, borderColor);
        graphics.drawHorizontalLine(x + 1, y + 1, w - 2, borderColor);
        graphics.drawHorizontalLine(x + 2, y + 2, w - 4, rimColor);
        graphics.drawVerticalLine(x, y, h, borderColor);
        graphics.drawVerticalLine(x + 1, y + 1, h - 2, borderColor);
        graphics.drawVerticalLine(x + 2, y + 2, h - 4, rimColor);
        graphics.drawHorizontalLine(x, (y + h) - 1, w, edgeColor);
        graphics.drawHorizontalLine(x + 1, (y + h) - 2, w - 2, edgeColor);
        graphics.drawHorizontalLine(x + 2, (y + h) - 3, w - 4, shadowColor);
        graphics.drawVerticalLine((x + w) - 1, y, h, edgeColor);
        graphics.drawVerticalLine((x + w) - 2, y + 1, h - 2, edgeColor);
        graphics.drawVerticalLine((x + w) - 3, y + 2, h - 4, shadowColor);
        // Resets the clip so widgets drawn later are not clipped to this window.
        graphics.resetClip();
    }

    /**
     * Black panel with three nested outlines, each one pixel further in, plus a corner sprite at
     * each corner; the right and bottom sprites are placed 7 pixels in from the edges.
     */
    public void drawButton(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h, 0);
        graphics.drawBox(x, y, w, h, faceLight);
        graphics.drawBox(x + 1, y + 1, w - 2, h - 2, faceMid);
        graphics.drawBox(x + 2, y + 2, w - 4, h - 4, faceDark);
        graphics.drawSprite(x, y, 2 + shade);
        graphics.drawSprite((x + w) - 7, y, 3 + shade);
        graphics.drawSprite(x, (y + h) - 7, 4 + shade);
        graphics.drawSprite((x + w) - 7, (y + h) - 7, 5 + shade);
    }

    protected void drawIcon(int x, int y, int sprite) {
        graphics.drawSprite(x, y, sprite);
    }

    protected void drawBar(int x, int y, int w) {
        graphics.drawHorizontalLine(x, y, w, 0);
    }

    /**
     * Draws a list box at top-left x,y. The scroll offset is clamped to the range 0 to total minus
     * rows and stored back, and a scrollbar is added only when the items overflow the visible
     * rows.
     */
    protected void drawListBox(int id, int x, int y, int w, int h, int font, String list[], int total, int scroll) {
        int rows = h / graphics.textHeight(font);
        // The upper clamp runs first, so when there are fewer items than rows the result goes
        // negative and the next check sets it to 0.
        if (scroll > total - rows) {
            scroll = total - rows;
        }
        if (scroll < 0) {
            scroll = 0;
        }
        scrollOffset[id] = scroll;
        if (rows < total) {
            int barX = x + w - 12;
            // Thumb length is proportional to the visible fraction of the track, which is h minus
            // 27 pixels, with a minimum of 6. For example, h = 100, rows = 5 and total = 20 give
            // 73 * 5 / 20 = 18.
            int thumbHeight = ((h - 27) * rows) / total;
            if (thumbHeight < 6) {
                thumbHeight = 6;
            }
            // Holding the button over the top or bottom 12-pixel arrow zone scrolls one item per
            // paint.
            if (mouseDown == 1 && mouseX >= barX && mouseX <= barX + 12) {
                if (mouseY > y && mouseY < y + 12 && scroll > 0) {
                    scroll--;
                }
                if (mouseY > (y + h) - 12 && mouseY < y + h && scroll < total - rows) {
                    scroll++;
                }
                scrollOffset[id] = scroll;
            }
            if (mouseDown == 1 && (mouseX >= barX && mouseX <= barX + 12 || mouseX >= barX - 12 && mouseX <= barX + 24 && scrolling[id])) {
                if (mouseY > y + 12 && mouseY < (y + h) - 12) {
                    scrolling[id] = true;
                    // Maps the cursor to an offset so the thumb centre follows it. With h = 100,
                    // total = 20, rows = 5 and thumb 18, a cursor 50 pixels below y gives (50 - 12
                    // - 9) * 20 / 76 = 7.
                    scroll = ((mouseY - y - 12 - thumbHeight / 2) * total) / (h - 24);
                    if (scroll > total - rows) {
                        scroll = total - rows;
                    }
                    if (scroll < 0) {
                        scroll = 0;
                    }
                    scrollOffset[id] = scroll;
                }
            } else {
                scrolling[id] = false;
            }
            // Thumb offset within the track is the scroll fraction of the free track length; the
            // example above gives (73 - 18) * 7 / 15 = 25.
            drawScrollbar(x, y, w, h, ((h - 27 - thumbHeight) * scroll) / (total - rows), thumbHeight);
        }
        // Leftover pixels below the last full row are split so rows sit vertically centred, and
        // the first baseline sits five sixths of a line down. For example, font height 12 with h =
        // 100 gives 8 rows, 4 spare and a first baseline of y + 10 + 2.
        int spare = h - rows * graphics.textHeight(font);
        int textY = y + (graphics.textHeight(font) * 5) / 6 + spare / 2;
        for (int item = scroll; item < total; item++) {
            drawText(id, x + 2, textY, list[item], font);
            textY += graphics.textHeight(font) - gap;
            // Stops before a row whose baseline would fall on or past the bottom edge.
            if (textY >= y + h) {
                return;
            }
        }

    }

    /**
     * Draws the 12-pixel-wide bar on the right of a list. It has arrow sprites at both ends, a
     * gradient track from y + 14 that is h - 27 tall, and a 7-pixel thumb with a light left edge
     * and a dark right edge. thumbY is relative to the track top.
     */
    protected void drawScrollbar(int x, int y, int w, int h, int thumbY, int thumbHeight) {
        int barX = x + w - 12;
        graphics.drawBox(barX, y, 12, h, 0);
        graphics.drawSprite(barX + 1, y + 1, shade);
        graphics.drawSprite(barX + 1, (y + h) - 12, 1 + shade);
        graphics.drawHorizontalLine(barX, y + 13, 12, 0);
        graphics.drawHorizontalLine(barX, (y + h) - 13, 12, 0);
        graphics.fillGradient(barX + 1, y + 14, 11, h - 27, frameColor, textColor);
        graphics.fillRect(barX + 3, y + 14 + thumbY, 7, thumbHeight, iconColor);
        graphics.drawVerticalLine(barX + 2, y + 14 + thumbY, thumbHeight, lightColor);
        graphics.drawVerticalLine(barX + 2 + 8, y + 14 + thumbY, thumbHeight, trackColor);
    }

    /**
     * Lays labels in one row centred on x, with the separator from stringTable entry 1 between
     * them. Each label is hit-tested over the height of one line above its baseline, and a press
     * during paint selects that label's index and sets clicked.
     */
    protected void drawCenteredLabels(int id, int x, int y, int font, String labels[]) {
        int totalWidth = 0;
        int n = labels.length;
        for (int label = 0; label < n; label++) {
            totalWidth += graphics.textWidth(labels[label], font);
            if (label < n - 1) {
                // The separator is counted only between labels, so n labels add n - 1 separators
                // to the width used for centring.
                totalWidth += graphics.textWidth(stringTable[1], font);
            }
        }

        int labelX = x - totalWidth / 2;
        int baseline = y + graphics.textHeight(font) / 3;
        for (int label = 0; label < n; label++) {
            int colour;
            if (highlighted[id]) {
                colour = 0xffffff;
            } else {
                colour = 0;
            }
            if (mouseX >= labelX && mouseX <= labelX + graphics.textWidth(labels[label], font) && mouseY <= baseline && mouseY > baseline - graphics.textHeight(font)) {
                if (highlighted[id]) {
                    colour = 0x808080;
                } else {
                    colour = 0xffffff;
                }
                if (mouseState == 1) {
                    selected[id] = label;
                    clicked[id] = true;
                }
            }
            // Selection colour is applied last, so it overrides hover.
            if (selected[id] == label) {
                if (highlighted[id]) {
                    colour = 0xff0000;
                } else {
                    colour = 0xc00000;
                }
            }
            graphics.drawString(labels[label], labelX, baseline, font, colour);
            labelX += graphics.textWidth(labels[label] + stringTable[1], font);
        }

    }

    /**
     * Stacks options in a column with each one centred on x, and the block vertically centred on
     * y. For example, three options with font height 12 have baselines y - 12, y and y + 12.
     */
    protected void drawOptions(int id, int x, int y, int font, String options[]) {
        int n = options.length;
        int baseline = y - (graphics.textHeight(font) * (n - 1)) / 2;
        for (int option = 0; option < n; option++) {
            int colour;
            if (highlighted[id]) {
                colour = 0xffffff;
            } else {
                colour = 0;
            }
            int textWidth = graphics.textWidth(options[option], font);
            // The hit band is shifted 2 pixels down from the baseline, so a press just below the
            // text still counts.
            if (mouseX >= x - textWidth / 2 && mouseX <= x + textWidth / 2 && mouseY - 2 <= baseline && mouseY - 2 > baseline - graphics.textHeight(font)) {
                if (highlighted[id]) {
                    colour = 0x808080;
                } else {
                    colour = 0xffffff;
                }
                if (mouseState == 1) {
                    selected[id] = option;
                    clicked[id] = true;
                }
            }
            if (selected[id] == option) {
                if (highlighted[id]) {
                    colour = 0xff0000;
                } else {
                    colour = 0xc00000;
                }
            }
            graphics.drawString(options[option], x - textWidth / 2, baseline, font, colour);
            baseline += graphics.textHeight(font);
        }

    }

    /**
     * Same layout and scrolling as drawListBox, but each row is also hit-tested. The row under the
     * cursor is recorded in hovered, and a press selects it and sets clicked.
     */
    protected void drawDropList(int id, int x, int y, int w, int h, int font, String list[], int total, int scroll) {
        int rows = h / graphics.textHeight(font);
        if (rows < total) {
            int barX = x + w - 12;
            int thumbHeight = ((h - 27) * rows) / total;
            if (thumbHeight < 6) {
                thumbHeight = 6;
            }
            if (mouseDown == 1 && mouseX >= barX && mouseX <= barX + 12) {
                if (mouseY > y && mouseY < y + 12 && scroll > 0) {
                    scroll--;
                }
                if (mouseY > (y + h) - 12 && mouseY < y + h && scroll < total - rows) {
                    scroll++;
                }
                scrollOffset[id] = scroll;
            }
            if (mouseDown == 1 && (mouseX >= barX && mouseX <= barX + 12 || mouseX >= barX - 12 && mouseX <= barX + 24 && scrolling[id])) {
                if (mouseY > y + 12 && mouseY < (y + h) - 12) {
                    scrolling[id] = true;
                    scroll = ((mouseY - y - 12 - thumbHeight / 2) * total) / (h - 24);
                    // Here the lower clamp runs first, the reverse of drawListBox.
                    if (scroll < 0) {
                        scroll = 0;
                    }
                    if (scroll > total - rows) {
                        scroll = total - rows;
                    }
                    scrollOffset[id] = scroll;
                }
            } else {
                scrolling[id] = false;
            }
            drawScrollbar(x, y, w, h, ((h - 27 - thumbHeight) * scroll) / (total - rows), thumbHeight);
        } else {
            // When every item fits, the offset is forced back to 0, so a stored offset cannot hide
            // items.
            scrollOffset[id] = scroll = 0;
        }
        // Reset every paint so hovered only reports a row under the cursor in this frame.
        hovered[id] = -1;
        int spare = h - rows * graphics.textHeight(font);
        int textY = y + (graphics.textHeight(font) * 5) / 6 + spare / 2;
        for (int item = scroll; item < total; item++) {
            int colour;
            if (highlighted[id]) {
                colour = 0xffffff;
            } else {
                colour = 0;
            }
            if (mouseX >= x + 2 && mouseX <= x + 2 + graphics.textWidth(list[item], font) && mouseY - 2 <= textY && mouseY - 2 > textY - graphics.textHeight(font)) {
                if (highlighted[id]) {
                    colour = 0x808080;
                } else {
                    colour = 0xffffff;
                }
                hovered[id] = item;
                if (mouseState == 1) {
                    selected[id] = item;
                    clicked[id] = true;
                }
            }
            if (selected[id] == item && enabled) {
                colour = 0xff0000;
            }
            graphics.drawString(list[item], x + 2, textY, font, colour);
            textY += graphics.textHeight(font);
            if (textY >= y + h) {
                return;
            }
        }

    }

    /**
     * Adds a kind-1 label centred horizontally on x. Every add method writes into slot count and
     * returns it before incrementing, so ids run 0, 1, 2 in creation order.
     */
    public int addLabel(int x, int y, String text, int font, boolean white) {
        kind[count] = 1;
        visible[count] = true;
        clicked[count] = false;
        colorArg[count] = font;
        highlighted[count] = white;
        left[count] = x;
        top[count] = y;
        texts[count] = text;
        return count++;
    }

    /**
     * Takes a centre point and stores the top-left corner, unlike labels, lists and text fields,
     * which store x,y as given.
     */
    public int addRect(int x, int y, int w, int h) {
        kind[count] = 2;
        visible[count] = true;
        clicked[count] = false;
        left[count] = x - w / 2;
        top[count] = y - h / 2;
        width[count] = w;
        height[count] = h;
        return count++;
    }

    public int addInset(int x, int y, int w, int h) {
        kind[count] = 11;
        visible[count] = true;
        clicked[count] = false;
        left[count] = x - w / 2;
        top[count] = y - h / 2;
        width[count] = w;
        height[count] = h;
        return count++;
    }

    /**
     * Reads the sprite's size so the icon can be centred on x,y.
     */
    public int addIcon(int x, int y, int sprite) {
        int w = graphics.spriteWidth[sprite];
        int h = graphics.spriteHeight[sprite];
        kind[count] = 12;
        visible[count] = true;
        clicked[count] = false;
        left[count] = x - w / 2;
        top[count] = y - h / 2;
        width[count] = w;
        height[count] = h;
        colorArg[count] = sprite;
        return count++;
    }

    /**
     * The item array is sized by limit, which is also kept as the capacity that addItem checks.
     */
    public int addListBox(int x, int y, int w, int h, int font, int limit, boolean white) {
        kind[count] = 4;
        visible[count] = true;
        clicked[count] = false;
        colorArg[count] = font;
        highlighted[count] = white;
        left[count] = x;
        top[count] = y;
        width[count] = w;
        height[count] = h;
        maxLength[count] = limit;
        itemTotal[count] = 0;
        scrollOffset[count] = 0;
        items[count] = new String[limit];
        return count++;
    }

    /**
     * New fields start with empty text, so handleKey can edit them at once.
     */
    public int addTextField(int x, int y, int w, int h, int font, int limit, boolean masked, boolean white) {
        kind[count] = 5;
        visible[count] = true;
        wrapped[count] = masked;
        clicked[count] = false;
        colorArg[count] = font;
        highlighted[count] = white;
        left[count] = x;
        top[count] = y;
        width[count] = w;
        height[count] = h;
        maxLength[count] = limit;
        texts[count] = "";
        return count++;
    }

    public int addCenteredTextField(int x, int y, int w, int h, int font, int limit, boolean masked, boolean white) {
        kind[count] = 6;
        visible[count] = true;
        wrapped[count] = masked;
        clicked[count] = false;
        colorArg[count] = font;
        highlighted[count] = white;
        left[count] = x;
        top[count] = y;
        width[count] = w;
        height[count] = h;
        maxLength[count] = limit;
        texts[count] = "";
        return count++;
    }

    public int addDropList(int x, int y, int w, int h, int font, int limit, boolean white) {
        kind[count] = 9;
        visible[count] = true;
        clicked[count] = false;
        colorArg[count] = font;
        highlighted[count] = white;
        left[count] = x;
        top[count] = y;
        width[count] = w;
        height[count] = h;
        maxLength[count] = limit;
        items[count] = new String[limit];
        scrollOffset[count] = 0;
        itemTotal[count] = 0;
        // A new drop list starts with no selected row.
        selected[count] = -1;
        hovered[count] = -1;
        return count++;
    }

    public int addButton(int x, int y, int w, int h) {
        kind[count] = 10;
        visible[count] = true;
        clicked[count] = false;
        left[count] = x - w / 2;
        top[count] = y - h / 2;
        width[count] = w;
        height[count] = h;
        return count++;
    }

    /**
     * Built as a button whose kind is changed to 14, so update flips its state on each press
     * instead of setting clicked.
     */
    public int addToggle(int x, int y, int w, int h) {
        int id = addButton(x, y, w, h);
        kind[id] = 14;
        return id;
    }

    /**
     * Kind 15 makes update fire it on press and on auto-repeat while the button is held.
     */
    public int addRepeatButton(int x, int y, int w, int h) {
        int id = addButton(x, y, w, h);
        kind[id] = 15;
        return id;
    }

    /**
     * Reuses addLabel with null text and keeps the option strings by reference in items.
     */
    public int addOptionRow(int x, int y, String options[], int font, boolean white) {
        int id = addLabel(x, y, null, font, white);
        kind[id] = 7;
        items[id] = options;
        return id;
    }

    public int addOptionColumn(int x, int y, String options[], int font, boolean white) {
        int id = addOptionRow(x, y, options, font, white);
        kind[id] = 8;
        return id;
    }

    /**
     * Only the count is reset; old strings stay in the array but are no longer drawn.
     */
    public void clearItems(int id) {
        itemTotal[id] = 0;
    }

    public void resetScroll(int id) {
        scrollOffset[id] = 0;
        hovered[id] = -1;
    }

    /**
     * Writing past the current end extends itemTotal to index + 1, and any skipped slots keep
     * whatever they held before.
     */
    public void setItem(int id, int index, String text) {
        items[id][index] = text;
        if (index + 1 > itemTotal[id]) {
            itemTotal[id] = index + 1;
        }
    }

    /**
     * Appends an item. When the list is full, it drops the oldest by shifting the rest down. For
     * example, with capacity 3 holding a, b, c, adding d leaves b, c, d and a total of 3.
     */
    public void addItem(int id, String text, boolean scrollToEnd) {
        int index = itemTotal[id]++;
        if (index >= maxLength[id]) {
            index--;
            itemTotal[id]--;
            for (int i = 0; i < index; i++) {
                items[id][i] = items[id][i + 1];
            }

        }
        items[id][index] = text;
        if (scrollToEnd) {
            // A large offset that drawListBox clamps to total minus rows in the next paint,
            // showing the last page.
            scrollOffset[id] = 0x000f423f;
        }
    }

    public void setText(int id, String text) {
        texts[id] = text;
    }

    /**
     * Never returns null: a missing text is replaced by stringTable entry 0.
     */
    public String getText(int id) {
        if (texts[id] == null) {
            return stringTable[0];
        } else {
            return texts[id];
        }
    }

    public void show(int id) {
        visible[id] = true;
    }

    public void hide(int id) {
        visible[id] = false;
    }

    public void setFocus(int id) {
        focus = id;
    }

    /**
     * Valid only after a paint of a drop list; it is -1 when no row was under the cursor.
     */
    public int getHoveredIndex(int id) {
        return hovered[id];
    }

}
