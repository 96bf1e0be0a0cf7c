package obvania.community;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.imageio.ImageIO;

import org.apache.ws.commons.util.Base64;
import org.apache.ws.commons.util.Base64.DecodingException;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * The Session class represents a single XML-RPC session with the
 * community server.  It handles login/logout and any message
 * formatting necessary for key/signature pairs.
 */
public class Session {
  /** XML-RPC system method name for fetching the server time stamp. */
  private static final String GET_TIMESTAMP_METHOD =
      "communityModel.getTimestamp";
  /** XML-RPC system method name for connecting as an anonymous user. */
  private static final String CONNECT_METHOD =
      "system.connect";
  /** XML-RPC method name for logging in. */
  private static final String LOGIN_METHOD =
      "user.login";
  /** XML-RPC method name for logging out. */
  private static final String LOGOUT_METHOD =
      "user.logout";
  /** XML-RPC method name for fetching the community name. */
  private static final String COMMUNITY_NAME_METHOD =
      "communityModel.getCommunityName";
  /** XML-RPC method name for fetching the connected users permissions. */
  private static final String PERMISSIONS_METHOD =
      "communityModel.getPermissions";
  /** XML-RPC method name for fetching the vocabulary. */
  private static final String GET_CATEGORIES_METHOD =
      "communityModel.getCategories";
  /** XML-RPC method name for fetching all user affiliations. */
  private static final String GET_AFFILIATIONS_METHOD =
      "communityModel.getAffiliations";
  /** XML-RPC method name for fetching a user's user affiliations. */
  private static final String GET_USER_AFFILIATIONS_METHOD =
      "communityModel.getUserAffiliations";
  /** XML-RPC method name for fetching a model. */
  private static final String GET_MODEL_METHOD =
      "communityModel.get";
  /** XML-RPC method name for searching for models. */
  private static final String SEARCH_METHOD =
      "communityModel.search";
  /** XML-RPC method name for adding a model. */
  private static final String PUT_METHOD =
      "communityModel.put";
  /** XML-RPC method name for deleting a model. */
  private static final String DELETE_METHOD =
      "communityModel.delete";
  /** XML-RPC method name for fetching the comments attached to a model. */
  private static final String GET_COMMENTS_METHOD =
      "communityModel.getComments";
  /** XML-RPC method name for add a comment to a model. */
  private static final String PUT_COMMENT_METHOD =
      "communityModel.putComment";
  /** XML-RPC method name for recommending a model. */
  private static final String RECOMMEND_METHOD =
      "communityModel.recommend";
  /** XML-RPC method name for un-recommending a model. */
  private static final String UNRECOMMEND_METHOD =
      "communityModel.unrecommend";
  /** XML-RPC method name for fetching the list of users based on an affiliation. */
  private static final String GET_USERS_METHOD =
      "communityModel.getUsersByAffiliation";

  /**
   * The algorithm used to hash the key in the request.
   */
  private static final String HMAC_ALGORITHM = "HmacSHA256";
  /**
   * The length of the nonce used in the request.
   */
  private static final int NONCE_LENGTH = 9;
  /**
   * The delimiter used to separate sections in the string to be hashed.
   */
  private static final String HASH_DELIMITER = ";";
  /**
   * The character used for padding the end of the base64 strings.
   * It is stripped off the nonce.
   */
  private static final String BASE64_PADDING_CHARACTER = "=";
  /**
   * The digits used for hexadecimal encoding.
   */
  private static final char[] DIGITS =
      {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'a', 'b', 'c', 'd',
          'e', 'f'};
  /** Name of the session ID parameter in message replies.  */
  private static final String SESSION_ID_KEY = "sessid";
  /** Name of the user parameter in message replies. */
  private static final String SESSION_USER_KEY = "user";
  /** Value used to signify that the session ID should be ignored. */
  private static final String IGNORE_SESSION_ID = "(none)";

  /** Parameter name for setting/getting the read permissions. */
  private static final String READ_PERMISSION_KEY = "canReadModels";
  /** Parameter name for setting/getting the create permissions. */
  private static final String CREATE_PERMISSION_KEY = "canCreateModels";
  /** Parameter name for setting/getting the edit own permissions. */
  private static final String EDIT_OWN_PERMISSION_KEY = "canEditOwnModels";
  /** Parameter name for setting/getting the edit all permissions. */
  private static final String EDIT_ALL_PERMISSION_KEY = "canEditAllModels";
  /** Parameter name for setting/getting the add categories permissions. */
  private static final String ADD_CATEGORIES_PERMISSION_KEY =
      "canAddCategories";
  /** Parameter name for setting/getting the comment permissions. */
  private static final String COMMENT_PERMISSION_KEY = "canCommentOnModels";

  /** Name of the ID field in an XML-RPC response. */
  private static final String ID_KEY = "id";
  /** Name of the Term ID field in an XML-RPC response. */
  private static final String TERM_ID_KEY = "tid";
  /** Name of the Title field in an XML-RPC response. */
  private static final String TITLE_KEY = "title";
  /** Name of the Author field in an XML-RPC response. */
  private static final String AUTHOR_KEY = "author";
  /** Name of the Name field in an XML-RPC response. */
  private static final String NAME_KEY = "name";
  /** Name of the Description field in an XML-RPC response. */
  private static final String DESCRIPTION_KEY = "description";
  /** Name of the Markup field in an XML-RPC response. */
  private static final String MARKUP_KEY = "markup";
  /** Name of the Parents field in an XML-RPC response. */
  private static final String PARENTS_KEY = "parents";
  /** Name of the Model field in an XML-RPC response. */
  private static final String MODEL_KEY = "model";
  /** Name of the Image field in an XML-RPC response. */
  private static final String IMAGE_KEY = "image";
  /** Name of the Thumbnail field in an XML-RPC response. */
  private static final String THUMBNAIL_KEY = "thumbnail";
  /** Name of the Terms (aka Categories) field in an XML-RPC response. */
  private static final String TERMS_KEY = "categories";
  /** Name of the File Name field in an XML-RPC response. */
  private static final String FILENAME_KEY = "filename";
  /** Name of the Data field in an XML-RPC response. */
  private static final String DATA_KEY = "data";
  /** Name of the Timestamp field in an XML-RPC response. */
  private static final String TIMESTAMP_KEY = "timestamp";
  /** Name of the Recommendations field in an XML-RPC response. */
  private static final String RECOMMENDATIONS_KEY = "recommendations";
  /** Name of the User Recommends field in an XML-RPC response. */
  private static final String USER_RECOMMENDS_KEY = "user_recommends";
  /** Name of the Number of Comments field in an XML-RPC response. */
  private static final String NUM_COMMENTS_KEY = "numComments";
  /** Name of the Visibility field in an XML-RPC response. */
  private static final String VISIBILITY_KEY = "visibility";
  /** Name of the Authors field in an XML-RPC response. */
  private static final String AUTHORS_KEY = "authors";
  /** Name of the References field in an XML-RPC response. */
  private static final String REFERENCES_KEY = "refs";
  /** Name of the Node ID field in an XML-RPC response. */
  private static final String NODE_ID_KEY = "nid";
  /** Name of the Comment ID field in an XML-RPC response. */
  private static final String COMMENT_ID_KEY = "cid";
  /** Name of the Parent ID field in an XML-RPC response. */
  private static final String PARENT_ID_KEY = "pid";
  /** Name of the Subject field in an XML-RPC response. */
  private static final String SUBJECT_KEY = "subject";
  /** Name of the Comment field in an XML-RPC response. */
  private static final String COMMENT_KEY = "comment";
  /** Name of the Mail field in an XML-RPC response. */
  private static final String MAIL_KEY = "mail";
  /** Name of the Homepage field in an XML-RPC response. */
  private static final String HOMEPAGE_KEY = "homepage";
  /** Name of the User ID field in an XML-RPC response. */
  private static final String USER_ID_KEY = "uid";
  /** Name of the Signature field in an XML-RPC response. */
  private static final String SIGNATURE_KEY = "signature";
  /** Name of the Children field in an XML-RPC response. */
  private static final String CHILDREN_KEY = "children";
  /** Name of the Community Model Affiliations field in an XML-RPC response. */
  private static final String AFFILIATIONS_KEY = "community_model_affiliations";

