package obvania.community;

import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashSet;

/**
 * A project shared with the community: its record on the server and the assets loaded with it.
 * Every setter marks the model as modified.
 */
public class CommunityModel
{
	/**
	 * Who may see a model. Session sends and reads the ordinal, so the order is fixed.
	 */
	public enum Visibility
	{
		/** Only the authors. */
		DRAFT,
		/** The authors' affiliations. */
		AFFILIATION,
		/** Everybody. */
		COMMUNITY
	}

	private int								id;
	private String							title;
	private String							description;
	/**
	 * The server-rendered form of the description. Setting the description does not update it.
	 */
	private String							markup;
	/**
	 * The uploader's name as one string, kept apart from the authors list of Person records.
	 */
	private String							author;
	private Date							timestamp;
	/**
	 * Insertion-ordered and free of duplicates; Term's equality decides what counts as a
	 * duplicate.
	 */
	private LinkedHashSet<Vocabulary.Term>	terms		= new LinkedHashSet<Vocabulary.Term>();
	private AnnotatedModel					model;
	private AnnotatedImage					image;
	private AnnotatedImage					thumbnail;
	private int								recommendations;
	private boolean							userRecommendation;
	private int								numComments;
	/**
	 * Null until set; nothing here gives it a default.
	 */
	private Visibility						visibility;
	private ArrayList<Person>				authors		= new ArrayList<Person>();
	/**
	 * Ids of the models this one was made from; the same id may be added twice.
	 */
	private ArrayList<Integer>				references	= new ArrayList<Integer>();
	/**
	 * Every setter sets this, including those that only record what the server sent. So the model
	 * reads as unchanged only if setDirty(false) is called after all fields are filled.
	 */
	private boolean							dirty;

	/**
	 * @return the model's id, 0 for a model not uploaded yet
	 */
	public int getId()
	{
		return id;
	}

	/**
	 * @param id the model's id; 0 uploads it as a new model
	 */
	public void setId(int id)
	{
		this.id = id;
		dirty = true;
	}

	/**
	 * @return the title
	 */
	public String getTitle()
	{
		return title;
	}

	/**
	 * @param title the title
	 */
	public void setTitle(String title)
	{
		this.title = title;
		dirty = true;
	}

	/**
	 * @return the description
	 */
	public String getDescription()
	{
		return description;
	}

	/**
	 * @param description the description
	 */
	public void setDescription(String description)
	{
		this.description = description;
		dirty = true;
	}

	/**
	 * @param markup the description as the server renders it
	 */
	public void setMarkup(String markup)
	{
		this.markup = markup;
		dirty = true;
	}

	/**
	 * @param author the name of the user who uploaded the model
	 */
	public void setAuthor(String author)
	{
		this.author = author;
		dirty = true;
	}

	/**
	 * @return the time of the last upload
	 */
	public Date getTimestamp()
	{
		return timestamp;
	}

	/**
	 * @param timestamp the time of the last upload
	 */
	public void setTimestamp(Date timestamp)
	{
		this.timestamp = timestamp;
		dirty = true;
	}

	/**
	 * @return the tags, the live set
	 */
	public LinkedHashSet<Vocabulary.Term> getTerms()
	{
		// Changes made through the returned set do not mark the model dirty.
		return terms;
	}

	/**
	 * @param terms the tags; new ones have ids below 1 and are sent by name
	 */
	public void setTerms(LinkedHashSet<Vocabulary.Term> terms)
	{
		this.terms = terms;
		dirty = true;
	}

	/**
	 * @return the project file, or null when it was not loaded
	 */
	public AnnotatedModel getModel()
	{
		return model;
	}

	/**
	 * @param model the project file
	 */
	public void setModel(AnnotatedModel model)
	{
		this.model = model;
		dirty = true;
	}

	/**
	 * @return the screenshot, or null when it was not loaded
	 */
	public AnnotatedImage getImage()
	{
		return image;
	}

	/**
	 * @param image the screenshot
	 */
	public void setImage(AnnotatedImage image)
	{
		this.image = image;
		dirty = true;
	}

	/**
	 * @return the thumbnail, or null when it was not loaded
	 */
	public AnnotatedImage getThumbnail()
	{
		return thumbnail;
	}

	/**
	 * @param thumbnail the thumbnail
	 */
	public void setThumbnail(AnnotatedImage thumbnail)
	{
		this.thumbnail = thumbnail;
		dirty = true;
	}

	/**
	 * @return how many users recommend the model
	 */
	public int getRecommendations()
	{
		return recommendations;
	}

	/**
	 * @param recommendations how many users recommend the model
	 */
	public void setRecommendations(int recommendations)
	{
		this.recommendations = recommendations;
		dirty = true;
	}

	/**
	 * @param userRecommendation whether the session's user recommends the model
	 */
	public void setUserRecommendation(boolean userRecommendation)
	{
		this.userRecommendation = userRecommendation;
		dirty = true;
	}

	/**
	 * @return the number of comments
	 */
	public int getNumComments()
	{
		return numComments;
	}

	/**
	 * @param numComments the number of comments
	 */
	public void setNumComments(int numComments)
	{
		this.numComments = numComments;
		dirty = true;
	}

	/**
	 * @return who may see the model
	 */
	public Visibility getVisibility()
	{
		return visibility;
	}

	/**
	 * @param visibility who may see the model
	 */
	public void setVisibility(Visibility visibility)
	{
		this.visibility = visibility;
		dirty = true;
	}

	/**
	 * @return the authors, the live list
	 */
	public ArrayList<Person> getAuthors()
	{
		// Edits through this list bypass the dirty flag.
		return authors;
	}

	/**
	 * @param authors the authors
	 */
	public void setAuthors(ArrayList<Person> authors)
	{
		this.authors = authors;
		dirty = true;
	}

	/**
	 * @return the ids of the models this one was made from, the live list
	 */
	public ArrayList<Integer> getReferences()
	{
		// Edits through this list bypass the dirty flag.
		return references;
	}

	/**
	 * @param reference the id of a model this one was made from
	 */
	public void addReference(int reference)
	{
		references.add(reference);
		dirty = true;
	}

	/**
	 * @return whether the model was changed since it was decoded
	 */
	public boolean isDirty()
	{
		return dirty;
	}

	/**
	 * @param dirty whether the model counts as changed
	 */
	public void setDirty(boolean dirty)
	{
		// The only member that can clear the flag.
		this.dirty = dirty;
	}
}
