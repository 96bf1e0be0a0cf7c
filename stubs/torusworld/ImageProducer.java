package torusworld;

/**
 * Stand-in for the renderer's screenshot source, which is not part of this project: it delivers
 * images to receivers until they remove themselves.
 */
public interface ImageProducer
{
	/**
	 * Stops delivering images to the receiver.
	 *
	 * @param receiver the receiver to remove
	 */
	void removeImageReceiver(ImageReceiver receiver);
}