  /** The extension delimiter. */
  private static final char EXTENSION_DELIMITER = '.';


  /** The state of the session. */
  public enum State {
    OPEN, CLOSED;
  }

  /** The API key used in the request. */
  private String apiKey;
  /** The domain name of the community site. */
  private String domain;
  /** The session ID. */
  private String id;
  /** The user name used to create the session. */
  private String user;
  /** The password used to create the session. */
  private String password;
  /** The state of the session, either open or closed. */
  private State state;

  /** The community endpoint URL. */
  private URL endpointUrl;
  /** The XML-RPC client used to access the community service. */
  private XmlRpcClient client;

  /** The Timestamp from the server. */
  private int serverTimestamp;
  /** The Timestamp from this computer. */
  private int clientTimestamp;

  /** The identity (user) of the session. */
  private Person identity;
  /** The affiliations defined in the session. */
  private Vocabulary affiliations;

  /** The community name. */
  private String communityName;

  /** The CreateModelsPermission state. */
  private boolean createModelsPermission;
  /** The ReadModelsPermission state. */
  private boolean readModelsPermission;
  /** The EditAllModelsPermission state. */
  private boolean editAllModelsPermission;
  /** The EditOwnModelsPermission state. */
  private boolean editOwnModelsPermission;
  /** The AddCategoriesPermission state. */
  private boolean addCategoriesPermission;
  /** The CommentOnModelsPermission state. */
  private boolean commentOnModelsPermission;

  /**
   * Creates a new Session without an API key or domain.
   *
   * @param endpoint the address of the community model server
   * @throws MalformedURLException if there is a problem with the string in endpoint
   * @throws XmlRpcException if there is a problem connecting to the server
   */
  public Session(final String endpoint)
      throws MalformedURLException, XmlRpcException {
    // With no API key or domain, requests carry no signature fields.
    this(endpoint, null, null);
  }

  /**
   * Creates a new Session specifying the API key and the domain.
   *
   * @param endpoint the address of the community model server
   * @param apiKey the key used to identify the caller to the server.
   * @param domain the domain of the community site
   * @throws MalformedURLException if there is a problem with the string in endpoint
   * @throws XmlRpcException if there is a problem connecting to the server
   */
  public Session(final String endpoint, final String apiKey,
      final String domain)
      throws MalformedURLException, XmlRpcException {
    this.apiKey = apiKey;
    this.domain = domain;

    // Parsing the endpoint first means a malformed address fails before any network call.
    this.endpointUrl = new URL(endpoint);

    this.id = null;

    this.user = null;
    this.password = null;

    XmlRpcClientConfigImpl config =
        new XmlRpcClientConfigImpl();

    this.client = new XmlRpcClient();

    config.setServerURL(this.endpointUrl);
    this.client.setConfig(config);

    // The server time is fetched before any session exists. "(none)" is passed as an ordinary
    // argument in place of a session ID. Both stored timestamps are still 0 at this point, so this
    // request is signed with the raw client time.
    Object[] params = getParameterList(GET_TIMESTAMP_METHOD, false,
        IGNORE_SESSION_ID);

    this.serverTimestamp = (Integer) this.client
        .execute(GET_TIMESTAMP_METHOD, params);
    // The client time is read after the reply arrives, so the request's round-trip time is folded
    // into the clock offset.
    this.clientTimestamp = (int) (new Date().getTime() / 1000);

    // No permissions are held until open() loads them from the server.
    this.createModelsPermission = false;
    this.editAllModelsPermission = false;
    this.editOwnModelsPermission = false;
    this.readModelsPermission = false;
    this.addCategoriesPermission = false;
    this.commentOnModelsPermission = false;

    // The session stays CLOSED until open() succeeds in obtaining a session ID.
    this.state = Session.State.CLOSED;
  }

  /**
   * Sets the user and password, then opens the session.
   *
   * @param user the user name to open the session as
   * @param password the password used to open the session
   * @throws XmlRpcException if there is a problem opening the session
   */
  public void open(final String user, final String password)
      throws XmlRpcException {
    setUser(user);
    setPassword(password);

    open();
  }

  /**
   * Open the session, optionally logging in as a user, and load the
   * affliation names and permissions.
   *
   * @throws XmlRpcException if there is a problem opening the session
   */
  public void open() throws XmlRpcException {
    Object[] params;
    Map<String, Object> result;
    Map<String, Object> userInfo = null;

    // A null or empty user name opens an anonymous session. In that case no identity is set, and
    // the user's affiliations are not mapped.
    if ((getUser() == null)
        || (getUser().length() == 0)) {
      params = getParameterList(CONNECT_METHOD, false, IGNORE_SESSION_ID);

      result = (Map<String, Object>) this.client.execute(CONNECT_METHOD, params);

      // The session ID must be stored before the calls below, because they all include it in their
      // parameters.
      setId((String) result.get(SESSION_ID_KEY));
      setIdentity(null);
    } else {
      params = getParameterList(LOGIN_METHOD, false, IGNORE_SESSION_ID, getUser(),
          getPassword());

      result = (Map<String, Object>) this.client.execute(LOGIN_METHOD, params);

      setId((String) result.get(SESSION_ID_KEY));

      userInfo = (Map<String, Object>) result.get(SESSION_USER_KEY);
      Person person = getPerson(userInfo);

      setIdentity(person);
    }

    // The state becomes OPEN before permissions, name and affiliations are loaded. A failure in
    // any of those leaves the session marked open.
    setState(Session.State.OPEN);

    loadPermissions();
    loadCommunityName();
    // Affiliations are refreshed here so that the cached vocabulary exists before the identity's
    // affiliations are mapped below. getUsers and getModel(Map) rely on the same cache.
    getAffiliations(true);

    if (userInfo != null) {
      getIdentity().setAffiliations(mapAffiliations(userInfo, getAffiliations()));
    }
  }

  /**
   * Closes the current session, logging out, resetting the permissions and
   * clearing the identity.
   */
  public void close() {
    // Server errors during logout are ignored, so the local state below is always reset even when
    // the server cannot be reached.
    try {
      Object[] params = getParameterList(LOGOUT_METHOD, true);

      getClient().execute(LOGOUT_METHOD, params);
    }
    catch (Exception e) {
      // We'll ignore all exceptions.
    }
    finally {
      // In finally, so permissions are cleared, the state is CLOSED and the identity is dropped
      // whatever the logout call did. The session ID is not cleared.
      resetPermissions();

      setState(Session.State.CLOSED);
      setIdentity(null);
    }
  }

  /**
   * Fetch the vocabulary for the site.
   *
   * @return the vocabulary for the site
   * @throws XmlRpcException if there is a problem accessing the server
   */
  public Vocabulary getVocabulary() throws XmlRpcException {
    return getVocabulary(GET_CATEGORIES_METHOD);
  }

  /**
   * Returns the cached affiliations defined by the community server.
   *
   * @return the affiliations defined by the community server
   * @throws XmlRpcException if there is a problem accessing the server
   */
  public Vocabulary getAffiliations() throws XmlRpcException {
    return getAffiliations(false);
  }

