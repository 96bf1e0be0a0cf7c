package obvania.community;

import codeblockutil.CGraphiteButton;

import java.awt.Color;
import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.net.MalformedURLException;

import javax.swing.BorderFactory;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import org.apache.xmlrpc.XmlRpcException;

/**
 * The modal log-in dialog, and the one place that makes Sessions. The server is found through the
 * system properties community.endpoint (default http://localhost:8080/xmlrpc), community.apiKey
 * and community.domain (unset by default, then no call is signed).
 */
public class CommunityAuthenticationInfo extends JDialog
{
	private static final long	serialVersionUID	= 1L;

	/**
	 * The one dialog for the whole application, made lazily under the class lock in getInstance.
	 */
	private static CommunityAuthenticationInfo	instance;

	private JTextField		userField;
	private JPasswordField	passwordField;
	private Session			session;
	private String			user;
	/**
	 * Kept so that makeNewOpenSession can open further sessions as the same user without asking
	 * again.
	 */
	private String			password;

	private CommunityAuthenticationInfo(Frame owner)
	{
		super(owner, "Log In to the Community", true);
		userField = new JTextField(16);
		passwordField = new JPasswordField(16);
		// Enter in either field and the button all run the same log-in.
		ActionListener logIn = new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				logIn();
			}
		};
		userField.addActionListener(logIn);
		passwordField.addActionListener(logIn);
		CGraphiteButton logInButton = new CGraphiteButton("Log In");
		logInButton.addActionListener(logIn);
		CGraphiteButton cancelButton = new CGraphiteButton("Cancel");
		cancelButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				setVisible(false);
			}
		});

		JPanel panel = new JPanel(new GridLayout(3, 2, 6, 6));
		panel.setBorder(BorderFactory.createLineBorder(Color.BLACK, 10));
		for (Component c : new Component[] {new JLabel("User name:"), userField,
				new JLabel("Password:"), passwordField, logInButton, cancelButton}) {
			CommentEditor.setStyle(c);
			panel.add(c);
		}
		CommentEditor.setStyle(panel);
		add(panel);
		pack();
		setLocationRelativeTo(owner);
	}

	/**
	 * @return the one log-in dialog, made without an owner when it does not exist yet
	 */
	public static CommunityAuthenticationInfo getInstance()
	{
		return getInstance(null);
	}

	/**
	 * @param owner the frame that owns the dialog when it is made now
	 * @return the one log-in dialog
	 */
	public static synchronized CommunityAuthenticationInfo getInstance(Frame owner)
	{
		// The owner counts only on the first call. Later calls get the existing dialog, whatever
		// owner they pass.
		if (instance == null) {
			instance = new CommunityAuthenticationInfo(owner);
		}
		return instance;
	}

	/**
	 * Opens a session as the typed user, or an anonymous one for an empty name. On success the
	 * session replaces the kept one, which is closed, and the dialog hides; on failure the
	 * server's message is shown and the dialog stays open.
	 */
	private void logIn()
	{
		String typedUser = userField.getText();
		String typedPassword = new String(passwordField.getPassword());
		try {
			// Opened before anything is replaced, so a refused log-in leaves the old session, user
			// and password in place.
			Session newSession = openSession(typedUser, typedPassword);
			Session oldSession;
			// Same lock as getSession, getUsername and makeNewOpenSession, so they never see a new
			// session with the old user.
			synchronized (this) {
				oldSession = session;
				session = newSession;
				user = typedUser;
				password = typedPassword;
			}
			// The old session is closed outside the lock, after the new one is in place.
			if (oldSession != null) {
				oldSession.close();
			}
			setVisible(false);
		}
		catch (Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "Log In failed",
					JOptionPane.ERROR_MESSAGE);
		}
	}

	private static Session openSession(String user, String password)
			throws MalformedURLException, XmlRpcException
	{
		// The properties are read on every call, so a changed community.endpoint applies to the
		// next session opened.
		Session newSession = new Session(
				System.getProperty("community.endpoint", "http://localhost:8080/xmlrpc"),
				System.getProperty("community.apiKey"), System.getProperty("community.domain"));
		newSession.open(user, password);
		return newSession;
	}

	/**
	 * @return a new open session as the user who logged in, or an anonymous one
	 * @throws MalformedURLException if community.endpoint is no URL
	 * @throws XmlRpcException if the server refuses or cannot be reached
	 */
	public synchronized Session makeNewOpenSession() throws MalformedURLException, XmlRpcException
	{
		// Uses the credentials of the last successful log-in; both are null before any.
		return openSession(user, password);
	}

	/**
	 * @return the kept session; an anonymous one is opened when nobody has logged in yet, and
	 *         null is returned, with the failure printed, when that fails
	 */
	public synchronized Session getSession()
	{
		// A failed attempt leaves session null, so the next call tries again.
		if (session == null) {
			try {
				session = makeNewOpenSession();
			}
			catch (Exception e) {
				e.printStackTrace();
			}
		}
		return session;
	}

	/**
	 * @return the name of the user who logged in, null or empty when anonymous
	 */
	public synchronized String getUsername()
	{
		return user;
	}

	/**
	 * @return whether the kept session may comment on models
	 */
	public boolean hasCommentOnModelsPermission()
	{
		Session s = getSession();
		return s != null && s.hasCommentOnModelsPermission();
	}

	/**
	 * @return whether the kept session may add tags
	 */
	public boolean hasAddCategoriesPermission()
	{
		Session s = getSession();
		return s != null && s.hasAddCategoriesPermission();
	}
}
