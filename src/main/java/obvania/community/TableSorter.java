package obvania.community;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Arrays;
import java.util.Comparator;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableModel;

/**
 * A table model that shows the rows of another one sorted by the column whose header was clicked:
 * ascending at the first click, then descending at the next click on the same header. Cells are
 * compared by their Comparable values.
 */
public class TableSorter extends AbstractTableModel implements TableModelListener
{
	private static final long	serialVersionUID	= 1L;

	private TableModel	tableModel;
	/**
	 * viewToModel[i] is the row of the wrapped model that is shown at view row i.
	 */
	private Integer[]	viewToModel;
	/**
	 * -1 means unsorted: rows keep the wrapped model's order.
	 */
	private int			sortingColumn	= -1;
	private boolean		ascending;

	/**
	 * @param tableModel the model whose rows are sorted
	 */
	public TableSorter(TableModel tableModel)
	{
		this.tableModel = tableModel;
		tableModel.addTableModelListener(this);
		// Builds the row mapping at once, so getRowCount works before any click.
		sort();
	}

	/**
	 * @return the model whose rows are sorted
	 */
	public TableModel getTableModel()
	{
		return tableModel;
	}

	/**
	 * Sorts by the clicked column when a header of the table is clicked.
	 *
	 * @param header the header of the table that shows this model
	 */
	public void setTableHeader(final JTableHeader header)
	{
		header.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				int column = header.columnAtPoint(e.getPoint());
				if (column >= 0) {
					// Maps the view column to the model's, so sorting follows the right column
					// even after columns are moved.
					sortBy(header.getTable().convertColumnIndexToModel(column));
				}
			}
		});
	}

	/**
	 * Sorts ascending by a new column, or turns the order of the current one.
	 *
	 * @param column the column of the wrapped model to sort by
	 */
	public void sortBy(int column)
	{
		// A new column starts ascending, and the same column flips. Clicking the id header twice
		// gives descending.
		ascending = (column != sortingColumn) || !ascending;
		sortingColumn = column;
		sort();
		fireTableDataChanged();
	}

	/**
	 * Sorts the wrapped model's rows anew and updates the view.
	 */
	public void tableChanged(TableModelEvent e)
	{
		sort();
		// Reported as a full change, since the row mapping may be entirely different.
		fireTableChanged(new TableModelEvent(this));
	}

	private void sort()
	{
		viewToModel = new Integer[tableModel.getRowCount()];
		for (int i = 0; i < viewToModel.length; i++) {
			viewToModel[i] = i;
		}
		if (sortingColumn >= 0) {
			Arrays.sort(viewToModel, new Comparator<Integer>() {
				@SuppressWarnings("unchecked")
				public int compare(Integer a, Integer b) {
					Object x = tableModel.getValueAt(a, sortingColumn);
					Object y = tableModel.getValueAt(b, sortingColumn);
					// Nulls sort before any value in ascending order, and two nulls are equal.
					// Non-null cells of a column must be Comparable with each other.
					int order = (x == null || y == null) ? Boolean.compare(x != null, y != null)
							: ((Comparable<Object>) x).compareTo(y);
					return ascending ? order : -order;
				}
			});
		}
	}

	public int getRowCount()
	{
		return viewToModel.length;
	}

	public int getColumnCount()
	{
		return tableModel.getColumnCount();
	}

	@Override
	public String getColumnName(int column)
	{
		return tableModel.getColumnName(column);
	}

	@Override
	public Class<?> getColumnClass(int column)
	{
		return tableModel.getColumnClass(column);
	}

	public Object getValueAt(int row, int column)
	{
		return tableModel.getValueAt(viewToModel[row], column);
	}
}
