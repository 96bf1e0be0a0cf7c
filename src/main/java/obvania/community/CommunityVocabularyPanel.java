package obvania.community;

import codeblockutil.CGraphiteButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.LineBorder;

import org.apache.xmlrpc.XmlRpcException;

import obvania.community.Vocabulary.Term;

/**
 * Shows a title, a scrollable list of vocabulary terms and, optionally, a field for adding new
 * tags. Editable panels show a check box per term; read-only panels show a label that is visible
 * only while its term is selected.
 */
public class CommunityVocabularyPanel
		extends JPanel
{
	private static final long	serialVersionUID	= 1L;

	// a link to the online vocabulary
	private Vocabulary			vocabulary;
	private Session				session;

	// the components of this panel
	private JPanel termsPanel;
	private JLabel title;
	private JPanel progressPanel;
	private JScrollPane scrollPane;

	// the set of selected terms
	private LinkedHashSet<Vocabulary.Term>	selectedTerms;
	/**
	 * Keyed by term id. Locally created terms get negative ids from Term.getNextId, so they stay
	 * distinct from ids read from the vocabulary.
	 */
	private LinkedHashMap<Integer, Term>	terms;
	private LinkedHashMap<Vocabulary.Term, TermCheckBox>	checkBoxes;

	/**
	 * Sizes are in pixels.
	 */
	private static int	PREFERRED_WIDTH      = 200;
	private static int	PREFERRED_HEIGHT     = 150;
	private static int	NEW_TAG_PREFERRED_WIDTH = 150;
	private static int	NEW_TAG_PREFERRED_HEIGHT = 20;
	private final boolean editable;

	/**
	 * When editable, terms are fetched on a background thread and a progress panel is shown until
	 * they arrive. When read-only, the list starts empty and is filled only through
	 * updateSelected(modelTerms).
	 */
	public CommunityVocabularyPanel(String title, boolean editable, boolean canAddTag)
	{
		this.editable = editable;

		setBackground(Color.BLACK);
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		// the title
		this.title = new JLabel(title);
		this.title.setForeground(Color.WHITE);
		this.title.setFont(this.title.getFont().deriveFont(Font.BOLD, 16));
		this.title.setAlignmentX(Component.LEFT_ALIGNMENT);
		add(this.title);

		// the box of terms
		termsPanel = new JPanel();
		termsPanel.setLayout(new BoxLayout(termsPanel, BoxLayout.PAGE_AXIS));
		termsPanel.setBackground(Color.BLACK);

		// keep of track of term metadata
		selectedTerms = new LinkedHashSet<Vocabulary.Term>();
		checkBoxes = new LinkedHashMap<Vocabulary.Term, TermCheckBox>();
		terms = new LinkedHashMap<Integer, Term>();

		termsPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 5));

		//If this panel is editable, show the loading terms message.
		if (editable){
			// loadTerms builds the progressPanel and the scroll pane that wraps it before it
			// starts the loader, which swaps the terms into that scroll pane.
			loadTerms();
		}
		else{
			scrollPane = new JScrollPane(termsPanel);
		}

		scrollPane.setPreferredSize(new Dimension(PREFERRED_WIDTH, PREFERRED_HEIGHT));
		scrollPane.setAlignmentX(Component.LEFT_ALIGNMENT);

		add(scrollPane);

		if(canAddTag){
			JPanel addTagPanel = new JPanel();
			addTagPanel.setLayout(new BoxLayout(addTagPanel, BoxLayout.LINE_AXIS));

			final JTextField newTag = new JTextField();

			CGraphiteButton addTag = new CGraphiteButton("Add Tag");
			addTag.setPreferredSize(new Dimension(80,45));
			addTag.setAlignmentY(Component.CENTER_ALIGNMENT);
			addTag.addActionListener(new ActionListener() {
				@Override
				public void actionPerformed(ActionEvent e) {
					// The button and the Enter key both go through consumeNewTagField, so both
					// behave the same.
					consumeNewTagField(newTag);
				}
			});
			addTagPanel.add(addTag);

			newTag.setAlignmentY(Component.CENTER_ALIGNMENT);
			newTag.setMaximumSize(new Dimension(NEW_TAG_PREFERRED_WIDTH, NEW_TAG_PREFERRED_HEIGHT));
			newTag.addKeyListener(new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent e) {
					int key = e.getKeyCode();
					if (key == KeyEvent.VK_ENTER) {
						consumeNewTagField(newTag);
					}

				}

			});
			addTagPanel.add(newTag);
			addTagPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
			addTagPanel.setBackground(Color.BLACK);
			add(addTagPanel);

		}

	}

	/**
	 * Builds the "Loading tags..." panel and its scroll pane, then fetches the vocabulary off the
	 * event thread. On success the terms panel replaces the progress panel on the event thread; on
	 * XmlRpcException the progress panel stays and the error is printed.
	 */
	private void loadTerms()
	{
		progressPanel = new JPanel();

		final JProgressBar jpb = new JProgressBar();
		jpb.setIndeterminate(true);
		jpb.setBorder(new LineBorder(Color.WHITE,3));
		final int px = 20;
		final int py = 5;
		JPanel pPanel = new JPanel();
		pPanel.setLayout(new BoxLayout(pPanel, BoxLayout.LINE_AXIS));
		pPanel.add(Box.createRigidArea(new Dimension(px, py)));
		pPanel.add(jpb);
		pPanel.add(Box.createRigidArea(new Dimension(px, py)));

		progressPanel.setLayout(new BoxLayout(progressPanel, BoxLayout.PAGE_AXIS));
		JLabel label = new JLabel("Loading tags...");
		label.setBackground(Color.BLACK);
		label.setForeground(Color.WHITE);
		label.setFont(label.getFont().deriveFont(Font.BOLD, 16));
		progressPanel.add(Box.createRigidArea(new Dimension(0,20)));
		progressPanel.add(label);
		progressPanel.add(Box.createRigidArea(new Dimension(0,10)));
		progressPanel.add(pPanel);

		Thread thread = new Thread(){

			@Override
			public void run(){
				try {
					// load the vocabulary
					session = CommunityAuthenticationInfo.getInstance().getSession();

					// try and load the vocabulary
					synchronized (session){
						// Holds the session's lock while fetching, so the fetch does not
						// interleave with other blocks synchronized on the same session.
						vocabulary = session.getVocabulary();
					}

					// print the terms as checkboxes on the event thread, after the terms that
					// updateSelected or Add Tag put in meanwhile, which keep their own boxes
					SwingUtilities.invokeLater(new Runnable() {
						public void run() {
							// print the terms in alphabetical order
							ArrayList<String> sortedTerms = new ArrayList<String>();
							HashMap<String, Term> termMap = new HashMap<String, Term>();
							for (Term term : vocabulary.getTerms().values())
							{
								sortedTerms.add(term.getName());
								termMap.put(term.getName(), term);
							}
							// sort unchecked terms
							Collections.sort(sortedTerms, String.CASE_INSENSITIVE_ORDER);
							for (String name : sortedTerms){
								if (!terms.containsKey(termMap.get(name).getId()))
									addNewTerm(termMap.get(name), false);
							}

							//Remove the progress bar
							if (progressPanel != null){
								scrollPane.getViewport().remove(progressPanel);
								progressPanel = null;
								scrollPane.getViewport().add(termsPanel);
							}
						}
					});

				} catch (XmlRpcException e) {
					System.out.println("Vocabulary failed to load...");
					e.printStackTrace();
				}
			}
		};

		scrollPane = new JScrollPane(progressPanel);
		thread.start();
	}

	/**
	 * The trimmed text is added as a selected term, the field is cleared, then every check box is
	 * resynced from selectedTerms.
	 */
	private void consumeNewTagField(JTextField newTag){
		addNewTerm(newTag.getText().trim(), true);
		newTag.setText("");
		updateSelected();
	}

	/**
	 * Blank input is ignored. A name matching an existing term case-insensitively is ignored too,
	 * and that existing term is not selected: "ecology" is dropped when "Ecology" is present.
	 */
	private void addNewTerm(String s, boolean selected){
		if(s.equals("") || s == null){
			return; // empty string not allowed
		}
		// check if this term is already in the list (case-insensitive)
		for(Term term : terms.values()){
			if(term.getName().equalsIgnoreCase(s)){
				return;
			}
		}
		Term newTerm = new Term(s);
		addNewTerm(newTerm, selected);
	}

	/**
	 * Does no duplicate check; callers must ensure the id is new. The box is appended at the end,
	 * so terms added after loading appear below the sorted list.
	 */
	private void addNewTerm(Term term, boolean selected){
		// add to map of ids to terms
		terms.put(term.getId(), term);

		// mark as selected if needed
		if(selected){
			selectedTerms.add(term);
		}

		// add to map of terms to checkboxes
		TermCheckBox newBox = new TermCheckBox(term, editable);
		newBox.setSelected(selected);
		newBox.setBackground(Color.BLACK);
		checkBoxes.put(term, newBox);

		termsPanel.add(newBox);
		termsPanel.revalidate();
		repaint();
	}

	/**
	 * One row of the list. Editable rows hold a check box that keeps selectedTerms in step with
	 * its state; read-only rows hold a label.
	 */
	private class TermCheckBox
			extends JPanel
	{
		private static final long	serialVersionUID	= 1L;
		private final Term term;
		private final JCheckBox box;
		private final JLabel name;

		private TermCheckBox(Term myterm, boolean editable){
			term = myterm;
			setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
			if (editable){
				name = null;
				box = new JCheckBox(myterm.getName());
				box.setForeground(Color.WHITE);
				box.setBackground(Color.BLACK);
				box.setFont(getFont().deriveFont(Font.BOLD, 16));
				box.setAlignmentX(Component.LEFT_ALIGNMENT);
				// Swing also fires this when setSelected changes the state, so programmatic
				// updates keep selectedTerms consistent as well.
				box.addItemListener(new ItemListener() {
					public void itemStateChanged(ItemEvent e) {
						if (e.getStateChange() == ItemEvent.SELECTED) {
							selectedTerms.add(term);
						} else {
							selectedTerms.remove(term);
						}
					}
				});
				add(box);
			}
			else{
				box = null;
				name = new JLabel(myterm.getName());
				name.setForeground(Color.WHITE);
				name.setBackground(Color.BLACK);
				name.setFont(getFont().deriveFont(Font.BOLD, 16));
				name.setAlignmentX(Component.LEFT_ALIGNMENT);
				add(name);
			}
			setBackground(Color.BLACK);
			setAlignmentX(Component.LEFT_ALIGNMENT);
		}
		/**
		 * In read-only mode, deselecting hides the label, so only selected terms are visible.
		 */
		void setSelected(boolean selected){
			if (box != null)
				box.setSelected(selected);
			else
				name.setVisible(selected);
		}
	}

	/**
	 * One line per term in map order, for example "[X] ecology".
	 */
	@Override
	public String toString()
	{
		StringBuffer sb = new StringBuffer();
		for (Term term : terms.values())
			sb.append("["+(selectedTerms.contains(term)?"X":" ")+"] " + term.getName() + "\n");
		return sb.toString();
	}

	/**
	 * Returns names joined by ", " and sorted case-insensitively. {"Zoo", "ant"} gives "ant, Zoo";
	 * an empty set gives "".
	 */
	public static String alphabeticalTermList(LinkedHashSet<Term> terms)
	{
		StringBuffer sb = new StringBuffer();
		ArrayList<String> termNames = new ArrayList<String>();
		for (Term term : terms){
			termNames.add(term.getName());
		}
		// sort the names
		Collections.sort(termNames, String.CASE_INSENSITIVE_ORDER);

		boolean first = true;
		for (String name : termNames)
		{
			sb.append((first?"":", ") + name);
			first = false;
		}
		return sb.toString();
	}

	//for testing
	public static void main(String[] args){
		JFrame frame = new JFrame();
		frame.setLayout(new BoxLayout(frame.getContentPane(), BoxLayout.LINE_AXIS));
		frame.setBackground(Color.BLACK);

		final CommunityVocabularyPanel vocabPanel1 = new CommunityVocabularyPanel("Tags Editable:", true, true);
		final CommunityVocabularyPanel vocabPanel2 = new CommunityVocabularyPanel("Tags Not-Editable:", false, false);

		frame.add(vocabPanel1);
		frame.add(vocabPanel2);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				System.out.println("Exiting...\n"+vocabPanel1+"---\n"+vocabPanel2);
				System.exit(0);
			}
		});

		JButton button = new JButton("Update");
		button.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// Copies the editable panel's selection into the read-only one.
				vocabPanel2.updateSelected(vocabPanel1.getSelected());

			}

		});
		frame.add(button);
		frame.pack();
		frame.setVisible(true);

	}

	/**
	 * Forcefully sets the selected terms to be the set given by 'modelTerms'.
	 * Useful for letting other panels update the tags.
	 * Any terms that were previously selected, but are not in 'modelTerms'
	 * will be removed from the set.
	 * Terms that are in 'modelTerms' but are not terms of this panel
	 * will be added to this panel.
	 * @param modelTerms - the set of selected terms
	 */
	void updateSelected(LinkedHashSet<Term> modelTerms)
	{
		// clear the current selection
		this.selectedTerms.removeAll(terms.values());

		// sort alphabetically
		ArrayList<String> termList = new ArrayList<String>();
		HashMap<String, Term> termMap = new HashMap<String, Term>();
		for (Vocabulary.Term term : modelTerms){
			termList.add(term.getName());
			termMap.put(term.getName(), term);
		}
		Collections.sort(termList, String.CASE_INSENSITIVE_ORDER);

		for (String name : termList)
		{
			Vocabulary.Term term = termMap.get(name);

			// Matched by id, not by name, so a term with an unknown id gets its own row even if
			// its name is already listed.
			Vocabulary.Term savedTerm = terms.get(term.getId());
			// add term if necessary
			if(savedTerm == null)
			{
				// add the term, but do not select it
				addNewTerm(term, false);
				// The term's id is now in terms; it is selected by the next step and its box is
				// updated by updateSelected().
				savedTerm = term;
			}
			// mark as selected
			this.selectedTerms.add(savedTerm);
		}

		// update the check boxes
		updateSelected();
	}

	/**
	 * Given that 'selectedTerms' is already correct for the
	 *  model, sets the states of the check boxes.
	 */
	void updateSelected()
	{
		// Relies on every term in terms having an entry in checkBoxes; both addNewTerm overloads
		// put the two together.
		for (Term term : terms.values()){
			// set the state of the check box
			TermCheckBox checkBox = checkBoxes.get(term);
			checkBox.setSelected(selectedTerms.contains(term));
		}
	}

	/**
	 * Returns the set of selected terms.
	 * @return the set of selected terms
	 */
	LinkedHashSet<Vocabulary.Term> getSelected()
	{
		// Returns the live set rather than a copy, so changes made by callers alter this panel's
		// selection.
		return selectedTerms;
	}
}
