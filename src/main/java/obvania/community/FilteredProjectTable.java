/*
 * Shows a CommunityProjectTable of search results in a scroll pane, with a "Filter:" text field
 * below it. The supplied selection listener is given the table and hears both row and column
 * selection changes. Enter on the table, or on the panel itself, runs the supplied open action.
 * Each key release in the filter field copies the field's full text into the ProjectTableModel
 * behind the table's TableSorter, then asks the table to refresh. setStyle gives the filter label,
 * field and row a white-on-black look.
 */
package obvania.community;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.ScrollPaneConstants;

public class FilteredProjectTable extends JPanel {
	private static final long serialVersionUID = 1L;
	private JScrollPane projectScroll;
	private CommunityProjectTable projectTable;
	private JTextField filterField;

	public FilteredProjectTable(CommunitySearchResult projects, final Action openAction, CommunityBrowser.SelectionListener selectionListener){

		projectTable = new CommunityProjectTable(projects);
		selectionListener.setTable(projectTable);
		// The binding goes in the table's focused input map, so Enter runs openAction only while
		// the table has focus.
		projectTable.getInputMap().put(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0), "openModel");
		projectTable.getActionMap().put("openModel", openAction);

		addKeyListener(new KeyAdapter(){
			@Override
			public void keyPressed(KeyEvent e){
				if(e.getKeyCode() == KeyEvent.VK_ENTER){
					// When the panel itself has focus, the same action runs, but it gets null
					// instead of an event.
					openAction.actionPerformed(null);
		        }
			}
		});

	    // Listening to both the row and the column selection models means the listener is told
	    // when the selected cell moves in either direction.
	    projectTable.getSelectionModel().addListSelectionListener(selectionListener);
	    projectTable.getColumnModel().getSelectionModel().addListSelectionListener(selectionListener);

		projectScroll = new JScrollPane(
				projectTable,
                ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
                ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		projectScroll.setBackground(Color.BLACK);
		// Once the table is wrapped in the scroll pane, its parent is the viewport, so this paints
		// the empty area below the last row black.
		projectTable.getParent().setBackground(Color.BLACK);
		projectScroll.setBorder(BorderFactory.createLineBorder(Color.BLACK, 5));

		filterField = new JTextField();
		setStyle(filterField);
		filterField.addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				// This runs on key release, after the keystroke has changed the field, so the
				// current text is used. The cast expects the table's model to be a TableSorter
				// wrapping a ProjectTableModel.
				ProjectTableModel ptm = (ProjectTableModel)((TableSorter)getProjectTable().getModel()).getTableModel();
				ptm.setFilterString(((JTextField)e.getSource()).getText());
				projectTable.refresh();
			}
		});

		JLabel label = new JLabel("Filter: ");
		setStyle(label);

		JPanel filterPanel = new JPanel();
		setStyle(filterPanel);
		filterPanel.setLayout(new BoxLayout(filterPanel, BoxLayout.LINE_AXIS));
		filterPanel.add(label);
		filterPanel.add(filterField);

		this.setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		this.add(projectScroll);
		this.add(filterPanel);
	}

	void setStyle(Component c){
		c.setBackground(Color.BLACK);
		c.setForeground(Color.WHITE);
	}

	CommunityProjectTable getProjectTable() {
		return projectTable;
	}

	/**
	 * This only replaces the field. The scroll pane, key binding and selection listeners set up in
	 * the constructor stay attached to the earlier table.
	 */
	void setProjectTable(CommunityProjectTable projectTable) {
		this.projectTable = projectTable;
	}
}
