/*
 * Tags each warn, error and info message with the artifact qualifier before handing it to
 * ExecutionStatus. The formatting overloads build the message with String.format and then go
 * through the tagging overrides. Debug messages are dropped.
 */
package org.meltelin.notice.engine;

import java.util.HashSet;
import java.util.Set;

import org.meltelin.core.inventory.processor.model.Artifact;
import org.meltelin.core.inventory.validation.ExecutionStatus;

public class NoticeParameterValidationContext extends ExecutionStatus {

    private final String artifactQualifier;
    /**
     * Returned directly by getMessages, so callers share this set; nothing in this class adds to
     * it.
     */
    final Set<NoticeParameterValidator.ContextError> messages = new HashSet<>();

    public NoticeParameterValidationContext(String artifactQualifier) {
        this.artifactQualifier = artifactQualifier;
    }

    @Override
    public void warn(String message, Artifact artifact) {
        // The qualifier is left-justified and padded to 100 characters, then followed by ": " and
        // the message, e.g. "x" plus 99 spaces, then ": text". Longer qualifiers are not cut.
        super.warn(String.format("%-100s: %s", artifactQualifier, message), artifact);
    }

    public void warn(String messageTemplate, Artifact artifact, Object... object) {
        warn(String.format(messageTemplate, object), artifact);
    }

    @Override
    public void error(String message, Artifact artifact) {
        super.error(String.format("%-100s: %s", artifactQualifier, message), artifact);
    }

    public void error(String messageTemplate, Artifact artifact, Object... object) {
        error(String.format(messageTemplate, object), artifact);
    }

    @Override
    public void info(String message, Artifact artifact) {
        super.info(String.format("%-100s: %s", artifactQualifier, message), artifact);
    }

    public void info(String messageTemplate, Artifact artifact, Object... object) {
        info(String.format(messageTemplate, object), artifact);
    }

    /**
     * Accepts the same arguments as the other overloads but formats and records nothing.
     */
    public void debug(String messageTemplate, Object... object) {
        // debug messages are discarded
    }

    public Set<NoticeParameterValidator.ContextError> getMessages() {
        return messages;
    }
}
