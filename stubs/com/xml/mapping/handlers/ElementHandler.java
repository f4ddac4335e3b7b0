// Stand-in for the handler type of the XML mapping library com.xml.mapping, which no registry
// serves: a handler is bound to one absolute element path and is called by MappingParser.
package com.xml.mapping.handlers;

public interface ElementHandler<T> {

    enum Type {
        TAG, ATTRIBUTE, CHARACTER
    }

    Type getType();

    /**
     * Absolute path from the root, "/" + segment per element; a segment is the local name, with
     * "[namespace]" in front when the element has a namespace.
     */
    String getPath();

    String[] getAttributeNames();

    /**
     * TAG: called with true at the start tag and false at the end tag.
     */
    void a(boolean start, T target);

    /**
     * ATTRIBUTE: called at the start tag once per declared name, in declared order; null when absent.
     */
    void a(int index, String value, T target);

    /**
     * CHARACTER: called at the end tag with the element's own text.
     */
    void a(String text, T target);
}
