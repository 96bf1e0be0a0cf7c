package communityserver;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.XmlRpcHandler;
import org.apache.xmlrpc.XmlRpcRequest;
import org.apache.xmlrpc.server.XmlRpcHandlerMapping;
import org.apache.xmlrpc.webserver.WebServer;

/**
 * Stand-in for the community server, which is not part of this project: an XML-RPC server on
 * localhost that keeps the community in memory, starting from community.properties. It answers the
 * methods that obvania.community.Session calls. With an API key and domain, every call that has
 * arguments must begin with hash, domain, timestamp and nonce, the hash being the lowercase hex
 * HMAC-SHA256 of "timestamp;domain;nonce;method" keyed with the API key.
 */
public class CommunityServer
{
	/** The data file, relative to the project folder. */
	public static final String	DATA_FILE	= "stubs/communityserver/community.properties";

	private static final String[]	PERMISSIONS	= {"canReadModels", "canCreateModels",
			"canEditOwnModels", "canEditAllModels", "canAddCategories", "canCommentOnModels"};

	/** A user and what the user may do. */
	private static class User
	{
		int				id;
		String			name, password, mail, homepage;
		Object[]		affiliations;
		Set<String>		permissions;
	}

	/** A stored model; the assets are maps of filename, data, description and timestamp. */
	private static class Model
	{
		int					id, visibility, timestamp;
		String				title, description;
		Object[]			terms, authors, refs;
		Map<String, Object>	model	= new HashMap<String, Object>();
		Map<String, Object>	image	= new HashMap<String, Object>();
		Map<String, Object>	thumbnail	= new HashMap<String, Object>();
		Set<Integer>		recommenders	= new HashSet<Integer>();
	}

	private final String	apiKey;
	private final String	domain;
	private final WebServer	webServer;
	private String			communityName;
	private Set<String>		anonymousPermissions;
	private final TreeMap<Integer, Map<String, Object>>	affiliations	= new TreeMap<Integer, Map<String, Object>>();
	private final TreeMap<Integer, Map<String, Object>>	tags	= new TreeMap<Integer, Map<String, Object>>();
	private final TreeMap<Integer, User>				users	= new TreeMap<Integer, User>();
	private final TreeMap<Integer, Model>				models	= new TreeMap<Integer, Model>();
	/** Comments by id; each holds its model id under "nid". */
	private final TreeMap<Integer, Map<String, Object>>	comments	= new TreeMap<Integer, Map<String, Object>>();
	/** The user id of each session, 0 for an anonymous one. */
	private final Map<String, Integer>					sessions	= new HashMap<String, Integer>();

	/**
	 * Loads the data file; start() begins to listen.
	 *
	 * @param port the port on localhost, 0 for any free one
	 * @param apiKey the key that signs calls, or null for unsigned calls
	 * @param domain the domain that signed calls name
	 * @throws IOException if the data file cannot be read
	 */
	public CommunityServer(int port, String apiKey, String domain) throws IOException
	{
		this.apiKey = apiKey;
		this.domain = domain;
		Properties data = new Properties();
		try (InputStream in = new FileInputStream(DATA_FILE)) {
			data.load(in);
		}
		load(data);
		webServer = new WebServer(port, InetAddress.getByName("localhost"));
		webServer.getXmlRpcServer().setHandlerMapping(new XmlRpcHandlerMapping() {
			public XmlRpcHandler getHandler(final String method) {
				return new XmlRpcHandler() {
					public Object execute(XmlRpcRequest request) throws XmlRpcException {
						Object[] args = new Object[request.getParameterCount()];
						for (int i = 0; i < args.length; i++) {
							args[i] = request.getParameter(i);
						}
						return call(method, args);
					}
				};
			}
		});
	}

	/**
	 * Starts listening.
	 *
	 * @throws IOException if the port cannot be bound
	 */
	public void start() throws IOException
	{
		webServer.start();
	}

	/**
	 * @return the port listened on
	 */
	public int getPort()
	{
		return webServer.getPort();
	}

	/**
	 * Stops listening.
	 */
	public void stop()
	{
		webServer.shutdown();
	}

	private static String[] fields(String value)
	{
		return value.split("\\|", -1);
	}

	private static Object[] ids(String list)
	{
		ArrayList<Object> ids = new ArrayList<Object>();
		for (String id : list.split(",")) {
			if (!id.isEmpty()) {
				ids.add(Integer.valueOf(id.trim()));
			}
		}
		return ids.toArray();
	}

	private static Set<String> permissions(String list)
	{
		return new HashSet<String>(Arrays.asList(list.split(",")));
	}

