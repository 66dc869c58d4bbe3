/*
 * Exercises VimeoPlugin through the Processor.Factory calls a host makes: onLoad on a fresh
 * temporary folder before each test, then getOptions, verify, make and process on MediaPackages
 * built from zero-filled files. Results are read from three places: the ElementMap a processor
 * fills (serialized to JSON and parsed back into plain maps), the video records that
 * _standIns.video(id) returns, and the log records captured from the VimeoPlugin.NAME logger. The
 * same log handler can also interrupt the publishing thread when a progress message is logged,
 * which is how cancellation is driven.
 */
package com.obmevan.vimeo_plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmevan.oauth.remote.RemoteCredentialsServiceClient;
import com.obmevan.plugins.publish.vimeo_plugin.publisher.exceptions.PublishingCanceledException;
import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.Asset;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;
import com.obmevan.standins.StandIns;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The plug-in as a host uses it, publishing to the stand-ins. */
public class VimeoPluginTest {

	/**
	 * Set once per class by start, so settings() and every test share one portal URL and API key.
	 */
	private static StandIns _standIns;

	/**
	 * Gives each test a new root folder, which is handed to onLoad and holds the files
	 * mediaPackage writes; JUnit deletes it after the test.
	 */
	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	/**
	 * JUnit makes a new test-class instance per test method, so each test loads its own
	 * VimeoPlugin.
	 */
	private final Processor.Factory _plugin = new VimeoPlugin();
	/**
	 * A thread-safe list, so records logged from any thread can be added while logged() streams
	 * over it.
	 */
	private final List<LogRecord> _log = new CopyOnWriteArrayList<>();
	/**
	 * Volatile because the handler may read it on a thread other than the one that set it; only
	 * interruptionCancelsPublishing sets it.
	 */
	private volatile boolean _interruptOnProgress;
	private final Handler _handler = new Handler() {
		@Override
		public void publish(LogRecord record) {
			_log.add(record);
			// The interrupt lands on whichever thread logged the progress message, and it repeats
			// for every later progress message while the flag stays set.
			if (_interruptOnProgress && record.getMessage().startsWith("Progress for")) {
				Thread.currentThread().interrupt();
			}
		}

		@Override
		public void flush() {
		}

		@Override
		public void close() {
		}
	};

	@BeforeClass
	public static void start() throws Exception {
		_standIns = StandIns.shared();
	}

	@Before
	public void load() {
		// Added before onLoad so that the "Vimeo Plugin loaded" record checked in
		// loadDescribesThePlugin is captured.
		Logger.getLogger(VimeoPlugin.NAME).addHandler(_handler);
		_plugin.onLoad(_folder.getRoot());
	}

	@After
	public void unload() {
		// Loggers are shared by name across tests, so without this the handlers of earlier test
		// instances would stay attached and keep collecting records or interrupting threads.
		Logger.getLogger(VimeoPlugin.NAME).removeHandler(_handler);
	}

