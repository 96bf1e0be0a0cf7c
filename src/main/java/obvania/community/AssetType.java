package obvania.community;

/**
 * The assets a community model may carry, as requested from Session.getModel and loadAssets.
 */
public enum AssetType
{
	/** The project file. */
	MODEL,
	/** The full screenshot. */
	IMAGE,
	/** The scaled screenshot. */
	THUMBNAIL
}
