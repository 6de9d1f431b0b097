/*
 * Wraps one DynamoDB item, given as an identifier string and an attribute map, as a
 * SourceDocument. Metadata reports the identifier as id, name and location, with zero modified
 * time and size and a null content type. Content is always null, so the item's data is reached
 * only through getSourceAttributes. Each getter builds a new anonymous object that reads this
 * instance's fields.
 */
package com.a9.cloudsearch.ddb;

import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.csimport.SourceDocumentAttributes;
import com.a9.cloudsearch.csimport.SourceDocumentContent;
import com.a9.cloudsearch.csimport.SourceDocumentMetadata;

import java.io.IOException;
import java.util.List;
import java.util.Map;

/**
 * The Class DynamoDBSourceDocument.
 */
public class DynamoDBSourceDocument implements SourceDocument {

    /**
     * Kept by reference and handed out unchanged; mutating it changes what every attributes view
     * returns.
     */
    private Map<String,List<String>> attribMap;
    /**
     * Built by DynamoDBSourceReader.formRecordIdentifier, for example "user1_42" for hash key
     * "user1" and range key 42.
     */
    private String ddbEntryIdentifier;
    
    /**
     * Instantiates a new dynamo db source document.
     *
     * @param ddbEntryIdentifier the ddb entry identifier
     * @param attribMap the attrib map
     */
    public DynamoDBSourceDocument(String ddbEntryIdentifier, Map<String,List<String>> attribMap) {
        this.ddbEntryIdentifier = ddbEntryIdentifier;
        this.attribMap = attribMap;
    }
    
    
    /* (non-Javadoc)
     * @see com.a9.cloudsearch.csimport.SourceDocument#getSourceMetadata()
     */
    @Override
    public SourceDocumentMetadata getSourceMetadata() {
        return new SourceDocumentMetadata() {

            @Override
            public String getId() {
                return ddbEntryIdentifier;
            }

            @Override
            public String getName() {
                return ddbEntryIdentifier;
            }

            // Constant 0 whatever the item holds.
            @Override
            public long getModifiedTime() {
                return 0;
            }

            @Override
            public long size() {
                return 0;
            }

            // Returns null without reading anything, so the declared IOException is never thrown
            // here.
            @Override
            public String getContentType() throws IOException {
                return null;
            }
            @Override
            public String getLocation() {
                return ddbEntryIdentifier;
            }

        };
    }

    /* (non-Javadoc)
     * @see com.a9.cloudsearch.csimport.SourceDocument#getSourceContent()
     */
    @Override
    public SourceDocumentContent getSourceContent() {
        // Callers must not expect a content stream for these documents.
        return null;
    }

    /* (non-Javadoc)
     * @see com.a9.cloudsearch.csimport.SourceDocument#getSourceAttributes()
     */
    @Override
    public SourceDocumentAttributes getSourceAttributes() {
        return new SourceDocumentAttributes() {

            @Override
            public Map<String,List<String>> getAttributes() {
                return attribMap;
            }
        
        };
    }

}
