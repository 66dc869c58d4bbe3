/*
 * Stand-in for the maker's JSON library: parses and writes JSON through Jackson.
 */
package com.obmevan.share.utils.json.parsing;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.obmevan.share.utils.data_structures.Either;

import java.util.Optional;

public interface JSON {

    JSON JSON = new Default();

    Either<Object> parse(String pText);

    <T> Either<T> parse(String pText, Class<T> pType);

    Optional<String> stringify(Object pValue);

    /** Strict JSON: text that is not one whole JSON value is an error. */
    class Default implements JSON {

        private static final ObjectMapper MAPPER = new ObjectMapper()
                .enable(DeserializationFeature.FAIL_ON_TRAILING_TOKENS);

        @Override
        public Either<Object> parse(String pText) {
            return parse(pText, Object.class);
        }

        @Override
        public <T> Either<T> parse(String pText, Class<T> pType) {
            try {
                return Either.value(MAPPER.readValue(pText, pType));
            } catch (JsonProcessingException | RuntimeException pE) {
                return Either.error(pE);
            }
        }

        @Override
        public Optional<String> stringify(Object pValue) {
            try {
                return Optional.of(MAPPER.writeValueAsString(pValue));
            } catch (JsonProcessingException pE) {
                return Optional.empty();
            }
        }
    }
}