  /**
   * Fetches affiliations defined by the community server, or returns the cached version,
   * depending on refresh.
   *
   * @param refresh if <code>true</code> the server will be queried for the
   *    affiliations else the cached list will be returned
   * @return the affiliations defined by the community server
   * @throws XmlRpcException if there is a problem accessing the server
   */
  public Vocabulary getAffiliations(boolean refresh) throws XmlRpcException {
    // Without refresh this returns whatever was cached last. That is null until open() has loaded
    // the affiliations.
    if (refresh) {
      this.affiliations = getVocabulary(GET_AFFILIATIONS_METHOD);
    }

    return this.affiliations;
  }

  /**
   * Returns all the models shared to the server the current user has permissions to
   * access and the values for each model do not include the assets.
   *
   * @return the models shared to the server
   * @throws XmlRpcException if there is a problem accessing the server
   * @throws DecodingException if there is a problem decoding the model, image or thumbnail
   * @throws IOException if there is a problem decoding the model, image or thumbnail
   */
  public CommunityModel[] listModels()
      throws XmlRpcException, DecodingException, IOException {
    return searchModels((String[]) null);
  }

  /**
   * Performs a keyword based search on all models and returns the resulting list of
   * models, but the models do not include the assets.
   *
   * @param key the key used to perform the search
   * @return the models matching the search
   * @throws XmlRpcException if there is a problem accessing the server
   * @throws DecodingException if there is a problem decoding the model, image or thumbnail
   * @throws IOException if there is a problem decoding the model, image or thumbnail
   */
  public CommunityModel[] searchModels(final String key)
      throws XmlRpcException, DecodingException, IOException {
    return searchModels(new String[] {key});
  }

  /**
   * Returns all the models that have the term identified by id and the values for each
   * model do not include the assets.
   *
   * @param id the ID of the term to use for the search
   * @return the models matching the search
   * @throws XmlRpcException if there is a problem accessing the server
   * @throws DecodingException if there is a problem decoding the model, image or thumbnail
   * @throws IOException if there is a problem decoding the model, image or thumbnail
   */
  public CommunityModel[] searchModels(final Integer id)
      throws XmlRpcException, DecodingException, IOException {
    return searchModels(new Integer[] {id});
  }

  /**
   * Returns all the models that have the term identified by term and the values for each
   * model do not include the assets.
   *
   * @param term the term to use for the search
   * @return the models matching the search
   * @throws XmlRpcException if there is a problem accessing the server
   * @throws DecodingException if there is a problem decoding the model, image or thumbnail
   * @throws IOException if there is a problem decoding the model, image or thumbnail
   */
  public CommunityModel[] searchModels(final Vocabulary.Term term)
      throws XmlRpcException, DecodingException, IOException {
    return searchModels(new Vocabulary.Term[] {term});
  }

  /**
   * Returns all the models the have the terms identified by the list of the term IDs and
   * the values for each model do not include the assets.
   *
   * @param terms the terms to use for the search
   * @return the models matching the search
   * @throws XmlRpcException if there is a problem accessing the server
   * @throws DecodingException if there is a problem decoding the model, image or thumbnail
   * @throws IOException if there is a problem decoding the model, image or thumbnail
   */
  public CommunityModel[] searchModels(final Vocabulary.Term[] terms)
      throws XmlRpcException, DecodingException, IOException {
    return searchModels(terms, (String[]) null);
  }

  /**
   * Returns all the models that have the terms identified by the list of term IDs and
   * the values for each model do not include the assets.
   *
   * @param ids the term IDs to use for the search
   * @return the models matching the search
   * @throws XmlRpcException if there is a problem accessing the server
   * @throws DecodingException if there is a problem decoding the model, image or thumbnail
   * @throws IOException if there is a problem decoding the model, image or thumbnail
   */
  public CommunityModel[] searchModels(final Integer[] ids)
      throws XmlRpcException, DecodingException, IOException {
    return searchModels(ids, (String[]) null);
  }

  /**
   * Performs a keyword based search only on the models that have the tags listed, and
   * the values for each model do not include the assets.
   *
   * @param tags the tags to use for the search
   * @return the models matching the search
   * @throws XmlRpcException if there is a problem accessing the server
   * @throws DecodingException if there is a problem decoding the model, image or thumbnail
   * @throws IOException if there is a problem decoding the model, image or thumbnail
   */
  public CommunityModel[] searchModels(final String[] tags)
      throws XmlRpcException, DecodingException, IOException {
    return searchModels((Integer[]) null, tags);
  }

  /**
   * Performs a keyword based search only on the models that have the terms listed in the
   * selected vocabulary with the terms identified by the list of the term IDs and
   * and the values for each model do not include the assets.
   *
   * @param terms the terms to use for the search
   * @param keywords the keywords to search for
   * @return the models matching the search
   * @throws XmlRpcException if there is a problem accessing the server
   * @throws DecodingException if there is a problem decoding the model, image or thumbnail
   * @throws IOException if there is a problem decoding the model, image or thumbnail
   */
  public CommunityModel[] searchModels(final Vocabulary.Term[] terms,
      final String[] keywords)
      throws XmlRpcException, DecodingException, IOException {
    Integer[] ids = null;

    if (terms != null) {
      ids = new Integer[terms.length];
      for (int i = 0; i < terms.length; i++) {
        ids[i] = terms[i].getId();
      }
    }

    return searchModels(ids, keywords);
  }

  /**
   * Performs a keyword based search only on the models with the terms identified by the
   * list of the term IDs and that match the keywords listed, and the values for each
   * model do not include the assets.
   *
   * @param termIds the term IDs to use for the search
   * @param keywords the keywords to search for
   * @return the models matching the search
   * @throws XmlRpcException if there is a problem accessing the server
   * @throws DecodingException if there is a problem decoding the model, image or thumbnail
   * @throws IOException if there is a problem decoding the model, image or thumbnail
   */
  public CommunityModel[] searchModels(final Integer[] termIds,
      final String[] keywords)
      throws XmlRpcException, DecodingException, IOException {
    CommunityModel[] result = null;
    Object[] rawResult;
    // Null filters become empty arrays, so the server always receives two arrays. Two empty arrays
    // are what listModels relies on to return every model.
    Object[] params = getParameterList(SEARCH_METHOD, true,
        (termIds == null ? new Integer[0] : termIds),
        (keywords == null ? new String[0] : keywords));

    rawResult = (Object[]) getClient().execute(SEARCH_METHOD, params);

    if (rawResult != null) {
      result = new CommunityModel[rawResult.length];
    }
    for (int i = 0; i < rawResult.length; i++) {
      // Each search hit is decoded with getModel(Map). The assets are not requested, so they stay
      // null.
      result[i] = getModel((Map<String, Object>) rawResult[i]);
    }

    return result;
  }

  /**
   * Returns the model identified by id with the model and thumbnail loaded.
   *
   * @param id the id of the model to fetch
   * @return the model identified by id with the model and thumbnail loaded
   * @throws XmlRpcException if there is a problem accessing the server
   * @throws DecodingException if there is a problem decoding the model, image or thumbnail
   * @throws IOException if there is a problem decoding the model, image or thumbnail
   */
  public CommunityModel getModel(final int id)
      throws XmlRpcException, DecodingException, IOException {
    // By default the model and thumbnail are loaded, but not the full image.
    return getModel(id, EnumSet.of(AssetType.MODEL, AssetType.THUMBNAIL));
  }

