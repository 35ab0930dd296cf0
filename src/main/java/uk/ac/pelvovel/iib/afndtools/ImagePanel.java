/*
 * Panel that paints an optional image centred horizontally at its top, with a text label added
 * over it; setBackground stores the image together with an id that getId returns, so callers can
 * tell which image is currently shown.
 */
package uk.ac.pelvovel.iib.afndtools;

import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * GUI Component to display according to Status of system
 */
public class ImagePanel extends JPanel {
	private static final long serialVersionUID = 6565511599709306186L;

	public Object getId() {
		return id;
	}

	Object id = null;
	BufferedImage background;

	public ImagePanel() {
		id = null;
		this.add(label);
	}

	JLabel label = new JLabel();

	public void setBackground(BufferedImage b, Object idVal) {
		id = idVal;
		background = b;
		// A null image leaves the previous preferred size in place; only the painted image is
		// cleared.
		if (b != null)
			setPreferredSize(new Dimension(b.getWidth(), b.getHeight()));

		repaint();
	}

	public void setText(String labelText) {
		label.setText(labelText);

	}

	protected void paintComponent(Graphics g) {
		super.paintComponent(g);
		if (background == null)
			return;
		// Negative when the panel is narrower than the image, so the image is clipped equally on
		// both sides.
		int x = (getWidth() - background.getWidth()) / 2;
		g.drawImage(background, x, 0, null);
	}

}
