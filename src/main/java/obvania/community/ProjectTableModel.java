/*
 * A read-only Swing table model built from a CommunitySearchResult: each project becomes one row
 * of eight values, in the same order as the headers. refresh rebuilds the headers and rows from
 * scratch; the constructor calls it once. An optional filter string hides any project whose
 * searchable text lacks one of the filter's words.
 */
package obvania.community;

import java.util.Vector;

import javax.swing.table.AbstractTableModel;

public class ProjectTableModel extends AbstractTableModel {
	private static final long serialVersionUID = 1L;
    Vector<Vector<Object>> table = new Vector<Vector<Object>>();
    Vector<String> headers = new Vector<String>();
    private CommunitySearchResult projects;
    /**
     * null means no filtering. setFilterString does not rebuild the rows, so refresh must run
     * before a new filter shows.
     */
    private String filterString = null;

    String getFilterString() {
		return filterString;
	}

	void setFilterString(String filterString) {
		this.filterString = filterString;
	}

	public ProjectTableModel(CommunitySearchResult projects){
    	super();

    	this.projects = projects;
    	refresh();
    }
    public String getColumnName(int col) {
        return headers.get(col);
    }
    public int getColumnCount() {
    	return headers.size();
    }
    public int getRowCount() {
        return table.size();
    }
	/**
	 * Returns the runtime class of row 0's value, so a column can be sorted or rendered by type.
	 * An empty table falls back to Object.
	 */
	public Class<?> getColumnClass(int columnIndex) {
    	if (getRowCount() > 0){
    		return getValueAt(0, columnIndex).getClass();
    	}
    	return Object.class;
    }
    public Object getValueAt(int rowIndex, int columnIndex) {
        return table.get(rowIndex).get(columnIndex);
    }
    public void setValueAt(Object aValue, int row, int column) {
    	table.get(row).set(column, aValue);
    }
    public boolean isCellEditable(int rowIndex, int vColIndex) {
        return false;
    }
    public void refresh(){
    	table.clear();
    	headers.clear();

    	headers.add("ID");
    	headers.add("Title");
    	headers.add("Authors");
    	headers.add("Tags");
    	headers.add("Time");
    	headers.add("Comments");
    	headers.add("Recommendations");
    	headers.add("Visibility");

    	for (CommunityModel project : projects.getModels()){

    		if(getFilterString() != null && filterRow(project)){
    			continue;
    		}
    		Vector<Object> row = new Vector<Object>();

    		row.add(project.getId());
    		row.add(project.getTitle());
    		row.add(AuthorsPanel.getAlphabeticalString(project.getAuthors()));
    		row.add(CommunityVocabularyPanel.alphabeticalTermList(project.getTerms()));
    		row.add(project.getTimestamp());
    		row.add(project.getNumComments());
    		row.add(project.getRecommendations());
    		row.add(project.getVisibility());

    		table.add(row);
    	}
    }

    private boolean filterRow(CommunityModel project) {
    	boolean shouldFilter = false;
    	if(getFilterString() != null){
    		// Only the title, description, authors and tags are searched. ID, time, counts and
    		// visibility are not.
    		String projectString = project.getTitle() + " " +
    			project.getDescription() + " " +
    			AuthorsPanel.getAlphabeticalString(project.getAuthors()) + " " +
    			CommunityVocabularyPanel.alphabeticalTermList(project.getTerms());

    		projectString = projectString.toLowerCase();

    		// Every space-separated word must occur in the lowercased text. For example, "robot
    		// arm" keeps a project titled "Robot demo" that is tagged "arm", while "robot leg"
    		// drops it. Empty words, from an empty filter or a doubled space, match any text.
    		for(String filter : getFilterString().split(" ")){
    			if(!projectString.contains(filter.toLowerCase())){
    				shouldFilter = true;
    			}
    		}
    	}

		return shouldFilter;
	}
}
