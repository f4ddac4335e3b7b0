// Stand-in for the parser of the XML mapping library com.xml.mapping, which no registry serves:
// a namespace-aware SAX parse that calls the handlers registered on each element's absolute path,
// in registration order, on the calling thread.
package com.xml.mapping;

import com.xml.mapping.handlers.ElementHandler;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

public class MappingParser<T> {
    public static final Object SOURCE_MODE = "SAX";

    /**
     * Cleared from another thread to stop a parse at its next event, without an error.
     */
    public volatile boolean running = true;

    private final Map<String, List<ElementHandler<T>>> handlers = new HashMap<>();

    public MappingParser(ElementHandler<T>[] list) {
        for (ElementHandler<T> handler : list) {
            if (!handlers.containsKey(handler.getPath())) {
                handlers.put(handler.getPath(), new ArrayList<ElementHandler<T>>());
            }
            handlers.get(handler.getPath()).add(handler);
        }
    }

    private static final class Stopped extends SAXException {
    }

    public void parse(InputStream in, final T target) throws MappingException, IOException {
        SAXParserFactory factory = SAXParserFactory.newInstance();
        factory.setNamespaceAware(true);
        final Deque<String> paths = new ArrayDeque<>();
        final Deque<StringBuilder> texts = new ArrayDeque<>();
        try {
            factory.newSAXParser().parse(new InputSource(in), new DefaultHandler() {
                private List<ElementHandler<T>> at(String path) throws Stopped {
                    if (!running) {
                        throw new Stopped();
                    }
                    List<ElementHandler<T>> list = handlers.get(path);
                    return list != null ? list : Collections.<ElementHandler<T>>emptyList();
                }

                @Override
                public void startElement(String uri, String localName, String qName, Attributes attributes)
                        throws SAXException {
                    String path = (paths.isEmpty() ? "" : paths.peek()) + "/"
                            + (uri.isEmpty() ? localName : "[" + uri + "]" + localName);
                    paths.push(path);
                    texts.push(new StringBuilder());
                    for (ElementHandler<T> handler : at(path)) {
                        if (handler.getType() == ElementHandler.Type.TAG) {
                            handler.a(true, target);
                        } else if (handler.getType() == ElementHandler.Type.ATTRIBUTE) {
                            String[] names = handler.getAttributeNames();
                            for (int i = 0; i < names.length; i++) {
                                String value = null;
                                for (int j = 0; j < attributes.getLength() && value == null; j++) {
                                    if (names[i].equals(attributes.getLocalName(j))) {
                                        value = attributes.getValue(j);
                                    }
                                }
                                handler.a(i, value, target);
                            }
                        }
                    }
                }

                @Override
                public void characters(char[] ch, int start, int length) {
                    texts.peek().append(ch, start, length);
                }

                @Override
                public void endElement(String uri, String localName, String qName) throws SAXException {
                    String text = texts.pop().toString();
                    for (ElementHandler<T> handler : at(paths.pop())) {
                        if (handler.getType() == ElementHandler.Type.TAG) {
                            handler.a(false, target);
                        } else if (handler.getType() == ElementHandler.Type.CHARACTER
                                && !text.trim().isEmpty()) {
                            handler.a(text, target);
                        }
                    }
                }
            });
        } catch (Stopped e) {
            // stopped through running: the rows seen so far stay
        } catch (SAXException | ParserConfigurationException e) {
            throw new MappingException(e);
        }
    }
}
