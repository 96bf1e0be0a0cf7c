package obvania.community;

import codeblockutil.CGraphiteButton;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GraphicsConfiguration;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.HeadlessException;
import java.awt.Image;
import java.awt.Transparency;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.Icon;
import javax.swing.ImageIcon;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.apache.xmlrpc.XmlRpcException;

import obvania.Application;
import obvania.SLURL;

import torusworld.ImageProducer;
import torusworld.ImageReceiver;

/**
 * This is the dialog for uploading models
 */
public class CommunitySaveProjectDialog extends JDialog implements ImageReceiver {

	private static final long serialVersionUID = 42L;

	private JTextField projectTitle;
	private JTextArea projectDescription;

	private JPanel projectImagePanel;

	private JPanel saveProjectPanel;

	private CommunityVocabularyPanel vocabularyPanel;
	private CommunityModelEditPanel editPanel;
	private AuthorsPanel authorsPanel;
	private VisibilityPanel visibilityPanel;

	private CGraphiteButton saveProjectButton, cancelButton;

	private BufferedImage projectImage;

	private final static int PREFERRED_WIDTH = 700;
	private final static int PREFERRED_HEIGHT = 450;
	private final static int DESCRIPTION_PREFERRED_WIDTH = 250;
	private final static int DESCRIPTION_PREFERRED_HEIGHT = 125;
	private final static int TITLE_PREFERRED_WIDTH = 300;
	private final static int TITLE_PREFERRED_HEIGHT = 20;
	private final static int IMAGE_PREFERRED_WIDTH = 400;
	private final static int IMAGE_PREFERRED_HEIGHT = 400;

	private Application app;