	private void load(Properties data)
	{
		communityName = data.getProperty("name");
		anonymousPermissions = permissions(data.getProperty("anonymous", ""));
		for (String key : data.stringPropertyNames()) {
			String[] f = fields(data.getProperty(key));
			String name = key.substring(key.indexOf('.') + 1);
			if (key.startsWith("affiliation.") || key.startsWith("tag.")) {
				Map<String, Object> term = term(Integer.parseInt(name), f[0], f[1], ids(f[2]));
				(key.startsWith("tag.") ? tags : affiliations).put((Integer) term.get("id"), term);
			}
			else if (key.startsWith("user.")) {
				User user = new User();
				user.name = name;
				user.id = Integer.parseInt(f[0]);
				user.password = f[1];
				user.mail = f[2];
				user.homepage = f[3];
				user.affiliations = ids(f[4]);
				user.permissions = permissions(f[5]);
				users.put(user.id, user);
			}
			else if (key.startsWith("model.")) {
				Model model = new Model();
				model.id = Integer.parseInt(name);
				model.title = f[0];
				model.description = f[1];
				model.authors = ids(f[2]);
				model.terms = ids(f[3]);
				model.visibility = Integer.parseInt(f[4]);
				model.refs = new Object[0];
				model.timestamp = now();
				model.model.put("filename", f[5]);
				model.model.put("data", f[6]);
				model.model.put("description", "");
				model.model.put("timestamp", model.timestamp);
				models.put(model.id, model);
			}
		}
		// Comments last, once their authors are known.
		for (String key : data.stringPropertyNames()) {
			if (key.startsWith("comment.")) {
				String[] f = fields(data.getProperty(key));
				int cid = Integer.parseInt(key.substring(key.indexOf('.') + 1));
				User user = users.get(Integer.valueOf(f[2]));
				comments.put(cid, comment(cid, Integer.parseInt(f[0]), Integer.parseInt(f[1]),
						f[3], f[4], (user == null) ? 0 : user.id, (user == null) ? "" : user.name,
						(user == null) ? "" : user.mail, (user == null) ? "" : user.homepage));
			}
		}
	}

	private static Map<String, Object> term(int id, String name, String description, Object[] parents)
	{
		Map<String, Object> term = new HashMap<String, Object>();
		term.put("id", id);
		term.put("name", name);
		term.put("description", description);
		term.put("parents", parents);
		return term;
	}

	private static Map<String, Object> comment(int cid, int nid, int pid, String subject,
			String text, int uid, String name, String mail, String homepage)
	{
		Map<String, Object> comment = new HashMap<String, Object>();
		comment.put("cid", cid);
		comment.put("nid", nid);
		comment.put("pid", pid);
		comment.put("subject", subject);
		comment.put("comment", text);
		comment.put("uid", uid);
		comment.put("name", name);
		comment.put("mail", mail);
		comment.put("homepage", homepage);
		return comment;
	}

	private static int now()
	{
		return (int) (System.currentTimeMillis() / 1000);
	}

	private static XmlRpcException fault(String message)
	{
		return new XmlRpcException(message);
	}

	/**
	 * Checks the signature, then runs the method with the arguments that follow the session id.
	 */
	synchronized Object call(String method, Object[] args) throws XmlRpcException
	{
		if (args.length == 0) {
			throw fault("Missing arguments for " + method);
		}
		if (apiKey != null) {
			if (args.length < 5 || !domain.equals(args[1])
					|| !sign(args[2] + ";" + args[1] + ";" + args[3] + ";" + method).equals(args[0])) {
				throw fault("Invalid signature for " + method);
			}
			args = Arrays.copyOfRange(args, 4, args.length);
		}
		String sessionId = String.valueOf(args[0]);
		Object[] a = Arrays.copyOfRange(args, 1, args.length);
		switch (method) {
		case "communityModel.getTimestamp":
			return now();
		case "system.connect":
			return newSession(0, null);
		case "user.login":
			for (User user : users.values()) {
				if (user.name.equals(a[0]) && user.password.equals(a[1])) {
					return newSession(user.id, person(user));
				}
			}
			throw fault("Wrong user name or password.");
		default:
			return sessionCall(method, sessionId, a);
		}
	}

	private Map<String, Object> newSession(int uid, Map<String, Object> person)
	{
		String id = UUID.randomUUID().toString();
		sessions.put(id, uid);
		Map<String, Object> result = new HashMap<String, Object>();
		result.put("sessid", id);
		if (person != null) {
			result.put("user", person);
		}
		return result;
	}

