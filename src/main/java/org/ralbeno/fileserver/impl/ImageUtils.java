package org.ralbeno.fileserver.impl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

public class ImageUtils {

	/**
	 * Null when javax.imageio knows no reader for the bytes.
	 */
	public static BufferedImage createBufferedImage(byte[] bytes) throws IOException {
		return ImageIO.read(new ByteArrayInputStream(bytes));
	}

	/**
	 * Scales the image to fit inside width x height keeping its proportions. The result has no alpha
	 * (transparent pixels turn white), so it can be written as JPEG.
	 */
	public static BufferedImage createThumbnail(BufferedImage image, int width, int height) {
		double scale = Math.min((double) width / image.getWidth(), (double) height / image.getHeight());
		int w = Math.max(1, (int) (image.getWidth() * scale));
		int h = Math.max(1, (int) (image.getHeight() * scale));
		BufferedImage thumbnail = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = thumbnail.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		g.drawImage(image, 0, 0, w, h, Color.WHITE, null);
		g.dispose();
		return thumbnail;
	}

	public static ByteArrayOutputStream writeJPEG(ByteArrayOutputStream out, BufferedImage image) throws IOException {
		ImageIO.write(image, "jpg", out);
		return out;
	}
}
