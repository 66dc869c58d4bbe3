/*
 * Stand-in for the plug-in host's processor API: what a host calls on a processor factory (a
 * plug-in) and on the processors it makes.
 */
package com.obmevan.share.processor;

import com.google.common.util.concurrent.ListenableFuture;
import com.obmevan.share.processor.data_provider.Element;
import com.obmevan.share.processor.data_provider.ElementMap;
import com.obmevan.share.processor.data_provider.media_package.MediaPackage;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.io.File;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.List;

@FunctionalInterface
public interface Processor {

    enum TYPE {
        INTEGRATION
    }

    /** The host's call: runs on the input, putting what it makes into the host's outputs. */
    void process(MediaPackage pInput, ElementMap pOutputs);

    interface Inject {

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.FIELD)
        @interface Logger {
        }
    }

    interface Factory {

        String getID();

        void onLoad(File pDirectory);

        boolean verify(StringMimeType pConfig);

        Processor make(StringMimeType pConfig, String... pProperties);

        ListenableFuture<StringMimeType> getOptions(StringMimeType... pParentOutputs);

        TYPE getType();

        List<Element.TYPE> getInputInterests();

        List<Element.TYPE> getOutputInterests();

        @Retention(RetentionPolicy.RUNTIME)
        @Target(ElementType.TYPE)
        @interface Info {

            String title();
        }

        interface Inject {

            @Retention(RetentionPolicy.RUNTIME)
            @Target(ElementType.FIELD)
            @interface Settings {
            }
        }

        enum Option {
            INVALID;

            /** A processor that refuses to run. */
            public Processor make(StringMimeType pConfig, String... pProperties) {
                return (pInput, pOutputs) -> {
                    throw new IllegalStateException("The processor's configuration is invalid: " + pConfig);
                };
            }
        }
    }
}
