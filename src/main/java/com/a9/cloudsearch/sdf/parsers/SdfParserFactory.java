package com.a9.cloudsearch.sdf.parsers;

import com.a9.cloudsearch.exception.CSSdfParseException;
import com.a9.cloudsearch.service.util.ApiVersion;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class SdfParserFactory {

    private SdfParserFactory() {
    }

    /**
     * The first non-blank character tells the form: '[' a JSON batch, '<' an XML batch. Anything
     * else is not a batch, and the input is closed.
     */
    public static SdfParser createSdfReader(InputStream content, ApiVersion apiVersion)
            throws CSSdfParseException, IOException {
        PushbackInputStream in = new PushbackInputStream(content);
        int c;
        do {
            c = in.read();
        } while (c != -1 && Character.isWhitespace(c));
        if (c == '[') {
            in.unread(c);
            return new JsonSdfParser(in, apiVersion);
        }
        if (c == '<') {
            in.unread(c);
            return new XmlSdfParser(in, apiVersion);
        }
        in.close();
        throw new CSSdfParseException("Input is not an SDF batch");
    }
}
