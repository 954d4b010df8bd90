/*
 * Tests the validator that checks notice parameters against license terms metadata. Every check
 * runs the shared validator, built from five fixed terms entries, against a component definition
 * and a fresh validation context. The messages in that context are then turned into a set of "TYPE
 * message" strings and compared with the expected text. Exact set comparison ignores message
 * order, and containsAll leaves room for extra findings.
 */
package org.meltelin.notice.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.meltelin.notice.TestTerms.terms;

import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.junit.jupiter.api.Test;
import org.meltelin.common.notice.model.ComponentDefinition;
import org.meltelin.common.notice.model.NoticeParameters;
import org.meltelin.notice.engine.NoticeParameterValidator.Type;

class NoticeParameterValidatorTest {

    /**
     * Every helper creates its own context, so messages from one assertion never leak into the
     * next one.
     */
    private final NoticeParameterValidator validator = new NoticeParameterValidator(createNormalizationMetaData());

    @Test
    void validateNoticeParameterReportsFindingsOfMainAndSubcomponents() {
        final ComponentDefinition main = component("MIT License");
        main.setName("Alpha");
        main.setComponentStatus("License not yet reviewed.");
        final ComponentDefinition subcomponent = component("Unknown License");
        subcomponent.setCopyrights(List.of("Copyright Beta"));
        final NoticeParameters noticeParameters = new NoticeParameters();
        noticeParameters.setComponent(main);
        noticeParameters.getSubcomponents().add(subcomponent);
        // The artifact name given here never appears in the expected messages.
        final NoticeParameterValidationContext context = new NoticeParameterValidationContext("alpha-1.0.jar");

        validator.validateNoticeParameter(noticeParameters, context);

        assertEquals(Set.of(
                "ERROR [Component: Alpha]: License not yet reviewed.",
                "ERROR [Component: Alpha]: MIT License requires copyrights. Hint: Insert copyrights or set flag \"missingCopyrights: true\" in notice parameter",
                "ERROR No terms metadata for Unknown License! Hint: Isolate and provide license text to be added to metadata.",
                "INFO [Component: [Unknown License]]: Unknown License does not require copyrights, but there are copyrights present in the notice parameter. Hint: Check whether this is on purpose / Consider splitting this component to enable exact assignment of copyrights",
                "WARNING [Component: [Unknown License]]: Unknown License requires a note! Hint: Add a note (no checklist available)."),
                messages(context));
    }

    @Test
    void validateCopyrightsFollowsTheTermsMetaData() {
        assertEquals(Set.of(), validateCopyrights(component("Apache License 2.0")));
        assertEquals(Set.of("ERROR [Component: x]: MIT License requires copyrights. Hint: Insert copyrights or set flag \"missingCopyrights: true\" in notice parameter"),
                validateCopyrights(component("MIT License")));

        // With missingCopyrights set, MIT License raises nothing. Strict License still errors
        // because missingCopyrightNotAllowed overrides the flag.
        final ComponentDefinition missingCopyrights = component("MIT License", "Strict License");
        missingCopyrights.setMissingCopyrights(true);
        assertEquals(Set.of("ERROR [Component: x]: Strict License requires copyrights. Add Copyright. Hint: This license does not allow NO copyrights. Check for default copyright sentence in license."),
                validateCopyrights(missingCopyrights));

        final ComponentDefinition withCopyrights = component("Apache License 2.0", "MIT License");
        withCopyrights.setCopyrights(List.of("Copyright Alpha"));
        assertEquals(Set.of("INFO [Component: x]: Apache License 2.0 does not require copyrights, but there are copyrights present in the notice parameter. Hint: Check whether this is on purpose / Consider splitting this component to enable exact assignment of copyrights"),
                validateCopyrights(withCopyrights));

        // Vague License was built with null flags, which gives the no-information INFO instead of
        // an error.
        assertEquals(Set.of("INFO [Component: x]: No information available whether Vague License requires copyrights. Maybe missing copyrights."),
                validateCopyrights(component("Vague License")));
    }

