package obvania.community;

import java.util.LinkedHashMap;

/**
 * Terms indexed by id, plus a synthetic root with id 0 that is the parent of every top-level term.
 */
public class Vocabulary
{
	private LinkedHashMap<Integer, Term>		terms;
	private Term								root;

	/**
	 * The constructor is protected in order to prevent instantiation; Vocabulary
	 * can only be retrieved using the method <code>getVocabulary</code> in
	 * Session.
	 */
	protected Vocabulary()
	{
		//associates Integers ID's to Terms
		terms = new LinkedHashMap<Integer,Term>();
		// The root is not put in terms, so getTerm(0) returns null.
		this.root = new Term(0, null, null);
	}

	/**
	 * @return A <code>LinkedHashMap</code> of <code>Integers</code> corresponding
	 *         to the vocabulary term ID's and their associated
	 *         <code>Term</code>.
	 */
	public LinkedHashMap<Integer, Term> getTerms()
	{
		// Returns the live map, not a copy.
		return terms;
	}

	/**
	 * @return The Term, <code>root</code>, which is the parent to all
	 *         top-level terms
	 */
	protected Term getRoot()
	{
		return root;
	}

	/**
	 * @return The top-level terms
	 */
	public LinkedHashMap<Integer, Term> getTopLevelTerms()
	{
		return getRoot().getChildren();
	}

	/**
	 * @param id
	 *            Term ID
	 * @return The Term, <code>Term</code>, corresponding to ID <code>id</code>
	 */
	public Term getTerm(int id)
	{
		return getTerms().get(id);
	}

	/**
	 * Adds a term to the map of terms associated with its Vocabulary
	 * @param term The term to be added
	 * @param _parents The IDs of any parent terms for this term
	 */
	protected void addTerm(Term term, Integer[] _parents)
	{
		// Keyed by id, so adding a term with an existing id replaces the earlier one.
		getTerms().put(term.getId(), term);
	}

	/**
	 * Called after the vocabulary has finished loading. This method
	 * sets up parents and children pointers of each term.
	 */
	protected void buildTree(){
		//iterates through terms
		for (Term term : getTerms().values()) {
			// A null or empty parent list, or a first parent of 0, makes the term top-level, and
			// any other parents are ignored: [0, 5] links only to the root. Otherwise each parent
			// id must already be in terms, or parent.getChildren() throws. The links are map
			// entries, so repeated runs add no duplicates.
			Integer[] parents = term.getUnprocessedParents();
			//checks to see if the parent is the root
			if (parents == null || parents.length == 0 || parents[0] == 0) {
				term.getParents().put(0, getRoot());
				getRoot().getChildren().put(term.getId(), term);
			}
			else {
				//iterate through each parent and add that parent to the term's
				//parent list and add the parent's associated child
				for (int pId : parents) {
					Term parent = getTerms().get(pId);
					term.getParents().put(pId, parent);
					parent.getChildren().put(term.getId(), term);
				}
			}
		}
	}

	/**
	 * Represents a Term, implicitly stored as part of a tree structure
	 * Main Components: ID Name Description Parent(s), Child(ren)
	 * ID can only be set in this class, and will be either:
	 * a) an integer id from the server, if it is an existing term
	 * b) or an integer less than zero
	 */
	public static class Term
	{
		//id and name of the terms
		private int									id;
		private String								name;

		//parents, children, and unprocessed parents
		private LinkedHashMap<Integer, Term>		parents;
		private LinkedHashMap<Integer, Term>		children;
		private Integer[]							unprocessedParents;

		// id of the next new term created
		private static int nextId = 0;
		private String	description;

		protected Term(int _id, String _name)
		{
			id = _id;
			name = _name;
			parents = new LinkedHashMap<Integer, Term>();
			children = new LinkedHashMap<Integer, Term>();
		}

		protected Term(int _id, String _name, String _description){
			this(_id, _name);
			description = _description;
		}

		// add a new term - must have a new id
		public Term(String _name){
			// New local terms get ids -1, -2 and so on. The counter is static and shared by every
			// Term.
			this(getNextId(), _name);
		}

		public Term(String _name, String _description){
			this(_name);
			description = _description;
		}

		protected static int getNextId(){
			// Pre-decrement, so the first id is -1 and never 0, the root's id.
			return --nextId;
		}

		public int getId(){
			return id;
		}

		public String getName(){
			return name;
		}

		protected void setName(String _name){
			name = _name;
		}

		public String getDescription(){
			return description;
		}

		protected void setDescription(String _description){
			description = _description;
		}

		public LinkedHashMap<Integer, Term> getParents(){
			return parents;
		}

		public LinkedHashMap<Integer, Term> getChildren(){
			return children;
		}

		protected Integer[] getUnprocessedParents(){
			return unprocessedParents;
		}

		protected void setUnprocessedParents(Integer[] _unprocessedParents){
			unprocessedParents = _unprocessedParents;
		}
	}
}
