package com.obmevan.plugins.publish.vimeo_plugin.publisher;

import com.obmevan.share.processor.Processor;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.elements.RemoteAsset;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;

import java.io.File;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A processor that publishes its input media package somewhere. The host runs it with the input
 * and a map for its outputs; upload() does the work, registering each published asset there as it
 * goes, and the state messages and progress are logged under the publisher's name.
 */
public abstract class Publisher implements Processor {
	private final Logger _log;
	private final State _state = new State();
	private MediaPackage _inputMediaPackage;
	private ElementMap _outputs;

	public Publisher(String name) {
		this._log = Logger.getLogger(name);
	}

	public abstract void upload();

	@Override
	public void process(MediaPackage input, ElementMap outputs) {
		this._inputMediaPackage = input;
		this._outputs = outputs;
		this.upload();
	}

	protected MediaPackage getInputMediaPackage() {
		return this._inputMediaPackage;
	}

	public State getState() {
		return this._state;
	}

	protected void updateProgress(File file, long bytesWritten) {
		this._log.log(Level.INFO, "Progress for {0}: {1} of {2} bytes", new Object[] { file, bytesWritten, file.length() });
	}

	protected void registerOutput(String id, RemoteAsset asset) {
		this._outputs.put(id, asset);
	}

	public class State {
		private String _message;

		public void setMessage(String message) {
			this._message = message;
			_log.log(Level.INFO, message);
		}

		public String getMessage() {
			return this._message;
		}
	}
}
