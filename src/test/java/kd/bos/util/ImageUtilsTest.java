/*
 * Tests ImageUtils on images drawn in memory with ImageIO: rotating and scaling into a path built
 * by FileNameUtils, turning EXIF orientation values into rotations, fitting into a box, and
 * converting formats.
 */
package kd.bos.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.apache.commons.io.FileUtils;
import org.junit.Test;

public class ImageUtilsTest {

	@Test
	public void scalesAnImageFileIntoItsStoragePath() throws Exception {
		// The temporary directory is deleted in finally, whatever the outcome.
		Path root = Files.createTempDirectory("imageutils");
		try {
			File src = root.resolve("photo.png").toFile();
			ImageIO.write(new BufferedImage(800, 600, BufferedImage.TYPE_INT_RGB), "png", src);

			// The path runs tenant, account, six digits, app, form, id, "images" and file name.
			// The six-digit part varies, so it is matched by a regex.
			String path = FileNameUtils.getImageFileName("t1", "a1", "app", "form", 42L, "photo.png");
			assertTrue(path, path.matches("/t1/a1/\\d{6}/app/form/42/images/photo.png"));
			// The path starts with "/", but File(parent, child) still places it under root.
			File dist = new File(root.toFile(), path);
			dist.getParentFile().mkdirs();
			try (InputStream in = new FileInputStream(src); OutputStream out = new FileOutputStream(dist)) {
				// 800x600 rotated by 90 becomes 600x800, and a scale of 0.5 gives 300x400.
				ImageUtils.rotateAndscale(in, out, 90, 0.5);
			}
			BufferedImage result = ImageIO.read(dist);
			assertEquals(300, result.getWidth());
			assertEquals(400, result.getHeight());
			try (InputStream in = new FileInputStream(src)) {
				// The PNG written by ImageIO has no EXIF data, and the method returns 1 for it.
				assertEquals(1, ImageUtils.getImageExifOrientation(in));
			}
		} finally {
			FileUtils.deleteDirectory(root.toFile());
		}
	}

	@Test
	public void exifOrientationTurnsThePhotoUpright() throws Exception {
		// stored sideways: for orientation 6 the left half is the top, for 8 the right half
		BufferedImage stored = new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < 20; x++) {
			for (int y = 0; y < 10; y++) {
				// Left half red, right half blue.
				stored.setRGB(x, y, x < 10 ? 0xFF0000 : 0x0000FF);
			}
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(stored, "png", png);
		for (int orientation : new int[] { 6, 8 }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			// A scale of 1.0 leaves only the rotation that getRotateByOrientation chose.
			ImageUtils.rotateAndscale(new ByteArrayInputStream(png.toByteArray()), out, ImageUtils.getRotateByOrientation(orientation), 1.0);
			BufferedImage upright = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
			// Pixel (5,5) lies in the top-left of the upright image: red for 6, blue for 8. The
			// mask drops the alpha byte.
			assertEquals(orientation == 6 ? 0xFF0000 : 0x0000FF, upright.getRGB(5, 5) & 0xFFFFFF);
		}
	}

	@Test
	public void scalesIntoABoxAndConvertsToJpegAndBmp() throws Exception {
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(320, 200, BufferedImage.TYPE_INT_ARGB), "png", png);

		ByteArrayOutputStream small = new ByteArrayOutputStream();
		// 320x200 fitted into 64x64: the factor is 64/320 = 0.2, so the height is 200 × 0.2 = 40
		// and the aspect ratio is kept.
		ImageUtils.scale(new ByteArrayInputStream(png.toByteArray()), small, 64, 64);
		BufferedImage scaled = ImageIO.read(new ByteArrayInputStream(small.toByteArray()));
		assertEquals(64, scaled.getWidth());
		assertEquals(40, scaled.getHeight());

		for (String format : new String[] { "jpg", "bmp" }) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageUtils.convertFormat(new ByteArrayInputStream(png.toByteArray()), out, format);
			BufferedImage converted = ImageIO.read(new ByteArrayInputStream(out.toByteArray()));
			assertEquals(format, 320, converted.getWidth());
			assertEquals(format, 200, converted.getHeight());
			// A JPEG file starts with the byte 0xFF and a BMP file with 'B'.
			assertEquals(format.equals("jpg") ? 0xFF : 'B', out.toByteArray()[0] & 0xFF);
		}
	}
}
