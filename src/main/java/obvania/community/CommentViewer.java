package obvania.community;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.BoxLayout;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.WindowConstants;

import org.apache.xmlrpc.XmlRpcException;

/**
 * A panel for viewing the comments on a model.
 * Through this panel the user can navigate
 * the comments and reply to them.
 * Ultimately, a CommentViewer must be associated with a
 * model id in order to show comments. The view(int modelId, boolean) 
 * method initializes the comment panel with a model and whether the view
 * can be editable, i.e., whether the user can reply to comments.
 * @see Comment
 */
public class CommentViewer extends JPanel implements RefreshListener {

	private static final long serialVersionUID = 1L;
	private CommunityAuthenticationInfo cai;
	private JPanel commentsPanel = new JPanel();
	private JScrollPane jsp;
	private CommentEditor newCommentEditor;
	private int modelId;
	private boolean editable = true;

	private static int marginSize = 7;

	public CommentViewer() {
		cai = CommunityAuthenticationInfo.getInstance();

		this.addComponentListener(new ComponentAdapter() {

			public void componentResized(ComponentEvent e) {
				update();
			}

		});
		
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));
	}

	/**
	 * @return A dialog with the comment viewer in it
	 */
	public JDialog getDialog() {
		JDialog dialog = new JDialog();
		// Closing only hides the dialog, so the same viewer and dialog can be shown again.
		dialog.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		dialog.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent evt) {
				((JDialog) evt.getSource()).setVisible(false);
			}
		});
		dialog.setTitle("Comment Viewer");
		dialog.setModal(true);
		dialog.getContentPane().add(this);
		dialog.pack();
		return dialog;
	}

	public void update() {
	}

	/**
	 * Builds the panel with all comments of the given model and, if the
	 * view is editable, an editor for a new comment.
	 */
	public JPanel viewModelComments(int id) {
		if(commentsPanel==null)
			commentsPanel = new JPanel();
		commentsPanel.removeAll();
		
		Session session = cai.getSession();
		commentsPanel.setLayout(new BoxLayout(commentsPanel,
				BoxLayout.PAGE_AXIS));
		Comment[] comments = null;
		// Calls on the shared session are serialized by locking the session itself.
		synchronized (session) {
			try {
				comments = session.getComments(id);
			} catch (XmlRpcException e) {
				e.printStackTrace();
			}
		}
		if (comments != null) {
			// Replies are flattened into the same vertical panel, each nesting level indented by
			// marginSize more pixels (0, 7, 14, …).
			commentsPanel = viewComments(id, comments, 0, commentsPanel);
		}
		if (editable) {
			newCommentEditor = new CommentEditor(id, null, this);
			newCommentEditor.hideEditor();
			commentsPanel.add(newCommentEditor);
		}
		return commentsPanel;
	}

	/**
	 * Returns a panel for this comment.
	 * 
	 * @param comment
	 *            The comment to show
	 * @param margin
	 *            Indentation in pixels when showing text
	 * @return JPanel The comments panel
	 */
	public JPanel commentPanel(final int modelId, final Comment comment,
			final int margin) {
		return new CommentPanel(modelId, comment, margin, this);
	}

	/**
	 * Displays the comments of a certain model. It does so in a
	 * parent-children relationship by calling viewComments recursively
	 * on the children of each comment.
	 * 
	 * @param comments
	 *            An array of comments, each holding its replies as children
	 * @param margin
	 *            Indentation in pixels when showing text
	 * @return JPanel The comments panel
	 */
	public JPanel viewComments(int modelId, Comment[] comments, int margin,
			JPanel jp) {
		for (Comment comment : comments) {

			JPanel toAdd = commentPanel(modelId, comment, margin);
			jp.add(toAdd);
			// Recursion depth follows the reply depth of the thread.
			if (comment.getChildren().length > 0) {
				jp = viewComments(modelId, comment.getChildren(), margin
						+ marginSize, jp);
			}

		}
		return jp;
	}

	/**
	 * Displays the comments of a certain model. Relies on
	 * viewModelComments(int).
	 * 
	 * @param modelId
	 *            Id of the model to show comments on
	 * @param editable
	 *            Whether the user can reply to comments
	 */
	public void view(int modelId, boolean editable) {
		this.modelId = modelId;
		this.setEditable(editable);
		// The scroll pane is created once and reused, with only its view replaced on each refresh.
		if (jsp == null) {
			jsp = new JScrollPane();
			add(jsp);
		}
		jsp.setViewportView(viewModelComments(modelId));
		// Scrolls back to the top after every rebuild, including the one after posting a comment.
		jsp.getViewport().setViewPosition(new Point(0, 0));
		jsp.invalidate();

		repaint();
	}

	public void beginChange() {
		setCursor(new Cursor(Cursor.WAIT_CURSOR));
	}

	/**
	 * Rebuilds the whole comment list for the current model so a newly posted comment appears.
	 * The comment editor calls this on the event thread once its upload has succeeded.
	 */
	public void endChange() {
		view(modelId, editable);
		setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	}

	public static void main(String[] args) {
		CommunityAuthenticationInfo cai = CommunityAuthenticationInfo
				.getInstance();
		cai.setVisible(true);

		CommentViewer cv = new CommentViewer();
		try {
			// The model id is a sample value for this demo entry point.
			cv.view(134,cai.hasCommentOnModelsPermission());
		} catch (Exception e) {
			e.printStackTrace(System.out);
		}
		JDialog dialog = cv.getDialog();
		dialog.setVisible(true);
	}

	boolean isEditable() {
		return editable;
	}

	void setEditable(boolean editable) {
		this.editable = editable;
	}

}