	public CommunitySaveProjectDialog(Application app) {
		// With an application the main window owns the dialog; with null, as in main, the dialog
		// has no owner.
		super((app != null) ? app.getMainWindow() : null);
		this.app = app;

		// Closing the window goes through cancelAction, so it behaves exactly like Cancel: the
		// dialog is hidden, not disposed.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt)
			{
				cancelAction();
			}
		});
		setTitle("Upload Project File");
		// Modal, so saveProject blocks until cancelAction or the upload thread hides the dialog.
		setModal(true);
		setupFields();
		add(saveProjectPanel);
		pack();
	}

	/**
	 * Returns only once the modal dialog has been hidden again.
	 */
	public void saveProject() {
		setVisible(true);
	}

	public void setupFields() {

		if (app != null) {
			// The screenshot is delivered through receive, which stores and scales it.
			app.generateScreenshot(this);
		}

		saveProjectPanel = new JPanel(new BorderLayout());
		saveProjectPanel.setPreferredSize(new Dimension(PREFERRED_WIDTH,
				PREFERRED_HEIGHT));
		setFGBGColors(saveProjectPanel);
		setupPanels();
		if (app != null) {
			// An existing community model pre-fills every field; otherwise only the title is
			// guessed from the project file name.
			if (app.getCommunityModel() != null) {
				projectTitle.setText(app.getCommunityModel().getTitle());
				projectDescription.setText(app.getCommunityModel().getDescription());
				projectDescription.revalidate();
				vocabularyPanel.updateSelected(app.getCommunityModel().getTerms());
				visibilityPanel.setVisibility(app.getCommunityModel().getVisibility());
			}
			else if (app.project.filename != null){
				String newtitle = app.project.filename.getFile();
				// Strips the extension only when the name is longer than it, e.g. "ants.sltng"
				// becomes "ants", while a bare ".sltng" is kept.
				if (newtitle.length() > 6 && newtitle.substring(newtitle.length() - 6).equals(".sltng")) {
					newtitle = newtitle.substring(0, newtitle.length() - 6);
				}
				projectTitle.setText(newtitle);
			}
		}

		setBackground(Color.BLACK);
		// The listener sits on the dialog window, so Enter saves only while the window itself
		// holds keyboard focus.
		addKeyListener(new KeyAdapter() {
			public void keyPressed(KeyEvent e) {
				if (e.getKeyCode() == KeyEvent.VK_ENTER)
					saveAction();
			}
		});
	}

	/**
	 * Creates images side-by-side with all of the form elements needed to
	 * upload a file to community.
	 */
	private void setupPanels(){
		projectImagePanel = new JPanel(new BorderLayout());
		setFGBGColors(projectImagePanel);
		// Every resize rebuilds the image label so the screenshot keeps fitting the panel.
		this.addComponentListener(new ComponentAdapter() {
			public void componentResized(ComponentEvent e) {
				updateImage();
			}
		});

		// panel for the project controls
		JPanel projectPanel = new JPanel();
		setFGBGColors(projectPanel);
		projectPanel.setLayout(new BoxLayout(projectPanel, BoxLayout.Y_AXIS));
		projectPanel.setPreferredSize(new Dimension(300, 450));

		//Make the tabs panel
		JTabbedPane projectTabs = new JTabbedPane();
		setFGBGColors(projectTabs);

		//Setup tab 1: Project Info
		JPanel subPanel = new JPanel();
		setFGBGColors(subPanel);
		subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.Y_AXIS));
		subPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 6));

		// The title text bar
		projectTitle = new JTextField();
		setFGBGColors(projectTitle);
		projectTitle.setMaximumSize(new Dimension(TITLE_PREFERRED_WIDTH, TITLE_PREFERRED_HEIGHT));
		projectTitle.setAlignmentX(Component.LEFT_ALIGNMENT);

		// The description textarea
		projectDescription = new JTextArea();
		setFGBGColors(projectDescription);
		projectDescription.setMaximumSize(new Dimension(DESCRIPTION_PREFERRED_WIDTH, DESCRIPTION_PREFERRED_HEIGHT));
		// Wrap lines at word boundaries
		projectDescription.setWrapStyleWord(true);
		projectDescription.setLineWrap(true);

		// Put the textarea in a scrolling panel
		JScrollPane descriptionScroll = new JScrollPane(projectDescription);
		setFGBGColors(descriptionScroll);
		descriptionScroll.setPreferredSize(new Dimension(DESCRIPTION_PREFERRED_WIDTH, DESCRIPTION_PREFERRED_HEIGHT));
		descriptionScroll.setAlignmentX(Component.LEFT_ALIGNMENT);

		//Instructions for the title and description panels
		JLabel titleLabel = new JLabel("Title:");
		setFGBGColors(titleLabel);
		titleLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 16));
		titleLabel.setAlignmentX(Component.LEFT_ALIGNMENT);
		JLabel descriptionLabel = new JLabel("Description:");
		setFGBGColors(descriptionLabel);
		descriptionLabel.setFont(titleLabel.getFont().deriveFont(Font.BOLD, 16));
		descriptionLabel.setAlignmentX(Component.LEFT_ALIGNMENT);

		subPanel.add(titleLabel);
		subPanel.add(Box.createRigidArea(new Dimension(0,1)));
		subPanel.add(projectTitle);
		subPanel.add(Box.createRigidArea(new Dimension(0,10)));
		subPanel.add(descriptionLabel);
		subPanel.add(Box.createRigidArea(new Dimension(0,1)));
		subPanel.add(descriptionScroll);
		subPanel.add(Box.createRigidArea(new Dimension(0,10)));


		visibilityPanel = new VisibilityPanel();
		subPanel.add(visibilityPanel);

		projectTabs.add("Project Info", subPanel);

		// Tab 2: Tags
		subPanel = new JPanel();
		setFGBGColors(subPanel);
		subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.Y_AXIS));
		subPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 6));

		//For now we just turn off the ablility to update categories if we have not logged in locally.
		vocabularyPanel = new CommunityVocabularyPanel("Tags:", true, 
			CommunityAuthenticationInfo.getInstance() == null ? false :
			CommunityAuthenticationInfo.getInstance().hasAddCategoriesPermission());
		vocabularyPanel.setAlignmentX(Component.LEFT_ALIGNMENT);
		subPanel.add(vocabularyPanel);

		projectTabs.add("Tags", subPanel);

		//Tabs 3: Authors
		subPanel = new JPanel();
		setFGBGColors(subPanel);
		subPanel.setLayout(new BoxLayout(subPanel, BoxLayout.Y_AXIS));
		subPanel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 6));

		authorsPanel = new AuthorsPanel();
		authorsPanel.setProjectModel((app == null) ? null : app.getCommunityModel());
		subPanel.add(authorsPanel);
		projectTabs.add("Authors", subPanel);


		// The save/cancel buttons
		JPanel buttonsPanel = setupButtons();
		buttonsPanel.setAlignmentX(Component.LEFT_ALIGNMENT);

		projectPanel.add(Box.createRigidArea(new Dimension(0,10)));
		projectPanel.add(projectTabs);

		projectPanel.add(Box.createRigidArea(new Dimension(0,10)));
		projectPanel.add(buttonsPanel);
		projectPanel.add(Box.createRigidArea(new Dimension(0,10)));

		saveProjectPanel.add(projectPanel, BorderLayout.EAST);

		JPanel centerPanel = new JPanel();
		setFGBGColors(centerPanel);
		centerPanel.setLayout(new BorderLayout());
		centerPanel.add(projectImagePanel, BorderLayout.CENTER);
		editPanel = new CommunityModelEditPanel((app == null) ? null : app.getCommunityModel());
		centerPanel.add(editPanel, BorderLayout.SOUTH);
		saveProjectPanel.add(centerPanel, BorderLayout.CENTER);
	}

	/**
	 * @return a panel containing the save and cancel buttons
	 */
	private JPanel setupButtons() {
		// The option buttons
		cancelButton = new CGraphiteButton("Cancel");
		cancelButton.setPreferredSize(new Dimension(80, 35));
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				cancelAction();
			}
		});
		saveProjectButton = new CGraphiteButton("Save");
		saveProjectButton.setPreferredSize(new Dimension(80, 35));
		saveProjectButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				saveAction();
			}
		});

		// put it in a panel to line buttons with right side of window
		JPanel buttonPane = new JPanel();
		setFGBGColors(buttonPane);
		buttonPane.setLayout(new BoxLayout(buttonPane, BoxLayout.X_AXIS));
		buttonPane.add(Box.createHorizontalGlue());
		JPanel innerPanel = new JPanel();
		setFGBGColors(innerPanel);
		// Fixed at 180x45 to hold two 80x35 buttons with the default flow gaps of 5: 5+80+5+80+5 =
		// 175 wide, 5+35+5 = 45 high.
		innerPanel.setPreferredSize(new Dimension(180, 45));
		innerPanel.setMaximumSize(new Dimension(180, 45));
		innerPanel.setMinimumSize(new Dimension(180, 45));

		// Put Cancel Button on left for Mac or right for other systems
		String lcOSName = System.getProperty ("os.name").toLowerCase ();
		boolean MAC_OS_X = lcOSName.startsWith ("mac os x");
		if (MAC_OS_X) {
			innerPanel.add(cancelButton);
			innerPanel.add(saveProjectButton);
		}
		else {
			innerPanel.add(saveProjectButton);
			innerPanel.add(cancelButton);
		}
		buttonPane.add(innerPanel);
		return buttonPane;
	}

	/**
	 * Dismisses the dialog without uploading the file.
	 */
	private void cancelAction() {
		setVisible(false);
	}

	/**
	 * Closes the form if possible and uploads the file.
	 */
	private void saveAction() {
		// Uploading is only allowed when the model is updated or duplicated.

		if (!editPanel.wantsToUpdateModel() && !editPanel.wantsToDuplicateModel()) {

			String	username  = CommunityAuthenticationInfo.getInstance((app == null) ? null : app.getMainWindow()).getUsername();
			// A null or empty user name is reported as "anonymous".
			username = (username == null || username.equals("")) ?  "anonymous" : username;
			String problem = "The user: <" + username 
				+ "> does not have permission to upload this model.\n"
				+ " You need to change the user to one with upload permissions.";
			showProblem(problem);
			return;
		}
		if (app == null) return;

		final CommunityModel model = app.prepareUploadCommunityProject();
		// On a validation failure the form stays open with its contents. On success the form is
		// replaced by a progress view and cannot be edited again.
		if (updateModelFields(model)) {
			getContentPane().removeAll();

			JPanel panel = new JPanel();
			panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));
			panel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 20));
			JLabel label = new JLabel("Please wait, uploading file...");
			label.setBackground(Color.BLACK);
			label.setForeground(Color.WHITE);
			label.setFont(label.getFont().deriveFont(Font.BOLD, 20));
			label.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(label);

			JProgressBar progressBar = new JProgressBar();
			progressBar.setIndeterminate(true);
			progressBar.setAlignmentX(Component.LEFT_ALIGNMENT);
			panel.add(progressBar);

			getContentPane().add(panel);
			pack();

			// The upload runs off the event thread so the indeterminate bar keeps moving. A failed
			// upload is reported and sets no file name. Hiding the dialog at the end releases the
			// blocked saveProject call.
			Thread uploadModelThread = new Thread() {
				public void run() {
					if (!putModel(model)) {
						SwingUtilities.invokeLater(new Runnable() {
							public void run() {
								showProblem("The project could not be uploaded to the community.");
							}
						});
					}
					//Save filename if needed
					else if (app.project.filename == null) {
						// The first upload of a project with no file name gives it the model's
						// file name.
						app.project.filename = new SLURL(3, "", model.getModel().getFilename());
					}
					setVisible(false);
				}
			};
			uploadModelThread.start();
		}
	}

	private void updateImage() {
		// Leaves a 4 pixel margin. Before layout the panel reports size 0, so the 400x400 defaults
		// are used instead.
		float targetW = (projectImagePanel.getWidth() - 4 <= 0) ? IMAGE_PREFERRED_WIDTH
				: projectImagePanel.getWidth() - 4;
		float targetH = (projectImagePanel.getHeight() - 4 <= 0) ? IMAGE_PREFERRED_HEIGHT
				: projectImagePanel.getHeight() - 4;

		// The old label is dropped first, so only one image is ever shown. With no image yet, the
		// panel is left empty.
		projectImagePanel.removeAll();
		if (projectImage != null) {
			// A single scale keeps the aspect ratio. For example, 800x600 into 396x296 gives
			// min(0.495, 0.493) = 0.493, about 394x296.
			float scale = Math.min(targetW / projectImage.getWidth(), targetH
					/ projectImage.getHeight());

			Icon icon = new ImageIcon(projectImage.getScaledInstance(
					(int) (projectImage.getWidth() * scale),
					(int) (projectImage.getHeight() * scale),
					Image.SCALE_SMOOTH));

			JLabel imageLabel = new JLabel(icon, SwingConstants.CENTER);
			imageLabel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 5));

			projectImagePanel.add(imageLabel, BorderLayout.CENTER);
		}
		projectImagePanel.revalidate();
	}

	BufferedImage getProjectImage() {
		return projectImage;
	}

	void setProjectImage(BufferedImage projectImage) {
		this.projectImage = projectImage;
	}

	public String getProjectTitle() {
		return projectTitle.getText();
	}

	public String getProjectDescription() {
		return projectDescription.getText();
	}

	public CommunityVocabularyPanel getCommunityVocabularyPanel() {
		return vocabularyPanel;
	}

	public static void main(String[] args) {
		CommunitySaveProjectDialog cspd = new CommunitySaveProjectDialog(null);

		try {
			cspd.setProjectImage(ImageIO.read(new File(
					"/Users/sampleuser/Desktop/test.png")));

			cspd.updateImage();
		} catch (IOException e) {
			e.printStackTrace();
		}

		cspd.saveProject();
		System.exit(0);
	}

	public void receive(BufferedImage image, ImageProducer producer) {
		setProjectImage(image);
		updateImage();
		// One-shot: only the first image delivered is used.
		producer.removeImageReceiver(this);
	}

	/**
	 * Populate a model object with the necessary fields for uploading. Will
	 * show an error message if any required field is missing.
	 * @param model	the model will be updated with the values from the widgets
	 * @return	true on success or false if the model cannot be saved
	 */
	public boolean updateModelFields(CommunityModel model) {
		boolean readyToSave = true;
		String problems = "";
		int oldModelId = -1;

		// update or duplicate an existing model
		if (editPanel.wantsToUpdateModel()) {

		}
		if (editPanel.wantsToDuplicateModel()) {
			// When duplicating, the new model is sent with id 0. The old id is kept so a reference
			// can be added below.
			oldModelId = model.getId();
			model.setId(0);
		}

		//title
		model.setTitle(getProjectTitle());
		// Title and description are both checked so every problem is reported at once. The
		// remaining fields are still written to the model when validation fails.
		if (model.getTitle().equals("")) {
			readyToSave = false;
			problems += "The project needs a title.\n";
		}

		// description
		model.setDescription(getProjectDescription());
		if (model.getDescription().equals("")) {
			readyToSave = false;
			problems += "The project needs a description.\n";
		}

		model.setTerms(getCommunityVocabularyPanel().getSelected());
		model.setVisibility(visibilityPanel.getVisibility());

		// Only a positive old id is recorded as a reference.
		if (oldModelId > 0) {
			model.addReference(oldModelId);
		}

		// Authors
		
		model.setAuthors(authorsPanel.getAuthors());

		// With no file name, the title plus ".sltng" is used, e.g. "Ants" becomes "Ants.sltng".
		String filename = model.getModel().getFilename();
		if (filename.equals("")) {
			String newfilename = model.getTitle();
			if (!(newfilename.length() >= 6 && newfilename.substring(newfilename.length() - 6).equals(".sltng"))) {
				newfilename += ".sltng";
			}
			model.getModel().setFilename(newfilename);
			filename = newfilename;
		}
		// Attach the full image and a scaled thumbnail
		try {
			// The last six characters are dropped when the name is longer than six. "Ants.sltng"
			// gives "Ants_image.jpg" here and "Ants_thumbnail.png" below.
			model.setImage(new AnnotatedImage(filename.substring(0, (filename.length() > 6)
					? (filename.length() - 6):filename.length()) + "_image.jpg", getProjectImage()));
			// The thumbnail fits 400x400 with the aspect ratio kept, e.g. 1000x500 scales by 0.4
			// to 400x200. Smaller images get a scale above 1 and are enlarged.
			float scale = Math.min(IMAGE_PREFERRED_WIDTH / (float) getProjectImage().getWidth(),
					IMAGE_PREFERRED_HEIGHT / (float) getProjectImage().getHeight());

			BufferedImage thumb = toBufferedImage(getProjectImage().getScaledInstance(
					(int) (getProjectImage().getWidth() * scale),
					(int) (getProjectImage().getHeight() * scale),
					Image.SCALE_DEFAULT));

			model.setThumbnail(new AnnotatedImage(filename.substring(0, (filename.length() > 6)
					? (filename.length() - 6):filename.length()) + "_thumbnail.png", thumb));
		} catch (IOException e1) {
			e1.printStackTrace();
			readyToSave = false;
			problems += "The project image could not be attached.\n";
		}


		if(!readyToSave) {
			showProblem(problems);
		}
		return readyToSave;
	}

	/**
	 * Shows an error message dialog
	 * @param problem	the text of the error message to show
	 */
	public void showProblem(String problem) {
		JOptionPane.showMessageDialog((app == null) ? null : app.getActiveFrame(),
				problem, "upload error", JOptionPane.ERROR_MESSAGE);
	}

	/**
	 * Convert an Image to a BufferedImage for easy image manipulation
	 * @param image	the image to convert
	 * @return	the image as a BufferedImage
	 */
	public static BufferedImage toBufferedImage(Image image)
	{
		// An image that is already a BufferedImage is returned as is, not copied.
		if (image instanceof BufferedImage)
		{
			return (BufferedImage)image;
		}

		// This code ensures that all the pixels in the image are loaded
		image = new ImageIcon(image).getImage();

		// Create a buffered image with a format that's compatible with the screen
		BufferedImage bimage = null;
		GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
		try
		{
			// Determine the type of transparency of the new buffered image
			int transparency = Transparency.OPAQUE;

			// Create the buffered image
			GraphicsDevice gs = ge.getDefaultScreenDevice();
			GraphicsConfiguration gc = gs.getDefaultConfiguration();
			bimage = gc.createCompatibleImage(
					image.getWidth(null), image.getHeight(null), transparency);
		}
		catch (HeadlessException e)
		{
			// The system does not have a screen
		}

		// Without a screen, or if no compatible image was created, a plain RGB image of the same
		// size is used.
		if (bimage == null)
		{
			// Create a buffered image using the default color model
			int type = BufferedImage.TYPE_INT_RGB;
			bimage = new BufferedImage(image.getWidth(null), image.getHeight(null), type);
		}

		// Copy image to buffered image
		Graphics g = bimage.createGraphics();

		// Paint the image onto the buffered image
		g.drawImage(image, 0, 0, null);
		g.dispose();

		return bimage;
	}
	
	/**
	 * Uploads the model in a fresh session and gives the model the id the server stored it under,
	 * so a later update goes to that stored model.
	 * @return	true if the server stored the model, false if an error was printed
	 */
	public boolean putModel(CommunityModel model) {
		try {
			// Each upload opens a fresh session. Errors are printed, not rethrown, so the upload
			// thread still hides the dialog afterwards, after reporting the failure.
			Session session = CommunityAuthenticationInfo.getInstance(app.getMainWindow()).makeNewOpenSession();
			model.setId(session.putModel(model));
			return true;
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (XmlRpcException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	/**
	 * Every component of the form uses white text on black.
	 */
	private static void setFGBGColors(JComponent comp) {
		comp.setBackground(Color.BLACK);
		comp.setForeground(Color.WHITE);
	}
}
