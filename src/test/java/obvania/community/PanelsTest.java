/*
 * Drives the community dialogs and panels end to end under a real display, against one community
 * server started for the whole class, with a fresh application opened before each test and every
 * window disposed after it. The helpers run work on the event thread and rethrow its failures,
 * start actions that may open modal dialogs without waiting, and poll the screen until a probe
 * answers. Components are found by walking the container tree by type and predicate, buttons by
 * their text and dialogs by their title. Each test logs in through the application's log-in
 * dialog, acts through its menus, and checks the results on screen and through a separate
 * anonymous Session.
 */
package obvania.community;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ContainerAdapter;
import java.awt.event.ContainerEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JEditorPane;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.table.JTableHeader;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import communityserver.CommunityServer;
import obvania.Application;

/**
 * The panels' jobs as the application joins them, on the server stand-in, under a display.
 */
public class PanelsTest
{
	/**
	 * Shared by all tests, so models and comments that one test uploads or posts stay on the
	 * server for the tests that run after it.
	 */
	private static CommunityServer	server;
	private Application				app;

	@BeforeClass
	public static void start() throws Exception
	{
		// The tests read the server's address from the community.endpoint property, as
		// CommunityAuthenticationInfo does when it opens a session.
		server = SessionTest.startServer(null, null);
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	@Before
	public void openApplication() throws Exception
	{
		// Built on the event thread because Swing components must be made there.
		app = onEdt(() -> new Application());
		// Shown so the content pane has a real size; the upload test compares the screenshot's
		// width with it.
		onEdt(() -> {
			app.getMainWindow().setVisible(true);
			return null;
		});
	}

	@After
	public void closeWindows() throws Exception
	{
		// The log-in dialog is a singleton: dispose only releases its resources, and the dialog
		// and its kept session carry over into the next test, so each test logs in before it
		// relies on a user.
		onEdt(() -> {
			for (Window window : Window.getWindows()) {
				window.dispose();
			}
			return null;
		});
	}

	// ---- helpers that drive Swing from the test thread ----

	static <T> T onEdt(Callable<T> task) throws Exception
	{
		// One-element arrays hold the result and the failure because the lambda can only capture
		// effectively final locals.
		Object[] result = new Object[1];
		Exception[] failure = new Exception[1];
		// Blocks the test thread until the task has run; it must not be called from the event
		// thread itself.
		SwingUtilities.invokeAndWait(() -> {
			try {
				result[0] = task.call();
			}
			catch (Exception e) {
				// Checked and runtime exceptions are rethrown as they are; an Error such as a
				// failed assertion escapes the task and reaches the test wrapped by invokeAndWait,
				// so it still fails the test.
				failure[0] = e;
			}
		});
		if (failure[0] != null) {
			throw failure[0];
		}
		@SuppressWarnings("unchecked")
		T value = (T) result[0];
		return value;
	}

	/** Runs an action that may open a modal dialog, without waiting for it. */
	static void later(Runnable action)
	{
		// Returns at once: a modal dialog's setVisible does not return until the dialog closes, so
		// running the action through onEdt would hang the test.
		SwingUtilities.invokeLater(action);
	}

	static <T> T waitFor(Callable<T> probe) throws Exception
	{
		// Gives up after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (System.currentTimeMillis() < end) {
			T value = onEdt(probe);
			// A probe keeps the wait going by returning null or false; for example, cai::isVisible
			// returns false until the dialog shows, while a probe that finds a Dialog returns it.
			if (value != null && !Boolean.FALSE.equals(value)) {
				return value;
			}
			// The 50 ms pause leaves the event thread free to handle pending events between polls.
			Thread.sleep(50);
		}
		throw new AssertionError("timed out waiting");
	}

