/*
 * Tests the plug-in's VimeoClient against a shared StandIns instance that stores uploaded videos
 * and logs each request as a "host METHOD path status" line. Each test builds a client for a
 * login, writes a file of seeded random bytes, uploads it, then checks progress values, stored
 * bytes, video fields or counts of logged requests. All tests use the same StandIns state, so
 * reset() restores its limits after each test. Request counts are compared before and after a
 * step, because earlier tests leave entries in the log.
 */
package com.obmevan.vimeo_plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obmevan.oauth.api.VimeoApi20;
import com.obmevan.oauth.remote.RemoteCredentialsServiceClient;
import com.obmevan.oauth.remote.RemoteServiceBuilder;
import com.obmevan.standins.StandIns;
import com.google.common.collect.ImmutableList;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.scribe.model.Token;

/** The plug-in's Vimeo client against the Vimeo stand-in. */
public class VimeoClientTest {

	private static StandIns _standIns;

	@Rule
	public TemporaryFolder _folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		// Fetched once per class; its videos and request log persist across tests.
		_standIns = StandIns.shared();
	}

	@After
	public void reset() {
		// Restores unlimited chunk size, unlimited request allowance and no forced chunk failures,
		// so a test that throttles or breaks uploads cannot affect later tests.
		_standIns.setMaxChunkBytes(Integer.MAX_VALUE);
		_standIns.setRequestsAllowed(Integer.MAX_VALUE);
		_standIns.failNextChunks(0);
	}

	private static VimeoClient client(String login) {
		RemoteCredentialsServiceClient portal = new RemoteCredentialsServiceClient(_standIns.portalUrl(), _standIns.apiKey());
		// The login string is passed as the access token, with an empty secret.
		return new VimeoClient(new RemoteServiceBuilder(portal).provider(VimeoApi20.class).build(), new Token(login, ""));
	}

	private File video(int size) throws Exception {
		byte[] data = new byte[size];
		// Seeding with the size makes each size give the same bytes, and the file is named after
		// the size, so a test may use each size only once.
		new Random(size).nextBytes(data);
		File file = _folder.newFile(size + ".mp4");
		Files.write(file.toPath(), data);
		return file;
	}

	/** Uploads the file, checks the stand-in holds exactly its bytes, and gives the progress seen. */
	private static List<Long> upload(VimeoClient client, File file) throws Exception {
		List<Long> progress = new CopyOnWriteArrayList<>();
		// Records the bytes written so far at each progress callback.
		String id = client.upload(file, (value, options) -> progress.add(value.getBytesWritten()));
		assertArrayEquals(Files.readAllBytes(file.toPath()), _standIns.videoData(id));
		return progress;
	}

	private static long count(String request) {
		return _standIns.requests().stream().filter(request::equals).count();
	}

	@Test
	public void uploadSendsChunksWithProgress() throws Exception {
		// 2,500,000 bytes arrive as chunks of 1,024,000: progress 1,024,000, then 2,048,000, then
		// 2,500,000 after the last 452,000 bytes.
		assertEquals(ImmutableList.of(1024000L, 2048000L, 2500000L), upload(client("vimeo-login-1"), video(2500000)));
	}

	@Test(timeout = 60000)
	public void uploadResumesFromTheServersRange() throws Exception {
		// With 600,000 bytes accepted per chunk, the client continues from the server's range:
		// 600,000, 1,200,000, then 1,300,000.
		_standIns.setMaxChunkBytes(600000);
		assertEquals(ImmutableList.of(600000L, 1200000L, 1300000L), upload(client("vimeo-login-1"), video(1300000)));
		_standIns.setMaxChunkBytes(Integer.MAX_VALUE);
		// One failed chunk reports 0 bytes, after which the upload resumes: 1,024,000, then
		// 1,100,000.
		_standIns.failNextChunks(1);
		assertEquals(ImmutableList.of(0L, 1024000L, 1100000L), upload(client("vimeo-login-1"), video(1100000)));
		// When every chunk fails, the upload gives up and throws.
		_standIns.failNextChunks(Integer.MAX_VALUE);
		try {
			client("vimeo-login-1").upload(video(1000));
			fail();
		} catch (RuntimeException exception) {
			assertTrue(exception.getMessage().startsWith("Failed to upload chunk"));
		}
	}

	@Test
	public void uploadOverTheFreeQuotaIsRefusedFirst() throws Exception {
		VimeoClient client = client("vimeo-login-2");
		VimeoClient.Quota quota = client.getQuota().get();
		assertEquals(quota.getMax(), quota.getFree() + quota.getUsed());
		// The oversized upload must be refused before any video placeholder is created, so this
		// count must not change.
		long placeholders = count("api.vimeo.com POST /me/videos 200");
		try {
			// One byte more than the free quota.
			client.upload(video((int) quota.getFree() + 1));
			fail();
		} catch (VimeoClient.VimeoException exception) {
			assertTrue(exception.getMessage().contains("exceeds available upload quota"));
		}
		assertEquals(placeholders, count("api.vimeo.com POST /me/videos 200"));
	}

	@Test
	public void metadataAndPrivacyAreSet() throws Exception {
		VimeoClient client = client("vimeo-login-1");
		String id = client.upload(video(1000));
		client.setTitle(id, "Title & more");
		client.setDescription(id, "About it");
		long tagCalls = count("api.vimeo.com PUT /videos/" + id + "/tags 200");
		// An empty tag list must send no tags request.
		client.addTags(id, Collections.emptyList());
		assertEquals(tagCalls, count("api.vimeo.com PUT /videos/" + id + "/tags 200"));
		client.addTags(id, ImmutableList.of("a", "b c"));
		// With PASSWORD privacy the password is stored and the user list is left empty.
		client.setPrivacy(id, VimeoClient.Privacy.PASSWORD, ImmutableList.of("1002"), "secret");
		Map<String, Object> video = _standIns.video(id);
		assertEquals(ImmutableList.of("Title & more", "About it", ImmutableList.of("a", "b c"), "password", "secret", ImmutableList.of()),
			ImmutableList.of(video.get("name"), video.get("description"), video.get("tags"), video.get("privacy"), video.get("password"), video.get("users")));

		// With USERS privacy the given users are stored; the password argument plays no part in
		// the checked fields.
		client.setPrivacy(id, VimeoClient.Privacy.USERS, ImmutableList.of("1001", "1002"), "ignored");
		client.setEmbedPrivacy(id, VimeoClient.EmbedPrivacy.APPROVED, ImmutableList.of("example.com"));
		assertEquals(ImmutableList.of("users", ImmutableList.of("1001", "1002"), "whitelist", ImmutableList.of("example.com")),
			ImmutableList.of(video.get("privacy"), video.get("users"), video.get("privacy.embed"), video.get("domains")));
		// NOWHERE is stored as "private".
		client.setEmbedPrivacy(id, VimeoClient.EmbedPrivacy.NOWHERE);
		assertEquals("private", video.get("privacy.embed"));
	}

	@Test
	public void failingCallsAreRetriedButNotWhenThrottled() throws Exception {
		VimeoClient client = client("vimeo-login-1");
		String id = client.upload(video(2000));
		try {
			// User 9999 gives a 404; the call is made 10 times before the exception.
			client.setPrivacy(id, VimeoClient.Privacy.USERS, ImmutableList.of("9999"), null);
			fail();
		} catch (RuntimeException exception) {
			assertEquals(10, count("api.vimeo.com PUT /videos/" + id + "/privacy/users/9999 404"));
		}
		long throttled = count("api.vimeo.com GET /me 403");
		// With no requests allowed, GET /me answers 403, which is sent only once and not retried.
		_standIns.setRequestsAllowed(0);
		try {
			client.getQuota();
			fail();
		} catch (RuntimeException exception) {
			assertEquals(throttled + 1, count("api.vimeo.com GET /me 403"));
		}
	}
}
