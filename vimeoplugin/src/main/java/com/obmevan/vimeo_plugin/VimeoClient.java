/*
 * Extends an OAuth-signing API client with extra Vimeo endpoint templates. It parses every call's
 * response as JSON and raises VimeoException when the response has an "error" key. Most network
 * work goes through one shared Retryer. Metadata changes go through updateVideo, which signs a
 * POST request and then replays its URL and headers as a PATCH sent by the HTTP helper. Uploading
 * runs in a fixed order: a quota check, creation of a placeholder through me/videos.post, chunked
 * PUTs to the returned upload link with resume from the server's confirmed range, a check of the
 * total size, and finally a DELETE on the complete URI, whose Location header gives the returned
 * ID.
 */
package com.obmevan.vimeo_plugin;

import com.obmevan.cattura_commons.utilities.io.HTTP;
import com.obmevan.cattura_commons.utilities.io.InputChunker;
import com.obmevan.cattura_commons.utilities.parsing.DataStructure;
import com.obmevan.oauth.clients.Client;
import com.obmevan.oauth.vos.Request;
import com.obmevan.oauth.vos.Response;
import com.obmevan.share.utils.interfaces.Callback;
import com.obmevan.share.utils.io.streams.RandomAccessFileByteSource;
import com.obmevan.share.utils.json.parsing.JSON;
import com.github.rholder.retry.Attempt;
import com.github.rholder.retry.RetryException;
import com.github.rholder.retry.RetryListener;
import com.github.rholder.retry.Retryer;
import com.github.rholder.retry.RetryerBuilder;
import com.github.rholder.retry.StopStrategies;
import com.github.rholder.retry.WaitStrategies;
import com.google.common.base.Optional;
import com.google.common.base.Splitter;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Maps;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.logging.Level;
import java.util.stream.Collectors;

import jodd.util.MimeTypes;

import org.scribe.model.OAuthRequest;
import org.scribe.model.Token;
import org.scribe.model.Verb;
import org.scribe.oauth.OAuthService;

/**
 * Each instance owns its own HTTP helper, JSON helper and Retryer, so retry counts and waits are
 * never shared between clients.
 */
public class VimeoClient extends com.obmevan.oauth.clients.VimeoClient {
	
	/**
	 * Used where the request goes outside the base client's execute path: the PATCH in updateVideo
	 * and the raw PUTs to the upload link.
	 */
	private HTTP _http = new HTTP.Default();
	private JSON _json = new JSON.Default();
	
	public VimeoClient(OAuthService service, Token accessToken) {
		super(service, accessToken);
		
		// The argument maps built by the methods below use the same keys as these placeholders,
		// for example video_id with user_id or domain.
		method("videos/privacy/users.get", Verb.GET, "https://api.vimeo.com/videos/{video_id}/privacy/users");
		method("videos/privacy/users.put", Verb.PUT, "https://api.vimeo.com/videos/{video_id}/privacy/users/{user_id}");
		method("videos/privacy/users.delete", Verb.DELETE, "https://api.vimeo.com/videos/{video_id}/privacy/users/{user_id}");
		method("videos/privacy/domains.get", Verb.GET, "https://api.vimeo.com/videos/{video_id}/privacy/domains");
		method("videos/privacy/domains.put", Verb.PUT, "https://api.vimeo.com/videos/{video_id}/privacy/domains/{domain}");
		method("videos/privacy/domains.delete", Verb.DELETE, "https://api.vimeo.com/videos/{video_id}/privacy/domains/{domain}");
		method("videos/tags.get", Verb.GET, "https://api.vimeo.com/videos/{video_id}/tags");
		method("videos/tags.put", Verb.PUT, "https://api.vimeo.com/videos/{video_id}/tags");
		method("videos/tags.delete", Verb.DELETE, "https://api.vimeo.com/videos/{video_id}/tags/{tag}");
		method("me/videos.post", Verb.POST, "https://api.vimeo.com/me/videos");
		
	}
	
