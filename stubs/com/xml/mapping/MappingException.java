// Stand-in for the exception of the XML mapping library com.xml.mapping, which no registry serves:
// thrown for malformed XML.
package com.xml.mapping;

public class MappingException extends Exception {
    public MappingException(Throwable cause) {
        super(cause);
    }
}