  /**
   * Returns the model identified by id with the indicated assets loaded.
   *
   * @param id the id of the model to fetch
   * @param assets the assets that should be loaded
   * @return the model identified by id with the indicated assets loaded
   * @throws XmlRpcException if there is a problem accessing the server
   * @throws DecodingException if there is a problem decoding the model, image or thumbnail
   * @throws IOException if there is a problem decoding the model, image or thumbnail
   */
  public CommunityModel getModel(final int id, final EnumSet<AssetType> assets)
      throws XmlRpcException, DecodingException, IOException {
    Map<String, Object> rawResult;
    boolean loadModel = assets.contains(AssetType.MODEL);
    boolean loadImage = assets.contains(AssetType.IMAGE);
    boolean loadThumbnail = assets.contains(AssetType.THUMBNAIL);

    // The server expects the flags in the order model, thumbnail, image. This differs from the
    // order in which they are computed above.
    Object[] params = getParameterList(GET_MODEL_METHOD, true, id,
        loadModel, loadThumbnail, loadImage);

    rawResult = (Map<String, Object>) getClient().execute(GET_MODEL_METHOD, params);

    return getModel(rawResult);
  }

  /**
   * Loads the specified assets for the passed community model. The assets are fetched
   * from the community model server and replace those of the passed model. Nothing is
   * fetched if no assets are requested.
   *
   * @param model the model to load the assets into
   * @param assets the assets that should be loaded
   * @throws XmlRpcException if there is a problem accessing the server
   * @throws DecodingException if there is a problem decoding the model, image or thumbnail
   * @throws IOException if there is a problem decoding the model, image or thumbnail
   */
  public void loadAssets(final CommunityModel model, final EnumSet<AssetType> assets)
      throws XmlRpcException, DecodingException, IOException {
    final boolean loadModel = assets.contains(AssetType.MODEL);
    final boolean loadImage = assets.contains(AssetType.IMAGE);
    final boolean loadThumbnail = assets.contains(AssetType.THUMBNAIL);

    // An empty asset set makes no server call.
    if (!assets.isEmpty()) {
      // A fresh copy is fetched with only the requested assets. Only those assets are copied onto
      // the passed model, and its other fields are left as they are.
      CommunityModel temp = getModel(model.getId(), assets);

      if (loadModel) { model.setModel(temp.getModel()); }
      if (loadImage) { model.setImage(temp.getImage()); }
      if (loadThumbnail) { model.setThumbnail(temp.getThumbnail()); }
    }
  }

  /**
   * Adds the specified model and returns the unique identifier used to reference
   * it from the community model server. The current user will be added to the author
   * list. New categories should be placed in the model's vocabulary as normal Term
   * objects and their name will be used in the request.
   *
   * @param commModel the model to add
   * @return the newly created ID of the model
   * @throws XmlRpcException if there is a problem accessing the server
   * @throws IOException if there is a problem encoding the image or thumbnail
   */
  public int putModel(final CommunityModel commModel)
      throws XmlRpcException, IOException {
    // Sends a complete model record. This needs a logged-in identity, because the current user's
    // ID is always placed first in the author list.
    ArrayList<Object> terms = new ArrayList<Object>();
    Map<String, Object> xmlRpcModel = new HashMap<String, Object>();
    Map<String, Object> xmlRpcImage = new HashMap<String, Object>();
    Map<String, Object> xmlRpcThumbnail = new HashMap<String, Object>();
    AnnotatedModel model = commModel.getModel();
    AnnotatedImage image = commModel.getImage();
    AnnotatedImage thumbnail = commModel.getThumbnail();
    ArrayList<Integer> authors = new ArrayList<Integer>();
    Integer[] references = commModel.getReferences()
        .toArray(new Integer[0]);

    // An empty reference list is sent as the single value 0 rather than an empty array.
    if (references.length == 0) {
      references = new Integer[] {0};
    }

    // Terms that already have a server ID (greater than 0) are sent by ID. New terms are sent by
    // name, so the array can mix Integers and Strings.
    for (Vocabulary.Term term : commModel.getTerms()) {
      int termId = term.getId();
      terms.add((termId > 0 ? termId : term.getName()));
    }
    // An empty term list is sent as one empty string rather than an empty array.
    if (terms.size() == 0) {
      terms.add("");
    }

    // The current user is always the first author. Any other author with the same ID is skipped
    // below, so the user is not listed twice.
    authors.add(getIdentity().getId());
    for (Person author : commModel.getAuthors()) {
      if (author.getId() != getIdentity().getId()) {
        authors.add(author.getId());
      }
    }

    // A model, image or thumbnail with a missing filename or data is sent as an empty map.
    if (model != null) {
      String filename = model.getFilename();
      String data = model.getData();

      if ((filename != null) && (data != null)) {
        xmlRpcModel.put(FILENAME_KEY, filename);
        xmlRpcModel.put(DATA_KEY, data);

        String description = model.getDescription();

        if (description != null) {
          xmlRpcModel.put(DESCRIPTION_KEY, description);
        }
      }
    }

    if (image != null) {
      String filename = image.getFilename();
      BufferedImage buffImage = image.getData();

      if ((filename != null) && (buffImage != null)) {
        // The format name comes from the text after the last '.', for example "thumb.png" gives
        // "PNG". A name with no '.' uses the whole filename as the format name. ImageIO.write
        // returns false and writes nothing when no writer matches, which leaves the data string
        // empty.
        String extension = filename.substring(filename
                .lastIndexOf(EXTENSION_DELIMITER) + 1,
            filename.length());
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        ImageIO.write(image.getData(), extension.toUpperCase(), output);

        byte[] buffer = output.toByteArray();

        output.close();

        xmlRpcImage.put(FILENAME_KEY, filename);
        xmlRpcImage.put(DATA_KEY, Base64.encode(buffer));

        String description = image.getDescription();

        if (description != null) {
          xmlRpcImage.put(DESCRIPTION_KEY, description);
        }
      }
    }

    if (thumbnail != null) {
      String filename = thumbnail.getFilename();
      BufferedImage buffImage = thumbnail.getData();

      if ((filename != null) && (buffImage != null)) {
        String extension = filename.substring(filename
                .lastIndexOf(EXTENSION_DELIMITER) + 1,
            filename.length());
        ByteArrayOutputStream output = new ByteArrayOutputStream();

        ImageIO.write(thumbnail.getData(), extension.toUpperCase(), output);

        byte[] buffer = output.toByteArray();

        output.close();

        xmlRpcThumbnail.put(FILENAME_KEY, filename);
        xmlRpcThumbnail.put(DATA_KEY, Base64.encode(buffer));

        String description = thumbnail.getDescription();

        if (description != null) {
          xmlRpcThumbnail.put(DESCRIPTION_KEY, description);
        }
      }
    }

    // The order of these arguments is the server's positional contract. A null description is sent
    // as "". A null visibility is sent as DRAFT. Visibility travels as the enum ordinal and is
    // decoded the same way in getModel(Map), so reordering CommunityModel.Visibility changes what
    // the server stores.
    Object[] params = getParameterList(PUT_METHOD, true,
        commModel.getId(),
        commModel.getTitle(),
        (commModel.getDescription() == null ? "" : commModel.getDescription()),
        terms.toArray(),
        (commModel.getVisibility() == null ? CommunityModel.Visibility.DRAFT.ordinal() :
            commModel.getVisibility().ordinal()),
        authors.toArray(new Integer[0]),
        references,
        xmlRpcModel,
        xmlRpcImage,
        xmlRpcThumbnail);

    // The server replies with the model ID as an Integer.
    return (Integer) getClient().execute(PUT_METHOD, params);
  }

  /**
   * Removes a model from the community model server. The current user must have
   * permissions to delete the model.
   *
   * @param id the id of the model to delete
   * @throws XmlRpcException if there is a problem accessing the server
   */
  public void deleteModel(final int id)
      throws XmlRpcException {
    Object[] params = getParameterList(DELETE_METHOD, true, id);

    getClient().execute(DELETE_METHOD, params);
  }