	private static StringMimeType json(String text) {
		return new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, text);
	}

	/**
	 * Values are pasted into the JSON text without escaping, so arguments must not contain quotes;
	 * description "About it" and password "pw" are fixed and are checked in
	 * publishUploadsRegistersAndSetsPrivacy.
	 */
	private static StringMimeType settings(String privacy, String users, String embed) {
		return json("{\"oauth-token\": {\"type\": \"OAuthToken\", \"provider\": \"vimeo\", \"token\": \"vimeo-login-1\", \"secret\": \""
			+ _standIns.apiKey() + "\", \"source\": \"portal:" + _standIns.portalUrl() + "\"}, \"description\": \"About it\", \"privacy\": \""
			+ privacy + "\", \"privacy-users\": \"" + users + "\", \"privacy-password\": \"pw\", \"embed-privacy\": \"" + embed + "\"}");
	}

	/**
	 * Each file holds name.length() * 100000 zero bytes, so its size follows from its name:
	 * "primary.mp4" has 11 characters and gives 1,100,000 bytes. A name repeated within one test
	 * makes newFile throw.
	 */
	private MediaPackage mediaPackage(String... files) throws Exception {
		List<Asset> assets = new ArrayList<>();
		for (String name : files) {
			File file = this._folder.newFile(name);
			Files.write(file.toPath(), new byte[name.length() * 100000]);
			assets.add(new MediaAsset(file, name));
		}
		return new MediaPackage("The title", ImmutableList.of("news", "launch"), assets);
	}

	/**
	 * Round-trips through the serializer so that tests compare plain field values, keyed by output
	 * name, instead of element objects.
	 */
	private static Map<String, Map<String, Object>> outputs(ElementMap outputs) {
		return JSON.JSON.parse(new Element.Serializer.Default().mapToString(outputs).get().toString(), Map.class).getVal();
	}

	/**
	 * Matches the prefix of the raw message, which LogRecord holds before any parameters are
	 * formatted into it.
	 */
	private boolean logged(Level level, String start) {
		return this._log.stream().anyMatch(record -> record.getLevel() == level && record.getMessage().startsWith(start));
	}

	@Test
	public void loadDescribesThePlugin() {
		assertEquals(VimeoPlugin.class.getName(), this._plugin.getID());
		assertEquals(Processor.TYPE.INTEGRATION, this._plugin.getType());
		assertEquals(ImmutableList.of(Element.TYPE.ASSET, Element.TYPE.METADATA), this._plugin.getInputInterests());
		assertTrue(this._plugin.getOutputInterests().isEmpty());
		assertEquals("Vimeo", VimeoPlugin.class.getAnnotation(Processor.Factory.Info.class).title());
		assertTrue(logged(Level.INFO, "Vimeo Plugin loaded"));
	}

	@Test
	public void optionsDescribeTheSettingsForm() throws Exception {
		Map<String, Map<String, Object>> form = JSON.JSON.parse(this._plugin.getOptions().get().toString(), Map.class).getVal();
		// The keys are compared as a list, so this holds only if the parsed form keeps the order
		// in which the options were written.
		assertEquals(ImmutableList.of("oauth-token", "description", "privacy", "privacy-users", "privacy-password", "embed-privacy",
			"embed-privacy-domains"), ImmutableList.copyOf(form.keySet()));
		assertEquals("vimeo", ((Map<?, ?>) form.get("oauth-token").get("element")).get("provider"));
		assertEquals("[{value=Anyone}, {value=Nobody}, {value=Contacts}, {value=Specified users only}, {value=Password-protected}, "
			+ "{value=Disable}]", form.get("privacy").get("items").toString());
		assertEquals("[{value=Anywhere}, {value=Nowhere}, {value=Approved domains only}]", form.get("embed-privacy").get("items").toString());
	}

	@Test
	public void onlyValidSettingsWithATokenVerify() throws Exception {
		// A null config, text that is not JSON and settings without an oauth-token all fail; only
		// the full settings pass.
		assertFalse(this._plugin.verify(null));
		assertFalse(this._plugin.verify(json("Not Found")));
		assertFalse(this._plugin.verify(json("{\"description\": \"x\"}")));
		assertTrue(this._plugin.verify(settings("Anyone", "", "Anywhere")));
		// make still returns a processor for invalid settings; the failure appears only when
		// process runs, as an IllegalStateException whose message contains "invalid".
		try {
			this._plugin.make(json("{\"description\": \"x\"}")).process(mediaPackage("a.mp4"), new ElementMap());
			fail();
		} catch (IllegalStateException exception) {
			assertTrue(exception.getMessage().contains("invalid"));
		}
	}

	@Test
	public void publishUploadsRegistersAndSetsPrivacy() throws Exception {
		Processor processor = this._plugin.make(settings("Password-protected", "", "Anywhere"));
		assertTrue(processor instanceof VimeoPlugin.VimeoPublisher);
		ElementMap registered = new ElementMap();
		// Of the three assets, notes.txt yields no output; the expected names show that
		// primary.mp4 is published under the package title and source.mp4 under its own name, in
		// that order.
		processor.process(mediaPackage("primary.mp4", "notes.txt", "source.mp4"), registered);

		List<String> names = new ArrayList<>();
		for (Map<String, Object> output : outputs(registered).values()) {
			// entryID is the video id, from which viewURL is built; userId and remoteType are
			// fixed values.
			String id = (String) output.get("entryID");
			assertEquals(ImmutableList.of("https://vimeo.com/" + id, "1001", "vimeo"),
				ImmutableList.of(output.get("viewURL"), output.get("userId"), output.get("remoteType")));
			Map<String, Object> video = _standIns.video(id);
			assertEquals(output.get("name"), video.get("name"));
			// "Password-protected" must arrive as privacy "password" with password "pw", and embed
			// "Anywhere" as "public"; the tags come from the package and the description comes
			// from the settings.
			assertEquals(ImmutableList.of(ImmutableList.of("news", "launch"), "About it", "password", "pw", "public"), ImmutableList.of(
				video.get("tags"), video.get("description"), video.get("privacy"), video.get("password"), video.get("privacy.embed")));
			names.add(output.get("name") + " " + video.get("size"));
		}
		// Worked sizes: "primary.mp4" gives 11 * 100000 = 1100000 and "source.mp4" gives 10 *
		// 100000 = 1000000.
		assertEquals(ImmutableList.of("The title 1100000", "source.mp4 1000000"), names);
		assertTrue(logged(Level.INFO, "Uploading primary video file"));
		assertTrue(logged(Level.INFO, "Progress for"));
	}

	@Test
	public void publishWithATokenFromElsewhere() throws Exception {
		// Exchanges the login token for an access token up front, then rewrites the settings so
		// that the token is that access token and the source is "vimeo" rather than the portal,
		// making the plugin use the token as given.
		String accessToken = new RemoteCredentialsServiceClient(_standIns.portalUrl(), _standIns.apiKey())
			.getAccessTokenForToken("vimeo-login-1").getToken();
		String stored = settings("Anyone", "", "Anywhere").toString().replace("vimeo-login-1", accessToken)
			.replace("portal:" + _standIns.portalUrl(), "vimeo");
		ElementMap registered = new ElementMap();
		this._plugin.make(json(stored)).process(mediaPackage("direct.mp4"), registered);
		assertEquals(1, registered.size());
	}

	@Test
	public void privacyFailureIsOnlyLogged() throws Exception {
		ElementMap registered = new ElementMap();
		// The privacy step fails for these settings, yet the uploaded video is still registered
		// and the failure shows only as a WARNING.
		this._plugin.make(settings("Specified users only", "9999", "")).process(mediaPackage("b.mp4"), registered);
		assertEquals(1, registered.size());
		assertTrue(logged(Level.WARNING, "Could not set privacy level"));
	}

	@Test
	public void interruptionCancelsPublishing() throws Exception {
		Processor processor = this._plugin.make(settings("Anyone", "", "Anywhere"));
		MediaPackage input = mediaPackage("interrupted.mp4");
		// Set after the files are written and the processor is made, so only progress logged
		// during process triggers the interrupt.
		this._interruptOnProgress = true;
		try {
			processor.process(input, new ElementMap());
			fail();
		} catch (PublishingCanceledException exception) {
			assertTrue(exception.getCause() instanceof InterruptedException);
		} finally {
			// Clears the interrupt status of the test thread, so it cannot leak into later tests;
			// because it sits in finally, it also runs when fail() throws.
			Thread.interrupted();
		}
	}
}
