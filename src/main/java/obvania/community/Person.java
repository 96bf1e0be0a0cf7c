package obvania.community;

/**
 * A user of the community. The text fields default to "" because XML-RPC carries no null.
 */
public class Person
{
	private int					id;
	/**
	 * Defaults to "" rather than null; the setters still accept null.
	 */
	private String				name		= "";
	private String				mail		= "";
	private String				homePage	= "";
	/**
	 * Empty by default, so callers can iterate without a null check.
	 */
	private Vocabulary.Term[]	affiliations	= new Vocabulary.Term[0];

	/**
	 * @return the user id on the server
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * @param id the user id on the server
	 */
	public void setId(int id)
	{
		this.id = id;
	}

	/**
	 * @return the user name
	 */
	public String getName()
	{
		return name;
	}

	/**
	 * @param name the user name
	 */
	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * @return the mail address
	 */
	public String getMail()
	{
		return mail;
	}

	/**
	 * @param mail the mail address
	 */
	public void setMail(String mail)
	{
		this.mail = mail;
	}

	/**
	 * @return the home page address
	 */
	public String getHomePage()
	{
		return homePage;
	}

	/**
	 * @param homePage the home page address
	 */
	public void setHomePage(String homePage)
	{
		this.homePage = homePage;
	}

	/**
	 * @return the affiliations of the user
	 */
	public Vocabulary.Term[] getAffiliations()
	{
		return affiliations;
	}

	/**
	 * @param affiliations the affiliations of the user
	 */
	public void setAffiliations(Vocabulary.Term[] affiliations)
	{
		// Stored without copying, so a later change to the caller's array shows here.
		this.affiliations = affiliations;
	}
}
