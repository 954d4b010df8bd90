package org.meltelin.core.inventory.processor.report;

/**
 * Escapes text for the pre-formatted XML markup of notices.
 */
public class PreFormattedEscapeUtils {

    /**
     * Escapes the XML special characters; <code>null</code> gives an empty string.
     *
     * @param string the text to escape
     * @return the escaped text
     */
    public String xml(String string) {
        if (string == null) {
            return "";
        }
        // "&" is replaced first, so the entities added later are not escaped again: "<" becomes
        // "&lt;", not "&amp;lt;". "A & B" gives "A &amp; B".
        return string
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;")
                .replace("\"", "&quot;")
                .replace("'", "&apos;");
    }
}