	static <T extends Component> List<T> all(Container root, Class<T> type, Predicate<T> test)
	{
		List<T> found = new ArrayList<T>();
		// Depth first, a parent before its children and siblings in getComponents order; tests
		// that pick "the first" or "the second" match rely on this order.
		for (Component child : root.getComponents()) {
			if (type.isInstance(child) && test.test(type.cast(child))) {
				found.add(type.cast(child));
			}
			// Recurses into matching containers too, so nested matches are also found.
			if (child instanceof Container) {
				found.addAll(all((Container) child, type, test));
			}
		}
		return found;
	}

	static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test)
	{
		List<T> found = all(root, type, test);
		return found.isEmpty() ? null : found.get(0);
	}

	static AbstractButton button(Container root, String text)
	{
		// Exact text match; menu items are AbstractButtons too, so menu entries are found the same
		// way.
		return find(root, AbstractButton.class, b -> text.equals(b.getText()));
	}

	static Dialog dialog(String title) throws Exception
	{
		return waitFor(() -> {
			for (Window window : Window.getWindows()) {
				// Hidden dialogs are skipped, so a dialog closed earlier with the same title is
				// not returned.
				if (window.isVisible() && window instanceof Dialog
						&& title.equals(((Dialog) window).getTitle())) {
					return (Dialog) window;
				}
			}
			return null;
		});
	}

	/** The message box shown, or null; call it on the event thread. */
	static JOptionPane messageBox()
	{
		for (Window window : Window.getWindows()) {
			// Only the window's visibility is checked; the first option pane found in the first
			// visible window is returned.
			JOptionPane found = window.isVisible() ? find(window, JOptionPane.class, p -> true) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Waits for a message box, closes it and returns its message. */
	static String answerMessage() throws Exception
	{
		// waitFor keeps polling until messageBox returns a pane.
		JOptionPane pane = waitFor(PanelsTest::messageBox);
		onEdt(() -> {
			// Hiding the box's window lets the blocked showMessageDialog call return.
			SwingUtilities.getWindowAncestor(pane).setVisible(false);
			return null;
		});
		return String.valueOf(pane.getMessage());
	}

	void menu(String item) throws Exception
	{
		// A menu's items live in its popup menu, so the search starts there, in the menu bar's
		// first menu.
		AbstractButton menuItem = onEdt(() -> button(app.getMainWindow().getJMenuBar().getMenu(0)
				.getPopupMenu(), item));
		// Clicked later because the item may open a modal dialog.
		later(menuItem::doClick);
	}

	/** Logs in through the application's log-in dialog; returns its message on a refusal. */
	String logIn(String user, String password) throws Exception
	{
		// getInstance returns the one log-in dialog, whichever owner it was made with.
		CommunityAuthenticationInfo cai = CommunityAuthenticationInfo.getInstance();
		menu("Log In...");
		waitFor(cai::isVisible);
		onEdt(() -> {
			// JPasswordField extends JTextField, so it is excluded to reach the user-name field.
			find(cai, JTextField.class, f -> !(f instanceof JPasswordField)).setText(user);
			find(cai, JPasswordField.class, f -> true).setText(password);
			return null;
		});
		AbstractButton logInButton = button(cai.getContentPane(), "Log In");
		later(logInButton::doClick);
		// logIn hides the dialog on success and shows a message box on failure, so the wait ends
		// on either outcome.
		waitFor(() -> !cai.isVisible() || messageBox() != null);
		// Null on success, the refusal's message otherwise.
		return cai.isVisible() ? answerMessage() : null;
	}

	static void click(AbstractButton button) throws Exception
	{
		// For buttons that open no modal dialog, so waiting for the click is safe.
		onEdt(() -> {
			button.doClick();
			return null;
		});
	}

	/**
	 * Sets the text first so the listeners read it, then calls the field's key listeners directly
	 * with an Enter key event; releasedOrPressed chooses keyPressed for KEY_PRESSED and
	 * keyReleased otherwise, and action listeners are not run.
	 */
	static void type(JTextField field, String text, int releasedOrPressed) throws Exception
	{
		onEdt(() -> {
			field.setText(text);
			KeyEvent key = new KeyEvent(field, releasedOrPressed, System.currentTimeMillis(), 0,
					KeyEvent.VK_ENTER, '\n');
			for (KeyListener listener : field.getKeyListeners()) {
				if (releasedOrPressed == KeyEvent.KEY_PRESSED) {
					listener.keyPressed(key);
				}
				else {
					listener.keyReleased(key);
				}
			}
			return null;
		});
	}

	static Session anonymous() throws Exception
	{
		// A session of its own, apart from the dialog's kept one, so checks read the server as an
		// anonymous user.
		Session session = new Session(System.getProperty("community.endpoint"));
		session.open();
		return session;
	}

	// ---- the jobs ----

	@Test
	public void signInAsAUserAnonymouslyAndWithAWrongPassword() throws Exception
	{
		// A refusal leaves the dialog open, so it is hidden by hand before the next log-in opens
		// it from the menu again.
		assertEquals("Wrong user name or password.", logIn("alice", "wrong"));
		assertTrue(CommunityAuthenticationInfo.getInstance().isVisible());
		onEdt(() -> {
			CommunityAuthenticationInfo.getInstance().setVisible(false);
			return null;
		});

		logIn("alice", "alice-pw");
		CommunityAuthenticationInfo cai = CommunityAuthenticationInfo.getInstance();
		Session alice = cai.getSession();
		assertEquals("alice", cai.getUsername());
		assertEquals(2, alice.getIdentity().getId());
		assertTrue(cai.hasAddCategoriesPermission());

		// An empty name opens an anonymous session; logIn closes the replaced session, which is
		// why the earlier session now reports CLOSED.
		logIn("", "");
		assertNull(cai.getSession().getIdentity());
		assertEquals(Session.State.CLOSED, alice.getState());
		assertFalse(cai.hasAddCategoriesPermission());
		assertTrue(cai.hasCommentOnModelsPermission());
	}

	/** The tags shown, in order, as [X] or [ ] and the name. */
	private static List<String> lines(CommunityVocabularyPanel panel) throws Exception
	{
		return onEdt(() -> {
			List<String> shown = new ArrayList<String>();
			for (JCheckBox box : all(panel, JCheckBox.class, b -> true)) {
				shown.add((box.isSelected() ? "[X] " : "[ ] ") + box.getText());
			}
			return shown;
		});
	}

	@Test
	public void tagsLoadSortedAndNewTagsAreAddedOnce() throws Exception
	{
		logIn("alice", "alice-pw");
		CommunityVocabularyPanel panel = onEdt(() -> new CommunityVocabularyPanel("Tags:", true, true));
		// The panel loads its tags in the background; the progress bar is gone once they are
		// shown.
		waitFor(() -> find(panel, JProgressBar.class, p -> true) == null);
		List<String> loaded = lines(panel);
		List<String> sorted = new ArrayList<String>(loaded);
		sorted.sort(String.CASE_INSENSITIVE_ORDER);
		assertEquals(sorted, loaded);
		assertTrue(loaded.containsAll(Arrays.asList("[ ] Ecology", "[ ] Predator-Prey")));

		JTextField field = onEdt(() -> find(panel, JTextField.class, f -> true));
		onEdt(() -> {
			// The padded name, a typed name, an existing tag in other case and a blank name: only
			// the first two add a tag, so the count grows by two, and the existing tag stays
			// unchecked.
			field.setText(" Amphibians ");
			return null;
		});
		click(button(panel, "Add Tag"));
		type(field, "Wetlands", KeyEvent.KEY_PRESSED);
		type(field, "ECOLOGY", KeyEvent.KEY_PRESSED);
		onEdt(() -> {
			field.setText("   ");
			return null;
		});
		click(button(panel, "Add Tag"));
		assertEquals(loaded.size() + 2, lines(panel).size());
		assertTrue(lines(panel).containsAll(Arrays.asList("[X] Amphibians", "[X] Wetlands", "[ ] Ecology")));
		// Lists only the checked tags, here the two new ones.
		assertEquals("Amphibians, Wetlands", CommunityVocabularyPanel.alphabeticalTermList(panel.getSelected()));

		Vocabulary vocabulary = anonymous().getVocabulary();
		CommunityVocabularyPanel prefilled = onEdt(() -> {
			CommunityVocabularyPanel fresh = new CommunityVocabularyPanel("Tags:", true, false);
			// Selects tags before loading ends; the checked tags then come first, followed by the
			// others, and no tag is added.
			fresh.updateSelected(new LinkedHashSet<Vocabulary.Term>(Arrays.asList(
					vocabulary.getTerm(12), vocabulary.getTerm(11))));
			return fresh;
		});
		waitFor(() -> find(prefilled, JProgressBar.class, p -> true) == null);
		assertEquals(Arrays.asList("[X] Ecology", "[X] Predator-Prey", "[ ] Games"), lines(prefilled).subList(0, 3));
		assertEquals(loaded.size(), lines(prefilled).size());

		CommunityVocabularyPanel readOnly = onEdt(() -> new CommunityVocabularyPanel("Tags:", false, false));
		onEdt(() -> {
			// The second call replaces the first set rather than adding to it: the term both sets
			// share shows once and the other term of the first set is gone.
			readOnly.updateSelected(new LinkedHashSet<Vocabulary.Term>(Arrays.asList(
					vocabulary.getTerm(11), vocabulary.getTerm(13))));
			readOnly.updateSelected(new LinkedHashSet<Vocabulary.Term>(Arrays.asList(
					vocabulary.getTerm(13), vocabulary.getTerm(14))));
			return null;
		});
		List<String> shown = new ArrayList<String>();
		for (JLabel label : all(readOnly, JLabel.class, l -> l.isVisible())) {
			shown.add(label.getText());
		}
		assertEquals(Arrays.asList("Tags:", "Physics", "Games"), shown);
	}

	@Test
	public void uploadFromTheApplication() throws Exception
	{
		logIn("alice", "alice-pw");
		onEdt(() -> {
			// The text area holds the project's text, which comes back as the uploaded model
			// file's data.
			find(app.getMainWindow().getContentPane(), JTextArea.class, t -> true).setText("create turtles 10");
			return null;
		});
		menu("Upload...");
		CommunitySaveProjectDialog dialog = (CommunitySaveProjectDialog) dialog("Upload Project File");
		// The screenshot is made in the background, so it is awaited before its width is compared.
		assertEquals(app.getMainWindow().getContentPane().getWidth(),
				waitFor(dialog::getProjectImage).getWidth());
		// Counted before the refused save, to show that it uploaded nothing.
		int models = anonymous().listModels().length;

		later(button(dialog.getContentPane(), "Save")::doClick);
		// Both missing fields are reported in one message, one line each.
		assertEquals("The project needs a title.\nThe project needs a description.\n", answerMessage());
		assertEquals(models, anonymous().listModels().length);

		waitFor(() -> find(dialog, JProgressBar.class, p -> true) == null);
		onEdt(() -> {
			// The title field is the one text field still empty.
			find(dialog, JTextField.class, f -> f.getText().isEmpty()).setText("Turtle pond");
			find(dialog, JTextArea.class, t -> true).setText("Ten turtles in a pond");
			button(dialog.getContentPane(), "Ecology").doClick();
			// The second text field in tree order is the field for a new tag.
			JTextField newTag = all(dialog, JTextField.class, f -> true).get(1);
			newTag.setText("Reptiles");
			button(dialog.getContentPane(), "Add Tag").doClick();
			button(dialog.getContentPane(), "Community").doClick();
			button(dialog.getContentPane(), "bob").doClick();
			return null;
		});
		later(button(dialog.getContentPane(), "Save")::doClick);
		waitFor(() -> !dialog.isVisible());

		// The project's file is named after the title with the .sltng extension; the screenshot
		// gets "_image.jpg" and its thumbnail is scaled to a width of 400.
		assertEquals("Turtle pond.sltng", app.project.filename.getFile());
		Session session = anonymous();
		int id = session.searchModels("Turtle pond")[0].getId();
		CommunityModel stored = session.getModel(id, EnumSet.allOf(AssetType.class));
		assertEquals("Ten turtles in a pond", stored.getDescription());
		assertEquals("create turtles 10", stored.getModel().getData());
		assertEquals("Turtle pond.sltng", stored.getModel().getFilename());
		assertEquals("Ecology, Reptiles", CommunityVocabularyPanel.alphabeticalTermList(stored.getTerms()));
		assertEquals("alice, bob", AuthorsPanel.getAlphabeticalString(stored.getAuthors()));
		assertEquals(CommunityModel.Visibility.COMMUNITY, stored.getVisibility());
		assertEquals("Turtle pond_image.jpg", stored.getImage().getFilename());
		assertEquals(dialog.getProjectImage().getWidth(), stored.getImage().getData().getWidth());
		assertEquals(400, stored.getThumbnail().getData().getWidth());

		// An anonymous session lacks the upload permission, so the server's refusal is shown.
		logIn("", "");
		menu("Upload...");
		CommunitySaveProjectDialog refused = (CommunitySaveProjectDialog) dialog("Upload Project File");
		later(button(refused.getContentPane(), "Save")::doClick);
		assertTrue(answerMessage().startsWith("The user: <anonymous> does not have permission"));
		onEdt(() -> {
			refused.setVisible(false);
			return null;
		});

		// A dialog without an owner; saveProject shows it modally, so it is started later.
		CommunitySaveProjectDialog testMain = onEdt(() -> new CommunitySaveProjectDialog(null));
		later(testMain::saveProject);
		waitFor(testMain::isVisible);
		later(button(testMain.getContentPane(), "Save")::doClick);
		assertTrue(answerMessage().startsWith("The user: <anonymous> does not have permission"));
	}

	@Test
	public void failedUploadIsReportedAndNamesNoFile() throws Exception
	{
		logIn("alice", "alice-pw");
		menu("Upload...");
		CommunitySaveProjectDialog dialog = (CommunitySaveProjectDialog) dialog("Upload Project File");
		waitFor(dialog::getProjectImage);
		onEdt(() -> {
			find(dialog, JTextField.class, f -> f.getText().isEmpty()).setText("Unsent");
			find(dialog, JTextArea.class, t -> true).setText("The server is down");
			return null;
		});
		String endpoint = System.getProperty("community.endpoint");
		// Nothing listens on that port, so the upload fails; openSession reads the property anew
		// for each new session.
		System.setProperty("community.endpoint", "http://localhost:1/xmlrpc");
		try {
			later(button(dialog.getContentPane(), "Save")::doClick);
			assertEquals("The project could not be uploaded to the community.", answerMessage());
		}
		finally {
			// Restored in finally so later tests still reach the server.
			System.setProperty("community.endpoint", endpoint);
		}
		waitFor(() -> !dialog.isVisible());
		// A failed upload leaves the project without a file name.
		assertNull(app.project.filename);
	}

	/** Browses as the user, sorts by id twice, filters with the words and opens the one row. */
	private void browseAndOpen(String user, String words, boolean withEnter) throws Exception
	{
		// Every test user's password is the name followed by "-pw".
		logIn(user, user + "-pw");
		menu("Browse...");
		Dialog browser = dialog("Community Projects");
		CommunityProjectTable table = find(browser, CommunityProjectTable.class, t -> true);
		assertEquals(anonymous().listModels().length, table.getRowCount());
		onEdt(() -> {
			JTableHeader header = table.getTableHeader();
			Rectangle id = header.getHeaderRect(0);
			// Two clicks on the id header: TableSorter sorts ascending at the first and turns to
			// descending at the second, so the first row's id is the larger.
			for (int i = 0; i < 2; i++) {
				header.dispatchEvent(new MouseEvent(header, MouseEvent.MOUSE_CLICKED,
						System.currentTimeMillis(), 0, id.x + 5, id.y + 5, 1, false));
			}
			return null;
		});
		assertTrue((Integer) table.getValueAt(0, 0) > (Integer) table.getValueAt(1, 0));
		// The typed words narrow the table to exactly one row.
		type(find(browser, JTextField.class, f -> true), words, KeyEvent.KEY_RELEASED);
		assertEquals(1, table.getRowCount());
		onEdt(() -> {
			table.setRowSelectionInterval(0, 0);
			if (withEnter) {
				// Runs the action the table binds to Enter directly, without a key event.
				Object binding = table.getInputMap().get(KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0));
				table.getActionMap().get(binding).actionPerformed(null);
			}
			return null;
		});
		if (!withEnter) {
			click(button(browser, "Open"));
		}
		// The browser closes itself once the project has been opened.
		waitFor(() -> !browser.isVisible());
	}

	@Test
	public void browseOpensAProjectThatIsThenUpdated() throws Exception
	{
		browseAndOpen("bob", "WOLVES sheep", true);
		assertEquals(134, app.getCommunityModel().getId());
		assertEquals("wolves.sltng", app.project.filename.getFile());
		assertEquals("breed wolves\nbreed sheep\n", app.prepareUploadCommunityProject().getModel().getData());

		menu("Upload...");
		CommunitySaveProjectDialog dialog = (CommunitySaveProjectDialog) dialog("Upload Project File");
		// The title is filled in from the community model the project was opened from.
		assertEquals("Wolves and Sheep", dialog.getProjectTitle());
		waitFor(() -> find(dialog, JProgressBar.class, p -> true) == null);
		onEdt(() -> {
			assertTrue(button(dialog.getContentPane(), "Update this model").isSelected());
			assertTrue(button(dialog.getContentPane(), "Community").isSelected());
			find(dialog, JTextArea.class, t -> true).setText("Wolves, sheep and grass.");
			return null;
		});
		later(button(dialog.getContentPane(), "Save")::doClick);
		waitFor(() -> !dialog.isVisible());
		CommunityModel stored = anonymous().getModel(134);
		assertEquals("Wolves, sheep and grass.", stored.getDescription());
		assertEquals("Ecology, Predator-Prey", CommunityVocabularyPanel.alphabeticalTermList(stored.getTerms()));
		// Updating a model adds no reference, unlike saving a copy.
		assertTrue(stored.getReferences().isEmpty());
	}

	@Test
	public void aProjectOpenedFromTheBrowserIsSavedAsANewOne() throws Exception
	{
		browseAndOpen("alice", "bouncing", false);
		assertEquals(135, app.getCommunityModel().getId());
		menu("Upload...");
		CommunitySaveProjectDialog dialog = (CommunitySaveProjectDialog) dialog("Upload Project File");
		onEdt(() -> {
			// This user may not update the opened model, so saving as a new model is preselected.
			assertFalse(button(dialog.getContentPane(), "Update this model").isEnabled());
			assertTrue(button(dialog.getContentPane(), "Save as a new model").isSelected());
			find(dialog, JTextField.class, f -> true).setText("Bouncing Ball 2");
			return null;
		});
		later(button(dialog.getContentPane(), "Save")::doClick);
		waitFor(() -> !dialog.isVisible());
		Session session = anonymous();
		CommunityModel copy = session.searchModels("Bouncing Ball 2")[0];
		// The copy gets a new id, refers to its source, becomes the application's model, and
		// leaves the source's title unchanged.
		assertTrue(copy.getId() > 135);
		assertEquals(Arrays.asList(135), copy.getReferences());
		assertEquals(copy.getId(), app.getCommunityModel().getId());
		assertEquals("Bouncing Ball", session.getModel(135).getTitle());
	}

	@Test
	public void editChoicesFollowThePermissions() throws Exception
	{
		CommunityModel alicesModel = anonymous().getModel(134);
		CommunityModel bobsModel = anonymous().getModel(135);
		// The four flags are compared as one joined string, so a failure shows the whole row
		// together with its user and model.
		String[][] cases = {
				// user, model, then: update enabled, duplicate enabled, wants update, wants duplicate
				{"alice", "134", "true,true,true,false"},
				{"alice", "135", "false,true,false,true"},
				{"bob", "134", "true,true,true,false"},
				{"carol", "134", "false,true,false,true"}};
		for (String[] c : cases) {
			logIn(c[0], c[0] + "-pw");
			CommunityModelEditPanel panel = onEdt(() -> new CommunityModelEditPanel(
					c[1].equals("134") ? alicesModel : bobsModel));
			assertEquals(c[0] + " on " + c[1], c[2], onEdt(() -> button(panel, "Update this model").isEnabled()
					+ "," + button(panel, "Save as a new model").isEnabled() + ","
					+ panel.wantsToUpdateModel() + "," + panel.wantsToDuplicateModel()));
		}
		// Without a model no radio buttons exist and wantsToDuplicateModel falls back to the
		// create permission of the session, which is still that of the loop's last user.
		CommunityModelEditPanel newProject = onEdt(() -> new CommunityModelEditPanel(null));
		assertTrue(newProject.wantsToDuplicateModel());
		assertFalse(newProject.wantsToUpdateModel());
	}

	/** The comments shown, in order, as indentation:subject; call it on the event thread. */
	private static List<String> shownComments(CommentViewer viewer)
	{
		List<String> shown = new ArrayList<String>();
		for (CommentPanel panel : all(viewer, CommentPanel.class, p -> true)) {
			// The bold text of the panel's HTML, its last bold run since the leading ".*" is
			// greedy; the first child's width is the indentation, 0 for a top-level comment.
			String html = find(panel, JEditorPane.class, p -> true).getText();
			String subject = html.replaceAll("(?s).*<b>\\s*(.*?)\\s*</b>.*", "$1");
			shown.add(panel.getComponent(0).getPreferredSize().width + ":" + subject);
		}
		return shown;
	}

	/** Opens the editor with the link, types the comment and presses ok, which may show a message. */
	private static void post(CommentEditor editor, String subject, String text, String link) throws Exception
	{
		// The read-only editor pane carries the links: its "new comment" or "reply" link opens the
		// editor and its "ok" link posts.
		JEditorPane links = onEdt(() -> all(editor, JEditorPane.class, p -> !p.isEditable()).get(0));
		onEdt(() -> {
			links.fireHyperlinkUpdate(new HyperlinkEvent(links, HyperlinkEvent.EventType.ACTIVATED, null, link));
			find(editor, JTextField.class, f -> true).setText(subject);
			all(editor, JEditorPane.class, p -> p.isEditable()).get(0).setText(text);
			return null;
		});
		// Posted later because posting may show a modal message.
		later(() -> links.fireHyperlinkUpdate(
				new HyperlinkEvent(links, HyperlinkEvent.EventType.ACTIVATED, null, "ok")));
	}

	/** The subject and text the editor holds, or null when it is closed; call it on the event thread. */
	private static String typed(CommentEditor editor)
	{
		// The subject field is visible only while the editor is open.
		JTextField subject = find(editor, JTextField.class, f -> f.isVisible());
		return (subject == null) ? null : subject.getText() + "/"
				+ all(editor, JEditorPane.class, p -> p.isEditable()).get(0).getText().trim();
	}

	@Test
	public void commentsAreShownThreadedAndPosted() throws Exception
	{
		logIn("bob", "bob-pw");
		app.openCommunityModel(anonymous().getModel(135));
		menu("Comments...");
		Dialog dialog = dialog("Comment Viewer");
		CommentViewer viewer = find(dialog, CommentViewer.class, v -> true);
		assertEquals(Arrays.asList(), onEdt(() -> shownComments(viewer)));

		CommentEditor newComment = onEdt(() -> all(viewer, CommentEditor.class, e -> true).get(0));
		// A missing subject or text is refused, the typed text stays and nothing reaches the
		// server.
		post(newComment, "", "no subject", "new comment");
		assertEquals("A comment needs both a subject and a text.", answerMessage());
		assertEquals("/no subject", onEdt(() -> typed(newComment)));
		post(newComment, "no body", "", "new comment");
		assertEquals("A comment needs both a subject and a text.", answerMessage());
		assertEquals("no body/", onEdt(() -> typed(newComment)));
		assertEquals(0, anonymous().getComments(135).length);

		// Records whether each component added to the comment list is added on the event thread; a
		// copy-on-write list because the test thread reads it.
		List<Boolean> changedOnEdt = new CopyOnWriteArrayList<Boolean>();
		onEdt(() -> {
			((JPanel) find(viewer, JScrollPane.class, p -> true).getViewport().getView())
					.addContainerListener(new ContainerAdapter() {
						public void componentAdded(ContainerEvent e)
						{
							changedOnEdt.add(SwingUtilities.isEventDispatchThread());
						}
					});
			return null;
		});
		post(newComment, "Gravity", "Is it 9.81?", "new comment");
		waitFor(() -> shownComments(viewer).size() == 1);
		assertFalse(changedOnEdt.isEmpty());
		assertFalse(changedOnEdt.contains(false));
		CommentEditor reply = onEdt(() -> find(find(viewer, CommentPanel.class, p -> true),
				CommentEditor.class, e -> true));
		post(reply, "re: Gravity", "Yes", "reply");
		waitFor(() -> shownComments(viewer).size() == 2);
		// The reply is indented by 7 under its parent.
		assertEquals(Arrays.asList("0:Gravity", "7:re: Gravity"), onEdt(() -> shownComments(viewer)));
		assertEquals("Yes", anonymous().getComments(135)[0].getChildren()[0].getComment());

		// a model removed meanwhile: the refusal is shown and the typed comment stays
		CommentViewer gone = onEdt(() -> {
			CommentViewer v = new CommentViewer();
			// A model id the server does not have, so posting on it is refused.
			v.view(999, true);
			return v;
		});
		CommentEditor lost = onEdt(() -> find(gone, CommentEditor.class, e -> true));
		post(lost, "Lost", "Is it kept?", "new comment");
		assertTrue(answerMessage().startsWith("The comment could not be posted: "));
		// Awaited because the editor is refilled only after the message box closes.
		waitFor(() -> "Lost/Is it kept?".equals(typed(lost)));
	}

	@Test
	public void commentViewerMainShowsTheThreadAfterLoggingIn() throws Exception
	{
		// main shows the log-in dialog and then the viewer, so it runs on a thread of its own
		// while the test answers the dialog.
		new Thread(() -> CommentViewer.main(new String[0])).start();
		CommunityAuthenticationInfo cai = CommunityAuthenticationInfo.getInstance();
		waitFor(cai::isVisible);
		onEdt(() -> {
			find(cai, JTextField.class, f -> !(f instanceof JPasswordField)).setText("bob");
			find(cai, JPasswordField.class, f -> true).setText("bob-pw");
			return null;
		});
		later(button(cai.getContentPane(), "Log In")::doClick);
		Dialog dialog = dialog("Comment Viewer");
		CommentViewer viewer = find(dialog, CommentViewer.class, v -> true);
		assertEquals(Arrays.asList("0:Nice model", "7:re: Nice model"), onEdt(() -> shownComments(viewer)));
		assertNotNull(find(viewer, CommentEditor.class, e -> true));
	}
}
