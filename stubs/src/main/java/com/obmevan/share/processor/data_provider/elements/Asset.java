/*
 * Stand-in for the plug-in host's asset element: a named file.
 */
package com.obmevan.share.processor.data_provider.elements;

import com.obmevan.share.processor.data_provider.Element;

import java.io.File;

import lombok.Getter;
import lombok.Setter;

@Getter
public class Asset implements Element {

    private final File _file;
    @Setter private String _name;

    public Asset(File pFile, String pName) {
        _file = pFile;
        _name = pName;
    }
}
