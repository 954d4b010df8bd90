/*
 * Logs validation messages at error, warn or info level. When an artifact is given, its qualifier
 * is added to the message in brackets.
 */
package org.meltelin.core.inventory.validation;

import lombok.extern.slf4j.Slf4j;

import org.meltelin.core.inventory.processor.model.Artifact;

/**
 * Reports the findings of a validation through the log.
 */
@Slf4j
public class ExecutionStatus {

    public void error(String message, Artifact artifact) {
        log.error(qualify(message, artifact));
    }

    public void warn(String message, Artifact artifact) {
        log.warn(qualify(message, artifact));
    }

    public void info(String message, Artifact artifact) {
        log.info(qualify(message, artifact));
    }

    /**
     * Message "x" with Id a.jar, Component A and Version 1 gives "x [a.jar (A, 1)]"; a null
     * artifact leaves the message unchanged.
     */
    private String qualify(String message, Artifact artifact) {
        if (artifact == null) {
            return message;
        }
        return message + " [" + artifact.deriveQualifier() + "]";
    }
}
