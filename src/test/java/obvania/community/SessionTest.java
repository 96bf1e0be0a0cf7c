/*
 * Runs Session against a CommunityServer that runs in the same process on a free port. The calls
 * covered are sign-in, vocabulary, store and fetch, search, deletion, comments, recommendations,
 * users and signed calls. One unsigned server is started before all tests and stopped after them,
 * so the tests share its state: the models 134 and 135 and the users alice, bob and carol.
 * startServer overwrites the community.endpoint system property, so the unsigned endpoint is saved
 * once and restored after the signed server starts.
 */
package obvania.community;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.EnumSet;

import org.apache.xmlrpc.XmlRpcException;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import communityserver.CommunityServer;

/**
 * Session's jobs against the community server stand-in.
 */
public class SessionTest
{
	private static CommunityServer	server;
	private static String			endpoint;

	/**
	 * Starts a stand-in on a free port and points community.endpoint at it.
	 */
	static CommunityServer startServer(String apiKey, String domain) throws Exception
	{
		// Port 0 lets the server pick a free port, which getPort then reports for the endpoint
		// URL.
		CommunityServer started = new CommunityServer(0, apiKey, domain);
		started.start();
		System.setProperty("community.endpoint", "http://localhost:" + started.getPort() + "/xmlrpc");
		return started;
	}

	@BeforeClass
	public static void start() throws Exception
	{
		// A null key and domain start a server that takes unsigned calls.
		server = startServer(null, null);
		// Saved here because any later startServer call overwrites the property.
		endpoint = System.getProperty("community.endpoint");
	}

	@AfterClass
	public static void stop()
	{
		server.stop();
	}

	static Session open(String user, String password) throws Exception
	{
		Session session = new Session(endpoint);
		session.open(user, password);
		return session;
	}

	private static int[] ids(Vocabulary.Term[] terms)
	{
		int[] ids = new int[terms.length];
		for (int i = 0; i < terms.length; i++) {
			ids[i] = terms[i].getId();
		}
		return ids;
	}

	@Test
	public void signInAnonymouslyOrAsAUserAndClose() throws Exception
	{
		// An empty user and password open an anonymous session with no identity, which may comment
		// but may not create models.
		Session anonymous = open("", "");
		assertEquals(Session.State.OPEN, anonymous.getState());
		assertNull(anonymous.getIdentity());
		assertTrue(anonymous.hasCommentOnModelsPermission());
		assertFalse(anonymous.hasCreateModelsPermission());
		assertEquals("Obvania Community", anonymous.getCommunityName());

		Session bob = open("bob", "bob-pw");
		assertTrue(bob.hasEditAllModelsPermission());
		assertFalse(bob.hasEditOwnModelsPermission());
		assertEquals(3, bob.getIdentity().getId());
		assertArrayEquals(new int[] {1, 2}, ids(bob.getIdentity().getAffiliations()));
		// The identity's affiliation terms are the same objects as those in the session's
		// affiliation vocabulary, not copies.
		assertSame(bob.getAffiliations().getTerm(2), bob.getIdentity().getAffiliations()[1]);

		// After close the session reports no permissions, and the server rejects calls made under
		// the old session.
		bob.close();
		assertEquals(Session.State.CLOSED, bob.getState());
		assertFalse(bob.hasEditAllModelsPermission());
		try {
			bob.getComments(134);
			fail("the server still knows the closed session");
		}
		catch (XmlRpcException expected) {
		}
		try {
			// The server's error text comes back as the message of the XmlRpcException.
			open("bob", "wrong");
			fail("a wrong password was accepted");
		}
		catch (XmlRpcException expected) {
			assertEquals("Wrong user name or password.", expected.getMessage());
		}
	}

	@Test
	public void vocabularyPutsAChildUnderItsParent() throws Exception
	{
		// Null credentials also open an anonymous session.
		Vocabulary vocabulary = open(null, null).getVocabulary();
		Vocabulary.Term ecology = vocabulary.getTerm(11);
		assertEquals("Ecology", ecology.getName());
		assertTrue(vocabulary.getTopLevelTerms().containsKey(11));
		assertFalse(vocabulary.getTopLevelTerms().containsKey(12));
		// Term 12 is not top-level. It is reached through the children of term 11, and term 11 is
		// reached again through the parents of term 12.
		assertSame(vocabulary.getTerm(12), ecology.getChildren().get(12));
		assertSame(ecology, vocabulary.getTerm(12).getParents().get(11));
	}

