package com.obmevan.plugins.publish.vimeo_plugin.publisher.helpers.mediapackage;

import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.processor.data_provider.elements.MediaAsset;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import jodd.io.FileNameUtil;
import jodd.util.MimeTypes;

/**
 * Finds what to publish in a media package: its videos are the media assets whose file type is
 * video; the first is the primary video and the others are source videos, keyed by name.
 */
public class MediaPackageOutputFinder {
	private final MediaPackage _mediaPackage;

	public MediaPackageOutputFinder(MediaPackage mediaPackage) {
		this._mediaPackage = mediaPackage;
	}

	public List<String> getTags() {
		return this._mediaPackage.getTags();
	}

	public Optional<MediaAsset> getPrimaryVideo() {
		return this.getVideos().stream().findFirst();
	}

	public Map<String, MediaAsset> getSourceVideos() {
		return this.getVideos().stream()
			.skip(1)
			.collect(Collectors.toMap(MediaAsset::getName, video -> video, (first, second) -> first, LinkedHashMap::new));
	}

	private List<MediaAsset> getVideos() {
		return this._mediaPackage.getAssets().stream()
			.filter(asset -> asset instanceof MediaAsset)
			.map(asset -> (MediaAsset) asset)
			.filter(asset -> MimeTypes.getMimeType(FileNameUtil.getExtension(asset.getFile().getName())).startsWith("video/"))
			.collect(Collectors.toList());
	}
}
