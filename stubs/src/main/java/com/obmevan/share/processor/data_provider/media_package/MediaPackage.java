/*
 * Stand-in for the plug-in host's media package: a titled, tagged set of assets.
 */
package com.obmevan.share.processor.data_provider.media_package;

import com.obmevan.share.processor.data_provider.elements.Asset;

import java.util.List;

import lombok.Value;

@Value
public class MediaPackage {

    String _title;
    List<String> _tags;
    List<Asset> _assets;
}
