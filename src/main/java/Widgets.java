public class Widgets {

    protected Settings graphics;
    public boolean[] visible;
    boolean[] highlighted;
    public boolean[] wrapped;
    public boolean[] scrolling;
    public boolean[] clicked;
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
    private static String[] stringTable = {"", "", ""};
    public int[] scrollOffset;
    public int[] itemTotal;
    public int[] selected;
    public int[] hovered;
    String texts[];
    String items[][];
    public boolean enabled;
    int count;
    int capacity;
    int mouseX;
    int mouseY;
    int mouseState;
    int mouseDown;
    int focus;
    int hoverTicks;
    int left[];
    int top[];
    int kind[];
    int width[];
    int height[];
    int maxLength[];
    int colorArg[];
    public static int shade = 0;
    public static boolean patterned = true;
    public static int scaleR = 114;
    public static int scaleG = 114;
    public static int scaleB = 176;
    public static int gap;

    public Widgets(Settings graphics1, int i) {
        focus = -1;
        enabled = true;
        graphics = graphics1;
        capacity = i;
        visible = new boolean[i];
        wrapped = new boolean[i];
        scrolling = new boolean[i];
        clicked = new boolean[i];
        highlighted = new boolean[i];
        scrollOffset = new int[i];
        itemTotal = new int[i];
        selected = new int[i];
        hovered = new int[i];
        left = new int[i];
        top = new int[i];
        kind = new int[i];
        width = new int[i];
        height = new int[i];
        maxLength = new int[i];
        colorArg = new int[i];
        texts = new String[i];
        items = new String[i][];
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

    public int scaleColor(int i, int j, int k) {
        return Settings.rgb(scaleR * i / 114, scaleG * j / 114, scaleB * k / 176);
    }

    public void update(int i, int j, int k, int l) {
        mouseX = i;
        mouseY = j;
        mouseDown = l;
        if (k != 0) {
            mouseState = k;
        }
        if (k == 1) {
            for (int i1 = 0; i1 < count; i1++) {
                if (visible[i1] && kind[i1] == 10 && mouseX >= left[i1] && mouseY >= top[i1] && mouseX <= left[i1] + width[i1] && mouseY <= top[i1] + height[i1]) {
                    clicked[i1] = true;
                }
                if (visible[i1] && kind[i1] == 14 && mouseX >= left[i1] && mouseY >= top[i1] && mouseX <= left[i1] + width[i1] && mouseY <= top[i1] + height[i1]) {
                    selected[i1] = 1 - selected[i1];
                }
            }

        }
        if (l == 1) {
            hoverTicks++;
        } else {
            hoverTicks = 0;
        }
        // a held button keeps firing kind-15 widgets after a short delay
        if (k == 1 || hoverTicks > 20) {
            for (int j1 = 0; j1 < count; j1++) {
                if (visible[j1] && kind[j1] == 15 && mouseX >= left[j1] && mouseY >= top[j1] && mouseX <= left[j1] + width[j1] && mouseY <= top[j1] + height[j1]) {
                    clicked[j1] = true;
                }
            }

            hoverTicks -= 5;
        }
    }

    public boolean consumeClick(int i) {
        if (visible[i] && clicked[i]) {
            clicked[i] = false;
            return true;
        } else {
            return false;
        }
    }

    public void handleKey(int i) {
        if (i == 0) {
            return;
        }
        if (focus != -1 && texts[focus] != null && visible[focus]) {
            int j = texts[focus].length();
            if (i == 8 && j > 0) {
                texts[focus] = texts[focus].substring(0, j - 1);
            }
            if ((i == 10 || i == 13) && j > 0) {
                clicked[focus] = true;
            }
            String s = stringTable[2];
            if (j < maxLength[focus]) {
                for (int k = 0; k < s.length(); k++) {
                    if (i == s.charAt(k)) {
                        texts[focus] = (new StringBuffer()).append(texts[focus]).append((char) i).toString();
                    }
                }

            }
            if (i == 9) {
                do {
                    focus = (focus + 1) % count;
                } while (kind[focus] != 5 && kind[focus] != 6);
            }
        }
    }

    public void paint() {
        for (int i = 0; i < count; i++) {
            if (visible[i]) {
                if (kind[i] == 0) {
                    drawCenteredText(i, left[i], top[i], texts[i], colorArg[i]);
                }
                if (kind[i] == 1) {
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

    protected void drawFrame(int i, int j, int k, int l, int i1) {
        graphics.fillRect(j, k, l, i1, 16777215);
        graphics.drawHorizontalLine(j, k, l, borderColor);
        graphics.drawVerticalLine(j, k, i1, borderColor);
        graphics.drawHorizontalLine(j, (k + i1) - 1, l, edgeColor);
        graphics.drawVerticalLine((j + l) - 1, k, i1, edgeColor);
        if (selected[i] == 1) {
            for (int j1 = 0; j1 < i1; j1++) {
                graphics.drawHorizontalLine(j + j1, k + j1, 1, 0);
                graphics.drawHorizontalLine((j + l) - 1 - j1, k + j1, 1, 0);
            }

        }
    }

    protected void drawCenteredText(int i, int j, int k, String s, int l) {
        drawText(i, j, k + graphics.textHeight(l) / 3, s, l);
    }

    protected void drawText(int i, int j, int k, String s, int l) {
        int i1;
        if (highlighted[i]) {
            i1 = 0xffffff;
        } else {
            i1 = 0;
        }
        graphics.drawString(s, j, k, l, i1);
    }

    protected void drawTextField(int i, int j, int k, int l, int i1, String s, int j1) {
        if (wrapped[i]) {
            int k1 = s.length();
            s = "";
            for (int i2 = 0; i2 < k1; i2++) {
                s = (new StringBuffer()).append(s).append("").toString();
            }

        }
        if (kind[i] == 5) {
            if (mouseState == 1 && mouseX >= j && mouseY >= k - i1 / 2 && mouseX <= j + l && mouseY <= k + i1 / 2) {
                focus = i;
            }
        }
        if (kind[i] == 6) {
            if (mouseState == 1 && mouseX >= j - l / 2 && mouseY >= k - i1 / 2 && mouseX <= j + l / 2 && mouseY <= k + i1 / 2) {
                focus = i;
            }
            j -= graphics.textWidth(s, j1) / 2;
        }
        if (focus == i) {
            s = (new StringBuffer()).append(s).append("").toString();
        }
        drawText(i, j, k + graphics.textHeight(j1) / 3, s, j1);
    }

    public void drawWindow(int i, int j, int k, int l) {
        graphics.setClip(i, j, i + k, j + l);
        graphics.fillGradient(i, j, k, l, edgeColor, borderColor);
        if (patterned) {
            for (int i1 = i - (i & 0x3f); i1 < i + k; i1 += 128) {
                for (int j1 = j - (j & 0x1f); j1 < j + l; j1 += 128) {
                    graphics.drawTranslucentSprite(i1, j1, 6 + shade, 128);
                }

            }

        }
        graphics.drawHorizontalLine(i, j, k, borderColor);
        graphics.drawHorizontalLine(i + 1, j + 1, k - 2, borderColor);
        graphics.drawHorizontalLine(i + 2, j + 2, k - 4, rimColor);
        graphics.drawVerticalLine(i, j, l, borderColor);
        graphics.drawVerticalLine(i + 1, j + 1, l - 2, borderColor);
        graphics.drawVerticalLine(i + 2, j + 2, l - 4, rimColor);
        graphics.drawHorizontalLine(i, (j + l) - 1, k, edgeColor);
        graphics.drawHorizontalLine(i + 1, (j + l) - 2, k - 2, edgeColor);
        graphics.drawHorizontalLine(i + 2, (j + l) - 3, k - 4, shadowColor);
        graphics.drawVerticalLine((i + k) - 1, j, l, edgeColor);
        graphics.drawVerticalLine((i + k) - 2, j + 1, l - 2, edgeColor);
        graphics.drawVerticalLine((i + k) - 3, j + 2, l - 4, shadowColor);
        graphics.resetClip();
    }

    public void drawButton(int i, int j, int k, int l) {
        graphics.fillRect(i, j, k, l, 0);
        graphics.drawBox(i, j, k, l, faceLight);
        graphics.drawBox(i + 1, j + 1, k - 2, l - 2, faceMid);
        graphics.drawBox(i + 2, j + 2, k - 4, l - 4, faceDark);
        graphics.drawSprite(i, j, 2 + shade);
        graphics.drawSprite((i + k) - 7, j, 3 + shade);
        graphics.drawSprite(i, (j + l) - 7, 4 + shade);
        graphics.drawSprite((i + k) - 7, (j + l) - 7, 5 + shade);
    }

    protected void drawIcon(int i, int j, int k) {
        graphics.drawSprite(i, j, k);
    }

    protected void drawBar(int i, int j, int k) {
        graphics.drawHorizontalLine(i, j, k, 0);
    }

    protected void drawListBox(int i, int j, int k, int l, int i1, int j1, String as[], int k1, int l1) {
        int i2 = i1 / graphics.textHeight(j1);
        if (l1 > k1 - i2) {
            l1 = k1 - i2;
        }
        if (l1 < 0) {
            l1 = 0;
        }
        scrollOffset[i] = l1;
        if (i2 < k1) {
            int j2 = j + l - 12;
            int l2 = ((i1 - 27) * i2) / k1;
            if (l2 < 6) {
                l2 = 6;
            }
            int j3 = ((i1 - 27 - l2) * l1) / (k1 - i2);
            if (mouseDown == 1 && mouseX >= j2 && mouseX <= j2 + 12) {
                if (mouseY > k && mouseY < k + 12 && l1 > 0) {
                    l1--;
                }
                if (mouseY > (k + i1) - 12 && mouseY < k + i1 && l1 < k1 - i2) {
                    l1++;
                }
                scrollOffset[i] = l1;
            }
            if (mouseDown == 1 && (mouseX >= j2 && mouseX <= j2 + 12 || mouseX >= j2 - 12 && mouseX <= j2 + 24 && scrolling[i])) {
                if (mouseY > k + 12 && mouseY < (k + i1) - 12) {
                    scrolling[i] = true;
                    l1 = ((mouseY - k - 12 - l2 / 2) * k1) / (i1 - 24);
                    if (l1 > k1 - i2) {
                        l1 = k1 - i2;
                    }
                    if (l1 < 0) {
                        l1 = 0;
                    }
                    scrollOffset[i] = l1;
                }
            } else {
                scrolling[i] = false;
            }
            drawScrollbar(j, k, l, i1, ((i1 - 27 - l2) * l1) / (k1 - i2), l2);
        }
        int k2 = i1 - i2 * graphics.textHeight(j1);
        int i3 = k + (graphics.textHeight(j1) * 5) / 6 + k2 / 2;
        for (int k3 = l1; k3 < k1; k3++) {
            drawText(i, j + 2, i3, as[k3], j1);
            i3 += graphics.textHeight(j1) - gap;
            if (i3 >= k + i1) {
                return;
            }
        }

    }

    protected void drawScrollbar(int i, int j, int k, int l, int i1, int j1) {
        int k1 = i + k - 12;
        graphics.drawBox(k1, j, 12, l, 0);
        graphics.drawSprite(k1 + 1, j + 1, shade);
        graphics.drawSprite(k1 + 1, (j + l) - 12, 1 + shade);
        graphics.drawHorizontalLine(k1, j + 13, 12, 0);
        graphics.drawHorizontalLine(k1, (j + l) - 13, 12, 0);
        graphics.fillGradient(k1 + 1, j + 14, 11, l - 27, frameColor, textColor);
        graphics.fillRect(k1 + 3, j + 14 + i1, 7, j1, iconColor);
        graphics.drawVerticalLine(k1 + 2, j + 14 + i1, j1, lightColor);
        graphics.drawVerticalLine(k1 + 2 + 8, j + 14 + i1, j1, trackColor);
    }

    protected void drawCenteredLabels(int i, int j, int k, int l, String as[]) {
        int i1 = 0;
        int j1 = as.length;
        for (int l1 = 0; l1 < j1; l1++) {
            i1 += graphics.textWidth(as[l1], l);
            if (l1 < j1 - 1) {
                i1 += graphics.textWidth(stringTable[1], l);
            }
        }

        int k1 = j - i1 / 2;
        int i2 = k + graphics.textHeight(l) / 3;
        for (int j2 = 0; j2 < j1; j2++) {
            int k2;
            if (highlighted[i]) {
                k2 = 0xffffff;
            } else {
                k2 = 0;
            }
            if (mouseX >= k1 && mouseX <= k1 + graphics.textWidth(as[j2], l) && mouseY <= i2 && mouseY > i2 - graphics.textHeight(l)) {
                if (highlighted[i]) {
                    k2 = 0x808080;
                } else {
                    k2 = 0xffffff;
                }
                if (mouseState == 1) {
                    selected[i] = j2;
                    clicked[i] = true;
                }
            }
            if (selected[i] == j2) {
                if (highlighted[i]) {
                    k2 = 0xff0000;
                } else {
                    k2 = 0xc00000;
                }
            }
            graphics.drawString(as[j2], k1, i2, l, k2);
            k1 += graphics.textWidth((new StringBuffer()).append(as[j2]).append(stringTable[1]).toString(), l);
        }

    }

    protected void drawOptions(int i, int j, int k, int l, String as[]) {
        int i1 = as.length;
        int j1 = k - (graphics.textHeight(l) * (i1 - 1)) / 2;
        for (int k1 = 0; k1 < i1; k1++) {
            int l1;
            if (highlighted[i]) {
                l1 = 0xffffff;
            } else {
                l1 = 0;
            }
            int i2 = graphics.textWidth(as[k1], l);
            if (mouseX >= j - i2 / 2 && mouseX <= j + i2 / 2 && mouseY - 2 <= j1 && mouseY - 2 > j1 - graphics.textHeight(l)) {
                if (highlighted[i]) {
                    l1 = 0x808080;
                } else {
                    l1 = 0xffffff;
                }
                if (mouseState == 1) {
                    selected[i] = k1;
                    clicked[i] = true;
                }
            }
            if (selected[i] == k1) {
                if (highlighted[i]) {
                    l1 = 0xff0000;
                } else {
                    l1 = 0xc00000;
                }
            }
            graphics.drawString(as[k1], j - i2 / 2, j1, l, l1);
            j1 += graphics.textHeight(l);
        }

    }

    protected void drawDropList(int i, int j, int k, int l, int i1, int j1, String as[], int k1, int l1) {
        int i2 = i1 / graphics.textHeight(j1);
        if (i2 < k1) {
            int j2 = j + l - 12;
            int k2 = ((i1 - 27) * i2) / k1;
            if (k2 < 6) {
                k2 = 6;
            }
            int i3 = ((i1 - 27 - k2) * l1) / (k1 - i2);
            if (mouseDown == 1 && mouseX >= j2 && mouseX <= j2 + 12) {
                if (mouseY > k && mouseY < k + 12 && l1 > 0) {
                    l1--;
                }
                if (mouseY > (k + i1) - 12 && mouseY < k + i1 && l1 < k1 - i2) {
                    l1++;
                }
                scrollOffset[i] = l1;
            }
            if (mouseDown == 1 && (mouseX >= j2 && mouseX <= j2 + 12 || mouseX >= j2 - 12 && mouseX <= j2 + 24 && scrolling[i])) {
                if (mouseY > k + 12 && mouseY < (k + i1) - 12) {
                    scrolling[i] = true;
                    l1 = ((mouseY - k - 12 - k2 / 2) * k1) / (i1 - 24);
                    if (l1 < 0) {
                        l1 = 0;
                    }
                    if (l1 > k1 - i2) {
                        l1 = k1 - i2;
                    }
                    scrollOffset[i] = l1;
                }
            } else {
                scrolling[i] = false;
            }
            drawScrollbar(j, k, l, i1, ((i1 - 27 - k2) * l1) / (k1 - i2), k2);
        } else {
            scrollOffset[i] = l1 = 0;
        }
        hovered[i] = -1;
        int l2 = i1 - i2 * graphics.textHeight(j1);
        int j3 = k + (graphics.textHeight(j1) * 5) / 6 + l2 / 2;
        for (int k3 = l1; k3 < k1; k3++) {
            int l3;
            if (highlighted[i]) {
                l3 = 0xffffff;
            } else {
                l3 = 0;
            }
            if (mouseX >= j + 2 && mouseX <= j + 2 + graphics.textWidth(as[k3], j1) && mouseY - 2 <= j3 && mouseY - 2 > j3 - graphics.textHeight(j1)) {
                if (highlighted[i]) {
                    l3 = 0x808080;
                } else {
                    l3 = 0xffffff;
                }
                hovered[i] = k3;
                if (mouseState == 1) {
                    selected[i] = k3;
                    clicked[i] = true;
                }
            }
            if (selected[i] == k3 && enabled) {
                l3 = 0xff0000;
            }
            graphics.drawString(as[k3], j + 2, j3, j1, l3);
            j3 += graphics.textHeight(j1);
            if (j3 >= k + i1) {
                return;
            }
        }

    }

    public int addLabel(int i, int j, String s, int k, boolean flag) {
        kind[count] = 1;
        visible[count] = true;
        clicked[count] = false;
        colorArg[count] = k;
        highlighted[count] = flag;
        left[count] = i;
        top[count] = j;
        texts[count] = s;
        return count++;
    }

    public int addRect(int i, int j, int k, int l) {
        kind[count] = 2;
        visible[count] = true;
        clicked[count] = false;
        left[count] = i - k / 2;
        top[count] = j - l / 2;
        width[count] = k;
        height[count] = l;
        return count++;
    }

    public int addInset(int i, int j, int k, int l) {
        kind[count] = 11;
        visible[count] = true;
        clicked[count] = false;
        left[count] = i - k / 2;
        top[count] = j - l / 2;
        width[count] = k;
        height[count] = l;
        return count++;
    }

    public int addIcon(int i, int j, int k) {
        int l = graphics.spriteWidth[k];
        int i1 = graphics.spriteHeight[k];
        kind[count] = 12;
        visible[count] = true;
        clicked[count] = false;
        left[count] = i - l / 2;
        top[count] = j - i1 / 2;
        width[count] = l;
        height[count] = i1;
        colorArg[count] = k;
        return count++;
    }

    public int addListBox(int i, int j, int k, int l, int i1, int j1, boolean flag) {
        kind[count] = 4;
        visible[count] = true;
        clicked[count] = false;
        colorArg[count] = i1;
        highlighted[count] = flag;
        left[count] = i;
        top[count] = j;
        width[count] = k;
        height[count] = l;
        maxLength[count] = j1;
        itemTotal[count] = 0;
        scrollOffset[count] = 0;
        items[count] = new String[j1];
        return count++;
    }

    public int addTextField(int i, int j, int k, int l, int i1, int j1, boolean flag, boolean flag1) {
        kind[count] = 5;
        visible[count] = true;
        wrapped[count] = flag;
        clicked[count] = false;
        colorArg[count] = i1;
        highlighted[count] = flag1;
        left[count] = i;
        top[count] = j;
        width[count] = k;
        height[count] = l;
        maxLength[count] = j1;
        texts[count] = "";
        return count++;
    }

    public int addCenteredTextField(int i, int j, int k, int l, int i1, int j1, boolean flag, boolean flag1) {
        kind[count] = 6;
        visible[count] = true;
        wrapped[count] = flag;
        clicked[count] = false;
        colorArg[count] = i1;
        highlighted[count] = flag1;
        left[count] = i;
        top[count] = j;
        width[count] = k;
        height[count] = l;
        maxLength[count] = j1;
        texts[count] = "";
        return count++;
    }

    public int addDropList(int i, int j, int k, int l, int i1, int j1, boolean flag) {
        kind[count] = 9;
        visible[count] = true;
        clicked[count] = false;
        colorArg[count] = i1;
        highlighted[count] = flag;
        left[count] = i;
        top[count] = j;
        width[count] = k;
        height[count] = l;
        maxLength[count] = j1;
        items[count] = new String[j1];
        scrollOffset[count] = 0;
        itemTotal[count] = 0;
        selected[count] = -1;
        hovered[count] = -1;
        return count++;
    }

    public int addButton(int i, int j, int k, int l) {
        kind[count] = 10;
        visible[count] = true;
        clicked[count] = false;
        left[count] = i - k / 2;
        top[count] = j - l / 2;
        width[count] = k;
        height[count] = l;
        return count++;
    }

    public int addToggle(int i, int j, int k, int l) {
        int i1 = addButton(i, j, k, l);
        kind[i1] = 14;
        return i1;
    }

    public int addRepeatButton(int i, int j, int k, int l) {
        int i1 = addButton(i, j, k, l);
        kind[i1] = 15;
        return i1;
    }

    public int addOptionRow(int i, int j, String as[], int k, boolean flag) {
        int l = addLabel(i, j, null, k, flag);
        kind[l] = 7;
        items[l] = as;
        return l;
    }

    public int addOptionColumn(int i, int j, String as[], int k, boolean flag) {
        int l = addOptionRow(i, j, as, k, flag);
        kind[l] = 8;
        return l;
    }

    public void clearItems(int i) {
        itemTotal[i] = 0;
    }

    public void resetScroll(int i) {
        scrollOffset[i] = 0;
        hovered[i] = -1;
    }

    public void setItem(int i, int j, String s) {
        items[i][j] = s;
        if (j + 1 > itemTotal[i]) {
            itemTotal[i] = j + 1;
        }
    }

    public void addItem(int i, String s, boolean flag) {
        int j = itemTotal[i]++;
        if (j >= maxLength[i]) {
            j--;
            itemTotal[i]--;
            for (int k = 0; k < j; k++) {
                items[i][k] = items[i][k + 1];
            }

        }
        items[i][j] = s;
        if (flag) {
            scrollOffset[i] = 0x000f423f;
        }
    }

    public void setText(int i, String s) {
        texts[i] = s;
    }

    public String getText(int i) {
        if (texts[i] == null) {
            return stringTable[0];
        } else {
            return texts[i];
        }
    }

    public void show(int i) {
        visible[i] = true;
    }

    public void hide(int i) {
        visible[i] = false;
    }

    public void setFocus(int i) {
        focus = i;
    }

    public int getHoveredIndex(int i) {
        return hovered[i];
    }

}
