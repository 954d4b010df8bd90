package org.meltelin.notice.engine;

import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.util.Map;
import java.util.Objects;

import org.meltelin.common.notice.model.ComponentDefinition;
import org.meltelin.common.notice.model.NoticeParameters;
import org.meltelin.notice.engine.utils.NoticeUtils;

/**
 * The NoticeParameterValidator contains all validation methods to validate a final notice parameter to ensure high
 * quality notice files.
 * It can be called with a {@link ComponentDefinition} and a {@link NoticeParameterValidationContext}.
 * <p>
 * The validation methods collect messages in the NoticeParameterValidationContext, containing severity and a
 * validation message.
 */
public class NoticeParameterValidator {

    /**
     * a {@link NormalizationMetaData}, providing the license metadata and enables NoticeParameterValidator to check whether
     * the notice parameter requires copyrights / notes / field variables, ...
     */
    private final NormalizationMetaData normalizationMetaData;

    /**
     * A {@link NoticeUtils}. This utils class provides the effective licenses of a component.
     */
    private final NoticeUtils noticeUtils;

    public NoticeParameterValidator(NormalizationMetaData normalizationMetaData) {
        this.normalizationMetaData = normalizationMetaData;
        // NoticeUtils resolves effective licenses against the same metadata that getTermsMetaData
        // uses.
        noticeUtils = new NoticeUtils(normalizationMetaData);
    }

    /**
     * This method validates the notice parameter by going through all member components and subcomponents and calls the
     * validate-component methods. Afterwards, it reports the collected messages to the context by severity.
     *
     * @param noticeParameters   short specification of the main component and subcomponent.
     * @param validationContext context of validation methods, providing error severity and validation message.
     */
    public void validateNoticeParameter(NoticeParameters noticeParameters,
                                        NoticeParameterValidationContext validationContext) {

        // noticeParameters and its subcomponent collection must be non-null, or this method fails
        // before any message is reported.
        ComponentDefinition mainComponent = noticeParameters.getComponent();

        // validation on main component
        validateMainComponentDefinition(mainComponent, validationContext);

        // copyrights and note validation on main component
        validateComponentDefinition(mainComponent, validationContext);

        // copyrights and note validation on subcomponents
        for (ComponentDefinition subcomponent : noticeParameters.getSubcomponents()) {
            validateComponentDefinition(subcomponent, validationContext);
        }

        // report collected messages by severity
        for (ContextError contextError : validationContext.getMessages()) {
            // Messages are only queued during validation and are handed to the context's reporting
            // methods here, after every component is done. The switch covers all three Type
            // values.
            switch (contextError.type) {
                case ERROR -> validationContext.error(contextError.message, null);
                case WARNING -> validationContext.warn(contextError.message, null);
                case INFO -> validationContext.info(contextError.message, null);
            }
        }
    }

    /**
     * This method validates a partial notice parameter. It goes through all licenses and checks status, copyright,
     * note requirement, empty notes, ... The validation methods add messages to the NoticeParameterValidationContext,
     * containing severity and a validation message.
     *
     * @param componentDefinition as the specifications for the validation process
     * @param context context of validation methods, providing error severity and validation message.
     */
    public void validateComponentDefinition(ComponentDefinition componentDefinition, NoticeParameterValidationContext context) {
        if (componentDefinition == null) return;

        String componentDefinitionId;
        if (componentDefinition.getName() != null) {
            componentDefinitionId = componentDefinition.getName();
        } else {
            // The id only labels messages. Without a name, the effective license collection's
            // string form stands in. An empty name is still used as given, since only null falls
            // back.
            componentDefinitionId = noticeUtils.getEffectiveLicenses(componentDefinition).toString();
        }

        // checks for a component status
        noticeParameterStatus(componentDefinition, componentDefinitionId, context);

        // copyrights validation
        validateCopyrights(componentDefinition, componentDefinitionId, context);

        validateNote(componentDefinition, componentDefinitionId, context);

        // validates variable definition in the component
        validateVariables(componentDefinition, componentDefinitionId, context);

        validateLicenses(componentDefinition, componentDefinitionId, context);
    }