	static BufferedImage image(int width, int height)
	{
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		// One pixel is set per column, at row x % height, with a colour that grows with x. In a 60
		// by 40 image, x = 45 lands at row 5 and the rest stays black, so a pixel comparison
		// catches scaling or swapped sizes.
		for (int x = 0; x < width; x++) {
			image.setRGB(x, x % height, 0x3366cc + x);
		}
		return image;
	}

	@Test
	public void putThenGetKeepsEverythingAndLoadAssetsAddsTheImage() throws Exception
	{
		Session alice = open("alice", "alice-pw");
		Person bob = null;
		for (Person user : alice.getUsers()) {
			// Keeps the last user named bob, and stays null if no such user exists.
			bob = user.getName().equals("bob") ? user : bob;
		}
		CommunityModel model = new CommunityModel();
		model.setTitle("Tide pools");
		model.setDescription("Anemones in the tide");
		model.getTerms().add(alice.getVocabulary().getTerm(11));
		// This term is new, and after the put it appears in the vocabulary as a top-level term
		// with a positive id.
		model.getTerms().add(new Vocabulary.Term("Oceans"));
		model.setVisibility(CommunityModel.Visibility.AFFILIATION);
		model.addReference(135);
		model.getAuthors().add(bob);
		model.setModel(new AnnotatedModel("tide.sltng", "breed anemones\n"));
		model.setImage(new AnnotatedImage("tide_image.png", image(60, 40)));
		model.setThumbnail(new AnnotatedImage("tide_thumbnail.png", image(30, 20)));
		int id = alice.putModel(model);

		CommunityModel stored = alice.getModel(id);
		// A model just fetched from the server is not marked dirty.
		assertFalse(stored.isDirty());
		assertEquals("Tide pools", stored.getTitle());
		assertEquals("Anemones in the tide", stored.getDescription());
		assertEquals("Ecology, Oceans", CommunityVocabularyPanel.alphabeticalTermList(stored.getTerms()));
		assertTrue(alice.getVocabulary().getTopLevelTerms().values().stream()
				.anyMatch(t -> t.getName().equals("Oceans") && t.getId() > 0));
		assertEquals(CommunityModel.Visibility.AFFILIATION, stored.getVisibility());
		assertEquals(135, (int) stored.getReferences().get(0));
		// Only bob was added as an author, so alice is listed because she stored the model.
		assertEquals("alice, bob", AuthorsPanel.getAlphabeticalString(stored.getAuthors()));
		assertEquals("tide.sltng", stored.getModel().getFilename());
		assertEquals("breed anemones\n", stored.getModel().getData());
		assertPixels(image(30, 20), stored.getThumbnail().getData());
		// getModel brings back the thumbnail but not the full image. loadAssets with IMAGE fetches
		// that image into the same object.
		assertNull(stored.getImage());

		alice.loadAssets(stored, EnumSet.of(AssetType.IMAGE));
		assertPixels(image(60, 40), stored.getImage().getData());
	}

	/**
	 * Compares the sizes first, then every pixel column by column.
	 */
	static void assertPixels(BufferedImage expected, BufferedImage actual)
	{
		assertEquals(expected.getWidth(), actual.getWidth());
		assertEquals(expected.getHeight(), actual.getHeight());
		for (int x = 0; x < expected.getWidth(); x++) {
			for (int y = 0; y < expected.getHeight(); y++) {
				assertEquals(expected.getRGB(x, y), actual.getRGB(x, y));
			}
		}
	}

	@Test
	public void searchByKeywordsAndTerms() throws Exception
	{
		Session session = open("", "");
		CommunitySearchResult all = new CommunitySearchResult(session.listModels());
		assertEquals("Bouncing Ball", all.getModel(135).getTitle());
		// Keyword search ignores case and needs every keyword, so "sheep" with "gravity" finds
		// nothing. The results carry no model file.
		CommunityModel[] found = session.searchModels(new String[] {"SHEEP", "grass"});
		assertEquals(1, found.length);
		assertEquals(134, found[0].getId());
		assertNull(found[0].getModel());
		assertEquals(0, session.searchModels(new String[] {"sheep", "gravity"}).length);
		assertEquals(135, session.searchModels(13)[0].getId());
		// With an array of term ids no model qualifies, although 135 alone matches term 13.
		assertEquals(0, session.searchModels(new Integer[] {12, 13}).length);
	}

