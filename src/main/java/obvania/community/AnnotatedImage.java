package obvania.community;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * An image of a community model, such as its screenshot or thumbnail.
 */
public class AnnotatedImage extends AnnotatedAsset
{
	private BufferedImage	image;

	/**
	 * Decodes an image from the bytes of an image file.
	 *
	 * @param filename the image's file name
	 * @param encoded the bytes of the image file
	 * @throws IOException if the bytes are no image that ImageIO can read
	 */
	public AnnotatedImage(String filename, byte[] encoded) throws IOException
	{
		// ImageIO.read returns null instead of throwing when no installed reader accepts the
		// bytes. The check below turns that null into an IOException.
		this(filename, ImageIO.read(new ByteArrayInputStream(encoded)));
		if (image == null) {
			throw new IOException("Unreadable image: " + filename);
		}
	}

	/**
	 * @param filename the image's file name; its extension names the format it is sent in
	 * @param image the image
	 * @throws IOException never here; kept for the callers that encode or decode images
	 */
	public AnnotatedImage(String filename, BufferedImage image) throws IOException
	{
		super(filename);
		// Not checked for null here; only the byte constructor rejects an unreadable image.
		this.image = image;
	}

	/**
	 * @return the image
	 */
	public BufferedImage getData()
	{
		return image;
	}
}