    /**
     * This method validates the main component, checking for proper component name.
     *
     * @param componentDefinition as the specifications for the validation process
     * @param context context of validation methods, providing error severity and validation message.
     */
    public void validateMainComponentDefinition(ComponentDefinition componentDefinition, NoticeParameterValidationContext context) {
        if (componentDefinition == null) {
            context.error("The main component is not defined! Hint: Add a main component to the notice parameter.", null);
        } else if (componentDefinition.getName() == null || componentDefinition.getName().isEmpty()) {
            context.error("The main component needs a name! Hint: Check component name available.", null);
        }
    }

    /**
     * This method adds a message of type ERROR to the context if componentStatus is not empty.
     *
     * @param componentDefinition as the specifications for the validation process
     * @param id an identifier which describes the processed component definition, specified by either name or licenses.
     * @param context context of validation methods, providing error severity and validation message.
     */
    public void noticeParameterStatus(ComponentDefinition componentDefinition, String id, NoticeParameterValidationContext context) {
        if (componentDefinition == null) return;

        // checks for specified status
        if (componentDefinition.getComponentStatus() != null && !componentDefinition.getComponentStatus().isEmpty()) {
            // Any non-empty status is reported verbatim as an ERROR, whatever its content.
            String msg = "[Component: " + id + "]: " + componentDefinition.getComponentStatus();
            ContextError error = new ContextError(Type.ERROR, msg);
            context.getMessages().add(error);
        }
    }

    /**
     * This method adds a message of type ERROR or INFO to the context if copyrights are required but not
     * found in the notice parameter, or copyrights are specified though not required, or no information is available.
     *
     * @param componentDefinition as the specifications for the validation process
     * @param id an identifier which describes the processed component definition, specified by either name or licenses.
     * @param context context of validation methods, providing error severity and validation message.
     */
    public void validateCopyrights(ComponentDefinition componentDefinition, String id, NoticeParameterValidationContext context) {
        if (componentDefinition == null) return;

        for (String license : noticeUtils.getEffectiveLicenses(componentDefinition)) {

            // get effective licenses, and performs full tests for each license
            TermsMetaData tmd = getTermsMetaData(license, context);

            // The requirement is a nullable Boolean, with null meaning unknown. This check guards
            // the unboxing in the conditions below.
            if (tmd.getRequiresCopyright() != null) {

                // copyright is missing but required
                if (tmd.getRequiresCopyright() && !componentDefinition.hasCopyrights()) {

                    if (componentDefinition.isMissingCopyrights() && !tmd.isMissingCopyrightNotAllowed()) {
                        // continue, missing copyrights are allowed.

                    } else if (tmd.isMissingCopyrightNotAllowed()) {
                        String msg = "[Component: " + id + "]: " + license + " requires copyrights. Add Copyright. Hint: This license does not allow NO copyrights. Check for default copyright sentence in license.";
                        ContextError error = new ContextError(Type.ERROR, msg);
                        context.getMessages().add(error);
                    } else {
                        String msg = "[Component: " + id + "]: " + license + " requires copyrights. Hint: Insert copyrights or set flag \"missingCopyrights: true\" in notice parameter";
                        ContextError error = new ContextError(Type.ERROR, msg);
                        context.getMessages().add(error);
                    }
                    continue;
                }

                // copyright is present but not required
                if (!tmd.getRequiresCopyright() && componentDefinition.hasCopyrights()) {
                    String msg = "[Component: " + id + "]: " + license + " does not require copyrights, but there are copyrights present in the notice parameter. Hint: Check whether this is on purpose / Consider splitting this component to enable exact assignment of copyrights";
                    ContextError error = new ContextError(Type.INFO, msg);
                    context.getMessages().add(error);
                }

            } else if (!componentDefinition.hasCopyrights() && !componentDefinition.isMissingCopyrights()) {
                String msg = "[Component: " + id + "]: No information available whether " + license + " requires copyrights. Maybe missing copyrights.";
                ContextError error = new ContextError(Type.INFO, msg);
                context.getMessages().add(error);
            }
        }
    }