	@Test
	public void deleteFollowsTheEditRights() throws Exception
	{
		Session alice = open("alice", "alice-pw");
		CommunityModel model = new CommunityModel();
		model.setTitle("Doomed");
		model.setDescription("To be deleted");
		int id = alice.putModel(model);
		try {
			// carol may only create models, so deleting alice's model fails on the server.
			open("carol", "carol-pw").deleteModel(id);
			fail("a user who may only create deleted a model");
		}
		catch (XmlRpcException expected) {
		}
		alice.deleteModel(id);
		assertEquals(0, alice.searchModels("Doomed").length);
	}

	@Test
	public void commentsAreThreaded() throws Exception
	{
		Session alice = open("alice", "alice-pw");
		Comment[] comments = alice.getComments(135);
		assertEquals(0, comments.length);

		// A parent id of 0 makes a top-level comment, and the reply is then placed under the id
		// the server returned.
		Comment top = new Comment(135, 0);
		top.setSubject("Gravity");
		top.setComment("Is it 9.81?");
		int topId = alice.putComment(top);
		Comment reply = new Comment(135, topId);
		reply.setSubject("re: Gravity");
		reply.setComment("Yes");
		// The reply is posted anonymously, so its author name comes back empty.
		open("", "").putComment(reply);

		comments = alice.getComments(135);
		assertEquals(1, comments.length);
		assertEquals("alice", comments[0].getAuthor().getName());
		assertEquals("Yes", comments[0].getChildren()[0].getComment());
		assertEquals("", comments[0].getChildren()[0].getAuthor().getName());
		// The comment count covers the reply as well as the top-level comment.
		assertEquals(2, alice.getModel(135).getNumComments());
	}

	@Test
	public void recommendOncePerUser() throws Exception
	{
		Session bob = open("bob", "bob-pw");
		assertEquals(1, bob.recommendModel(134));
		// A second recommendation by the same user leaves the count at 1.
		assertEquals(1, bob.recommendModel(134));
		assertEquals(2, open("alice", "alice-pw").recommendModel(134));
		assertEquals(2, bob.getModel(134).getRecommendations());
		// Unrecommending returns the new count.
		assertEquals(1, bob.unrecommendModel(134));
		assertEquals(1, bob.getModel(134).getRecommendations());
	}

	@Test
	public void usersAndAffiliations() throws Exception
	{
		Session alice = open("alice", "alice-pw");
		assertEquals(3, alice.getUsers().length);
		// Users in affiliation 2 are bob and carol, in an order the test does not rely on.
		Person[] club = alice.getUsers(alice.getAffiliations().getTerm(2));
		ArrayList<Person> names = new ArrayList<Person>(java.util.Arrays.asList(club));
		assertEquals("bob, carol", AuthorsPanel.getAlphabeticalString(names));
		assertArrayEquals(new int[] {1}, ids(alice.getUserAffiliations()));
		// Whichever of the two comes first, index 1 of its affiliations is term 2, as bob's
		// affiliations are 1 and 2.
		assertEquals("Riverside Modelling Club", alice.getUserAffiliations(club[0])[1].getName());
	}

	@Test
	public void signedCallsNeedTheRightKey() throws Exception
	{
		// A second server that requires key-1 and the domain on every call.
		CommunityServer signed = startServer("key-1", "example.org");
		String signedEndpoint = System.getProperty("community.endpoint");
		// Puts back the unsigned endpoint so that later tests do not talk to the signed server.
		System.setProperty("community.endpoint", endpoint);
		try {
			Session session = new Session(signedEndpoint, "key-1", "example.org");
			session.open("alice", "alice-pw");
			session.refreshTimestamp();
			assertEquals(134, session.searchModels("wolves")[0].getId());
			Session anonymous = new Session(signedEndpoint, "key-1", "example.org");
			anonymous.open();
			assertTrue(anonymous.hasReadModelsPermission());
			try {
				// The constructor already contacts the server, so a wrong key fails here before
				// any open.
				new Session(signedEndpoint, "key-2", "example.org");
				fail("a wrong key was accepted");
			}
			catch (XmlRpcException expected) {
			}
		}
		finally {
			// Stops the signed server even when an assertion fails.
			signed.stop();
		}
	}
}
