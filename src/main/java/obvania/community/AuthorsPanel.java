package obvania.community;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.swing.BoxLayout;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.apache.xmlrpc.XmlRpcException;

/**
 * The Authors tab of the upload dialog: the community's users as check boxes, sorted by name, to
 * pick the project's authors.
 */
public class AuthorsPanel extends JPanel
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * Insertion order follows the sorted user list, so getAuthors returns the checked users in the
	 * order they are shown.
	 */
	private LinkedHashMap<Person, JCheckBox>	boxes	= new LinkedHashMap<Person, JCheckBox>();
	private Session								session;

	/**
	 * Lists the users of the signed-in session's community.
	 */
	public AuthorsPanel()
	{
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
		setBackground(Color.BLACK);
		JLabel title = new JLabel("Authors:");
		title.setForeground(Color.WHITE);
		title.setFont(title.getFont().deriveFont(Font.BOLD, 16));
		title.setAlignmentX(Component.LEFT_ALIGNMENT);
		add(title);

		JPanel usersPanel = new JPanel();
		usersPanel.setLayout(new BoxLayout(usersPanel, BoxLayout.PAGE_AXIS));
		usersPanel.setBackground(Color.BLACK);
		// Stays empty when there is no session or getUsers fails, which leaves a panel with only
		// its title.
		Person[] users = new Person[0];
		session = CommunityAuthenticationInfo.getInstance().getSession();
		if (session != null) {
			// Calls on a session are serialized by locking the session object itself, as the other
			// dialogs here do.
			synchronized (session) {
				try {
					users = session.getUsers();
				}
				catch (XmlRpcException e) {
					e.printStackTrace();
				}
			}
		}
		Arrays.sort(users, new Comparator<Person>() {
			public int compare(Person a, Person b) {
				// Case-insensitive, so "bob" sorts before "Carol".
				return String.CASE_INSENSITIVE_ORDER.compare(a.getName(), b.getName());
			}
		});
		for (Person user : users) {
			JCheckBox box = new JCheckBox(user.getName());
			box.setForeground(Color.WHITE);
			box.setBackground(Color.BLACK);
			boxes.put(user, box);
			usersPanel.add(box);
		}
		JScrollPane scrollPane = new JScrollPane(usersPanel);
		scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);
		add(scrollPane);
	}

	/**
	 * Checks the model's authors, or the signed-in user for a project never uploaded.
	 *
	 * @param model the community model the project was opened from, or null
	 */
	public void setProjectModel(CommunityModel model)
	{
		// Person defines no equals, so authors are matched by id rather than by object.
		HashSet<Integer> ids = new HashSet<Integer>();
		if (model != null) {
			for (Person author : model.getAuthors()) {
				ids.add(author.getId());
			}
		}
		else if (session != null && session.getIdentity() != null) {
			ids.add(session.getIdentity().getId());
		}
		for (Map.Entry<Person, JCheckBox> entry : boxes.entrySet()) {
			entry.getValue().setSelected(ids.contains(entry.getKey().getId()));
		}
	}

	/**
	 * @return the checked users
	 */
	public ArrayList<Person> getAuthors()
	{
		ArrayList<Person> authors = new ArrayList<Person>();
		for (Map.Entry<Person, JCheckBox> entry : boxes.entrySet()) {
			if (entry.getValue().isSelected()) {
				authors.add(entry.getKey());
			}
		}
		return authors;
	}

	/**
	 * Returns names joined by ", " and sorted case-insensitively, as
	 * CommunityVocabularyPanel.alphabeticalTermList does for tags.
	 *
	 * @param authors the persons to list
	 * @return the sorted names
	 */
	public static String getAlphabeticalString(ArrayList<Person> authors)
	{
		ArrayList<String> names = new ArrayList<String>();
		for (Person author : authors) {
			names.add(author.getName());
		}
		Collections.sort(names, String.CASE_INSENSITIVE_ORDER);
		return String.join(", ", names);
	}
}
