package com.zallaren.nixrobot;

import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

/**
 * Captures the whole screen and encodes it in the form asked.
 */
public class ScreenCapture {

    /**
     * Capture the screen.
     *
     * @param type "png", or "jpg"/"jpeg" (null: jpg)
     * @param quality the JPEG quality, 1 to 100 (null: the writer's default)
     * @param size the longer side in pixels (null: as captured)
     * @param rotation clockwise degrees, a multiple of 90 (null: 0)
     * @param skew true to make both sides size
     * @return the encoded image
     * @throws Exception when the screen cannot be captured or encoded
     */
    public static byte[] capture(String type, Integer quality, Integer size, Integer rotation, Boolean skew)
            throws Exception {
        BufferedImage image = new Robot().createScreenCapture(new Rectangle(Toolkit.getDefaultToolkit().getScreenSize()));
        if (size != null && size > 0) {
            image = scale(image, size, Boolean.TRUE.equals(skew));
        }
        if (rotation != null) {
            image = rotate(image, Math.floorMod(rotation / 90, 4));
        }
        String format = "png".equalsIgnoreCase(type) ? "png" : "jpg";
        return encode(image, format, quality);
    }

    /**
     * Scale the image so that its longer side is size.
     *
     * @param image the image
     * @param size the longer side
     * @param skew true to make both sides size
     * @return the scaled image
     */
    private static BufferedImage scale(BufferedImage image, int size, boolean skew) {
        int width = size;
        int height = size;
        if (!skew) {
            if (image.getWidth() >= image.getHeight()) {
                height = Math.max(1, Math.round((float) size * image.getHeight() / image.getWidth()));
            } else {
                width = Math.max(1, Math.round((float) size * image.getWidth() / image.getHeight()));
            }
        }
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = scaled.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
        g.drawImage(image, 0, 0, width, height, null);
        g.dispose();
        return scaled;
    }

    /**
     * Rotate the image clockwise by quarter turns.
     *
     * @param image the image
     * @param quarters the number of quarter turns, 0 to 3
     * @return the rotated image
     */
    private static BufferedImage rotate(BufferedImage image, int quarters) {
        if (quarters == 0) {
            return image;
        }
        int w = image.getWidth();
        int h = image.getHeight();
        boolean swap = quarters % 2 == 1;
        BufferedImage rotated = new BufferedImage(swap ? h : w, swap ? w : h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                int rgb = image.getRGB(x, y);
                if (quarters == 1) {
                    rotated.setRGB(h - 1 - y, x, rgb);
                } else if (quarters == 2) {
                    rotated.setRGB(w - 1 - x, h - 1 - y, rgb);
                } else {
                    rotated.setRGB(y, w - 1 - x, rgb);
                }
            }
        }
        return rotated;
    }

    /**
     * Encode the image.
     *
     * @param image the image
     * @param format "png" or "jpg"
     * @param quality the JPEG quality, or null
     * @return the encoded bytes
     * @throws Exception when encoding fails
     */
    private static byte[] encode(BufferedImage image, String format, Integer quality) throws Exception {
        ImageWriter writer = ImageIO.getImageWritersByFormatName(format).next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        if ("jpg".equals(format) && quality != null) {
            param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
            param.setCompressionQuality(Math.min(100, Math.max(1, quality)) / 100f);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ImageOutputStream stream = ImageIO.createImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(image, null, null), param);
        } finally {
            writer.dispose();
        }
        return out.toByteArray();
    }
}