	/**
	 * Calls without a body pass null as the body.
	 */
	public Object call(String method, Map<String,?> args) {
		return call(method, args, null);
	}

	@Override
	public Object call(String method, Map<String, ?> args, Object body) {
		// Whatever the base call returns is turned into a string and parsed as JSON. A top-level
		// "error" key becomes an unchecked VimeoException; otherwise the parsed map is returned.
		// Because tryCall wraps this method, such errors are retried like any other exception.
		DataStructure returnValue = DataStructure.fromJSON(super.call(method, args, body).toString());
		if(returnValue.keys().contains("error")) {
			throw new VimeoException(returnValue.get("error").toString());
		}
		return returnValue.toMap();
	}
	
	/**
	 * Reads upload_quota.space from the "me" resource, requested with the 3.2 API Accept header
	 * and retried through tryExecute. A missing space node gives an empty Optional. If the node is
	 * present, Quota requires max, free and used to all parse as longs.
	 */
	public Optional<Quota> getQuota() {
		DataStructure quota = DataStructure.fromJSON(tryExecute(
			requestTo("me")
			.header("Accept", "application/vnd.vimeo.*+json;version=3.2")
		).body()).get("upload_quota").get("space");
		
		if(quota.unwrap() == null) {
			return Optional.absent();
		} else {
			return Optional.of(new Quota(quota));
		}
	}
	
	/**
	 * An empty list returns before any request is made. Each tag is wrapped as a map, so ["a","b"]
	 * becomes [{"tag":"a"},{"tag":"b"}] and is sent as one body to videos/tags.put. If stringify
	 * yields nothing, no request is sent.
	 */
	public void addTags(String videoID, final List<String> tags) throws InterruptedException {
		if(tags.isEmpty()) {
			return;
		}
		
		_json.stringify(
			tags.stream()
			.map((String tag) -> ImmutableMap.of("tag", tag))
			.collect(Collectors.toList())
		).ifPresent((String json) -> tryCall("videos/tags.put", ImmutableMap.of("video_id", videoID), json));
	}
	
	/**
	 * Sets privacy with no user list and no password.
	 */
	public void setPrivacy(String videoID, Privacy privacy) throws InterruptedException {
		setPrivacy(videoID, privacy, Collections.EMPTY_LIST, null);
	}
	
	/**
	 * The privacy value sent is the lowercased enum name, so PASSWORD is sent as "password". Only
	 * PASSWORD adds the password field. The video update happens first. After that, each user is
	 * added by its own retried call, so a failure part way leaves the earlier users in place. The
	 * users list is ignored for every mode except USERS.
	 */
	public void setPrivacy(String videoID, Privacy privacy, List<String> users, String password) throws InterruptedException {
		Map<String,String> args = Maps.newLinkedHashMap();
		
		args.put("privacy", privacy.name().toLowerCase());
		switch(privacy) {
			case PASSWORD:
				args.put("password", password);
		}
		
		updateVideo(videoID, args);
		
		//-------------------------------------------------
		
		if(privacy == Privacy.USERS) {
			for(String user : users) {
				tryCall("videos/privacy/users.put", ImmutableMap.of("video_id", videoID, "user_id", user));
			}
		}
		
	}
	
	public void setEmbedPrivacy(String videoID, EmbedPrivacy privacy) throws InterruptedException {
		setEmbedPrivacy(videoID, privacy, Collections.EMPTY_LIST);
	}
	
