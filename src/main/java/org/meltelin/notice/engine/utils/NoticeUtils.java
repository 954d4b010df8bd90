package org.meltelin.notice.engine.utils;

import com.meltelin.artifact.terms.model.NormalizationMetaData;
import com.meltelin.artifact.terms.model.TermsMetaData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.extern.slf4j.Slf4j;

import org.apache.commons.lang3.StringUtils;
import org.meltelin.common.notice.model.ComponentDefinition;
import org.meltelin.common.notice.model.NoticeParameters;
import org.meltelin.common.notice.model.UnassignedInformation;
import org.meltelin.core.inventory.processor.report.PreFormattedEscapeUtils;
import org.meltelin.notice.engine.NoticeEngine;

@Slf4j
public class NoticeUtils {


    public static final String SEPARATOR_PLUS = " + ";

    public static final String SEPARATOR_COMMA = ", ";

    /**
     * Shared static instance used to XML-escape variable values in license templates.
     */
    public final static PreFormattedEscapeUtils ESCAPE_UTILS = new PreFormattedEscapeUtils();

    public final NormalizationMetaData normalizationMetaData;

    public NoticeUtils(NormalizationMetaData normalizationMetaData) {
        this.normalizationMetaData = normalizationMetaData;
    }

    private TermsMetaData getTermsMetaDataNullable(String license) {
        return normalizationMetaData.resolveTermsMetaData(license);
    }

    /**
     * An unresolved license gets a temporary default entry, so callers can read flags without a
     * null check.
     */
    private TermsMetaData getTermsMetaDataNonNull(String license) {
        TermsMetaData termsMetaData = normalizationMetaData.resolveTermsMetaData(license);
        // if no metadata can be resolved create a temporary TMD
        if (termsMetaData == null) {
            return createDefaultTermsMetaData(license);
        }

        return termsMetaData;
    }

    public static TermsMetaData createDefaultTermsMetaData(String name) {
        TermsMetaData tmd = new TermsMetaData();
        tmd.setCanonicalName(name);
        tmd.setRequiresNote(true);
        tmd.setRequiresCopyright(false);
        tmd.setTemporaryLMD(true);
        return tmd;
    }

    /**
     * Null or empty input gives "". The separator is written before the conjunction, so with no
     * articles in en_US, [A, B, C] and "and" give "A, B, and C", and [A, B] gives "A, and B".
     */
    public String enumerate(List<String> originalLicenseList, String conjunction, String article, String language) {
        if (originalLicenseList == null || originalLicenseList.isEmpty()) {
            return "";
        }
        final StringBuilder sb = new StringBuilder();
        for (int i = 0; i < originalLicenseList.size(); i++) {
            String license = originalLicenseList.get(i);
            // separate an option
            if (license.contains(SEPARATOR_PLUS)) {
                license = enrichLicenseOption(license, article, language);
            } else {
                license = prependArticle(license, article, language);
            }
            // append the enumeration separator
            if (i > 0) {
                sb.append(SEPARATOR_COMMA);
            }
            // prepend the conjunction if this is the last element
            if (i == originalLicenseList.size() - 1 && originalLicenseList.size() > 1) {
                sb.append(conjunction).append(" ");
            }
            sb.append(license);
        }

        return sb.toString();
    }

    private String enrichLicenseOption(String licenseOption, String article, String language) {
        // The regex matches exactly SEPARATOR_PLUS. For example, "A + B" in en_US with no articles
        // becomes "either A or B".
        final String[] licenses = licenseOption.split(" \\+ ");
        final StringBuilder internalSb = new StringBuilder();
        for (String license : licenses) {
            // if there are previous elements, we need to enrich
            if (internalSb.length() > 0) {
                internalSb.append(" ").append(getTranslatedTerm( "OR" + "_" + language)).append(" ");
            }
            // correctly append the license (with optional preceding article)
            internalSb.append(prependArticle(license, article, language));
        }
        return getTranslatedTerm("EITHER" + "_" + language) + " " + internalSb;
    }