    /**
     * This method adds a message of type WARNING to the context if license requires a note but none is found in the
     * notice parameter or checkList, if any is found (optional), or note: empty is specified.
     *
     * @param componentDefinition as the specifications for the validation process
     * @param id an identifier which describes the processed component definition, specified by either name or licenses.
     * @param context context of validation methods, providing error severity and validation message.
     */
    public void validateNote(ComponentDefinition componentDefinition, String id, NoticeParameterValidationContext context) {
        if (componentDefinition == null) return;

        // get effective licenses
        for (String license : noticeUtils.getEffectiveLicenses(componentDefinition)) {

            // get requirements for license
            TermsMetaData termsMetaData = getTermsMetaData(license, context);

            // A missing note gives one WARNING per license that requires it. When a checklist
            // exists, its items are listed one per line.
            if (!componentDefinition.isNoteSet() && termsMetaData.isRequiresNote()) {
                if (termsMetaData.getNoteChecklist() != null && !termsMetaData.getNoteChecklist().isEmpty()) {
                    StringBuilder msg = new StringBuilder("[Component: " + id + "]: " + license + " requires a note! Please add all of the following information to the note:");
                    for (String todo : termsMetaData.getNoteChecklist()) {
                        msg.append("\n - ").append(todo);
                    }
                    ContextError error = new ContextError(Type.WARNING, msg.toString());
                    context.getMessages().add(error);
                } else {
                    String msg = "[Component: " + id + "]: " + license + " requires a note! Hint: Add a note (no checklist available).";
                    ContextError error = new ContextError(Type.WARNING, msg);
                    context.getMessages().add(error);
                }
            }

            // add warning if specified and empty note
            if (componentDefinition.isNoteSet() && componentDefinition.getNote().isEmpty()) {
                String msg = "[Component: " + id + "]: Empty note specified. Hint: Check whether note is required.";
                ContextError error = new ContextError(Type.WARNING, msg);
                context.getMessages().add(error);
            }
        }
    }

    /**
     * The validate variables method checks the following for the whole component definition.
     *
     * <ul>
     *     <li>A license that contains variables needs only one variable set in a component. If `{{variable}}` is present
     *     the variables must be specified.</li>
     *     <li>A component with variables but no license requiring variables leads to a warning.</li>
     *     <li>A component with two effective licenses, both requiring variables. This leads to an error. Considering
     *     that this component has exactly one set of variables, it is not possible to specify both, data need to be split
     *     in separate files.</li>
     *     <li>A variable in component has empty content.</li>
     * </ul>
     *
     * @param componentDefinition as the specifications for the validation process
     * @param id an identifier which describes the processed component definition, specified by either name or licenses.
     * @param context context of validation methods, providing error severity and validation message.
     */
    private void validateVariables(ComponentDefinition componentDefinition, String id, NoticeParameterValidationContext context) {
        if (componentDefinition == null) return;

        int licensesWithVariables = 0;

        for (String effectiveLicense : noticeUtils.getEffectiveLicenses(componentDefinition)) {
            TermsMetaData tmd = getTermsMetaData(effectiveLicense, context);

            // get amount of licenses with variables in license template
            if (tmd.getLicenseTemplate() != null) {
                // Any "{{" in the template counts as a variable. The counter decides which of the
                // three branches below runs.
                if (tmd.getLicenseTemplate().contains("{{")) {
                    // licenses with variables exist
                    if (componentDefinition.getVariables() == null) {
                        String msg = "[Component: " + id + "]: Provide variable set for " + effectiveLicense + ".";
                        ContextError error = new ContextError(Type.ERROR, msg);
                        context.getMessages().add(error);
                    }
                    licensesWithVariables++;
                }
            }
        }

        // finished check if there isn't any variable set
        if (componentDefinition.getVariables() == null) return;

        // if no licenses in component require variable
        if (licensesWithVariables == 0) {
            String msg = "[Component: " + id + "]: None of the licenses in this component requires variables, but " +
                    "variables are specified. Hint: Check whether license is missing or variables are obsolete.";
            ContextError error = new ContextError(Type.WARNING, msg);
            context.getMessages().add(error);

            // in case of one license requiring variables
        } else if (licensesWithVariables == 1) {
            for (String effectiveLicense : noticeUtils.getEffectiveLicenses(componentDefinition)) {
                TermsMetaData tmd = getTermsMetaData(effectiveLicense, context);

                if (tmd.getLicenseTemplate() != null) {
                    if (tmd.getLicenseTemplate().contains("{{")) {
                        String licenseTemplate = tmd.getLicenseTemplate();
                        // Each supplied key removes every occurrence of {{key}} from a local copy
                        // of the template. A key with no placeholder is reported as wrong, but
                        // checking the rest continues.
                        for (Map.Entry<String, String> entry : componentDefinition.getVariables().entrySet()) {
                            String key = "{{" + entry.getKey() + "}}";
                            if (licenseTemplate.contains(key)) {
                                licenseTemplate = licenseTemplate.replace(key, "");
                            } else {
                                String msg = "[Component: " + id + "]: Wrong variable specified. " + key + " is wrong.";
                                ContextError error = new ContextError(Type.ERROR, msg);
                                context.getMessages().add(error);
                            }
                        }

                        // (?s) lets '.' match line breaks so multi-line templates are searched in
                        // full. Any {{name}} left after the removals above means the template has
                        // a variable the component did not supply. For example, with template
                        // "{{year}} {{holder}}" and only "year" set, "{{holder}}" remains and this
                        // error fires.
                        if (licenseTemplate.matches("(?s).*\\{\\{([^\\}]+)}}.*")) {
                            String msg = "[Component: " + id + "]: There are still un-replaced " + "variables in the notice Parameter";
                            ContextError error = new ContextError(Type.ERROR, msg);
                            context.getMessages().add(error);
                        }
                    }
                }
            }

        } else if (licensesWithVariables > 1) {
            String msg = "[Component: " + id + "]: At least two of the licenses in this component require " +
                    "variables, but only one variable set is specified. Hint: Split into subcomponents and add variable set.";
            ContextError error = new ContextError(Type.ERROR, msg);
            context.getMessages().add(error);
        }

        // check variable content for specified empty strings
        if (componentDefinition.getVariables().containsValue("")) {
            String msg = "[Component: " + id + "]: At least one variable " + "in component has empty content. Provide Variable content";
            ContextError error = new ContextError(Type.ERROR, msg);
            context.getMessages().add(error);
        }
    }

