/*
 * Picks four characters from a fixed alphabet with a SecureRandom and draws them on an 80 by 30
 * white image with random dark colours and five noise lines. getImage stores the new code that
 * getText returns, so getText gives null before the first getImage, and each getImage call
 * replaces the code.
 */
package kd.bos.login;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.security.SecureRandom;

/**
 * A verify code: four random letters/digits and their picture.
 */
public class VerifyCode {

	private static final String CHARS = "23456789ABCDEFGHJKLMNPQRSTUVWXYZ";

	private final SecureRandom random = new SecureRandom();

	private String text;

	public BufferedImage getImage() {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < 4; i++) {
			sb.append(CHARS.charAt(random.nextInt(CHARS.length())));
		}
		text = sb.toString();
		BufferedImage image = new BufferedImage(80, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, 80, 30);
		g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 20));
		for (int i = 0; i < text.length(); i++) {
			g.setColor(new Color(random.nextInt(150), random.nextInt(150), random.nextInt(150)));
			// Colour parts stay below 150 so glyphs show on white; x steps by 18 from 8, giving 8,
			// 26, 44 and 62 on baseline 22.
			g.drawString(String.valueOf(text.charAt(i)), 8 + i * 18, 22);
		}
		for (int i = 0; i < 5; i++) {
			g.drawLine(random.nextInt(80), random.nextInt(30), random.nextInt(80), random.nextInt(30));
		}
		g.dispose();
		return image;
	}

	public String getText() {
		return text;
	}
}