  /**
   * Returns the comments on the model identified by id.
   *
   * @param id the ID of the model to return the comments for
   * @return the comments for the model
   * @throws XmlRpcException if there is a problem accessing the server
   */
  public Comment[] getComments(final int id)
      throws XmlRpcException {
    Object[] params = getParameterList(GET_COMMENTS_METHOD, true, id);

    Object[] rawComments = (Object[]) getClient().execute(GET_COMMENTS_METHOD, params);

    return getComments(rawComments, null);
  }

  /**
   * Converts the raw comment list into comments attached to the passed parent.
   *
   * @param rawComments the raw comments from the response
   * @param parent the parent of the comments, or <code>null</code> for top level comments
   * @return the converted comments
   */
  protected Comment[] getComments(final Object[] rawComments, final Comment parent) {
    // Every comment's children entry must be an array, empty when there are no replies, because
    // its length is read here.
    Comment[] comments = new Comment[rawComments.length];

    for (int i = 0; i < rawComments.length; i++) {
      comments[i] = getComment((Map<String, Object>) rawComments[i]);
      // Top-level comments get a null parent. Replies get the comment that contains them.
      comments[i].setParent(parent);
    }

    return comments;
  }

  /**
   * Extracts a comment and its replies from the map.
   *
   * @param xmlRpcResult the map containing the comment information
   * @return the comment
   */
  protected Comment getComment(final Map<String, Object> xmlRpcResult) {
    Comment comment = new Comment();
    Person author = getPerson(xmlRpcResult);

    comment.setModelId((Integer) xmlRpcResult.get(NODE_ID_KEY));
    comment.setId((Integer) xmlRpcResult.get(COMMENT_ID_KEY));
    comment.setParentId((Integer) xmlRpcResult.get(PARENT_ID_KEY));
    comment.setSubject((String) xmlRpcResult.get(SUBJECT_KEY));
    comment.setComment((String) xmlRpcResult.get(COMMENT_KEY));
    comment.setAuthor(author);
    // Replies are converted recursively, to whatever depth the server nests them.
    comment.setChildren(getComments((Object[]) xmlRpcResult.get(CHILDREN_KEY), comment));

    return comment;
  }

  /**
   * Adds a new comment to the model indicated by modelId with the passed information.
   *
   * @param comment the comment to add
   * @return id of the comment added
   * @throws XmlRpcException if there is a problem accessing the server
   */
  public int putComment(final Comment comment)
      throws XmlRpcException {
    Person author = getIdentity();

    // An anonymous session posts with a blank Person, so the author's name, mail and homepage come
    // from its defaults.
    if (author == null) {
      author = new Person();
    }

    Object[] params = getParameterList(PUT_COMMENT_METHOD, true,
        comment.getModelId(),
        comment.getSubject(),
        comment.getComment(),
        comment.getId(),
        comment.getParentId(),
        author.getName(),
        author.getMail(),
        author.getHomePage());

    return (Integer) getClient().execute(PUT_COMMENT_METHOD, params);
  }

  /**
   * Increments the number of recommendations for the model identified by id
   * and returns the current number of recommendations.
   *
   * @param id the id of the model to recommend
   * @return the current number of recommendations for the model
   * @throws XmlRpcException if there is a problem accessing the server
   */
  public int recommendModel(final int id)
      throws XmlRpcException {
    Object[] params = getParameterList(RECOMMEND_METHOD, true, id);

    return (Integer) getClient().execute(RECOMMEND_METHOD, params);
  }

  /**
   * decrements the number of recommendations for the model identified by Id
   * and returns the current number of recommendations.
   *
   * @param id the id of the model to unrecommend
   * @return the current number of recommendations for the model
   * @throws XmlRpcException if there is a problem accessing the server
   */
  public int unrecommendModel(final int id)
      throws XmlRpcException {
    Object[] params = getParameterList(UNRECOMMEND_METHOD, true, id);

    return (Integer) getClient().execute(UNRECOMMEND_METHOD, params);
  }

  /**
   * Returns the current user's affiliations.
   *
   * @return the user's affiliations
   * @throws XmlRpcException if there is a problem accessing the server
   */
  public Vocabulary.Term[] getUserAffiliations()
      throws XmlRpcException {
    return getUserAffiliations(getIdentity());
  }

  /**
   * Returns the affiliations of the passed user.
   *
   * @param person the user to return the affiliations for
   * @return the user's affiliations
   * @throws XmlRpcException if there is a problem accessing the server
   */
  public Vocabulary.Term[] getUserAffiliations(final Person person)
      throws XmlRpcException {
    return getUserAffiliations(person.getId());
  }

  /**
   * Returns a list of users on the server.
   *
   * @return the list of users
   * @throws XmlRpcException if there is a problem accessing the server
   */
  public Person[] getUsers()
      throws XmlRpcException {
    // An affiliation ID of 0 asks the server for all users.
    return getUsers(0);
  }

  /**
   * This method can return a list of users by a single affiliation.
   *
   * @param affiliation the affiliation of the users to return
   * @return the list of users
   * @throws XmlRpcException if there is a problem accessing the server
   */
  public Person[] getUsers(final Vocabulary.Term affiliation)
      throws XmlRpcException {
    return getUsers(affiliation.getId());
  }

  /**
   * This method can return the list of users associated with a specific affiliation ID.
   * A value of 0 will return all users.
   *
   * @param affiliationId the affiliation ID of the users to return
   * @return the list of users
   * @throws XmlRpcException if there is a problem accessing the server
   */
  public Person[] getUsers(final int affiliationId)
      throws XmlRpcException {
    final Object[] params = getParameterList(GET_USERS_METHOD, true, affiliationId);

    Object[] results = (Object[]) getClient().execute(GET_USERS_METHOD, params);

    ArrayList<Person> users = new ArrayList<Person>();

    for (Object rawData : results) {
      Map<String, Object> rawPerson = (Map<String, Object>) rawData;

      Person person = getPerson(rawPerson);

      // Affiliations are resolved against the cached vocabulary, so open() must have run first.
      person.setAffiliations(mapAffiliations(rawPerson, getAffiliations()));

      users.add(person);
    }

    return users.toArray(new Person[0]);
  }

  /*------------------------------------
   * Helper Methods
   *------------------------------------
   */

  /**
   * Fetches a <code>Vocabulary</code> using the given XML-RPC method.
   *
   * @param method the XML-RPC method to execute
   * @return the vocabulary returned by the server
   * @throws XmlRpcException if there is a problem running the requested method
   */
  protected Vocabulary getVocabulary(final String method) throws XmlRpcException {
    Vocabulary result;
    Object[] terms;
    Object[] params;

    result = new Vocabulary();

    params = getParameterList(method, true);

    terms = (Object[]) getClient().execute(method, params);

    // Each entry needs an id, a name and a parents array. The array may be empty, and it is read
    // without a null check.
    for (Object obj : terms) {
      Map<String, Object> termMap = (Map<String, Object>) obj;
      int termId = (Integer) termMap.get(ID_KEY);
      String termName = (String) termMap.get(NAME_KEY);
      String termDescription = (String) termMap.get(DESCRIPTION_KEY);
      Object[] rawParents = (Object[]) termMap.get(PARENTS_KEY);
      Integer[] termParents = new Integer[rawParents.length];

      for (int i = 0; i < rawParents.length; i++) {
        termParents[i] = (Integer) rawParents[i];
      }

      Vocabulary.Term term = new Vocabulary.Term(termId, termName,
          termDescription);

      term.setUnprocessedParents(termParents);

      // Parent IDs are recorded for each term. The tree is built only once, after every term has
      // been added.
      result.addTerm(term, termParents);
    }
    result.buildTree();

    return result;
  }

