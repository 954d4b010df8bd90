/*
 * Renders notice text from NoticeParameters with an Apache Velocity template named
 * "notice-template/template.vm". applyTemplate creates the engine and template once per instance,
 * then builds a fresh context on every call. That context exposes the engine itself, a
 * NoticeUtils, the parameters, escape utilities and the project context. The merged output is then
 * tidied by postprocess. executeTemplate and resourceExists use that engine and the latest
 * context, and they are reachable from templates through the "engine" entry.
 */
package org.meltelin.notice.engine;

import com.meltelin.artifact.terms.model.NormalizationMetaData;

import java.io.File;
import java.io.IOException;
import java.io.StringWriter;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.VelocityEngine;
import org.apache.velocity.runtime.resource.loader.ClasspathResourceLoader;
import org.meltelin.common.notice.model.NoticeParameters;
import org.meltelin.common.notice.model.ProjectContext;
import org.meltelin.core.inventory.processor.report.PreFormattedEscapeUtils;
import org.meltelin.notice.engine.utils.NoticeUtils;

public class NoticeEngine {

    private VelocityEngine velocityEngine;

    private Template template;

    /**
     * Replaced on every applyTemplate call, so executeTemplate sees the parameters of the most
     * recent call.
     */
    private transient VelocityContext velocityContext;

    /**
     * Optional directory for the file resource loader; when it is null, only the classpath loader
     * has a path.
     */
    private final File fileResourcePath;

    /**
     * A default context applies until setProjectContext replaces it.
     */
    private ProjectContext projectContext = new ProjectContext();

    public NoticeEngine() {
        this.fileResourcePath = null;
    }

    public NoticeEngine(File fileResourcePath) {
        this.fileResourcePath = fileResourcePath;
    }

    public String applyTemplate(File noticeInputDefinition, NormalizationMetaData normalizationMetaData) throws IOException {
        return applyTemplate(NoticeParameters.readYaml(noticeInputDefinition), normalizationMetaData);
    }

    public String applyTemplate(NoticeParameters param, NormalizationMetaData normalizationMetaData) {
        initializeVelocityEngineAndTemplate();

        initializeVelocityContext(param, normalizationMetaData);

        final StringWriter stringWriter = new StringWriter();
        template.merge(velocityContext, stringWriter);
        return postprocess(stringWriter.getBuffer().toString());
    }

    private void initializeVelocityContext(NoticeParameters param, NormalizationMetaData normalizationMetaData) {
        final Map<String, Object> contextMap = new HashMap<>();
        contextMap.put("engine", this);
        contextMap.put("context", new NoticeUtils(normalizationMetaData));
        contextMap.put("noticeParameters", param);
        contextMap.put("escape", new PreFormattedEscapeUtils());
        contextMap.put("projectContext", projectContext);

        velocityContext = new VelocityContext(contextMap);
    }

    /**
     * Synchronized and guarded by the null check, so the engine and template are built only once
     * per instance.
     */
    private synchronized void initializeVelocityEngineAndTemplate() {
        if (velocityEngine == null) {
            Properties properties = new Properties();

            properties.put("resource.loader.class.class", ClasspathResourceLoader.class.getName());
            if (fileResourcePath != null) {
                properties.put("resource.loader.file.path", fileResourcePath.getAbsolutePath());
            }

            // Velocity searches loaders in the listed order, so a classpath template takes
            // precedence over one in the file path.
            properties.put("resource.loaders", "class, file");
            properties.put("resource.default_encoding", "UTF-8");

            velocityEngine = new VelocityEngine(properties);

            velocityEngine.init();

            template = velocityEngine.getTemplate("notice-template/template.vm");
        }
    }

    /**
     * Example: "<lines>\n  <line>a</line>\n  <line>b</line>\n</lines>" becomes
     * "<lines><line>a</line>\n<line>b</line></lines>".
     */
    private String postprocess(String string) {
        string = string.trim();
        string = string.replaceAll("<lines>\\s*<line>", "<lines><line>");
        string = string.replaceAll("</line>\\s*</lines>", "</line></lines>");
        string = string.replaceAll("</line>\\s*<line>", "</line>\n<line>");

        string = string.replaceAll("<p/>\\s*<p/>", "<p/>");

        // Drops one trailing "<p/>" when nothing but whitespace follows it.
        int index = string.lastIndexOf("<p/>");
        if (index >= 0) {
            String rest = string.substring(index).trim();
            if (rest.equals("<p/>")) {
                string = string.substring(0, index);
            }
        }

        // Line breaks before "<p>" survive with their indentation removed. The next step joins all
        // other continuation text with a single space, e.g. "foo\n   bar" becomes "foo bar".
        string = string.replaceAll("\n\\s*<p>", "\n<p>");
        string = string.replaceAll("\n\\s*([^<])", " $1");
        return string;
    }

    /**
     * Requires an earlier applyTemplate call, since the engine and context are only set there.
     */
    public String executeTemplate(String file) {
        Template template = velocityEngine.getTemplate(file);
        StringWriter writer = new StringWriter();
        template.merge(velocityContext, writer);
        return writer.getBuffer().toString();
    }

    public void setProjectContext(ProjectContext projectContext) {
        this.projectContext = projectContext;
    }

    public ProjectContext getProjectContext() {
        return projectContext;
    }

    public boolean resourceExists(String resource) {
        return velocityEngine.resourceExists(resource);
    }

}
