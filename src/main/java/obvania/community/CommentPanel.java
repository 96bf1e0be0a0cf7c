/*
 * Renders one comment as a read-only HTML pane showing its subject, body and author, indented by a
 * horizontal strut of margin pixels. When the viewer is editable, a collapsed CommentEditor for
 * replies sits under it, with the viewer as its refresh listener. The content sits inside a black
 * border, which is wrapped again in a dark gray one.
 */
package obvania.community;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JEditorPane;
import javax.swing.JPanel;

/**
 * A Panel with the given comment in it and an
 * embedded CommentEditor
 * @see obvania.community.Comment
 */
public class CommentPanel extends JPanel{

	private static final long serialVersionUID = 1L;
	private CommentEditor replyEditor;

	/**
	 * Shared with CommentEditor, which uses the width of 200 for its subject field and the whole
	 * size for its body pane.
	 */
	static final Dimension preferredSize = new Dimension(200, 75);

	public CommentPanel(int modelId, Comment comment, int margin, CommentViewer view) {
		JPanel commentPanel = new JPanel();
		commentPanel.setLayout(new BoxLayout(commentPanel, BoxLayout.PAGE_AXIS));
		CommentEditor.setStyle(commentPanel);
		setLayout(new BoxLayout(this, BoxLayout.LINE_AXIS));
		// The viewer adds 7 per nesting level, so a reply to a reply is indented by 14 pixels.
		add(Box.createHorizontalStrut(margin));
		
		String s = "<html>";
		// Every user-supplied value is escaped before it is joined into the markup, so its text
		// cannot add tags.
		s += "<font color=gray>Subject:</font> <font color=white><b>" + escapeHtml(comment.getSubject())
				+ "</b><br><br>";
		s += escapeHtml(comment.getComment());
		s += "<br><br><font color=gray>by</font> <font color=white>" + escapeHtml(comment.getAuthor().getName());
		s += "</font></html>";

		JEditorPane je = new JEditorPane("text/html",s);
		je.setEditable(false);
		// A width of 200 with an unbounded height lets the HTML view wrap at 200 and work out its
		// own height. That size is then fixed as the preferred size.
		je.setSize(new Dimension(preferredSize.width,Short.MAX_VALUE));
		je.setPreferredSize(je.getPreferredSize());
		CommentEditor.setStyle(je);
		commentPanel.add(je);

		if(view.isEditable())
		{
			replyEditor = new CommentEditor(modelId, comment, view);
			replyEditor.hideEditor();
	
			commentPanel.add(replyEditor);
		}
		commentPanel.setBorder(BorderFactory
				.createLineBorder(Color.BLACK, 3));
		JPanel borderPanel = new JPanel();
		borderPanel.setBorder(BorderFactory
				.createLineBorder(Color.darkGray, 3));
		
		borderPanel.setLayout(new BoxLayout(borderPanel, BoxLayout.PAGE_AXIS));
		borderPanel.setAlignmentX(LEFT_ALIGNMENT);
		borderPanel.add(commentPanel);
		add(borderPanel);
		
	}

	/**
	 * Replaces the five markup characters with entities, so "a<b & 'c'" becomes "a&lt;b &amp;
	 * &#39;c&#39;", and null becomes an empty string.
	 */
	private static String escapeHtml(String text) {
		if (text == null)
			return "";
		StringBuilder sb = new StringBuilder(text.length());
		for (int i = 0; i < text.length(); i++) {
			char c = text.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&#39;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}

}