  /**
   * Returns the model from the response with the model, image and thumbnail
   * content, if any has been loaded.
   *
   * @param xmlRpcResult the response Object to extract the
   * model from
   * @return the model from the response
   * @throws XmlRpcException if there is a problem running the requested method
   * @throws IOException if there is a problem decoding the model, image or thumbnail
   * @throws DecodingException if there is a problem decoding the model, image or thumbnail
   */
  protected CommunityModel getModel(final Map<String, Object> xmlRpcResult)
      throws XmlRpcException, DecodingException, IOException {
    Map<String, Object> rawModel = (Map<String, Object>) xmlRpcResult.get(MODEL_KEY);
    Map<String, Object> rawImage = (Map<String, Object>) xmlRpcResult.get(IMAGE_KEY);
    Map<String, Object> rawThumbnail = (Map<String, Object>) xmlRpcResult.get(THUMBNAIL_KEY);
    Object[] rawTerms = (Object[]) xmlRpcResult.get(TERMS_KEY);
    Object[] authors = (Object[]) xmlRpcResult.get(AUTHORS_KEY);
    Object[] references = (Object[]) xmlRpcResult.get(REFERENCES_KEY);
    CommunityModel result = new CommunityModel();

    result.setId((Integer) xmlRpcResult.get(ID_KEY));
    result.setTitle((String) xmlRpcResult.get(TITLE_KEY));
    result.setDescription((String) xmlRpcResult.get(DESCRIPTION_KEY));
    result.setMarkup((String) xmlRpcResult.get(MARKUP_KEY));
    result.setAuthor((String) xmlRpcResult.get(AUTHOR_KEY));
    // The server sends seconds. Multiplying by 1000L keeps the product in long arithmetic. For
    // example, 1,300,000,000 seconds times 1000 is far beyond the int maximum of 2,147,483,647.
    result.setTimestamp(new Date(1000L * ((Integer) xmlRpcResult.get(TIMESTAMP_KEY)).intValue()));

    if (rawTerms != null) {
      for (Object obj : rawTerms) {
        Map<String, Object> rawTerm = (Map<String, Object>) obj;
        int termId = (Integer) rawTerm.get(ID_KEY);
        String termName = (String) rawTerm.get(NAME_KEY);
        String termDescription = (String) rawTerm.get(DESCRIPTION_KEY);
        Vocabulary.Term term = new Vocabulary.Term(termId, termName, termDescription);

        result.getTerms().add(term);
      }
    }

    if (rawModel != null) {
      result.setModel(getModelFromMap(rawModel));
    }

    if (rawImage != null) {
      result.setImage(getImageFromMap(rawImage));
    }

    if (rawThumbnail != null) {
      result.setThumbnail(getImageFromMap(rawThumbnail));
    }

    result.setRecommendations((Integer) xmlRpcResult.get(RECOMMENDATIONS_KEY));
    result.setUserRecommendation((Boolean) xmlRpcResult.get(USER_RECOMMENDS_KEY));
    result.setNumComments((Integer) xmlRpcResult.get(NUM_COMMENTS_KEY));
    // The visibility code is used directly as an index into the enum's declaration order.
    result.setVisibility(CommunityModel.Visibility.values()[(Integer)xmlRpcResult.get(VISIBILITY_KEY)]);

    // The authors and references arrays are iterated without a null check, so the reply must
    // always include them. They may be empty. Terms and the three assets are optional.
    for (Object personData : authors) {
      Map<String, Object> rawPerson = (Map<String, Object>) personData;
      Person person = getPerson(rawPerson);

      // The authors' affiliations are looked up in the cached affiliations vocabulary that open()
      // loads.
      person.setAffiliations(mapAffiliations(rawPerson, affiliations));

      result.getAuthors().add(person);
    }

    for (Object refData : references) {
      int reference = (Integer) refData;

      result.getReferences().add(reference);
    }

    // Done after every setter above, so a freshly decoded model starts out unmodified.
    result.setDirty(false);

    return result;
  }

  /**
   * Returns the annotated model from the map containing the data.
   *
   * @param xmlRpcModel the response map to extract the model from
   * @return the annotated model decoded from the map
   */
  protected AnnotatedModel getModelFromMap(final Map<String, Object> xmlRpcModel) {
    AnnotatedModel result = null;
    String data = (String) xmlRpcModel.get(DATA_KEY);

    // Missing or empty data means the asset was not requested or does not exist, and null is
    // returned. When data is present, the timestamp must be present too.
    if ((data != null) && (data.length() > 0)) {
      String filename = (String) xmlRpcModel.get(FILENAME_KEY);
      String description = (String) xmlRpcModel.get(DESCRIPTION_KEY);

      // Model data is kept as the text the server sent. Image data, by contrast, is
      // Base64-decoded.
      result = new AnnotatedModel(filename, data);
      result.setTimestamp(new Date(1000L * ((Integer) xmlRpcModel.get(TIMESTAMP_KEY)).intValue()));

      if ((description != null) && (description.length() > 0)) {
        result.setDescription(description);
      }
    }

    return result;
  }

  /**
   * Returns the annotated image from the map containing the data.
   *
   * @param xmlRpcImage the response map to extract the image from
   * @return the annotated image decoded from the map
   * @throws IOException if there is a problem reading the image
   */
  protected AnnotatedImage getImageFromMap(final Map<String, Object> xmlRpcImage)
      throws IOException {
    AnnotatedImage result = null;
    String data = (String) xmlRpcImage.get(DATA_KEY);

    if ((data != null) && (data.length() > 0)) {
      String filename = (String) xmlRpcImage.get(FILENAME_KEY);
      String description = (String) xmlRpcImage.get(DESCRIPTION_KEY);

      // Image data arrives as Base64 text and is decoded to bytes here.
      result = new AnnotatedImage(filename, Base64.decode(data));
      result.setTimestamp(new Date(1000L * ((Integer) xmlRpcImage.get(TIMESTAMP_KEY)).intValue()));

      if ((description != null) && (description.length() > 0)) {
        result.setDescription(description);
      }
    }

    return result;
  }

