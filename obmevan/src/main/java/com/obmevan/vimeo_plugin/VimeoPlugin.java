/*
 * Publishes videos to Vimeo as a pluggable processor factory. getOptions describes the settings
 * form, verify and make read the stored settings back under the same keys into a VimeoConfig, and
 * make returns a VimeoPublisher bound to it. The publisher builds one OAuth-backed VimeoClient on
 * first use, uploads the primary video and every source video of the input media package, sets
 * title, tags and description, registers each upload as a RemoteAsset output, and then applies
 * privacy settings, whose failures are only logged.
 */
package com.obmevan.vimeo_plugin;

import com.obmevan.oauth.api.VimeoApi20;
import com.obmevan.oauth.remote.RemoteCredentialsServiceClient;
import com.obmevan.oauth.remote.RemoteServiceBuilder;
import com.obmevan.oauth.util.LogOutputStream;
import com.obmevan.plugins.publish.vimeo_plugin.publisher.Publisher;
import com.obmevan.plugins.publish.vimeo_plugin.publisher.exceptions.PublishingCanceledException;
import com.obmevan.plugins.publish.vimeo_plugin.publisher.helpers.mediapackage.MediaPackageOutputFinder;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.elements.OAuthToken;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.processor.data_provider.elements.Raw;
import com.obmevan.share.processor.data_provider.elements.RemoteAsset;
import com.obmevan.share.processor.data_provider.forms.ElementContainer;
import com.obmevan.share.processor.data_provider.forms.ElementList;
import com.obmevan.share.processor.data_provider.forms.TextElement;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.share.utils.settings.Settings;
import com.google.common.base.Strings;
import com.google.common.base.Supplier;
import com.google.common.base.Suppliers;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;
import com.google.common.util.concurrent.Futures;
import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import net.xeoh.plugins.base.annotations.PluginImplementation;

import org.scribe.builder.ServiceBuilder;
import org.scribe.model.Token;
import org.scribe.oauth.OAuthService;

@Processor.Factory.Info(title = "Vimeo")
@PluginImplementation
public class VimeoPlugin implements Processor.Factory {
	public final static String NAME = VimeoPlugin.class.getName();

	private static final Logger LOGGER = Logger.getLogger(NAME);
	private static final String API_KEY = "YOUR_VIMEO_API_KEY";
	private static final String API_SECRET = "YOUR_VIMEO_API_SECRET";
	private static final String VIMEO_VIEW_URL = "https://vimeo.com/";
	/**
	 * Keys are the labels offered in the privacy list; a value uppercased must name a
	 * VimeoClient.Privacy constant, so "Specified users only" maps to "users" and then
	 * Privacy.USERS. The builder keeps insertion order, which fixes the order of the choices
	 * shown.
	 */
	private static final Map<String, String> PRIVACY_WORDS = ImmutableMap.<String, String> builder()
		.put("Anyone", "anybody")
		.put("Nobody", "nobody")
		.put("Contacts", "contacts")
		.put("Specified users only", "users")
		.put("Password-protected", "password")
		.put("Disable", "disable")
		.build();
	/**
	 * Same scheme for embed privacy: "Approved domains only" becomes "approved" and then
	 * EmbedPrivacy.APPROVED.
	 */
	private static final Map<String, String> EMBED_PRIVACY_WORDS = ImmutableMap.of("Anywhere", "anywhere", "Nowhere", "nowhere", "Approved domains only", "approved");

	private final Element.Serializer _serializer = new Element.Serializer.Default();
	private OAuthService _vimeoService;

	@Processor.Factory.Inject.Settings
	private Settings _settings = new Settings.Default();

	@Override
	public String getID() {
		return NAME;
	}

	/**
	 * Builds an OAuth service for the VimeoApi20 provider from the API key and secret constants.
	 */
	public void onLoad(final File directory) {
		LOGGER.log(Level.INFO, "Vimeo Plugin loaded from [{0}]", new Object[] { directory });

		this._vimeoService = new ServiceBuilder().provider(VimeoApi20.class)
			.apiKey(API_KEY)
			.apiSecret(API_SECRET)
			.build();
	}

	/**
	 * A configuration is accepted only when present, reporting itself valid and, once parsed,
	 * holding an oauth-token entry; every other key is optional.
	 */
	public boolean verify(StringMimeType mimeConfig) {
		if (mimeConfig == null || !mimeConfig.isValid()) {
			return false;
		}

		final ElementMap config = this._serializer.mapFromString(mimeConfig)
			.get();

		return config.has("oauth-token");
	}