    /**
     * The article is left out only for en_US licenses whose metadata does not require one. In
     * de_DE, names starting with "Permission Terms" get "von" instead of the article. All other
     * cases get the article.
     */
    private String prependArticle(String license, String article, String language) {
        final TermsMetaData termsMetaData = getTermsMetaDataNonNull(license);
        // if the license does require no article, we don't preprend
        if (!termsMetaData.isArticleRequired() && language.equals("en_US")) {
            return license;
        }
        // set the license parameter to the German Standart "von" (prioritize at first)
        if (license.startsWith("Permission Terms") && language.equals("de_DE")) {
            return "von " + license;
        }
        return article + " " + license;
    }

    /**
     * Only en_US and de_DE are mapped. Any other term yields null.
     */
    private String getTranslatedTerm(String term) {
        if (term.equals("OR_en_US")) {
            return "or";
        }
        if (term.equals("OR_de_DE")) {
            return "oder";
        }
        if (term.equals("EITHER_en_US")) {
            return "either";
        }
        if (term.equals("EITHER_de_DE")) {
            return "entweder";
        }
        return null;
    }


    /**
     * Enumerates the licenses and capitalizes the first letter.
     */
    public String enumerateX(List<String> list, String conjunction, String article, String language) {
        return StringUtils.capitalize(enumerate(list, conjunction, article, language));
    }

    /**
     * Merges the main component and all subcomponents, drops duplicates, and sorts
     * case-insensitively, so the order does not depend on HashSet iteration.
     */
    public List<String> getAssociatedLicenses(NoticeParameters noticeParameters) {
        final Set<String> aggregated = new HashSet<>(getAssociatedLicenses(noticeParameters.getComponent()));
        for (ComponentDefinition componentDefinition : noticeParameters.getSubcomponents()) {
            aggregated.addAll(getAssociatedLicenses(componentDefinition));
        }
        return aggregated.stream().sorted(String::compareToIgnoreCase).collect(Collectors.toList());
    }

    public List<String> getEffectiveLicenses(NoticeParameters noticeParameters) {
        final Set<String> aggregated = new HashSet<>(getEffectiveLicenses(noticeParameters.getComponent()));
        for (ComponentDefinition componentDefinition : noticeParameters.getSubcomponents()) {
            aggregated.addAll(getEffectiveLicenses(componentDefinition));
        }
        return aggregated.stream().sorted(String::compareToIgnoreCase).collect(Collectors.toList());
    }

    /**
     * Both lists are deduplicated and sorted the same way, so this compares license sets.
     * Effective falls back to associated for each component, so any difference means some
     * component's effective licenses replace its associated ones.
     */
    public boolean hasLicensingOption(NoticeParameters noticeParameters) {
        // Check if AL is unequal EL. If this is the case, there is a licensing option.
        return !getAssociatedLicenses(noticeParameters).equals(getEffectiveLicenses(noticeParameters));
    }

    /**
     * The main component comes first, then subcomponents in list order.
     */
    public List<ComponentDefinition> getComponentsWithLicenseOption(NoticeParameters noticeParameters) {
        final List<ComponentDefinition> componentDefinitionList = new ArrayList<>();
        if (hasOptionalLicenses(noticeParameters.getComponent())) {
            componentDefinitionList.add(noticeParameters.getComponent());
        }
        for (ComponentDefinition componentDefinition : noticeParameters.getSubcomponents()) {
            if (hasOptionalLicenses(componentDefinition)) {
                componentDefinitionList.add(componentDefinition);
            }
        }
        return componentDefinitionList;
    }

    /**
     * Checks if the component has optional licensing, i.e. effective licenses are set.
     */
    private boolean hasOptionalLicenses(ComponentDefinition component) {
        // Only null counts as "no option". An empty effective list still selects the component
        // here, even though getEffectiveLicenses(ComponentDefinition) treats empty as absent.
        return component.getEffectiveLicenses() != null;
    }

    private Collection<String> getAssociatedLicenses(ComponentDefinition component) {
        return component.getAssociatedLicenses();
    }

    /**
     * Null or empty effective licenses fall back to the associated licenses.
     */
    public Collection<String> getEffectiveLicenses(ComponentDefinition component) {
        if (component.getEffectiveLicenses() == null || component.getEffectiveLicenses().isEmpty()) {
            return component.getAssociatedLicenses();
        }
        return component.getEffectiveLicenses();
    }