	/**
	 * The enum is mapped to API values: APPROVED becomes whitelist, ANYWHERE becomes public and
	 * NOWHERE becomes private. Domains are added one call each, only for APPROVED and only after
	 * the update has succeeded.
	 */
	public void setEmbedPrivacy(String videoID, EmbedPrivacy privacy, List<String> domains) throws InterruptedException {
		Map<String,String> args = Maps.newLinkedHashMap();
		
		switch(privacy) {
			case APPROVED: {
				args.put("privacy.embed", "whitelist");
				break;
			}
			case ANYWHERE: {
				args.put("privacy.embed", "public");
				break;
			}
			case NOWHERE: {
				args.put("privacy.embed", "private");
				break;
			}
		}
		
		updateVideo(videoID, args);
		
		//-------------------------------------------------
		
		if(privacy == EmbedPrivacy.APPROVED) {
			for(String domain : domains) {
				tryCall("videos/privacy/domains.put", ImmutableMap.of("video_id", videoID, "domain", domain));
			}
		}
		
	}
	
	public void setTitle(String videoID, String title) throws InterruptedException {
		updateVideo(videoID, ImmutableMap.of("name", title));
	}
	
	public void setDescription(String videoID, String description) throws InterruptedException {
		updateVideo(videoID, ImmutableMap.of("description", description));
	}
		
	/**
	 * Uploads with a callback that ignores progress.
	 */
	public String upload(File video) throws InterruptedException {
		return upload(video, Callback.noop);
	}
	
	/**
	 * A quota that cannot be read only logs a warning and the upload goes ahead. With a quota,
	 * free 500 and a 600-byte file, the method throws before any placeholder is created.
	 */
	@SuppressWarnings("unchecked")
	public String upload(File video, Callback<Progress> callback) throws InterruptedException {
		
		//Get quota so we can check if we have enough space
		
		Quota quota = getQuota().orNull();
		if(quota == null) {
			getLogger().log(Level.WARNING, "Could not obtain quota for user: {0}", getUserID());
		} else {
			if(quota.getFree() < video.length()) {
				throw new VimeoException("Size of video [" + video.length() + "] exceeds available upload quota [" + quota.getFree() + "]");
			}
		}
		
		//----------------------------------------------------------
		//Create vimeo video placeholder
		//----------------------------------------------------------
		
		DataStructure response = DataStructure.create(tryCall("me/videos.post", ImmutableMap.<String, Object>builder()
			.put("type", "streaming")
			.build()
		));
		// The same secure upload link serves both the chunk PUTs and the final size query in
		// completeUpload.
		String uploadURL = response.get("upload_link_secure").toString();
		uploadChunks(uploadURL, video, callback);
		
		//----------------------------------------------------------
		//Complete upload
		//----------------------------------------------------------
		
		String completeURL = response.get("complete_uri").toString();
		// Returns the ID text taken from the completion response's Location header.
		return completeUpload(uploadURL, completeURL, video);
		
	}
	
	/**
	 * Each attempt builds and signs a fresh OAuthRequest, then copies its complete URL and headers
	 * into a PATCH that carries params as data. Because throwExceptionOnError is set, error
	 * statuses fail the attempt and the Retryer tries again. The final failure is wrapped in a
	 * RuntimeException naming the video.
	 */
	public void updateVideo(String videoID, final Map<String,?> params) throws InterruptedException {
		try {
			final String requestUrl = "https://api.vimeo.com/videos/" + videoID;
			_retryer.call(() -> {
				OAuthRequest request = new OAuthRequest(Verb.POST, requestUrl);
				request.addHeader("Accept", "application/vnd.vimeo.*+json;version=3.2");
				getService().signRequest(getAccessToken(), request);
				
				return _http.request(request.getCompleteUrl())
					.verb("patch")
					.headers(ImmutableMap.copyOf(request.getHeaders()))
					.data(params)
					.throwExceptionOnError(true)
					.execute()
					.asFuture()
					.get();
				});
		} catch(ExecutionException | RetryException exception) {
			throw new RuntimeException("Failed to update video " + videoID, exception);
		}
	}
		
	//<editor-fold defaultstate="collapsed" desc="Utilities">
	