	@Override
	public Processor make(final StringMimeType mimeConfig, final String... props) {
		// An invalid configuration still yields a processor, made by the factory's INVALID option,
		// rather than an exception.
		if (!this.verify(mimeConfig)) { return Processor.Factory.Option.INVALID.make(mimeConfig, props); }

		final ElementMap config = this._serializer.mapFromString(mimeConfig)
			.get();

		final OAuthToken token = config.getElement("oauth-token", OAuthToken.class)
			.get();
		final String description = config.getElement("description", Primitive.class)
			.or(new Primitive(""))
			.asString();
		// Comma lists are split without trimming, and an empty field splits into one empty string,
		// so "" gives [""] while "x,y" gives [x, y].
		final List<String> allowedUsers = Arrays.asList(config.getElement("privacy-users", Primitive.class)
			.or(new Primitive(""))
			.asString()
			.split(","));
		final String videoPassword = config.getElement("privacy-password", Primitive.class)
			.or(new Primitive(""))
			.asString();
		final List<String> approvedDomains = Arrays.asList(config.getElement("embed-privacy-domains", Primitive.class)
			.or(new Primitive(""))
			.asString()
			.split(","));

		final VimeoConfig vConfig = new VimeoConfig(token);
		vConfig.setDescription(description);
		// A missing privacy value or a label not in PRIVACY_WORDS leaves the level null, which
		// makes uploadFile skip the privacy call.
		config.getElement("privacy", Primitive.class)
			.toJavaUtil()
			.map(Primitive::asString)
			.filter(PRIVACY_WORDS::containsKey)
			.map(word -> VimeoClient.Privacy.valueOf(PRIVACY_WORDS.get(word)
				.toUpperCase()))
			.ifPresent(vConfig::setPrivacy);
		vConfig.setAllowedUsers(allowedUsers);
		vConfig.setVideoPassword(videoPassword);
		// Likewise a missing or unknown embed label leaves the embed level null and no embed
		// setting is sent.
		config.getElement("embed-privacy", Primitive.class)
			.toJavaUtil()
			.map(Primitive::asString)
			.filter(EMBED_PRIVACY_WORDS::containsKey)
			.map(word -> VimeoClient.EmbedPrivacy.valueOf(EMBED_PRIVACY_WORDS.get(word)
				.toUpperCase()))
			.ifPresent(vConfig::setEmbedPrivacy);
		vConfig.setApprovedDomains(approvedDomains);

		return new VimeoPublisher(vConfig);
	}

	public Processor.TYPE getType() {
		return Processor.TYPE.INTEGRATION;
	}

	@Override
	public ListenableFuture<StringMimeType> getOptions(final StringMimeType... parentOutputs) {
		// These keys are the ones verify and make read back, so renaming one here must be matched
		// there.
		final ElementMap options = new ElementMap();

		// The OAuthToken entry for "vimeo" is the one verify insists on.
		options.put("oauth-token", new ElementContainer("OAuth Token", new OAuthToken("vimeo"), true, true));

		options.put("description", new TextElement("Description", "", TextElement.FORMAT.TEXT));

		final ElementList<Raw> privacyList = new ElementList<Raw>(ElementList.MODE.SINGLE);
		privacyList.setLabel("Privacy level");
		for (Map.Entry<String, String> entry : PRIVACY_WORDS.entrySet()) {
			// Each choice is stored as a JSON string literal of its label, which make later reads
			// back as a Primitive and looks up in PRIVACY_WORDS.
			privacyList.add(new Raw(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, '\"' + entry.getKey() + '\"')));
		}
		options.put("privacy", privacyList);

		options.put("privacy-users", new TextElement("Allowed Users (if selected, separated by comma)", "", TextElement.FORMAT.TEXT));

		options.put("privacy-password", new TextElement("Video password (if selected)", "", TextElement.FORMAT.TEXT));