    public static class NoticeSummary {
        boolean requiresSourceCodeProvision = false;

        boolean requiresLicenseAndNoticeProvision = false;

        List<String> licensesRequiringSourceCodeProvisioning = new ArrayList<>();

        List<String> licensesRequiringLicenseAndNoticeProvisioning = new ArrayList<>();

        public List<String> getLicensesRequiringLicenseAndNoticeProvisioning() {
            return licensesRequiringLicenseAndNoticeProvisioning;
        }

        public List<String> getLicensesRequiringSourceCodeProvisioning() {
            return licensesRequiringSourceCodeProvisioning;
        }

        public boolean isRequiresLicenseAndNoticeProvision() {
            return requiresLicenseAndNoticeProvision;
        }

        public boolean isRequiresSourceCodeProvision() {
            return requiresSourceCodeProvision;
        }

        @Override
        public String toString() {
            return "NoticeSummary{" +
                    "requiresSourceCodeProvision=" + requiresSourceCodeProvision +
                    ", requiresLicenseAndNoticeProvision=" + requiresLicenseAndNoticeProvision +
                    ", licensesRequiringSourceCodeProvisioning=" + licensesRequiringSourceCodeProvisioning +
                    ", licensesRequiringLicenseAndNoticeProvisioning=" + licensesRequiringLicenseAndNoticeProvisioning +
                    '}';
        }
    }

    /**
     * Collects, in sorted order, the effective licenses whose metadata requires source code
     * provision. Only these fields are set here.
     */
    public NoticeSummary evaluateMeta(NoticeParameters noticeParameters) throws Exception {
        final List<String> effectiveLicense = getEffectiveLicenses(noticeParameters);

        final NoticeSummary noticeSummary = new NoticeSummary();

        for (String license : effectiveLicense) {
            final TermsMetaData termsMetaData = getTermsMetaDataNonNull(license);

            if (termsMetaData.isRequiresSourceCodeProvision()) {
                noticeSummary.requiresSourceCodeProvision = true;
                noticeSummary.licensesRequiringSourceCodeProvisioning.add(license);
            }
        }

        return noticeSummary;
    }

