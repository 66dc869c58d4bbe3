package com.obmevan.plugins.publish.vimeo_plugin.publisher.exceptions;

/**
 * Ends a publishing job that was interrupted.
 */
public class PublishingCanceledException extends RuntimeException {

	public PublishingCanceledException(String message, Throwable cause) {
		super(message, cause);
	}
}