  /**
   * Converts the plain text parameters to a list of parameters with security information.
   *
   * @param methodName the name of the method these are for
   * @param includeSessionId if <code>true</code> the session ID will be included
   * @param parameters the parameters to include in the list
   * @return the list of parameters with security information prepended
   */
  protected Object[] getParameterList(String methodName,
      boolean includeSessionId,
      Object... parameters) {
    // Builds the positional argument array every call sends. With an API key the layout is hash,
    // domain, timestamp, nonce, then the session ID if requested, then the caller's parameters.
    // Without a key only the optional session ID precedes the parameters. For example, a key, a
    // session ID and two parameters give seven slots: hash, domain, timestamp, nonce, sessid, p0,
    // p1. The server reads these by position, so the order must not change.
    Object[] result = null;
    int offset = 0;
    String key = this.getApiKey();

    if (key == null) {
      offset = includeSessionId ? 1 : 0;

      result = new Object[parameters.length + offset];
    }
    else {
      try {
        SecretKeySpec keySpec = new SecretKeySpec(getApiKey().getBytes(), HMAC_ALGORITHM);
        Mac mac = Mac.getInstance(HMAC_ALGORITHM);
        // Estimates the server's current time in seconds. It adds the seconds elapsed on this
        // machine since the last sync to the server time taken at that sync. For example, a server
        // value of 1000, a client value of 900 and a current client time of 960 give 1060. Before
        // the first sync both stored values are 0, so the result is the plain client time.
        String timestamp = Integer.toString((int) (new Date().getTime() / 1000) -
            this.getClientTimestamp() +
            this.getServerTimestamp());
        // Nine random bytes is a multiple of three, so the Base64 text is exactly 12 characters
        // and carries no padding.
        byte[] nonceBytes = new byte[NONCE_LENGTH];

        mac.init(keySpec);

        new SecureRandom().nextBytes(nonceBytes);

        String nonce = Base64.encode(nonceBytes);
        // Padding only appears if NONCE_LENGTH stops being a multiple of three. It is cut here so
        // the nonce that is hashed and the nonce that is sent are the same string.
        int paddingPosition = nonce.indexOf(BASE64_PADDING_CHARACTER);

        if (paddingPosition >= 0) {
          nonce = nonce.substring(0, paddingPosition);
        }

        // The signed text is timestamp;domain;nonce;method. For example, with timestamp 1060 and
        // method user.logout it is "1060;" + domain + ";" + nonce + ";user.logout". The server has
        // to rebuild the same string from the fields sent in slots 0 to 3 plus the method name, so
        // the field order and the delimiter are part of the protocol.
        String hashSource = timestamp + HASH_DELIMITER +
            getDomain() + HASH_DELIMITER +
            nonce + HASH_DELIMITER +
            methodName;

        byte[] macBytes = mac.doFinal(hashSource.getBytes());
        // HMAC-SHA256 yields 32 bytes, which become a 64-character lowercase hex string.
        String hash = new String(encodeHex(macBytes));

        // Four security slots come first. When a session ID is requested it takes slot 4, which is
        // offset - 1.
        offset = includeSessionId ? 5 : 4;

        result = new Object[parameters.length + offset];

        result[0] = hash;
        result[1] = getDomain();
        result[2] = timestamp;
        result[3] = nonce;
      }
      catch (NoSuchAlgorithmException e) {
      }
      catch (InvalidKeyException e) {
      }
    }

    // Without a key the offset is 1 here, so the session ID lands in slot 0. With a key it lands
    // in slot 4. The same expression covers both layouts.
    if (includeSessionId) {
      result[offset - 1] = getId();
    }

    // The caller's parameters follow the security prefix unchanged and in order.
    for (int i = 0; i < parameters.length; i++) {
      result[i + offset] = parameters[i];
    }

    return result;
  }

  /**
   * Resets the permissions back to <code>false</code>.
   */
  protected void resetPermissions() {
    setCreateModelsPermission(false);
    setEditAllModelsPermission(false);
    setEditOwnModelsPermission(false);
    setReadModelsPermission(false);
    setAddCategoriesPermission(false);
    setCommentOnModelsPermission(false);
  }

  /**
   * Loads the permissions from the server.
   *
   * @throws XmlRpcException if there is a problem accessing the server
   */
  protected void loadPermissions() throws XmlRpcException {
    Map<String, Boolean> result;
    Object[] params = getParameterList(PERMISSIONS_METHOD, true);

    result = (Map<String, Boolean>) getClient().execute(PERMISSIONS_METHOD, params);

    // All six keys must be in the reply, because each Boolean is unboxed into a boolean parameter.
    setCreateModelsPermission(result.get(CREATE_PERMISSION_KEY));
    setEditAllModelsPermission(result.get(EDIT_ALL_PERMISSION_KEY));
    setEditOwnModelsPermission(result.get(EDIT_OWN_PERMISSION_KEY));
    setReadModelsPermission(result.get(READ_PERMISSION_KEY));
    setAddCategoriesPermission(result.get(ADD_CATEGORIES_PERMISSION_KEY));
    setCommentOnModelsPermission(result.get(COMMENT_PERMISSION_KEY));
  }

  /**
   * Loads the name of the community.
   *
   * @throws XmlRpcException if there is a problem accessing the server
   */
  protected void loadCommunityName() throws XmlRpcException {
    Object[] params = getParameterList(COMMUNITY_NAME_METHOD, true);

    setCommunityName((String) getClient().execute(COMMUNITY_NAME_METHOD, params));
  }

  /**
   * Returns the list of user affiliations associated with the
   * user with the ID identified by id.
   *
   * @param id the ID of the user to return the affiliations for
   * @return the list of affiliations associated with the passed user
   * @throws XmlRpcException if there is a problem accessing the server
   */
  protected Vocabulary.Term[] getUserAffiliations(final int id)
      throws XmlRpcException {
    final Object[] params = getParameterList(GET_USER_AFFILIATIONS_METHOD, true, id);

    Object[] results = (Object[]) getClient().execute(GET_USER_AFFILIATIONS_METHOD, params);

    ArrayList<Vocabulary.Term> userAffiliations = new ArrayList<Vocabulary.Term>();

    for (Object rawData : results) {
      Map<String, Object> rawTerm = (Map<String, Object>) rawData;

      // The term ID arrives as a string in this reply and is parsed to an int. A non-numeric value
      // throws NumberFormatException.
      int termId = Integer.parseInt((String) rawTerm.get(TERM_ID_KEY));
      String name = (String) rawTerm.get(NAME_KEY);
      String description = (String) rawTerm.get(DESCRIPTION_KEY);

      userAffiliations.add(new Vocabulary.Term(termId, name, description));
    }

    return userAffiliations.toArray(new Vocabulary.Term[0]);
  }

  /**
   * Refreshes the timestamp between server and client and remembers the current
   * timestamp for the next request by calling the getTimestamp service and
   * storing the result.
   *
   * @throws XmlRpcException if there is a problem accessing the server
   */
  public void refreshTimestamp() throws XmlRpcException {
    // The server time is fetched first, with the same signed arguments as in the constructor, and
    // the client time is read after the reply. This pair becomes the offset that later signed
    // timestamps are computed from.
    setServerTimestamp((Integer) getClient().execute(GET_TIMESTAMP_METHOD,
        getParameterList(GET_TIMESTAMP_METHOD, false, IGNORE_SESSION_ID)));
    setClientTimestamp((int) (new Date().getTime() / 1000));
  }

  /**
   * Encodes the source data as hexadecimal characters.
   *
   * @param data the raw data to encode
   * @return the array of characters comprising a hex encoding of the data passed in
   */
  private static char[] encodeHex(final byte[] data) {
    final int length = data.length;
    // Each byte becomes two characters, so the output is twice the input length.
    final char[] out = new char[length << 1];

    int j = 0;

    for (int i = 0; i < length; i++) {
      // Masking first promotes the byte to an int in 0..240. A negative byte therefore cannot
      // sign-extend, and the shift always yields 0..15. For example, byte 0xA7 becomes 'a' then
      // '7'.
      out[j++] = DIGITS[(0xF0 & data[i]) >>> 4];
      out[j++] = DIGITS[0x0F & data[i]];
    }

    return out;
  }

  /**
   * Returns the address of the community server.
   *
   * @return the address of the community server
   */
  public String getEndpoint() {
    return this.endpointUrl.toString();
  }

  /**
   * Returns the URL of the community server.
   *
   * @return the URL of the community server
   */
  protected URL getEndpointUrl() {
    return this.endpointUrl;
  }

  /**
   * Returns the session ID used in the connection.
   *
   * @return the session ID used in the connection
   */
  public String getId() {
    return this.id;
  }

  /**
   * Stores the session ID used in the connection.
   *
   * @param id the session ID
   */
  protected void setId(final String id) {
    this.id = id;
  }

  /**
   * Returns the user name.
   *
   * @return the user name
   */
  public String getUser() {
    return this.user;
  }

  /**
   * Stores the user name.
   *
   * @param user the user name used to connect
   */
  protected void setUser(final String user) {
    this.user = user;
  }

  /**
   * Returns the password.
   *
   * @return the password
   */
  public String getPassword() {
    return this.password;
  }

  /**
   * Stores the password.
   *
   * @param password the password used to connect
   */
  protected void setPassword(final String password) {
    this.password = password;
  }

