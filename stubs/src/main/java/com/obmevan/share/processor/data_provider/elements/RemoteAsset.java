/*
 * Stand-in for the plug-in host's remote asset: an asset as published on a remote service.
 */
package com.obmevan.share.processor.data_provider.elements;

import java.util.Date;

import lombok.Setter;
import lombok.experimental.Accessors;

@Setter
@Accessors(chain = true, prefix = "_")
public class RemoteAsset extends Asset {

    private String _entryID;
    private String _viewURL;
    private String _remoteType;
    private Date _creationDate;
    private String _userId;

    public RemoteAsset(Asset pAsset) {
        super(pAsset.getFile(), pAsset.getName());
    }
}
