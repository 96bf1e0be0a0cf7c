package obvania.community;

import java.util.Date;

/**
 * What the model file and the images of a community model share: a file name, a description and
 * the time of their upload.
 */
public abstract class AnnotatedAsset
{
	private String	filename;
	private String	description;
	private Date	timestamp;

	/**
	 * Only the file name is set here. Description and timestamp stay null until a setter fills
	 * them, which the getters report as "none" and as a local asset.
	 */
	protected AnnotatedAsset(String filename)
	{
		this.filename = filename;
	}

	/**
	 * @return the file name of the asset
	 */
	public String getFilename()
	{
		return filename;
	}

	/**
	 * @param filename the file name of the asset
	 */
	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	/**
	 * @return the description, or null when there is none
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * @param description the description of the asset
	 */
	public void setDescription(String description)
	{
		this.description = description;
	}

	/**
	 * @return the time the server stored the asset, or null for a local one
	 */
	public Date getTimestamp()
	{
		return timestamp;
	}

	/**
	 * @param timestamp the time the server stored the asset
	 */
	public void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
	}
}
