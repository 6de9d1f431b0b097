/*
 * Reads an XML SDF batch with a StAX stream reader. Each child element of <batch> becomes an
 * SdfDocument whose type is the element's local name, with id, version and lang taken from its
 * attributes and one field per <field> child. The document is delivered before the reader moves
 * on. Every XMLStreamException, whether from malformed XML or from text where only elements may
 * stand, is rethrown as a CSSdfParseException with the cause kept.
 */
package com.a9.cloudsearch.sdf.parsers;

import com.a9.cloudsearch.exception.CSSdfParseException;
import com.a9.cloudsearch.sdf.SdfDocument;
import com.a9.cloudsearch.service.util.ApiVersion;

import java.io.InputStream;

import javax.xml.stream.XMLInputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

/**
 * Parses an XML batch: &lt;batch&gt; holding &lt;add&gt; and &lt;delete&gt; elements with id,
 * version and lang attributes and &lt;field name="..."&gt; children.
 */
class XmlSdfParser extends SdfParser {

    XmlSdfParser(InputStream in, ApiVersion apiVersion) {
        super(in, apiVersion);
    }

    @Override
    protected void parseBatch() throws CSSdfParseException {
        try {
            XMLInputFactory factory = XMLInputFactory.newFactory();
            // Set on the factory before the reader is created, so the reader it makes does not
            // process DTDs.
            factory.setProperty(XMLInputFactory.SUPPORT_DTD, false);
            XMLStreamReader r = factory.createXMLStreamReader(in);
            // nextTag skips whitespace, comments and processing instructions and stops on the
            // first element, which must be <batch>.
            r.nextTag();
            expect(r, "batch");
            // nextTag returns END_ELEMENT at </batch>, which ends the loop. Non-blank text between
            // documents throws an XMLStreamException.
            while (r.nextTag() == XMLStreamReader.START_ELEMENT) {
                SdfDocument doc = new SdfDocument(apiVersion);
                // An element name that is not a document type, such as a <field> directly under
                // <batch>, fails here.
                doc.setDocType(docType(r.getLocalName()));
                doc.setDocId(r.getAttributeValue(null, "id"));
                String version = r.getAttributeValue(null, "version");
                // version is optional and setVersion is skipped when it is absent, while id and
                // lang are set even when null.
                if (version != null) {
                    doc.setVersion(version(version));
                }
                doc.setLanguage(r.getAttributeValue(null, "lang"));
                // Each child must be <field>, and the document element's END_ELEMENT ends the
                // loop. getElementText reads up to the field's closing tag, so the next nextTag
                // starts after it; a field containing elements throws.
                while (r.nextTag() == XMLStreamReader.START_ELEMENT) {
                    expect(r, "field");
                    String name = r.getAttributeValue(null, "name");
                    if (name == null) {
                        throw new CSSdfParseException("Field without name in " + doc.getDocId());
                    }
                    doc.addField(name, r.getElementText());
                }
                deliver(doc);
            }
        } catch (XMLStreamException e) {
            throw new CSSdfParseException(e.getMessage(), e);
        }
    }

    private static void expect(XMLStreamReader r, String element) throws CSSdfParseException {
        if (!r.isStartElement() || !r.getLocalName().equals(element)) {
            throw new CSSdfParseException("Expected <" + element + ">");
        }
    }
}
