/*
 * Stacks a subject field, a scrolled body pane, a hidden progress bar and an HTML link pane, and
 * the links drive every change of state. "reply" or "new comment" opens the editor, "cancel"
 * closes it and resets its text, and "ok" builds a Comment from the fields. The Comment is
 * uploaded on a background thread through the shared authentication session. Back on the event
 * thread, success calls the refresh listener's endChange, and failure reopens the editor with the
 * typed text.
 */
package obvania.community;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.apache.xmlrpc.XmlRpcException;

/**
 * A panel for editing comments.
 * 
 * @see Comment
 */
public class CommentEditor extends JPanel
{

	private static final long serialVersionUID = 1L;

	private JTextField replySubjectField;
	private JEditorPane replyPane;
	private JScrollPane replyJSP;
	private JProgressBar progressBar;
	private JEditorPane linkPane;

	/**
	 * The href values are what hyperlinkUpdate compares through getDescription, so renaming a link
	 * here needs the matching branch changed as well.
	 */
	private final String REPLY_STRING = "<html><br><a href=\"reply\">reply</a></html>";
	private final String ACTION_STRING = "<html><br><a href=\"cancel\">cancel</a>"
			+ "   <a href=\"ok\">ok</a></html>";
	private final String NEWCOMMENT_STRING = "<html><br><a href=\"new comment\">new comment</a>";
	private int modelId;
	/**
	 * A null parent means a new top-level comment, which changes both the link text and the
	 * subject prefix.
	 */
	private Comment parentComment;
	/**
	 * Notified only after a successful upload, so it can rebuild the list that holds this editor.
	 */
	private RefreshListener refreshListener;

