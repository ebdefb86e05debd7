/*
 * Provides one shared Jackson ObjectMapper for YAML.
 */
package com.mileren.cli.model;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.fasterxml.jackson.dataformat.yaml.YAMLGenerator;

public class GSCTLObjectMapper {

    private GSCTLObjectMapper() {
    }

    private static class ObjectMapperHolder {
        /**
         * Built on the first getMapper call through class initialization of the holder. Type ids
         * are written as ordinary properties instead of YAML tags, and no leading "---" marker is
         * written.
         */
        private static final ObjectMapper mapper = new ObjectMapper(new YAMLFactory()
                .configure(YAMLGenerator.Feature.USE_NATIVE_TYPE_ID, false)
                .disable(YAMLGenerator.Feature.WRITE_DOC_START_MARKER));
    }

    public static ObjectMapper getMapper() {
        return ObjectMapperHolder.mapper;
    }
}