		private static final int DEFAULT_CHUNK_SIZE = 1024000;
		/**
		 * Counts consecutive failed chunk PUTs, not total ones, because failures is reset after
		 * each success.
		 */
		private static final int MAX_CHUNK_ATTEMPTS = 10;
		/**
		 * Only the length of this prefix is used; it is cut from the front of the Location header.
		 */
		private static final String VIDEOS_URI_PREFIX = "/videos/";

		/**
		 * i counts loop passes, not distinct chunks, because a failed or partial chunk is read
		 * again after a seek, and the log and exception numbers follow that count.
		 * Thread.interrupted both checks and clears the flag before each pass. The callback
		 * receives Progress after every pass, including failed ones, carrying the last confirmed
		 * byte count. Read errors from the file become a RuntimeException.
		 */
		private void uploadChunks(String uploadURL, File video, Callback<Progress> callback) throws InterruptedException {
			
			InputChunker chunker = new InputChunker(DEFAULT_CHUNK_SIZE);
			long uploaded = 0;
			int i = 0;
			int failures = 0;
			
			try (InputChunker.ChunkIterator iterator = chunker.chunk(new RandomAccessFileByteSource(video)).iterator()) {
					
				while(iterator.hasNext()) {
					i++;
			
					if(Thread.interrupted()) {
						throw new InterruptedException("Upload was canceled");
					}
			
					InputChunker.Chunk chunk = iterator.next();
					
					//Do not allow future errors to affect uploaded bytes if failed
					
					try {
						// Chunks are sent with start = uploaded - 1, so Content-Range runs from
						// the last confirmed byte count. For example, after 1024000 confirmed
						// bytes a 1024000-byte chunk is sent as "bytes 1024000-2047999/total". If
						// the call fails, uploaded keeps its last confirmed value and the next
						// pass resends from there, until MAX_CHUNK_ATTEMPTS calls in a row have
						// failed.
						uploaded = uploadChunk(uploadURL, chunk.getData(), uploaded - 1, chunk.getData().length, video.length());
						// Resetting here makes only an unbroken run of failures abort the upload.
						failures = 0;
					} catch(ExecutionException exception) {
						if(++failures >= MAX_CHUNK_ATTEMPTS) {
							throw new RuntimeException("Failed to upload chunk (" + i + ") after " + failures + " attempts", exception);
						}
						getLogger().log(
							Level.WARNING,
							"Encountered error ({0}) when trying to upload chunk ({1}), will attempt to resume",
							new Object[] { exception.getMessage(), i }
						);
					}
					
					//Seek back
					
					if(uploaded != iterator.getTotalRead()) {
						getLogger().log(Level.INFO, "seek to {0}", uploaded);
						iterator.seek(uploaded);
					}
					
					getLogger().log(Level.INFO, "Upload progress for {0}: {1} bytes written", new Object[] { video, uploaded });
					callback.on(new Progress(video, uploaded));
					
				}
				
			} catch(IOException exception) {
				throw new RuntimeException("Failed to upload data", exception);
			}
						
		}
		
		/**
		 * The range is rangeStart = start + 1 through rangeEnd = start + chunkSize. If the wait is
		 * interrupted, the pending request is cancelled before the InterruptedException
		 * propagates, which ends the upload loop.
		 */
		private long uploadChunk(String uploadURL, byte[] chunk, long start, int chunkSize, long totalSize) throws InterruptedException, ExecutionException {
			long rangeStart = start + 1, rangeEnd = start + chunkSize;
			
			HTTP.Request 
				videoDataRequest = _http.request(uploadURL)
					.data(chunk)
					.contentLength(chunkSize)
					.verb("PUT")
					.throwExceptionOnError(true)
					.headers(ImmutableMap.of(
						"Content-Type", "application/octet-stream",
						"Content-Range", "bytes " + rangeStart + "-"
							+ rangeEnd + "/" + totalSize
					));
			
			try {
				//Start upload
				videoDataRequest = videoDataRequest.execute().asFuture().get();
			} catch(InterruptedException exception) {
				
				//Clean-up if canceled or interrupted
				videoDataRequest.cancel();
				
				throw exception;
				
			}

			// A 308 reply carries the server's confirmed range, and the number after the hyphen in
			// its Range header is returned, so a Range of 0-2047999 yields 2047999. A 200 reply
			// returns rangeEnd + 1.
			if(videoDataRequest.status() == 308) {
				return Long.parseLong(Splitter.on('-')
					.splitToList(videoDataRequest.responseHeaders().get("Range").toString()).get(1)
				);
			} else if(videoDataRequest.status() == 200) {
				return rangeEnd + 1;
			} else {
				// Any other status is raised as ExecutionException so the caller logs it and
				// resumes from the last confirmed offset, aborting the upload only after
				// MAX_CHUNK_ATTEMPTS failures in a row.
				throw new ExecutionException(new RuntimeException(
					"Failed to upload chunk: Unexpected status code " +
						videoDataRequest.status() + " (expected 200 or 308)"
				));
			}
			
		}
		
