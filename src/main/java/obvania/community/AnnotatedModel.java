package obvania.community;

/**
 * A project file of a community model, kept as the text that is sent and received.
 */
public class AnnotatedModel extends AnnotatedAsset
{
	private String	data;

	/**
	 * @param filename the project's file name
	 * @param data the project file's text
	 */
	public AnnotatedModel(String filename, String data)
	{
		super(filename);
		// The text is kept as given; nothing is parsed or checked here.
		this.data = data;
	}

	/**
	 * @return the project file's text
	 */
	public String getData()
	{
		return data;
	}
}
