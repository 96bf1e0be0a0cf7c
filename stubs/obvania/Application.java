package obvania;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

import obvania.community.AnnotatedModel;
import obvania.community.CommentViewer;
import obvania.community.CommunityAuthenticationInfo;
import obvania.community.CommunityBrowser;
import obvania.community.CommunityModel;
import obvania.community.CommunitySaveProjectDialog;
import torusworld.ImageProducer;
import torusworld.ImageReceiver;

/**
 * Stand-in for the host modelling program, which is not part of this project. Its project is the
 * text in the main window, and its Community menu does the host's part of the community jobs.
 */
public class Application implements ImageProducer
{
	/**
	 * The open project.
	 */
	public static class Project
	{
		/** The project's file, null for a project never saved. */
		public SLURL	filename;
	}

	/** The open project. */
	public Project	project	= new Project();

	private JFrame						mainWindow;
	private JTextArea					text;
	private CommunityModel				communityModel;
	private ArrayList<ImageReceiver>	receivers	= new ArrayList<ImageReceiver>();

	/**
	 * Builds the main window with an empty project; main shows it.
	 */
	public Application()
	{
		mainWindow = new JFrame("Untitled project");
		mainWindow.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		text = new JTextArea(20, 50);
		mainWindow.add(new JScrollPane(text), BorderLayout.CENTER);

		JMenu menu = new JMenu("Community");
		menu.add(item("Log In...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				CommunityAuthenticationInfo.getInstance(mainWindow).setVisible(true);
			}
		}));
		menu.add(item("Browse...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new CommunityBrowser(Application.this).setVisible(true);
			}
		}));
		menu.add(item("Upload...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				new CommunitySaveProjectDialog(Application.this).saveProject();
			}
		}));
		menu.add(item("Comments...", new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				showComments();
			}
		}));
		JMenuBar bar = new JMenuBar();
		bar.add(menu);
		mainWindow.setJMenuBar(bar);
		mainWindow.pack();
	}

	private static JMenuItem item(String label, ActionListener action)
	{
		JMenuItem item = new JMenuItem(label);
		item.addActionListener(action);
		return item;
	}

	private void showComments()
	{
		if (communityModel == null) {
			JOptionPane.showMessageDialog(mainWindow, "Open a project from the community first.");
			return;
		}
		CommentViewer viewer = new CommentViewer();
		viewer.view(communityModel.getId(),
				CommunityAuthenticationInfo.getInstance(mainWindow).hasCommentOnModelsPermission());
		JDialog dialog = viewer.getDialog();
		dialog.setSize(420, 520);
		dialog.setLocationRelativeTo(mainWindow);
		dialog.setVisible(true);
	}

	/**
	 * @return the main window
	 */
	public JFrame getMainWindow()
	{
		return mainWindow;
	}

	/**
	 * @return the frame that owns message boxes
	 */
	public Frame getActiveFrame()
	{
		return mainWindow;
	}

	/**
	 * @return the community model the project was opened from, or null
	 */
	public CommunityModel getCommunityModel()
	{
		return communityModel;
	}

	/**
	 * Opens a community model's project file as the project.
	 *
	 * @param model a community model with its model file loaded
	 */
	public void openCommunityModel(CommunityModel model)
	{
		communityModel = model;
		AnnotatedModel file = model.getModel();
		// An empty project file arrives as no model file.
		project.filename = (file == null) ? null : new SLURL(3, "", file.getFilename());
		text.setText((file == null) ? "" : file.getData());
		mainWindow.setTitle(model.getTitle());
	}

	/**
	 * @return the community model to upload, with the project's file name ("" when unsaved) and
	 *         text as its model file
	 */
	public CommunityModel prepareUploadCommunityProject()
	{
		CommunityModel model = (communityModel != null) ? communityModel : new CommunityModel();
		model.setModel(new AnnotatedModel(
				(project.filename == null) ? "" : project.filename.getFile(), text.getText()));
		return model;
	}

	/**
	 * Paints the main window into an image and delivers it later on the event thread, as the
	 * renderer delivers its next frame, to every receiver still registered.
	 *
	 * @param receiver the receiver of the screenshot
	 */
	public void generateScreenshot(ImageReceiver receiver)
	{
		receivers.add(receiver);
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				Component pane = mainWindow.getContentPane();
				BufferedImage image = new BufferedImage(Math.max(pane.getWidth(), 320),
						Math.max(pane.getHeight(), 240), BufferedImage.TYPE_INT_RGB);
				Graphics g = image.getGraphics();
				pane.paint(g);
				g.dispose();
				for (ImageReceiver r : new ArrayList<ImageReceiver>(receivers)) {
					r.receive(image, Application.this);
				}
			}
		});
	}

	public void removeImageReceiver(ImageReceiver receiver)
	{
		receivers.remove(receiver);
	}

	/**
	 * Shows the main window.
	 *
	 * @param args not used
	 */
	public static void main(String[] args)
	{
		SwingUtilities.invokeLater(new Runnable() {
			public void run() {
				new Application().getMainWindow().setVisible(true);
			}
		});
	}
}
