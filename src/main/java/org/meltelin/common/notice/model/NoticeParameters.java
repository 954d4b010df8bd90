/*
 * Converts a component's notice parameters to and from YAML through one shared Jackson mapper.
 * readYaml parses a string or a file into the main component, its subcomponents and the unassigned
 * information. toYamlString writes the object back and leaves out null fields, so absent values
 * stay absent after a round trip.
 */
package org.meltelin.common.notice.model;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.annotation.JsonSetter;
import com.fasterxml.jackson.annotation.Nulls;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.List;

import lombok.Data;

/**
 * The notice parameter of a component: the main component, its subcomponents and unassigned information.
 */
@Data
public class NoticeParameters {

    /**
     * A configured ObjectMapper is thread-safe, so one static instance serves every call; any
     * configuration belongs in this initializer.
     */
    private static final ObjectMapper YAML_MAPPER = new ObjectMapper(new YAMLFactory())
            .setSerializationInclusion(JsonInclude.Include.NON_NULL);

    private ComponentDefinition component;

    /**
     * A missing key keeps the initializer's empty list, and an explicit null is read as an empty
     * list, so readYaml never leaves subcomponents null.
     */
    @JsonSetter(nulls = Nulls.AS_EMPTY)
    private List<ComponentDefinition> subcomponents = new ArrayList<>();

    private UnassignedInformation unassignedInformation;

    public static NoticeParameters readYaml(String yaml) {
        try {
            return YAML_MAPPER.readValue(yaml, NoticeParameters.class);
        } catch (JsonProcessingException e) {
            // JsonProcessingException extends IOException, so it can be wrapped as the cause of
            // this unchecked exception.
            throw new UncheckedIOException(e);
        }
    }

    /**
     * Unlike the string variant, this one lets read and parse failures propagate as checked
     * IOException.
     */
    public static NoticeParameters readYaml(File file) throws IOException {
        return YAML_MAPPER.readValue(file, NoticeParameters.class);
    }

    public String toYamlString() {
        try {
            return YAML_MAPPER.writeValueAsString(this);
        } catch (JsonProcessingException e) {
            throw new UncheckedIOException(e);
        }
    }
}
