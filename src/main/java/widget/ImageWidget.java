package widget;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ImageWidget extends Widget {
    private Image image;

    public ImageWidget(Object[] loadPath) {
        super(loadPath);
    }

    public int getHeight() {
        return height;
    }

    public void paint(Graphics g) {
        paintBackground(g);
        paintBorder(g);
        g.drawImage(image, drawX, drawY, anchor);
    }

    /**
     * padding[1] and padding[3] are the left and right gaps, and padding[0] and padding[2] are the
     * top and bottom gaps. For example, border 1, left and right padding 2 and a 20-pixel image
     * give a width of 26.
     */
    public void measure(int width, int height, int align) {
        minHeight = Widget.resolveSize(minHeight, height);
        super.width = border * 2 + padding[1] + image.getWidth() + padding[3];
        super.width = Math.max(align, super.width);
        super.height = border * 2 + padding[0] + image.getHeight() + padding[2];
        super.height = Math.max(minHeight, super.height);
    }

    /**
     * The anchor and point are chosen so drawImage places the image inside the border and padding.
     * Centring uses the midpoint of that inner area. Horizontal values outside 0–2 leave drawX and
     * the anchor as they were.
     */
    public void layout() {
        switch (hAlign) {
        case 0:
            anchor = Graphics.LEFT;
            drawX = x + border + padding[1];
            break;
        case 1:
            anchor = Graphics.HCENTER;
            drawX = x + border + padding[1] + (width - border * 2 - padding[1] - padding[3]) / 2;
            break;
        case 2:
            anchor = Graphics.RIGHT;
            drawX = x + width - border - padding[3];
            break;
        }
        switch (vAlign) {
        case 0:
            anchor |= Graphics.TOP;
            drawY = y + border + padding[0];
            break;
        case 1:
            anchor |= Graphics.VCENTER;
            drawY = y + border + padding[0] + (height - border * 2 - padding[0] - padding[2]) / 2;
            break;
        case 2:
            anchor |= Graphics.BOTTOM;
            drawY = y + height - border - padding[2];
            break;
        }
    }

    public ImageWidget setImage(Image anImage) {
        image = anImage;
        return this;
    }

    /**
     * An int length comes first. If it is positive, that many image bytes follow. Otherwise a UTF
     * resource name follows, and that resource is read to its end.
     */
    public void readFrom(DataInputStream inp) throws IOException {
        super.readFrom(inp);
        int length = inp.readInt();
        byte[] data;
        if (length > 0) {
            data = new byte[length];
            inp.readFully(data);
        } else {
            String imageUrl = inp.readUTF();
            DataInputStream din = ((Engine) AppMain.controller).openResource(imageUrl);
            ByteArrayOutputStream so = new ByteArrayOutputStream();
            int theByteRead;
            try {
                while ((theByteRead = din.read()) != -1)
                    so.write(theByteRead);
            } finally {
                din.close();
            }
            data = so.toByteArray();
        }
        setImage(Image.createImage(data, 0, data.length));
    }
}
