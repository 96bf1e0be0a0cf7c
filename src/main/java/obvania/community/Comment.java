package obvania.community;

/**
 * A comment on a community model, with its replies as children.
 */
public class Comment
{
	private int			modelId;
	private int			id;
	private int			parentId;
	private String		subject;
	private String		comment;
	private Person		author;
	/**
	 * Starts empty rather than null, so replies can be iterated without a null check.
	 */
	private Comment[]	children	= new Comment[0];
	/**
	 * Back link to the comment replied to. It is set apart from parentId, and setting one does not
	 * change the other.
	 */
	private Comment		parent;

	/**
	 * Creates an empty comment, as Session fills it from a reply.
	 */
	public Comment()
	{
	}

	/**
	 * Creates a new comment to be posted.
	 *
	 * @param modelId the model commented on
	 * @param parentId the id of the comment replied to, 0 for a top-level comment
	 */
	public Comment(int modelId, int parentId)
	{
		// id stays 0 until the server assigns one. A parentId of 0 marks a top-level comment.
		this.modelId = modelId;
		this.parentId = parentId;
	}

	/**
	 * @return the model commented on
	 */
	public int getModelId()
	{
		return modelId;
	}

	/**
	 * @param modelId the model commented on
	 */
	public void setModelId(int modelId)
	{
		this.modelId = modelId;
	}

	/**
	 * @return the comment's id, 0 for a comment not posted yet
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * @param id the comment's id
	 */
	public void setId(int id)
	{
		this.id = id;
	}

	/**
	 * @return the id of the comment replied to, 0 for a top-level comment
	 */
	public int getParentId()
	{
		return parentId;
	}

	/**
	 * @param parentId the id of the comment replied to
	 */
	public void setParentId(int parentId)
	{
		this.parentId = parentId;
	}

	/**
	 * @return the subject line
	 */
	public String getSubject()
	{
		return subject;
	}

	/**
	 * @param subject the subject line
	 */
	public void setSubject(String subject)
	{
		this.subject = subject;
	}

	/**
	 * @return the comment's text
	 */
	public String getComment()
	{
		return comment;
	}

	/**
	 * @param comment the comment's text
	 */
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	/**
	 * @return the author
	 */
	public Person getAuthor()
	{
		return author;
	}

	/**
	 * @param author the author
	 */
	public void setAuthor(Person author)
	{
		this.author = author;
	}

	/**
	 * @return the replies, an empty array when there are none
	 */
	public Comment[] getChildren()
	{
		return children;
	}

	/**
	 * @param children the replies
	 */
	public void setChildren(Comment[] children)
	{
		// Stored as given; a null here replaces the empty-array default.
		this.children = children;
	}

	/**
	 * @param parent the comment this one replies to, null for a top-level comment
	 */
	public void setParent(Comment parent)
	{
		this.parent = parent;
	}
}