    /**
     * Retrieves the notice template path for a given license name.
     * Tries the template id and the canonical name (including its history), then the represented
     * license name and finally the keys of the historical canonical name map. If no template is found,
     * falls back to the generate template or the default template.
     *
     * @param license the name of the license for which the template file path is to be retrieved
     * @param noticeEngine the engine used to determine the language and to check resource existence
     * @return the path of the license template corresponding to the input license name, fallback path, or default path
     */
    public String getLicenseTemplateName(String license, NoticeEngine noticeEngine) {
        try {
            final String language = noticeEngine.getProjectContext().getLanguageMode().toString();
            TermsMetaData tmd = normalizationMetaData.resolveTermsMetaData(license);
            // Check for terms metadata with canonical name in case the alias was passed to the function
            if (tmd != null) {
                // From here on the canonical name is used, so all later paths and map lookups work
                // for an alias as well.
                license = tmd.getCanonicalName(); // Ensure we have the canonical name
                if (tmd.getNoticeTemplateId() != null) {
                    // With language "en_US" and template id "T", the path is
                    // "notice-template/en_US/template-id/T.vm".
                    final String TEMPLATE = "notice-template/" + language + "/template-id/" + tmd.getNoticeTemplateId() + ".vm";
                    if (noticeEngine.resourceExists(TEMPLATE)) {
                        return TEMPLATE;
                    }
                }
            }

            String TEMPLATE = "notice-template/" + language + "/license-templates/" + license + ".vm";
            // History is searched only when the canonical path is missing. If no historical path
            // exists, TEMPLATE is left at the last one tried, which is why the check below is
            // repeated.
            if (tmd != null && tmd.getCanonicalNameHistory() != null && !noticeEngine.resourceExists(TEMPLATE)) {
                for (String historicalCanonicalName : tmd.getCanonicalNameHistory()) {
                    TEMPLATE = "notice-template/" + language + "/license-templates/" + historicalCanonicalName + ".vm";
                    if (noticeEngine.resourceExists(TEMPLATE)) {
                        break;
                    }
                }
            }

            if (noticeEngine.resourceExists(TEMPLATE)) {
                return TEMPLATE;
            }

            String representedLicenseName = representedLicenseName(license);
            TEMPLATE = "notice-template/" + language + "/license-templates/" + representedLicenseName + ".vm";
            if (noticeEngine.resourceExists(TEMPLATE)) {
                return TEMPLATE;
            }

            tmd = getTermsMetaDataNullable(representedLicenseName);
            if (tmd != null && tmd.getNoticeTemplateId() != null) {
                TEMPLATE = "notice-template/" + language + "/template-id/" + tmd.getNoticeTemplateId() + ".vm";
                if (noticeEngine.resourceExists(TEMPLATE)) {
                    return TEMPLATE;
                }
            }

            // Keys are historical names and values are canonical names. Values must be non-null
            // for equals below, and keys are tried in the map's iteration order.
            Map<String, String> historicalCanonicalNameMap = normalizationMetaData.getHistoricalCanonicalNameMap();
            // Set the fallback template file path if the name was defined as an alias
            if (historicalCanonicalNameMap.containsValue(license)) {
                for (String key : historicalCanonicalNameMap.keySet()) {
                    String value = historicalCanonicalNameMap.get(key);
                    if (value.equals(license)) {
                        String noticeTemplateID = getTermsMetaDataNonNull(key).getNoticeTemplateId();
                        if (noticeTemplateID != null) {
                            TEMPLATE = "notice-template/" + language + "/template-id/" + noticeTemplateID + ".vm";
                            if (noticeEngine.resourceExists(TEMPLATE)) {
                                return TEMPLATE;
                            }
                        }
                        TEMPLATE = "notice-template/" + language + "/license-templates/" + key + ".vm";
                        if (noticeEngine.resourceExists(TEMPLATE)) {
                            return TEMPLATE;
                        }
                    }
                    // also check historical names mapping to the represented license name
                    if (value.equals(representedLicenseName)) {
                        String noticeTemplateID = getTermsMetaDataNonNull(key).getNoticeTemplateId();
                        if (noticeTemplateID != null) {
                            TEMPLATE = "notice-template/" + language + "/template-id/" + noticeTemplateID + ".vm";
                            if (noticeEngine.resourceExists(TEMPLATE)) {
                                return TEMPLATE;
                            }
                        }
                        TEMPLATE = "notice-template/" + language + "/license-templates/" + key + ".vm";
                        if (noticeEngine.resourceExists(TEMPLATE)) {
                            return TEMPLATE;
                        }
                    }
                }
            }

            // Condition for generating a standard template
            if (generateTemplatePossible(license)) {
                return "notice-template/" + language + "/license-templates/Generate Template.vm";
            } else {
                return "notice-template/" + language + "/license-templates/Default Template.vm";
            }

        } catch (Exception e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    private boolean generateTemplatePossible(String license) {
        TermsMetaData tmd = getTermsMetaDataNullable(license);
        if (tmd == null) {
            return false;
        }
        // Exception, expression and marker flags are honoured only when a type is set.
        if (tmd.getType() != null && (tmd.isException()
                || tmd.isExpression() || tmd.isMarker())) {
            return false;
        }
        // Checks if a standart template is possible
        if (license.contains("(or any later version)")) {
            return false;
        } else if (tmd.isUnspecific()) {
            return false;
        } else {
            // Both flags must be explicitly set, not just true, for a generated template.
            return tmd.getRequiresCopyright() != null && tmd.getRequiresLicenseText() != null;
        }
    }


    /**
     * Removes duplicates and sorts in case-sensitive natural order. A null list or a null element
     * throws.
     */
    public List<String> processingCopyrights(List<String> inputCopyrights) {

        List<String> copyrights = new ArrayList<>();
        HashSet<String> hashSet = new HashSet<>(inputCopyrights);
        copyrights.addAll(hashSet);
        Collections.sort(copyrights, Comparator.naturalOrder());
        return copyrights;
    }


    public String getDisplayName(String license) {
        TermsMetaData termsMetaData = getTermsMetaDataNonNull(license);
        if (termsMetaData.getDisplayName() != null) {
            return termsMetaData.getDisplayName();
        }

        return license;
    }

    public List<String> getDisplayNames(List<String> licenses) {
        final List<String> displayNames = new ArrayList<>();
        for (String license : licenses) {
            displayNames.add(getDisplayName(license));
        }
        return displayNames;
    }


    /**
     * Follows one level only. If L is represented as R and R has base terms B, the result is B.
     * Otherwise it is R, then L's own base terms, then L.
     */
    public String representedLicenseName(String license) {

        String representedLicenseName;

        TermsMetaData termsMetaData = getTermsMetaDataNonNull(license);

        if (termsMetaData.getRepresentedAs() != null) {
            TermsMetaData representedTMD = getTermsMetaDataNonNull(termsMetaData.getRepresentedAs());
            if (representedTMD.getBaseTerms() != null) {
                representedLicenseName = representedTMD.getBaseTerms();
            } else {
                representedLicenseName = termsMetaData.getRepresentedAs();
            }
        } else if (termsMetaData.getBaseTerms() != null) {
            representedLicenseName = termsMetaData.getBaseTerms();
        } else {
            representedLicenseName = license;
        }
        return representedLicenseName;
    }

    /**
     * Returns the license template of the license or, if absent, of the license it is represented as,
     * with the component's variables filled in.
     *
     * @param effectiveLicense mapped license expression
     * @param componentDefinition the component providing the variables
     * @return the license template with replaced placeholders or an empty string
     */

    public String getLicenseTemplate(String effectiveLicense, ComponentDefinition componentDefinition
    ) throws Exception {

        TermsMetaData termsMetaData = getTermsMetaDataNonNull(effectiveLicense);
        String licenseTemplate = termsMetaData.getLicenseTemplate();

        // Falls back only one level to the representedAs license. Its placeholders are filled from
        // the same component.
        if (licenseTemplate == null && termsMetaData.getRepresentedAs() != null) {
            termsMetaData = getTermsMetaDataNonNull(termsMetaData.getRepresentedAs());
            licenseTemplate = termsMetaData.getLicenseTemplate();
        }

        // return an empty string if no license template can be found
        if (licenseTemplate == null) {
            return "";
        }

        return replacePlaceHolders(licenseTemplate, componentDefinition);
    }

    /**
     * Placeholders use the syntax {{NAME}}. A template without "{{" comes back unchanged, so
     * variables are not checked and no warning is logged for it.
     */
    private String replacePlaceHolders(String licenseTemplate, ComponentDefinition componentDefinition) throws Exception {

        // find place holders (syntax {{PLACE-HOLDER}})
        if (!licenseTemplate.contains("{{")) {
            return licenseTemplate;
        }

        if (componentDefinition.getVariables() != null) {
            for (Map.Entry<String, String> entry : componentDefinition.getVariables().entrySet()) {
                final String key = "{{" + entry.getKey() + "}}";
                if (licenseTemplate.contains(key)) {
                    // Every occurrence of the key is replaced, and the value is XML-escaped before
                    // it goes in. A variable the template does not use only logs a warning.
                    licenseTemplate = licenseTemplate.replace(key, ESCAPE_UTILS.xml(entry.getValue()));
                } else {
                    log.warn("The variable {} can't be found in the license template.", entry.getKey());
                }
            }
        }

        // check if still a placeholder is scheduled; if this is the case send a warning
        if (licenseTemplate.matches("(?s).*\\{\\{([^\\}]+)}}.*")) {
            log.warn("There are still un-replaced variables in the notice Parameter:\n" +
                    "======\n" +
                    "identified license: " + componentDefinition.getAssociatedLicenses() + "\n" +
                    "license template:\n" +
                    ">>>>>>\n" +
                    licenseTemplate.replace("{{", "{*******{").replace("}}", "}******}") + "\n" +
                    "<<<<<<\n");
            return "";
        }

        return licenseTemplate;
    }

    /**
     * Ensures whether the given parameter is named.
     *
     * @param componentDefinition The component or subcomponent to check
     * @return Is <code>true</code> if the component definition is named.
     */
    public boolean nameExisting(ComponentDefinition componentDefinition) {
        if (componentDefinition.getName() != null) {
            return true;
        }
        return false;
    }

    /**
     * Checks whether a separation of components is required. This is the case if a subcomponent
     * is named or if an effective license of the component is associated with a subcomponent.
     *
     * @param noticeParameters the notice parameters to check
     * @return true if the component separation is required, otherwise false
     */
    public boolean componentSeparationRequired(NoticeParameters noticeParameters) {
        // The list collects the associated licenses of the subcomponents, and the component's
        // effective licenses are matched against it. All subcomponents are visited, even after a
        // named one is found.
        boolean componentSeparationRequired = false;

        List<String> effectiveLicenses = new ArrayList<>();
        for (ComponentDefinition subcomponent : noticeParameters.getSubcomponents()) {
            if (nameExisting(subcomponent)) {
                componentSeparationRequired = true;
            }
            effectiveLicenses.addAll(subcomponent.getAssociatedLicenses());
        }

        // check if any of the effective licenses of the component matches listed (AL) licenses
        for (String license : getEffectiveLicenses(noticeParameters.getComponent())) {
            if (effectiveLicenses.contains(license)) {
                componentSeparationRequired = true;
            }
        }

        if (componentSeparationRequired) {
            return true;
        }

        return false;
    }

    /**
     * Selects the Components that have to be processed
     * in a special part of the NOTICE document.
     *
     * @param subcomponents   The list of components
     * @param namedComponents Decides whether to choose all the named subcomponents or not.
     * @return selectedComponents List of filtered components.
     */
    public List<ComponentDefinition> getSelectedComponents(List<ComponentDefinition> subcomponents, boolean namedComponents) {
        final List<ComponentDefinition> selectedComponents = new ArrayList<>();
        // Subcomponents keep their input order.
        for (ComponentDefinition subcomponent : subcomponents) {
            if (nameExisting(subcomponent) && namedComponents) {
                selectedComponents.add(subcomponent);
            } else if (!nameExisting(subcomponent) && !namedComponents) {
                selectedComponents.add(subcomponent);
            }
        }

        return selectedComponents;
    }

    public List<String> getEffectiveLicensesUnnamedComponents(List<ComponentDefinition> subcomponents) {
        List<ComponentDefinition> unnamedComponents = getSelectedComponents(subcomponents, false);
        List<String> effectiveLicenses = new ArrayList<>();
        for (ComponentDefinition unnamedComponent : unnamedComponents) {
            effectiveLicenses.addAll(getEffectiveLicenses(unnamedComponent));
        }

        // Deduplicating through a HashSet leaves the result in no defined order.
        Set<String> set = new HashSet<>(effectiveLicenses);
        effectiveLicenses.clear();
        effectiveLicenses.addAll(set);
        return effectiveLicenses;
    }

    private void throwException(String exception) {
        throw new IllegalStateException(exception);
    }

    /**
     * Checks whether copyright is required. Returns false if no terms metadata
     * can be resolved for the license.
     *
     * @return <code>true</code> if the copyright is required for the provided license
     */
    public boolean requiresCopyright(String license) {
        // An unresolved license reports false here, whereas requiresLicenseText reads the default
        // entry instead.
        TermsMetaData termsMetaData = getTermsMetaDataNullable(license);

        if (termsMetaData != null) {
            return termsMetaData.getRequiresCopyright();
        }

        return false;
    }

    public boolean requiresLicenseText(String license) {
        return getTermsMetaDataNonNull(license).getRequiresLicenseText();
    }

    /**
     * Returns a license name, not template text. It is the license itself if its metadata carries
     * a template, otherwise its represented name.
     */
    public String getRightLicenseTemplate(String license) {
        TermsMetaData tmd = getTermsMetaDataNullable(license);
        if (tmd != null && tmd.getLicenseTemplate() != null) {
            return license;
        } else {
            return representedLicenseName(license);
        }
    }

    /**
     * Checks whether copyright is unassigned.
     *
     * @return {@code true} if copyrights are unassigned for the provided noticeParameters
     */
    public boolean hasUnassignedCopyrights(NoticeParameters noticeParameters) {
        UnassignedInformation unassignedInformation = noticeParameters.getUnassignedInformation();

        if (unassignedInformation == null) {
            return false;
        }

        return unassignedInformation.getCopyrights() != null;
    }

    public NormalizationMetaData getNormalizationMetaData() {
        return normalizationMetaData;
    }
}