    @Test
    void validateComponentDefinitionChecksVariables() {
        // Apache License 2.0 has no license template, so any variable map triggers the warning.
        final ComponentDefinition noneRequired = component("Apache License 2.0");
        noneRequired.setVariables(Map.of("owner", "Alpha"));
        assertTrue(validateComponent(noneRequired).contains("WARNING [Component: [Apache License 2.0]]: None of the licenses in this component requires variables, but variables are specified. Hint: Check whether license is missing or variables are obsolete."));

        // The BSD template contains {{owner}}, so having no variable set at all is an ERROR.
        assertTrue(validateComponent(component("BSD License")).contains("ERROR [Component: [BSD License]]: Provide variable set for BSD License."));

        // The key "ownr" does not match {{owner}}, so it is reported as wrong, and {{owner}} stays
        // unreplaced. Its empty value adds a third error, and containsAll tolerates any further
        // findings.
        final ComponentDefinition wrongVariable = component("BSD License");
        wrongVariable.setVariables(Map.of("ownr", ""));
        assertTrue(validateComponent(wrongVariable).containsAll(Set.of(
                "ERROR [Component: [BSD License]]: Wrong variable specified. {{ownr}} is wrong.",
                "ERROR [Component: [BSD License]]: There are still un-replaced variables in the notice Parameter",
                "ERROR [Component: [BSD License]]: At least one variable in component has empty content. Provide Variable content")));

        // Vague License has both {{owner}} and {{year}}, so supplying only owner leaves {{year}}
        // unreplaced.
        final ComponentDefinition leftOver = component("Vague License");
        leftOver.setVariables(Map.of("owner", "Alpha"));
        assertTrue(validateComponent(leftOver).contains("ERROR [Component: [Vague License]]: There are still un-replaced variables in the notice Parameter"));

        // Both templates contain variables but only one map is given. The label joins the licenses
        // as "[BSD License, Vague License]".
        final ComponentDefinition twoWithVariables = component("BSD License", "Vague License");
        twoWithVariables.setVariables(Map.of("owner", "Alpha"));
        assertTrue(validateComponent(twoWithVariables).contains("ERROR [Component: [BSD License, Vague License]]: At least two of the licenses in this component require variables, but only one variable set is specified. Hint: Split into subcomponents and add variable set."));
    }

    @Test
    void formerCanonicalNameResolvesTermsMetaData() {
        final ComponentDefinition component = component("MIT");
        component.setCopyrights(List.of("Copyright Alpha"));
        assertEquals(Set.of(), validateComponent(component));
    }

    private Set<String> validateCopyrights(ComponentDefinition componentDefinition) {
        final NoticeParameterValidationContext context = new NoticeParameterValidationContext("x");
        // The explicit "x" passed here becomes the label, instead of the bracketed license list.
        validator.validateCopyrights(componentDefinition, "x", context);
        return messages(context);
    }

    private Set<String> validateComponent(ComponentDefinition componentDefinition) {
        final NoticeParameterValidationContext context = new NoticeParameterValidationContext("x");
        validator.validateComponentDefinition(componentDefinition, context);
        return messages(context);
    }

    private static Set<String> messages(NoticeParameterValidationContext context) {
        // The type and the text are joined by one space. Identical messages collapse into a single
        // set entry.
        return context.getMessages().stream().map(m -> m.type + " " + m.message).collect(Collectors.toSet());
    }

    private static ComponentDefinition component(String... licenses) {
        final ComponentDefinition componentDefinition = new ComponentDefinition();
        // Only the associated licenses are set, and every other field keeps the
        // ComponentDefinition default.
        componentDefinition.setAssociatedLicenses(List.of(licenses));
        return componentDefinition;
    }

    private static NormalizationMetaData createNormalizationMetaData() {
        final TermsMetaData mit = terms("MIT License", true, true);
        mit.setCanonicalNameHistory(List.of("MIT"));
        final TermsMetaData strict = terms("Strict License", true, true);
        strict.setMissingCopyrightNotAllowed(true);
        final TermsMetaData bsd = terms("BSD License", true, true);
        bsd.setLicenseTemplate("Neither the name of {{owner}} nor its contributors may endorse this product.");
        final TermsMetaData vague = terms("Vague License", null, null);
        vague.setLicenseTemplate("Provided by {{owner}}\nin {{year}}.");
        // The five entries are the whole metadata, so any other license name, such as Unknown
        // License, has no terms.
        return new NormalizationMetaData(List.of(mit, strict, bsd, vague, terms("Apache License 2.0", false, true)));
    }
}
