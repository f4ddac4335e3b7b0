// Stand-in for the abstract handler of the XML mapping library com.xml.mapping, which no registry
// serves: it holds the type, path and attribute names; subclasses override the callback they need.
package com.xml.mapping.handlers;

public abstract class AbstractElementHandler<T> implements ElementHandler<T> {
    private final Type type;
    private final String path;
    private final String[] attributeNames;

    public AbstractElementHandler(Type type, String path, String... attributeNames) {
        this.type = type;
        this.path = path;
        this.attributeNames = attributeNames;
    }

    @Override
    public Type getType() {
        return type;
    }

    @Override
    public String getPath() {
        return path;
    }

    @Override
    public String[] getAttributeNames() {
        return attributeNames;
    }

    @Override
    public void a(boolean start, T target) {
    }

    @Override
    public void a(int index, String value, T target) {
    }

    @Override
    public void a(String text, T target) {
    }
}