		/**
		 * Fails when the size the server reports differs from the file length, and -1 always
		 * differs. The completion DELETE goes to the API host plus complete_uri. A status of 400
		 * or above raises the body's "error" text. Otherwise a Location of /videos/12345 returns
		 * "12345". Every failure here is wrapped as "Failed to complete upload".
		 */
		private String completeUpload(String uploadURL, String completeURL, File video) {
			try {
				long totalUploaded = getTotalUploaded(uploadURL);
				getLogger().log(Level.INFO, "total uploaded: {0} out of {1}", new Object[] { totalUploaded, video.length() });

				if(totalUploaded != video.length()) {
					throw new VimeoException("Total amount uploaded is incorrect (expected " + video.length() + ", got " + totalUploaded + ")");
				}

				Response completion = execute(
					requestTo("https://api.vimeo.com" + completeURL)
						.verb(Verb.DELETE)
						.header("Accept", "application/vnd.vimeo.*+json;version=3.2")
				);

				if(completion.code() >= 400) {
					throw new VimeoException(DataStructure.fromJSON(completion.body()).get("error").toString());
				} else {
					return completion.header("Location").get().substring(VIDEOS_URI_PREFIX.length());
				}

			} catch(VimeoException | InterruptedException | ExecutionException exception) {
				throw new RuntimeException("Failed to complete upload", exception);
			}
		}
		
		private long getTotalUploaded(String uploadURL) throws InterruptedException, ExecutionException {
			
			HTTP.Request 
				videoDataRequest = _http.request(uploadURL)
					.verb("PUT")
					.headers(ImmutableMap.<String, String>builder().put("Content-Range", "bytes */*").build())
					.execute()
					.asFuture()
					.get();

			try {
				videoDataRequest = videoDataRequest.execute().asFuture().get();
			} catch(InterruptedException exception) {

				//Clean-up if canceled or interrupted
				videoDataRequest.cancel();

				throw exception;
			}

			//Partially uploaded, returns -1 otherwise
			if(videoDataRequest.status() == 308) {
				return Long.parseLong(Splitter.on('-')
						.splitToList(videoDataRequest.responseHeaders().get("Range").toString()).get(1)
				);
			} else {
				return -1;
			}
		}
		
	//</editor-fold>
	
	//<editor-fold defaultstate="collapsed" desc="Retry logic">

		private Response tryExecute(final Request request) {
			try {
				return (Response) _retryer.call(() -> execute(request));
			} catch(ExecutionException | RetryException exception) {
				throw new RuntimeException(exception);
			}
		}

		private Object tryCall(String method, Map<String, ?> args) {
			return tryCall(method, args, null);
		}
		/**
		 * Retries this class's own call, so VimeoException from an "error" response counts as a
		 * failed attempt.
		 */
		private Object tryCall(final String method, final Map<String, ?> args, final Object body) {
			try {
				return _retryer.call(() -> call(method, args, body));
			} catch(ExecutionException | RetryException exception) {
				throw new RuntimeException(exception);
			}
		}