    /**
     * This method simply checks for 'undefined'-tags in the effective licenses.
     *
     * @param componentDefinition as the specifications for the validation process
     * @param id an identifier which describes the processed component definition, specified by either name or licenses.
     * @param context context of validation methods, providing error severity and validation message.
     */
    public void validateLicenses(ComponentDefinition componentDefinition, String id, NoticeParameterValidationContext context) {
        if (componentDefinition == null) return;

        for (String effectiveLicense : noticeUtils.getEffectiveLicenses(componentDefinition)) {
            // check for undefined
            if (effectiveLicense.contains("undefined")) {
                String msg = "[Component: " + id + "]: " + effectiveLicense + " is not appropriate as effective license.";
                ContextError error = new ContextError(Type.WARNING, msg);
                context.getMessages().add(error);
            }
        }

    }

    public TermsMetaData getTermsMetaData(String license, NoticeParameterValidationContext context) {
        TermsMetaData termsMetaData = normalizationMetaData.resolveTermsMetaData(license);

        if (termsMetaData == null) {
            String msg = "No terms metadata for " + license + "! Hint: Isolate and provide license text to be added to metadata.";
            ContextError error = new ContextError(Type.ERROR, msg);
            context.getMessages().add(error);
            // Returning a default instead of null lets every caller read the metadata without a
            // null check. The ERROR is queued on each lookup, so a license with no metadata is
            // reported once by every validation step that resolves it, and validateVariables can
            // resolve it twice.
            return NoticeUtils.createDefaultTermsMetaData(license);
        }
        return termsMetaData;
    }

    /**
     * ContextErrors are created as logging format, containing a Type and String representing the message to be logged.
     * The messages are then added to the NoticeParameterValidationContext.
     */
    public class ContextError {

        /**
         * The validator reads these package-private fields directly when reporting.
         */
        Type type;

        String message;

        public ContextError(Type type, String message) {
            this.type = type;
            this.message = message;
        }

        /**
         * This has the same effect as adding the error to the context's message collection
         * directly.
         */
        public void addError(NoticeParameterValidationContext context) {
            context.getMessages().add(this);
        }

        @Override
        public int hashCode() {
            return Objects.hash(type, message);
        }

        /**
         * Two errors with the same type and message are equal, which lets a set-based message
         * collection hold one copy.
         */
        @Override
        public boolean equals(Object o) {
            if (o == null) return false;
            if (o instanceof ContextError toCompare) {
                if (!Objects.equals(toCompare.type, type)) return false;
                if (!Objects.equals(toCompare.message, message)) return false;
                return true;
            }
            return false;
        }
    }

    public enum Type {
        WARNING,
        ERROR,
        INFO
    }
}