	private String sign(String text)
	{
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(apiKey.getBytes(), "HmacSHA256"));
			StringBuilder hex = new StringBuilder();
			for (byte b : mac.doFinal(text.getBytes())) {
				hex.append(String.format("%02x", b));
			}
			return hex.toString();
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private Object sessionCall(String method, String sessionId, Object[] a) throws XmlRpcException
	{
		Integer uid = sessions.get(sessionId);
		if (uid == null) {
			throw fault("No open session: " + sessionId);
		}
		User user = users.get(uid);
		Set<String> permissions = (user == null) ? anonymousPermissions : user.permissions;
		switch (method) {
		case "user.logout":
			sessions.remove(sessionId);
			return true;
		case "communityModel.getPermissions":
			Map<String, Object> result = new HashMap<String, Object>();
			for (String permission : PERMISSIONS) {
				result.put(permission, permissions.contains(permission));
			}
			return result;
		case "communityModel.getCommunityName":
			return communityName;
		case "communityModel.getCategories":
			return tags.values().toArray();
		case "communityModel.getAffiliations":
			return affiliations.values().toArray();
		case "communityModel.getUserAffiliations":
			return userAffiliations(users.get(a[0]));
		case "communityModel.getUsersByAffiliation":
			List<Object> persons = new ArrayList<Object>();
			for (User u : users.values()) {
				if (a[0].equals(0) || Arrays.asList(u.affiliations).contains(a[0])) {
					persons.add(person(u));
				}
			}
			return persons.toArray();
		case "communityModel.put":
			return put(user, permissions, a);
		case "communityModel.get":
			Model model = model(a[0]);
			Map<String, Object> record = record(model, uid);
			if ((Boolean) a[1]) {
				record.put("model", model.model);
			}
			if ((Boolean) a[2]) {
				record.put("thumbnail", model.thumbnail);
			}
			if ((Boolean) a[3]) {
				record.put("image", model.image);
			}
			return record;
		case "communityModel.search":
			return search((Object[]) a[0], (Object[]) a[1], uid);
		case "communityModel.delete":
			checkEdit(user, model(a[0]));
			models.remove(a[0]);
			comments.values().removeIf(c -> c.get("nid").equals(a[0]));
			return true;
		case "communityModel.getComments":
			return thread((Integer) a[0], 0);
		case "communityModel.putComment":
			if (!permissions.contains("canCommentOnModels")) {
				throw fault("You may not comment.");
			}
			model(a[0]);
			int cid = comments.isEmpty() ? 1 : comments.lastKey() + 1;
			comments.put(cid, comment(cid, (Integer) a[0], (Integer) a[4], (String) a[1],
					(String) a[2], uid, (String) a[5], (String) a[6], (String) a[7]));
			return cid;
		case "communityModel.recommend":
		case "communityModel.unrecommend":
			Model recommended = model(a[0]);
			if (user == null) {
				throw fault("Log in to recommend a model.");
			}
			if (method.endsWith(".recommend")) {
				recommended.recommenders.add(uid);
			}
			else {
				recommended.recommenders.remove(uid);
			}
			return recommended.recommenders.size();
		default:
			throw fault("No such method: " + method);
		}
	}

	private Object[] userAffiliations(User user) throws XmlRpcException
	{
		if (user == null) {
			throw fault("No such user.");
		}
		List<Object> result = new ArrayList<Object>();
		for (Object id : user.affiliations) {
			Map<String, Object> term = affiliations.get(id);
			Map<String, Object> entry = new HashMap<String, Object>();
			entry.put("tid", String.valueOf(id));
			entry.put("name", term.get("name"));
			entry.put("description", term.get("description"));
			result.add(entry);
		}
		return result.toArray();
	}

	private static Map<String, Object> person(User user)
	{
		Map<String, Object> person = new HashMap<String, Object>();
		person.put("uid", user.id);
		person.put("name", user.name);
		person.put("mail", user.mail);
		person.put("homepage", user.homepage);
		person.put("community_model_affiliations", user.affiliations);
		return person;
	}

	private Model model(Object id) throws XmlRpcException
	{
		Model model = models.get(id);
		if (model == null) {
			throw fault("No such model: " + id);
		}
		return model;
	}

	private void checkEdit(User user, Model model) throws XmlRpcException
	{
		if (user == null || !(user.permissions.contains("canEditAllModels")
				|| (user.permissions.contains("canEditOwnModels")
						&& Arrays.asList(model.authors).contains(user.id)))) {
			throw fault("You may not change model " + model.id + ".");
		}
	}

