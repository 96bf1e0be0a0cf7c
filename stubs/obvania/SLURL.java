package obvania;

/**
 * Stand-in for the host program's project file address, which is not part of this project: it
 * keeps only the file name.
 */
public class SLURL
{
	private final String	file;

	/**
	 * @param kind the kind of address; not used by the stand-in
	 * @param path the folder; not used by the stand-in
	 * @param file the file name
	 */
	public SLURL(int kind, String path, String file)
	{
		this.file = file;
	}

	/**
	 * @return the file name
	 */
	public String getFile()
	{
		return file;
	}
}
