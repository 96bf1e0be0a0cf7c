package obvania.community;

import java.awt.Color;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.TableModelEvent;

/**
 * The table of community projects, sortable by clicking a column header.
 */
public class CommunityProjectTable extends JTable
{
	private static final long	serialVersionUID	= 1L;

	private TableSorter	sorter;

	/**
	 * @param projects the projects to list
	 */
	public CommunityProjectTable(CommunitySearchResult projects)
	{
		sorter = new TableSorter(new ProjectTableModel(projects));
		setModel(sorter);
		// Hooks header clicks to the sorter, so clicking a column sorts by it.
		sorter.setTableHeader(getTableHeader());
		setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		setBackground(Color.BLACK);
		setForeground(Color.WHITE);
	}

	/**
	 * Rebuilds the rows, for example after the filter changed, and sorts them again.
	 */
	public void refresh()
	{
		ProjectTableModel projects = (ProjectTableModel) sorter.getTableModel();
		projects.refresh();
		// The sorter re-sorts on this event and tells the table that all its data changed.
		sorter.tableChanged(new TableModelEvent(projects));
	}
}
