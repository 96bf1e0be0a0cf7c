package obvania.community;

import codeblockutil.CGraphiteButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import obvania.Application;

/**
 * The dialog that lists the community's projects and opens the selected one in the application.
 */
public class CommunityBrowser extends JDialog
{
	private static final long	serialVersionUID	= 1L;

	private Application	app;
	/**
	 * 0 means nothing is selected, and openSelected then does nothing.
	 */
	private int			selectedModelId;

	/**
	 * Keeps the id of the selected project, read from column 0 through the sorter.
	 */
	public class SelectionListener implements ListSelectionListener
	{
		private CommunityProjectTable	table;

		/**
		 * @param table the table whose selection is followed
		 */
		public void setTable(CommunityProjectTable table)
		{
			this.table = table;
		}

		public void valueChanged(ListSelectionEvent e)
		{
			int row = table.getSelectedRow();
			// The row is a view row and the table's model is the sorter, so the id comes from the
			// row as sorted. Column 0 must hold an Integer.
			selectedModelId = (row < 0) ? 0 : (Integer) table.getModel().getValueAt(row, 0);
		}
	}

	/**
	 * Lists the projects the signed-in session may see.
	 *
	 * @param app the application that opens the chosen project
	 */
	public CommunityBrowser(Application app)
	{
		super(app.getMainWindow(), "Community Projects", true);
		this.app = app;
		CommunityModel[] models = new CommunityModel[0];
		Session session = CommunityAuthenticationInfo.getInstance().getSession();
		// Any listing failure, including a null session, is printed and leaves the table empty.
		try {
			synchronized (session) {
				models = session.listModels();
			}
		}
		catch (Exception e) {
			e.printStackTrace();
		}

		Action openAction = new AbstractAction("Open") {
			private static final long	serialVersionUID	= 1L;

			public void actionPerformed(ActionEvent e) {
				openSelected();
			}
		};
		// The same action is handed to the table and to the Open button, so both ways of opening
		// go through openSelected.
		FilteredProjectTable table = new FilteredProjectTable(new CommunitySearchResult(models),
				openAction, new SelectionListener());

		CGraphiteButton openButton = new CGraphiteButton("Open");
		openButton.addActionListener(openAction);
		CGraphiteButton cancelButton = new CGraphiteButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				dispose();
			}
		});
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.setBackground(Color.BLACK);
		buttons.add(openButton);
		buttons.add(cancelButton);

		getContentPane().setBackground(Color.BLACK);
		add(table, BorderLayout.CENTER);
		add(buttons, BorderLayout.SOUTH);
		setSize(800, 450);
		setLocationRelativeTo(app.getMainWindow());
	}

	/**
	 * Fetches the selected project with its model file, hands it to the application and closes.
	 */
	private void openSelected()
	{
		if (selectedModelId == 0) {
			return;
		}
		Session session = CommunityAuthenticationInfo.getInstance().getSession();
		try {
			CommunityModel model;
			synchronized (session) {
				// Fetched again by id rather than taken from the listed models.
				model = session.getModel(selectedModelId);
			}
			app.openCommunityModel(model);
			// Closed only after the application took the model. On failure the dialog stays open
			// and shows the error.
			dispose();
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Open failed",
					JOptionPane.ERROR_MESSAGE);
		}
	}
}
