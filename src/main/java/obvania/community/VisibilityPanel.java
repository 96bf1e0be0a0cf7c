/*
 * Offers three mutually exclusive radio buttons for a model's visibility: draft, affiliation and
 * community, with draft selected at start. getVisibility maps the selected button to a
 * CommunityModel.Visibility value, and setVisibility goes the other way. Every button click prints
 * the current visibility. main builds a test frame, preselects affiliation and prints the final
 * choice when the window closes.
 */
package obvania.community;

import java.awt.Color;
import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

public class VisibilityPanel extends JPanel
{
	// radio buttons
	private JRadioButton draftButton;
	private JRadioButton affiliationButton;
	private JRadioButton communityButton;
	private ButtonGroup buttonGroup;


	private static final long serialVersionUID = 1L;

	public VisibilityPanel()
	{
		RadioListener rl = new RadioListener();

		setStyle(this);
		draftButton = new JRadioButton("Draft", true);
		draftButton.addActionListener(rl);
		setStyle(draftButton);

		affiliationButton = new JRadioButton("Affiliation");
		affiliationButton.addActionListener(rl);
		setStyle(affiliationButton);

		communityButton = new JRadioButton("Community");
		communityButton.addActionListener(rl);
		setStyle(communityButton);

		// The group makes selecting one button clear the others; getVisibility and setVisibility
		// both depend on that.
		buttonGroup = new ButtonGroup();

		buttonGroup.add(draftButton);
		buttonGroup.add(affiliationButton);
		buttonGroup.add(communityButton);

		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		add(draftButton);
		add(affiliationButton);
		add(communityButton);
	}

	public void setStyle(Component c){
		c.setForeground(Color.WHITE);
		c.setBackground(Color.BLACK);
	}

	public CommunityModel.Visibility getVisibility()
	{
		// Starts at DRAFT and lets a selected affiliation or community button override it, so
		// DRAFT is also returned if no button is on.
		CommunityModel.Visibility v = CommunityModel.Visibility.DRAFT;

		if (affiliationButton.isSelected())
			v = CommunityModel.Visibility.AFFILIATION;
		if (communityButton.isSelected())
			v = CommunityModel.Visibility.COMMUNITY;

		return v;
	}

	public void setVisibility(CommunityModel.Visibility v)
	{
		// Each value selects its button and the group clears the rest. null, or any other value,
		// leaves the current choice unchanged.
		if(v == CommunityModel.Visibility.DRAFT)
			draftButton.setSelected(true);
		if(v == CommunityModel.Visibility.AFFILIATION)
			affiliationButton.setSelected(true);
		if(v == CommunityModel.Visibility.COMMUNITY)
			communityButton.setSelected(true);
	}

	private class RadioListener implements ActionListener
	{
		public void actionPerformed(ActionEvent e)
	    {
			// This only logs the visibility after a button click; nothing else is updated here.
			System.out.println("Visibility: " + getVisibility());
	    }
	}

	//for testing
	public static void main(String[] args){
		JFrame frame = new JFrame();

		final VisibilityPanel vp = new VisibilityPanel();
		frame.add(vp);
		frame.setTitle("Swing Radio Buttons");
		frame.setVisible(true);
		frame.pack();

		// This runs after the frame is shown, so the selection switches from the initial Draft to
		// Affiliation.
		vp.setVisibility(CommunityModel.Visibility.AFFILIATION);

		frame.addWindowListener( new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				System.out.println("Visibility: " + vp.getVisibility());
				System.exit(0);
			}
		});
	}
}