	public CommentEditor(int modelId, Comment parentComment,
			RefreshListener refreshListener)
	{
		this.modelId = modelId;
		this.parentComment = parentComment;
		this.refreshListener = refreshListener;
		setLayout(new BoxLayout(this, BoxLayout.PAGE_AXIS));

		replySubjectField = new JTextField();
		// The width follows CommentPanel's shared size, and the fixed height of 24 stops the
		// vertical BoxLayout from stretching the field.
		replySubjectField.setPreferredSize(new Dimension(
				CommentPanel.preferredSize.width, 24));
		replySubjectField.setMaximumSize(new Dimension(
				CommentPanel.preferredSize.width, 24));
		setStyle(replySubjectField);
		add(replySubjectField);

		replyPane = new JEditorPane();
		replyPane.setPreferredSize(CommentPanel.preferredSize);
		replyPane.setBorder(BorderFactory.createLineBorder(Color.DARK_GRAY, 1));
		setStyle(replyPane);
		replyJSP = new JScrollPane(replyPane,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
		replyJSP.setPreferredSize(CommentPanel.preferredSize);
		replyJSP.setMaximumSize(CommentPanel.preferredSize);
		setStyle(replyJSP);
		add(replyJSP);

		progressBar = new JProgressBar();
		progressBar.setVisible(false);
		setStyle(progressBar);
		add(progressBar);

		// Starts with the reply link, and hideEditor then swaps it for "new comment" when there is
		// no parent.
		linkPane = new JEditorPane("text/html", REPLY_STRING);
		linkPane.setEditable(false);
		linkPane.addHyperlinkListener(new CommentPanelControl());
		setStyle(linkPane);
		add(linkPane);

	}

	public void hideEditor()
	{
		replySubjectField.setVisible(false);
		replyPane.setVisible(false);
		replyJSP.setVisible(false);

		// Prefixes the parent subject once and clears the body: "Colors" becomes "re: Colors",
		// "re: Colors" stays "re: Colors", and with no parent the subject is empty.
		setupText(
				parentComment == null ? "" : (parentComment.getSubject()
						.startsWith("re: ") ? "" : "re: ")
						+ parentComment.getSubject(),
				"");
		linkPane
				.setText(parentComment == null ? NEWCOMMENT_STRING : REPLY_STRING);
	}

	public void showEditor()
	{
		replySubjectField.setVisible(true);
		replySubjectField.requestFocus();
		replyPane.setVisible(true);
		replyJSP.setVisible(true);
		replyPane.requestFocusInWindow();
		linkPane.setText(ACTION_STRING);
	}

	public static void setStyle(Component c)
	{
		c.setBackground(Color.BLACK);
		c.setForeground(Color.WHITE);

		if (c instanceof JEditorPane)
		{
			JEditorPane jep = (JEditorPane) c;
			jep.setCaretColor(Color.WHITE);
		}

		if (c instanceof JTextField)
			((JTextField) c).setCaretColor(Color.WHITE);
	}

	public void setupText(String subject, String text)
	{
		replySubjectField.setText(subject);
		replyPane.setText(text);
	}

	public Comment getReplyComment(Comment parentComment)
	{
		// A parent id of 0 stands for a top-level comment. Otherwise the parent's id goes into the
		// Comment's second constructor argument.
		return getComment(modelId, parentComment == null ? 0 : parentComment
				.getId());
	}

	public Comment getComment(int modelId, int commentId)
	{
		Comment newComment = new Comment(modelId, commentId);
		newComment.setSubject(replySubjectField.getText());
		newComment.setComment(replyPane.getText());

		// Returns null when either the subject or the body is empty, and the caller then sends
		// nothing and tells the user.
		if (newComment.getComment().equals("")
				|| newComment.getSubject().equals(""))
			return null;

		return newComment;
	}

	private class CommentPanelControl implements HyperlinkListener
	{

		public CommentPanelControl()
		{
			super();
		}

		public void hyperlinkUpdate(HyperlinkEvent e)
		{
			// Only clicks are handled, and hover events (ENTERED, EXITED) fall through untouched.
			if (HyperlinkEvent.EventType.ACTIVATED.equals(e.getEventType()))
			{
				if (e.getDescription().equals("ok"))
				{
					final CommunityAuthenticationInfo cai = CommunityAuthenticationInfo
							.getInstance();
					getParent().setCursor(
							new Cursor(Cursor.WAIT_CURSOR));
					final Comment newComment = getReplyComment(parentComment);
					if (newComment == null)
					{
						// nothing to send: keep the editor and its text, restore the cursor and
						// tell the user
						getParent().setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
						JOptionPane.showMessageDialog(CommentEditor.this,
								"A comment needs both a subject and a text.");
						return;
					}
					// Hiding resets both fields, so from here the typed text lives only in
					// newComment, which is why the failure path restores it from there.
					CommentEditor.this.hideEditor();
					progressBar.setVisible(true);
					progressBar.setIndeterminate(true);
					linkPane.setVisible(false);
					getParent().repaint();

					// The upload runs off the event thread so the progress bar can animate. Every
					// Swing change after it goes back through invokeLater.
					Thread thread = new Thread(new Runnable()
					{
						public void run()
						{
							String failure = null;
							try
							{
								// The session comes from the singleton captured before the thread
								// starts, and the upload is not synchronized on it here.
								cai.getSession().putComment(newComment);
							}
							catch (XmlRpcException ex)
							{
								// A failed upload is logged and reported below, and the editor
								// opens again with the typed comment instead of a refresh.
								ex.printStackTrace();
								failure = ex.getMessage();
							}

							// beginChange and endChange bracket the refresh after a posted comment,
							// and endChange rebuilds the viewer on the event thread, so this editor
							// may be detached afterwards.
							if (failure == null)
								refreshListener.beginChange();
							// Copied into a final local because the anonymous Runnable can only
							// read final variables.
							final String error = failure;
							SwingUtilities.invokeLater(new Runnable()
							{
								public void run()
								{
									if (error == null)
										refreshListener.endChange();
									else
									{
										JOptionPane.showMessageDialog(CommentEditor.this,
												"The comment could not be posted: " + error);
										CommentEditor.this.showEditor();
										setupText(newComment.getSubject(), newComment.getComment());
									}
									progressBar.setVisible(false);
									linkPane.setVisible(true);
									Cursor normalCursor = new Cursor(
											Cursor.DEFAULT_CURSOR);
									// The check skips the cursor reset when this editor is no
									// longer in a container after the refresh.
									if (getParent() != null)
										getParent().setCursor(normalCursor);
								}
							});
						}
					});
					thread.start();
				}
				else if (e.getDescription().equals("reply")
						|| e.getDescription().equals("new comment"))
				{
					CommentEditor.this.showEditor();
				}
				else if (e.getDescription().equals("cancel"))
					CommentEditor.this.hideEditor();
				else
					System.out
							.println("Unknown event from comment editor: " + e);
			}
		}

	}

}