  /**
   * Returns the state of the session.
   *
   * @return whether the session is open or closed
   */
  public Session.State getState() {
    return this.state;
  }

  /**
   * Stores the state of the session.
   *
   * @param state the state of the session
   */
  protected void setState(final Session.State state) {
    this.state = state;
  }

  /**
   * Returns the API Key used.
   *
   * @return the API key
   */
  public String getApiKey() {
    return this.apiKey;
  }

  /**
   * Returns the XML-RPC client used by the community service.
   *
   * @return the XML-RPC client used to perform the calls
   */
  protected XmlRpcClient getClient() {
    return this.client;
  }

  /**
   * Stores the XML-RPC client used to perform the calls.
   *
   * @param client the XML-RPC client used to communicate with the server
   */
  protected void setClient(final XmlRpcClient client) {
    this.client = client;
  }

  /**
   * Returns <code>true</code> if the current user is allowed to create new models.
   *
   * @return if <code>true</code> the user is allowed to create new models
   */
  public boolean hasCreateModelsPermission() {
    return this.createModelsPermission;
  }

  /**
   * Stores whether the user can create new models.
   *
   * @param createModelsPermission if <code>true</code> the user can create new models
   */
  protected void setCreateModelsPermission(final boolean createModelsPermission) {
    this.createModelsPermission = createModelsPermission;
  }

  /**
   * Returns <code>true</code> if the current user is allowed to read models.
   *
   * @return if <code>true</code> the user is allowed to read models
   */
  public boolean hasReadModelsPermission() {
    return this.readModelsPermission;
  }

  /**
   * Stores whether the user can read any models.
   *
   * @param readModelsPermission if <code>true</code> the user can read models
   */
  protected void setReadModelsPermission(final boolean readModelsPermission) {
    this.readModelsPermission = readModelsPermission;
  }

  /**
   * Returns <code>true</code> if the current user is allowed to edit any model.
   *
   * @return if <code>true</code> the user is allowed to edit any model
   */
  public boolean hasEditAllModelsPermission() {
    return this.editAllModelsPermission;
  }

  /**
   * Stores whether the user can edit all models.
   *
   * @param editAllModelsPermission if <code>true</code> the user can edit all models
   */
  protected void setEditAllModelsPermission(final boolean editAllModelsPermission) {
    this.editAllModelsPermission = editAllModelsPermission;
  }

  /**
   * Returns <code>true</code> if the current user is allowed to edit their own models.
   *
   * @return if <code>true</code> the user is allowed to edit their own models
   */
  public boolean hasEditOwnModelsPermission() {
    return this.editOwnModelsPermission;
  }

  /**
   * Stores whether the user can edit their own models.
   *
   * @param editOwnModelsPermission if <code>true</code> the user can edit their own models
   */
  protected void setEditOwnModelsPermission(final boolean editOwnModelsPermission) {
    this.editOwnModelsPermission = editOwnModelsPermission;
  }

  /**
   * Returns <code>true</code> if the current user is allowed to add categories when creating
   * models.
   *
   * @return if <code>true</code> the user is allowed to add categories
   */
  public boolean hasAddCategoriesPermission() {
    return this.addCategoriesPermission;
  }

  /**
   * Stores whether the user can add categories when creating models.
   *
   * @param addCategoriesPermission if <code>true</code> the user can add categories
   */
  protected void setAddCategoriesPermission(final boolean addCategoriesPermission) {
    this.addCategoriesPermission = addCategoriesPermission;
  }

  /**
   * Returns <code>true</code> if the current user is allowed to comment on models.
   *
   * @return if <code>true</code> the user is allowed to comment
   */
  public boolean hasCommentOnModelsPermission() {
    return this.commentOnModelsPermission;
  }

  /**
   * Stores whether the user can comment on models.
   *
   * @param commentOnModelsPermission if <code>true</code> the user can comment
   */
  protected void setCommentOnModelsPermission(final boolean commentOnModelsPermission) {
    this.commentOnModelsPermission = commentOnModelsPermission;
  }

  /**
   * Returns the name of this community.
   *
   * @return the community name
   */
  public String getCommunityName() {
    return this.communityName;
  }

  /**
   * Stores the name of the community.
   *
   * @param communityName the name of the community
   */
  protected void setCommunityName(final String communityName) {
    this.communityName = communityName;
  }

  /**
   * Gets time stamp from the server.
   *
   * @return the time stamp from the server
   */
  public int getServerTimestamp() {
    return this.serverTimestamp;
  }

  /**
   * Stores the time stamp from the server.
   *
   * @param timestamp the time stamp from the server
   */
  protected void setServerTimestamp(int timestamp) {
    this.serverTimestamp = timestamp;
  }

  /**
   * Returns the domain name of the server.
   *
   * @return the domain name of the server
   */
  public String getDomain() {
    return this.domain;
  }

  /**
   * Stores the domain name of the server.
   *
   * @param domain the domain name of the server
   */
  protected void setDomain(String domain) {
    this.domain = domain;
  }

  /**
   * Returns the timestamp from the client at the time of connection.
   *
   * @return the timestamp from the client
   */
  public int getClientTimestamp() {
    return clientTimestamp;
  }

  /**
   * Sets the timestamp from the client at the time of connection.
   *
   * @param clientTimestamp the timestamp hat the time of connection
   */
  protected void setClientTimestamp(int clientTimestamp) {
    this.clientTimestamp = clientTimestamp;
  }

  /**
   * Returns the identity connected to the server.
   *
   * @return the identity used to connect
   */
  public Person getIdentity() {
    return this.identity;
  }

  /**
   * Stores the identity that connected to the server.
   *
   * @param identity the identity used to connect
   */
  protected void setIdentity(Person identity) {
    this.identity = identity;
  }

  /**
   * Extracts the person information from the Map.
   *
   * @param data the map containing the author information
   * @return the person details
   */
  protected Person getPerson(final Map<String, Object> data) {
    Person person = new Person();

    // The uid may arrive as an Integer or as a String depending on the reply. When the cast fails,
    // the value is parsed as a string.
    try {
      person.setId((Integer) data.get(USER_ID_KEY));
    }
    catch (Exception e) {
      person.setId(Integer.parseInt((String) data.get(USER_ID_KEY)));
    }
    person.setName((String) data.get(NAME_KEY));
    person.setMail((String) data.get(MAIL_KEY));
    person.setHomePage((String) data.get(HOMEPAGE_KEY));

    return person;
  }

  /**
   * Extracts the affiliations of the person represented by the Map.
   *
   * @param data the map containing the author information
   * @param affiliations the list of affiliations to map
   * @return a list of UserAffiliations defined for the user
   */
  protected Vocabulary.Term[] mapAffiliations(final Map<String, Object> data,
      final Vocabulary affiliations) {
    Object rawAffiliations = data.get(AFFILIATIONS_KEY);
    ArrayList<Vocabulary.Term> mappedAffiliations = new ArrayList<Vocabulary.Term>();

    if (rawAffiliations != null) {
      Object[] affiliationsArray = null;

      // The affiliation IDs may come as a map, whose values are used, or as an array.
      if (rawAffiliations instanceof Map) {
        affiliationsArray = ((Map<Object, Object>) rawAffiliations).values().toArray();
      } else if (rawAffiliations.getClass().isArray()) {
        affiliationsArray = (Object[]) rawAffiliations;
      }


      for (Object value : affiliationsArray) {
        // Each value is turned into an int through its text form, so Integer and String IDs both
        // work. The ID is then looked up in the passed vocabulary.
        int affiliationId = Integer.parseInt(value.toString());

        mappedAffiliations.add(affiliations.getTerm(affiliationId));
      }
    }

    return mappedAffiliations.toArray(new Vocabulary.Term[0]);
  }
}
