package torusworld;

import java.awt.image.BufferedImage;

/**
 * Stand-in for the renderer's screenshot callback, which is not part of this project.
 */
public interface ImageReceiver
{
	/**
	 * Takes a rendered image.
	 *
	 * @param image the image
	 * @param producer the producer that delivered it
	 */
	void receive(BufferedImage image, ImageProducer producer);
}