		ElementList<Raw> embedPrivacyList = new ElementList<Raw>(ElementList.MODE.SINGLE);
		embedPrivacyList.setLabel("Embed privacy level");
		for (Map.Entry<String, String> entry : EMBED_PRIVACY_WORDS.entrySet()) {
			embedPrivacyList.add(new Raw(new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, '\"' + entry.getKey() + '\"')));
		}
		options.put("embed-privacy", embedPrivacyList);

		options.put("embed-privacy-domains", new TextElement("Approved domains (if selected, separated by comma)", "", TextElement.FORMAT.TEXT));

		// The form is built synchronously, so the returned future is already complete.
		return Futures.immediateFuture(this._serializer.mapToString(options)
			.get());
	}

	/**
	 * Consumes assets and metadata and declares no output element types.
	 */
	public List<Element.TYPE> getInputInterests() {
		return ImmutableList.of(Element.TYPE.ASSET, Element.TYPE.METADATA);
	}

	public List<Element.TYPE> getOutputInterests() {
		return Collections.EMPTY_LIST;
	}

	/**
	 * Holds one publish job's settings. Privacy levels stay null unless a known label was chosen;
	 * list setters copy into immutable lists, so later changes to the caller's list are not seen
	 * and null elements are rejected.
	 */
	private static class VimeoConfig {
		private OAuthToken _token;

		public VimeoConfig(OAuthToken token) {
			this._token = token;
		}

		public OAuthToken getToken() {
			return this._token;
		}

		private String _description;

		public void setDescription(final String description) {
			this._description = description;
		}

		public String getDescription() {
			return this._description;
		}

		private VimeoClient.Privacy _privacyLevel;

		public void setPrivacy(VimeoClient.Privacy privacy) {
			this._privacyLevel = privacy;
		}

		public VimeoClient.Privacy getPrivacy() {
			return this._privacyLevel;
		}

		private List<String> _allowedUsers = Collections.EMPTY_LIST;

		public void setAllowedUsers(List<String> users) {
			this._allowedUsers = ImmutableList.copyOf(users);
		}

		public List<String> getAllowedUsers() {
			return this._allowedUsers;
		}

		private String _videoPassword;

		public void setVideoPassword(String password) {
			this._videoPassword = password;
		}

		public String getVideoPassword() {
			return this._videoPassword;
		}

		private VimeoClient.EmbedPrivacy _embedPrivacyLevel;

		public void setEmbedPrivacy(VimeoClient.EmbedPrivacy privacy) {
			this._embedPrivacyLevel = privacy;
		}

		public VimeoClient.EmbedPrivacy getEmbedPrivacy() {
			return this._embedPrivacyLevel;
		}

		private List<String> _approvedDomains = Collections.EMPTY_LIST;

		public void setApprovedDomains(List<String> approvedDomains) {
			this._approvedDomains = ImmutableList.copyOf(approvedDomains);
		}

		public List<String> getApprovedDomains() {
			return this._approvedDomains;
		}
	}

	/**
	 * Runs one publish job against a single VimeoConfig; its client is created lazily and shared
	 * by every upload in the job.
	 */
	public class VimeoPublisher extends Publisher {
		private VimeoConfig _config;

		@Processor.Inject.Logger
		private Logger _logger = LOGGER;

		public VimeoPublisher(final VimeoConfig config) {
			super(NAME);
			this._config = config;
		}

		/**
		 * The primary video, if found, goes first under the media package title; each source video
		 * follows under its own asset name, all with the same tags. An interruption during any
		 * upload ends the job with PublishingCanceledException, and uploads finished before it
		 * keep their registered outputs.
		 */
		@Override
		public void upload() {
			try {
				VimeoClient client = this._client.get();
				client.setLogger(this._logger);

				MediaPackage inputMediaPackage = this.getInputMediaPackage();
				MediaPackageOutputFinder finder = new MediaPackageOutputFinder(inputMediaPackage);

				List<String> tags = finder.getTags();

				MediaAsset primaryVideo = finder.getPrimaryVideo()
					.orElse(null);
				if (primaryVideo != null) {
					this.getState()
						.setMessage("Uploading primary video file " + primaryVideo.getFile());
					this.uploadFile(primaryVideo, inputMediaPackage.getTitle(), tags);
				}

				for (MediaAsset sourceVideo : finder.getSourceVideos()
					.values()) {
					this.getState()
						.setMessage("Uploading source video file " + sourceVideo.getFile());
					this.uploadFile(sourceVideo, sourceVideo.getName(), tags);
				}
			} catch (InterruptedException exception) {
				throw new PublishingCanceledException("Publishing was canceled.", exception);
			}
		}

		/**
		 * Memoized, so the client and its OAuth service are built once per publisher on the first
		 * get; the anonymous supplier reads _config and _logger only then, not at construction.
		 */
		private final Supplier<VimeoClient> _client = Suppliers.memoize(new Supplier<VimeoClient>() {
			@Override
			public VimeoClient get() {
				Token token = new Token(_config.getToken()
					.getToken(), _config.getToken()
						.getSecret());

				RemoteCredentialsServiceClient portalClient = RemoteCredentialsServiceClient.forToken(_config.getToken())
					.orNull();

				ServiceBuilder builder;
				// A token that has a remote credentials client gets a RemoteServiceBuilder around
				// it, which needs no API key or secret; otherwise a plain ServiceBuilder is used
				// with the plug-in's own.
				if (portalClient != null) {
					builder = new RemoteServiceBuilder(portalClient);
				} else {
					builder = new ServiceBuilder().apiKey(API_KEY)
						.apiSecret(API_SECRET);
				}

				if (portalClient != null) {
					portalClient.setLogger(_logger);
				}

				// The builder's debug stream is routed into the logger only when FINEST is
				// enabled.
				if (_logger != null && _logger.isLoggable(Level.FINEST)) {
					builder.debugStream(new LogOutputStream(_logger, Level.FINEST));
				}

				return new VimeoClient(builder.provider(VimeoApi20.class)
					.build(), token);
			}
		});

		/**
		 * Returns the new entry ID, or null for a null asset. Steps run in order: upload, title,
		 * tags, description, registering the output, and only then privacy, so a failed privacy
		 * call leaves the entry uploaded and registered.
		 */
		private String uploadFile(Asset file, String title, List<String> tags) throws InterruptedException {
			if (file == null) { return null; }

			VimeoClient client = this._client.get();

			// Upload video
			Callback<VimeoClient.Progress> callback = (progress, options) -> {
				// Each progress event forwards this file's bytes-written count to updateProgress.
				this.updateProgress(file.getFile(), progress.getBytesWritten());
			};
			String entryID = client.upload(file.getFile(), callback);

			// Set title
			client.setTitle(entryID, title);

			// Set tags
			if (!tags.isEmpty()) {
				client.addTags(entryID, tags);
			}

			// Set description
			String description = this._config.getDescription();
			// A null or empty description is never sent.
			if (!Strings.isNullOrEmpty(description)) {
				client.setDescription(entryID, description);
			}

			// Create RemoteAsset
			RemoteAsset remoteAsset = new RemoteAsset(file).setEntryID(entryID)
				.setViewURL(VIMEO_VIEW_URL + entryID)
				.setRemoteType("vimeo")
				.setCreationDate(new Date())
				.setUserId(client.getUserID());

			// The remote asset built above carries the entry ID, a view URL equal to
			// VIMEO_VIEW_URL with that ID appended, the client's user ID and the current time; it
			// is renamed to the title and registered under the entry ID.
			this._logger.log(Level.INFO, "Finished uploading entry {0}", new Object[] { entryID });
			remoteAsset.setName(title);
			this.registerOutput(entryID, remoteAsset);

			// Each privacy setting has its own try, so a rejected privacy level still lets the
			// embed setting be tried; failures become warnings and the upload still counts as
			// done.
			try {
				if (this._config.getPrivacy() != null) {
					this._logger.log(Level.INFO, "Configuring privacy level for entry {0}", new Object[] { entryID });
					// Allowed users and password are passed with every level, including [""] and
					// "" when those fields were left empty.
					client.setPrivacy(entryID, _config.getPrivacy(), _config.getAllowedUsers(), _config.getVideoPassword());
				}
			} catch (RuntimeException exception) {
				this._logger.log(Level.WARNING, "Could not set privacy level: {0}", new Object[] { exception.getMessage() });
			}
			try {
				if (this._config.getEmbedPrivacy() != null) {
					this._logger.log(Level.INFO, "Configuring embed privacy level for entry {0}", new Object[] { entryID });
					client.setEmbedPrivacy(entryID, _config.getEmbedPrivacy(), _config.getApprovedDomains());
				}
			} catch (RuntimeException exception) {
				this._logger.log(Level.WARNING, "Could not set embed privacy level: {0}", new Object[] { exception.getMessage() });
			}

			return entryID;
		}

	}
}
