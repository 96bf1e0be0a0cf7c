package obvania.community;

import java.awt.Color;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

/**
 * Says what the signed-in user may do with the project in the upload dialog: update the community
 * model it was opened from, or save it as a new model.
 */
public class CommunityModelEditPanel extends JPanel
{
	private static final long	serialVersionUID	= 1L;

	private boolean			canDuplicate;
	private JRadioButton	updateButton;
	private JRadioButton	duplicateButton;

	/**
	 * @param model the community model the project was opened from, null for a project never
	 *            uploaded
	 */
	public CommunityModelEditPanel(CommunityModel model)
	{
		setBackground(Color.BLACK);
		Session session = CommunityAuthenticationInfo.getInstance().getSession();
		// Checked even for a project never uploaded, since saving such a project always makes a
		// new model.
		canDuplicate = session != null && session.hasCreateModelsPermission();
		// No buttons are made in this case. wantsToUpdateModel then gives false, and
		// wantsToDuplicateModel gives canDuplicate.
		if (model == null || session == null) {
			return;
		}
		// Editing all models is enough. Otherwise the user needs edit-own and must be among the
		// authors, matched by id.
		boolean canUpdate = session.hasEditAllModelsPermission()
				|| (session.hasEditOwnModelsPermission() && isAuthor(model, session.getIdentity()));

		updateButton = new JRadioButton("Update this model", canUpdate);
		updateButton.setEnabled(canUpdate);
		// Preselected only when updating is not allowed, so an allowed update is the default.
		duplicateButton = new JRadioButton("Save as a new model", !canUpdate && canDuplicate);
		duplicateButton.setEnabled(canDuplicate);
		ButtonGroup group = new ButtonGroup();
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		for (JRadioButton button : new JRadioButton[] {updateButton, duplicateButton}) {
			button.setBackground(Color.BLACK);
			button.setForeground(Color.WHITE);
			group.add(button);
			add(button);
		}
	}

	private static boolean isAuthor(CommunityModel model, Person user)
	{
		if (user != null) {
			for (Person author : model.getAuthors()) {
				if (author.getId() == user.getId()) {
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * @return whether the upload replaces the community model the project was opened from
	 */
	public boolean wantsToUpdateModel()
	{
		return updateButton != null && updateButton.isSelected();
	}

	/**
	 * @return whether the upload makes a new community model
	 */
	public boolean wantsToDuplicateModel()
	{
		return (duplicateButton == null) ? canDuplicate : duplicateButton.isSelected();
	}
}