		/**
		 * Logs only attempts that threw, giving the attempt number, exception class and message;
		 * attempts without an exception are not logged.
		 */
		private final RetryListener _defaultRetryListener = new RetryListener() {
			public <V> void onRetry(Attempt<V> attempt) {

				if(attempt.hasException()) {
					getLogger().log(
						Level.WARNING,
						"Attempt {0} failed due to a {1} (message={2})...",
						new Object[]{
							attempt.getAttemptNumber(),
							attempt.getExceptionCause().getClass().getName(),
							attempt.getExceptionCause().getLocalizedMessage()
						}
					);
				}

			}
		};

		/**
		 * Waits grow exponentially and at most 10 attempts are made. An OAuthClientException is
		 * retried unless its response is a 403 whose message contains "forbidden", which stops
		 * retrying at once. InterruptedException is never retried, and every other exception is.
		 * This field must come after _defaultRetryListener because field initialisers run in
		 * textual order.
		 */
		private Retryer _retryer = RetryerBuilder.newBuilder()
			.withWaitStrategy(WaitStrategies.exponentialWait())
			.withStopStrategy(StopStrategies.stopAfterAttempt(10))
			.retryIfException((Throwable throwable) -> {
				/*
					Will be thrown if response from server is invalid,
					useful to determine if we're throttled or not.
				 */ 
				if(throwable instanceof Client.OAuthClientException) {
					final Client.OAuthClientException exception = (Client.OAuthClientException) throwable;
					final Response response = exception.getResponse();

					//Throttled!
					return !(response.code() == 403 && response.message().toLowerCase().contains("forbidden"));
				}

				return !(throwable instanceof InterruptedException);
			})
			.withRetryListener(_defaultRetryListener)
			.build();
		
		/**
		 * Holds the three byte counts read from upload_quota.space; the constructor is
		 * package-private, so instances come only from getQuota within this package.
		 */
		public static class Quota {
			
			private final long _max, _free, _used;
			
			Quota(DataStructure dataStructure) {
				_max = dataStructure.get("max").toLong().getOrRethrow();
				_free = dataStructure.get("free").toLong().getOrRethrow();
				_used = dataStructure.get("used").toLong().getOrRethrow();
			}

			public long getMax() {
				return _max;
			}

			public long getFree() {
				return _free;
			}

			public long getUsed() {
				return _used;
			}
			
		}
		
		/**
		 * The fraction is fixed at construction as bytesWritten divided by the file length, so
		 * 512000 of a 1024000-byte file gives 0.5. A zero-length file makes this division by zero
		 * in double arithmetic, giving NaN or infinity rather than an exception.
		 */
		public static class Progress {
			
			private final long _bytesWritten;
			private final File _file;
			private final double _progress;
			
			Progress(File file, long bytesWritten) {
				_file = file;
				_bytesWritten = bytesWritten;
				_progress = ((double) bytesWritten) / _file.length();
			}

			public File getFile() {
				return _file;
			}

			public long getBytesWritten() {
				return _bytesWritten;
			}
			
			public double getProgress() {
				return _progress;
			}
			
		}
		
		/**
		 * Each name is sent lowercased as the privacy value; USERS and PASSWORD also trigger extra
		 * steps in setPrivacy.
		 */
		public enum Privacy {
			ANYBODY,
			NOBODY,
			CONTACTS,
			USERS,
			PASSWORD,
			DISABLE
		}

		/**
		 * Mapped to whitelist, public and private by setEmbedPrivacy.
		 */
		public enum EmbedPrivacy {
			ANYWHERE,
			NOWHERE,
			APPROVED
		}
		
	//</editor-fold>

	static {
		// Registers the mp4 extension with jodd's MimeTypes once, when this class is loaded.
		MimeTypes.registerMimeType("mp4", "video/mp4");
	}
	
}
