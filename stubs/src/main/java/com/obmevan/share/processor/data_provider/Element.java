/*
 * Stand-in for the plug-in host's data elements and their serializer. A stored map is a JSON
 * object: a typed object ({"type": "OAuthToken", ...}) becomes that element of the elements
 * package, any other value a Primitive.
 */
package com.obmevan.share.processor.data_provider;

import com.fasterxml.jackson.annotation.JsonAutoDetect.Visibility;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategy;
import com.fasterxml.jackson.databind.cfg.MapperConfig;
import com.fasterxml.jackson.databind.introspect.AnnotatedField;
import com.obmevan.share.processor.data_provider.elements.Primitive;
import com.obmevan.share.utils.json.parsing.JSON;
import com.obmevan.share.utils.json.parsing.StringMimeType;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

public interface Element {

    enum TYPE {
        ASSET, METADATA
    }

    interface Serializer {

        Optional<StringMimeType> mapToString(ElementMap pMap);

        Optional<ElementMap> mapFromString(StringMimeType pText);

        class Default implements Serializer {

            private static final String TYPE_KEY = "type";
            private static final String ELEMENTS_PACKAGE = Primitive.class.getPackage().getName() + ".";
            /** Reads and writes the elements' fields, named without their leading underscore. */
            private static final ObjectMapper MAPPER = new ObjectMapper()
                    .setVisibility(PropertyAccessor.ALL, Visibility.NONE)
                    .setVisibility(PropertyAccessor.FIELD, Visibility.ANY)
                    .disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES)
                    .setPropertyNamingStrategy(new PropertyNamingStrategy() {
                        @Override
                        public String nameForField(MapperConfig<?> pConfig, AnnotatedField pField, String pName) {
                            return pName.substring(1);
                        }
                    });

            @Override
            public Optional<StringMimeType> mapToString(ElementMap pMap) {
                Map<String, Object> form = new LinkedHashMap<>();
                pMap.forEach((pKey, pElement) -> {
                    Map<String, Object> node = new LinkedHashMap<>();
                    node.put(TYPE_KEY, pElement.getClass().getSimpleName());
                    node.putAll(MAPPER.convertValue(pElement, Map.class));
                    form.put(pKey, node);
                });
                return JSON.JSON.stringify(form)
                        .map(pText -> new StringMimeType(StringMimeType.FORMAT_TYPE.JSON, pText));
            }

            @Override
            public Optional<ElementMap> mapFromString(StringMimeType pText) {
                Map<?, ?> stored = JSON.JSON.parse(pText.toString(), Map.class).getVal();
                if (stored == null) {
                    return Optional.empty();
                }
                ElementMap returnValue = new ElementMap();
                stored.forEach((pKey, pValue) -> returnValue.put(pKey.toString(), toElement(pValue)));
                return Optional.of(returnValue);
            }

            private static Element toElement(Object pValue) {
                Object type = pValue instanceof Map ? ((Map<?, ?>) pValue).get(TYPE_KEY) : null;
                if (type == null) {
                    return new Primitive(String.valueOf(pValue));
                }
                try {
                    return MAPPER.convertValue(pValue, Class.forName(ELEMENTS_PACKAGE + type)
                            .asSubclass(Element.class));
                } catch (ClassNotFoundException pE) {
                    throw new IllegalArgumentException("Unknown element type: " + type, pE);
                }
            }
        }
    }
}