	private Object put(User user, Set<String> permissions, Object[] a) throws XmlRpcException
	{
		Model model;
		if (a[0].equals(0)) {
			if (!permissions.contains("canCreateModels")) {
				throw fault("You may not create models.");
			}
			model = new Model();
			model.id = models.isEmpty() ? 1 : models.lastKey() + 1;
		}
		else {
			model = model(a[0]);
			checkEdit(user, model);
		}
		model.title = (String) a[1];
		model.description = (String) a[2];
		LinkedHashSet<Object> terms = new LinkedHashSet<Object>();
		for (Object term : (Object[]) a[3]) {
			if (term instanceof String && !term.equals("")) {
				int id = Math.max(tags.lastKey(), affiliations.lastKey()) + 1;
				tags.put(id, term(id, (String) term, "", new Object[0]));
				terms.add(id);
			}
			else if (term instanceof Integer) {
				terms.add(term);
			}
		}
		model.terms = terms.toArray();
		model.visibility = (Integer) a[4];
		model.authors = (Object[]) a[5];
		model.refs = Arrays.asList((Object[]) a[6]).equals(Arrays.asList(0)) ? new Object[0]
				: (Object[]) a[6];
		model.timestamp = now();
		store(model.model, a[7], model.timestamp);
		store(model.image, a[8], model.timestamp);
		store(model.thumbnail, a[9], model.timestamp);
		models.put(model.id, model);
		return model.id;
	}

	@SuppressWarnings("unchecked")
	private static void store(Map<String, Object> asset, Object sent, int timestamp)
	{
		Map<String, Object> map = (Map<String, Object>) sent;
		if (!map.isEmpty()) {
			asset.clear();
			asset.put("description", "");
			asset.putAll(map);
			asset.put("timestamp", timestamp);
		}
	}

	private Map<String, Object> record(Model model, int uid)
	{
		Map<String, Object> record = new HashMap<String, Object>();
		record.put("id", model.id);
		record.put("title", model.title);
		record.put("description", model.description);
		record.put("markup", model.description);
		record.put("timestamp", model.timestamp);
		List<Object> terms = new ArrayList<Object>();
		for (Object id : model.terms) {
			if (tags.containsKey(id)) {
				terms.add(tags.get(id));
			}
		}
		record.put("categories", terms.toArray());
		List<Object> authors = new ArrayList<Object>();
		for (Object id : model.authors) {
			if (users.containsKey(id)) {
				authors.add(person(users.get(id)));
			}
		}
		record.put("authors", authors.toArray());
		record.put("author", authors.isEmpty() ? "" : ((Map<?, ?>) authors.get(0)).get("name"));
		record.put("refs", model.refs);
		record.put("visibility", model.visibility);
		record.put("recommendations", model.recommenders.size());
		record.put("user_recommends", model.recommenders.contains(uid));
		record.put("numComments", thread(model.id, -1).length);
		return record;
	}

	private Object[] search(Object[] termIds, Object[] keywords, int uid)
	{
		List<Object> result = new ArrayList<Object>();
		for (Model model : models.values()) {
			boolean matches = Arrays.asList(model.terms).containsAll(Arrays.asList(termIds));
			String text = (model.title + "\n" + model.description).toLowerCase();
			for (Object keyword : keywords) {
				matches &= text.contains(keyword.toString().toLowerCase());
			}
			if (matches) {
				result.add(record(model, uid));
			}
		}
		return result.toArray();
	}

	/**
	 * The comments on a model that reply to parent, each with its replies nested in children;
	 * with parent -1, every comment on the model, unnested.
	 */
	private Object[] thread(int nid, int parent)
	{
		List<Object> result = new ArrayList<Object>();
		for (Map<String, Object> comment : comments.values()) {
			if (comment.get("nid").equals(nid) && (parent < 0 || comment.get("pid").equals(parent))) {
				Map<String, Object> copy = new HashMap<String, Object>(comment);
				if (parent >= 0) {
					copy.put("children", thread(nid, (Integer) comment.get("cid")));
				}
				result.add(copy);
			}
		}
		return result.toArray();
	}

	/**
	 * Starts the stand-in at http://localhost:PORT/xmlrpc.
	 *
	 * @param args the port (8080 when none is given), then optionally the API key and the domain
	 * @throws IOException if the data file cannot be read or the port cannot be bound
	 */
	public static void main(String[] args) throws IOException
	{
		int port = (args.length > 0) ? Integer.parseInt(args[0]) : 8080;
		CommunityServer server = new CommunityServer(port, (args.length > 2) ? args[1] : null,
				(args.length > 2) ? args[2] : null);
		server.start();
		System.out.println("Community server stand-in at http://localhost:" + server.getPort()
				+ "/xmlrpc");
	}
}
