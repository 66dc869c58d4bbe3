/*
 * Stand-in for the plug-in host's media asset.
 */
package com.obmevan.share.processor.data_provider.elements;

import java.io.File;

public class MediaAsset extends Asset {

    public MediaAsset(File pFile, String pName) {
        super(pFile, pName);
    }
}
