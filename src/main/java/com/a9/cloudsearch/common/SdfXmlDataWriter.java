/*
 * Streams SDF documents as one UTF-8 batch element. The constructor opens batch and flushes it,
 * each write adds one element named by the document type, and close ends batch. Every
 * XMLStreamException along the way becomes a CSImportConnectionException.
 */
package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportConnectionException;
import com.a9.cloudsearch.sdf.SdfConstants;
import com.a9.cloudsearch.sdf.SdfDocument;
import com.a9.cloudsearch.service.util.ApiVersion;

import java.io.IOException;
import java.io.OutputStream;
import java.util.List;
import java.util.Map;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

/**
 * Writes an XML batch. Version and lang are written for the 2011 API only.
 */
public class SdfXmlDataWriter extends SdfDataWriter {

    private XMLStreamWriter xml;

    public SdfXmlDataWriter(OutputStream stream) throws CSImportConnectionException {
        super(stream);
        try {
            // The writer wraps the counting stream, so getSize counts the encoded bytes that have
            // been flushed through it.
            xml = XMLOutputFactory.newFactory().createXMLStreamWriter(out, "UTF-8");
            xml.writeStartElement("batch");
            xml.flush();
        } catch (XMLStreamException e) {
            throw new CSImportConnectionException(e);
        }
    }

    @Override
    public void write(SdfDocument doc) throws CSImportConnectionException {
        boolean v2011 = doc.getApiVersion() == ApiVersion.V2011;
        try {
            xml.writeStartElement(doc.getDocType().toString());
            // Attributes must be written before any child element, so id, version and lang all
            // come ahead of the field elements.
            xml.writeAttribute("id", doc.getDocId());
            if (v2011) {
                xml.writeAttribute("version", String.valueOf(doc.getVersion()));
            }
            if (doc.getDocType() == SdfConstants.DocType.add) {
                if (v2011) {
                    xml.writeAttribute("lang", doc.getLanguage());
                }
                for (Map.Entry<String, List<String>> field : doc.getFields().entrySet()) {
                    // Each value becomes its own field element: a field with three values gives
                    // three field elements with the same name, and an empty list gives none.
                    for (String value : field.getValue()) {
                        xml.writeStartElement("field");
                        xml.writeAttribute("name", field.getKey());
                        // A null value still gives a field element, just an empty one.
                        if (value != null) {
                            xml.writeCharacters(value);
                        }
                        xml.writeEndElement();
                    }
                }
            }
            xml.writeEndElement();
            // Flushing after every document keeps the byte count seen by getSize current.
            xml.flush();
        } catch (XMLStreamException e) {
            throw new CSImportConnectionException(e);
        }
    }

    @Override
    public void close() throws IOException, CSImportConnectionException {
        if (closed) {
            return;
        }
        // The flag is set before the batch is ended, so a second close after a failed one does not
        // write the end tag twice.
        closed = true;
        try {
            xml.writeEndElement();
            xml.close();
        } catch (XMLStreamException e) {
            throw new CSImportConnectionException(e);
        }
        // XMLStreamWriter.close does not close the stream it writes to, so the stream is closed
        // here, after the batch element ends.
        out.close();
    }
}
