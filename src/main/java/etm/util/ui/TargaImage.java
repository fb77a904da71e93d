package etm.util.ui;

import java.awt.Image;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

/**
 * A .tga image, read through the TGA plug-in of ImageIO.
 */
public class TargaImage {

	private Image image;

	public TargaImage(InputStream in) throws IOException {
		image = ImageIO.read(ImageIO.createImageInputStream(in));
		if (image == null)
			throw new IOException("Not a TGA image");
	}

	public Image getImage() {
		return image;
	}
}
