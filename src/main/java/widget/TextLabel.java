/*
 * A widget that shows one string, translated through the app's Localizer, in a font built from a
 * style byte, word-wrapped to the widget width when the style asks. Width is fixed in setSize,
 * which also clears the cached height. layout then measures the text, recording where each line
 * ends, and positions the text from the alignment settings. paint draws the lines from the
 * lineCount and lineBreaks that measurement stored, so measurement must happen after the text or
 * width changes and before painting. An optional extra string can be drawn in a strip of
 * textOffset pixels to the left of the text.
 */
package widget;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class TextLabel extends Widget {
    private String text;
    private Font font;
    private boolean wrapText;
    private int lineCount;
    private int[] lineBreaks;
    private int maxLineWidth;
    private int textOffset;
    private int extraMode;
    private Object extraText;
    private int extraX;
    private int extraY;

    public TextLabel(String text) {
        super(new String[0]);
        // A negative minimum lets the measured text height always win in measureHeight's Math.max.
        this.minHeight = -100;
        this.caption = "";
        this.padding[0] = this.padding[1] = this.padding[2] = this.padding[3] = 0;
        this.focusBackColor = (this.backColor = 0);
        // 16777215 is 0xFFFFFF, so text is white on a 0 (black) background in both focused and
        // normal states.
        this.focusedTextColor = (this.textColor = 16777215);
        this.borderColor = (this.focusBorderColor = (this.backColorCur = (this.focusBackColorCur = 0)));
        this.vAlign = 1;
        this.hAlign = 1;
        this.margin = 0;
        this.text = text;
        this.font = Font.getDefaultFont();
        this.textOffset = 0;
        this.extraMode = 0;
    }

    public void read(DataInputStream dis) throws IOException {
        // Fields must be read in stream order: base widget data, the text, the style byte, the
        // offset, the extra mode, and the extra string only when that mode is 1.
        super.read(dis);
        setText(dis.readUTF());
        applyStyle(dis.readByte());
        textOffset = dis.readShort();
        extraMode = dis.readByte();
        if (extraMode == 1)
            extraText = dis.readUTF();
    }

    public void setSize(int height, int maxWidth, int fixedWidth) {
        this.minHeight = clamp(this.minHeight, height);
        this.textOffset = clamp(this.textOffset, maxWidth);
        if (fixedWidth < 1) {
            // With no fixed width, the label is as wide as its text on a single line plus offset,
            // margins and left and right padding, but never wider than maxWidth.
            this.width = this.margin * 2 + this.padding[1] + this.textOffset + this.font.stringWidth(this.text) + this.padding[3];
            if (this.width > maxWidth)
                this.width = maxWidth;
        } else {
            this.width = fixedWidth;
        }
        // Clearing the cache forces the next measureHeight to re-wrap for the new width.
        this.cachedHeight = 0;
    }

    public void layout() {
        this.cachedHeight = measureHeight();
        // The extra string is centred within the offset strip, matching anchor 17 in drawExtra.
        this.extraX = this.x + this.margin + this.textOffset / 2;
        switch (hAlign) {
            case 1:
                this.textX = this.x + this.margin + this.textOffset + this.padding[1] + (this.width - this.margin * 2 - this.textOffset - this.padding[1] - this.padding[3]) / 2;
                // 17, 24 and 20 are TOP combined with HCENTER, RIGHT and LEFT, so textX is the
                // centre, right edge or left edge of the text.
                this.anchor = 17;
                break;
            case 2:
                this.textX = this.x + this.width - this.margin - this.padding[3];
                this.anchor = 24;
                break;
            case 0:
                this.textX = this.x + this.margin + this.textOffset + this.padding[1];
                this.anchor = 20;
                break;
        }
        // lines is the total pixel height of all lines, used to centre the block or align it to
        // the bottom.
        int lines = this.font.getHeight() * this.lineCount;
        switch (vAlign) {
            case 0:
                this.textY = this.y + this.margin + this.padding[0];
                break;
            case 1:
                this.textY = this.y + this.margin + this.padding[0] + (this.cachedHeight - this.margin * 2 - this.padding[0] - this.padding[2] - lines) / 2;
                break;
            case 2:
                this.textY = this.y + this.cachedHeight - this.margin - this.padding[2] - lines;
                break;
        }
        this.extraY = this.textY;
    }

    public int measureHeight() {
        // Only a positive cached height counts, so a cleared or never-measured label is always
        // re-measured.
        if (this.cachedHeight > 0)
            return this.cachedHeight;
        // Each entry of lineBreaks is the index of the character that ends a line. The next line
        // starts after it, and there is always one fewer break than lines.
        this.maxLineWidth = this.width - this.margin * 2 - this.textOffset - this.padding[1] - this.padding[3];
        int lineCount = 1;
        int lastLineStart = -1;
        int lastWhitespace = 0;
        int[] lineBreaks = new int[5];
        int lineBreakIndex = 0;
        int textLength = this.text.length();
        for (int i = 0; i < textLength; i++) {
            switch (this.text.charAt(i)) {
                case '\n':
                    // When wrapping, a line that ends at this newline but is too wide is first
                    // split at its last space, then a break is added at the newline itself.
                    int break_ = wrapText ? this.font.substringWidth(this.text, lastLineStart + 1, i - lastLineStart - 1) : 0;
                    if (break_ > this.maxLineWidth && lastWhitespace != 0) {
                        lineCount++;
                        lineBreaks = appendLine(lastWhitespace, lineBreakIndex, lineBreaks);
                        lineBreakIndex++;
                    }
                    lastWhitespace = 0;
                    lastLineStart = i;
                    lineCount++;
                    lineBreaks = appendLine(lastLineStart, lineBreakIndex, lineBreaks);
                    lineBreakIndex++;
                    break;
                case ' ':
                    if (!wrapText)
                        break;
                    // Width of the current line up to, not including, this space. A narrower line
                    // just remembers this space as the latest place it could wrap.
                    int substringWidth = this.font.substringWidth(this.text, lastLineStart + 1, i - lastLineStart - 1);
                    if (substringWidth < this.maxLineWidth) {
                        lastWhitespace = i;
                        break;
                    }
                    // A line that fits exactly, or has no earlier space, breaks here. Otherwise it
                    // breaks at the earlier space, and this space becomes the first candidate on
                    // the new line.
                    if (substringWidth == this.maxLineWidth || lastWhitespace == 0) {
                        lastLineStart = i;
                        lastWhitespace = 0;
                    } else {
                        lastLineStart = lastWhitespace;
                        lastWhitespace = i;
                    }
                    lineCount++;
                    lineBreaks = appendLine(lastLineStart, lineBreakIndex, lineBreaks);
                    lineBreakIndex++;
                    break;
            }
        }
        // The text after the last space is checked once more. For example, with "aa bb cc" where
        // only "aa bb" fits, the spaces at 2 and 5 both fit, and this final test breaks at 5,
        // giving "aa bb" and "cc".
        if (lastWhitespace > lastLineStart && font.substringWidth(text, lastLineStart + 1, textLength - lastLineStart - 1) > maxLineWidth) {
            lineCount++;
            lineBreaks = appendLine(lastWhitespace, lineBreakIndex, lineBreaks);
        }
        this.lineCount = lineCount;
        this.lineBreaks = lineBreaks;
        // Height is the line heights plus top and bottom margins and padding, but at least
        // minHeight.
        return Math.max(this.font.getHeight() * lineCount + (this.margin * 2 + this.padding[0] + this.padding[2]), this.minHeight);
    }

    public void paint(Graphics g) {
        drawBackground(g);
        drawBorder(g);
        g.setColor(focused ? this.focusedTextColor : this.textColor);
        g.setFont(font);
        if (this.textOffset > 0)
            drawExtra(g);
        if (this.lineCount == 1)
            g.drawString(this.text, this.textX, this.textY, this.anchor);
        else {
            int prevLineBreak = -1;
            int fontHeight = this.font.getHeight();
            // Each line runs from just after the previous break up to its own break, exclusive.
            // The break character, a space or newline, is not drawn.
            for (int i = 0; i < this.lineCount - 1; i++) {
                g.drawSubstring(this.text, prevLineBreak + 1, this.lineBreaks[i] - prevLineBreak - 1, this.textX, this.textY + i * fontHeight, this.anchor);
                prevLineBreak = this.lineBreaks[i];
            }
            // Text that ends exactly at its last break, such as a trailing newline, has no final
            // line to draw.
            if (prevLineBreak + 1 == this.text.length())
                return;
            g.drawSubstring(this.text, prevLineBreak + 1, this.text.length() - prevLineBreak - 1, this.textX, this.textY + (this.lineCount - 1) * fontHeight, this.anchor);
        }
    }

    private int[] appendLine(int lineBreak, int offset, int[] lineBreaks) {
        // Callers append in order, so offset is at most the length; a full array grows by 5 slots.
        if (offset == lineBreaks.length) {
            int[] grown = new int[lineBreaks.length + 5];
            System.arraycopy(lineBreaks, 0, grown, 0, lineBreaks.length);
            grown[offset] = lineBreak;
            return grown;
        } else {
            lineBreaks[offset] = lineBreak;
            return lineBreaks;
        }
    }

    private void drawExtra(Graphics g) {
        switch (extraMode) {
            case 0:
                break;
            case 1:
                g.drawString(extraText.toString(), extraX, extraY, 17);
                break;
        }
    }

    private void applyStyle(byte b) {
        int style = Font.STYLE_PLAIN;
        int size = Font.SIZE_SMALL;
        int face = Font.FACE_SYSTEM;
        if ((b & 8) == 8)
            wrapText = true;
        else
            wrapText = false;
        // Bits 0xC0 pick the face (128 proportional, 64 monospace, otherwise system) and bits 0x30
        // pick the size (16 medium, 32 large, otherwise small). For example, 0x9C gives a
        // proportional, medium, bold, wrapping font.
        int sizeFlag = b & 0xC0;
        int facePlainFlag = b & 0x30;
        if (sizeFlag == 128)
            face = Font.FACE_PROPORTIONAL;
        else if (sizeFlag == 64)
            face = Font.FACE_MONOSPACE;
        if (facePlainFlag == 16)
            size = Font.SIZE_MEDIUM;
        else if (facePlainFlag == 32)
            size = Font.SIZE_LARGE;
        if ((b & 4) == 4)
            style |= Font.STYLE_BOLD;
        if ((b & 2) == 2)
            style |= Font.STYLE_ITALIC;
        if ((b & 1) == 1)
            style |= Font.STYLE_UNDERLINED;
        font = Font.getFont(face, style, size);
    }

    public TextLabel setText(String text) {
        // The stored text is the Localizer's translation using textStyle, not the raw argument, so
        // widths and line breaks are measured on the translated string.
        this.text = ((Localizer) App.instance).translate(text, this.textStyle, null);
        return this;
    }


    public TextLabel(Object data[]) {
        // Passes the data array straight to Widget without the defaults set by the String
        // constructor.
        super(data);
    }
}
