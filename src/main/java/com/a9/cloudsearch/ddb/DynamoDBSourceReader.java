/*
 * Turns items from a DynamoDBRecordReader into SourceDocuments using a one-item lookahead. Both
 * constructors fetch the first item at once, so hasNext only checks whether an item is buffered.
 * next wraps the buffered identifier and attribute map, then fetches the following item. Each
 * item's key becomes an identifier string and its values become a map of string lists.
 */
package com.a9.cloudsearch.ddb;

import com.a9.cloudsearch.csimport.SourceDocument;
import com.a9.cloudsearch.csimport.SourceReader;
import com.a9.cloudsearch.dynamodb.DynamoDBItem;
import com.a9.cloudsearch.dynamodb.DynamoDBSerialReader;
import com.a9.cloudsearch.dynamodb.read.DynamoDBRecordReader;
import com.amazonaws.auth.AWSCredentials;
import com.amazonaws.services.dynamodb.model.AttributeValue;
import com.amazonaws.services.dynamodb.model.Key;

import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.binary.Base64;

/**
 * The Class DynamoDBSourceReader.
 */
public class DynamoDBSourceReader implements SourceReader {
	private DynamoDBRecordReader dynamoDBReader;
	/**
	 * Null means the underlying reader is exhausted; hasNext and next both rely on this.
	 */
	private String currentItem = null;
	/**
	 * Not cleared at the end of input, but only read while currentItem is non-null.
	 */
	private Map<String,List<String>> currentItemAttributesMap = null;
	private static final String DDB = "ddb";

	
    /**
     * Instantiates a new dynamo db source reader.
     *
     * @param sourceConfig the source config
     */
    public DynamoDBSourceReader(DynamoDBSourceConfig sourceConfig) {
		AWSCredentials creds = sourceConfig.getCredentails();
		String tableName = sourceConfig.getTableName();
		long numOfRowsToRead = sourceConfig.getNumOfRowsToRead();
		long timeToRead = sourceConfig.getTimeToRead();
		String startHashKey = sourceConfig.getStartHashKey();
		String startRangeKey = sourceConfig.getStartRangeKey();
		float dynamodbReadPercent = sourceConfig.getDynamoDBReadPercent();
		String region = sourceConfig.getRegion();
		// All config values are passed through unchanged to build the underlying reader.
		dynamoDBReader = DynamoDBSerialReader.getReader(creds, region, tableName, startHashKey, startRangeKey, dynamodbReadPercent, numOfRowsToRead, timeToRead);
		// Pre-fetches so hasNext is correct before the first next call.
		internalNext();
    }
    
    /**
     * Instantiates a new dynamo db source reader.
     *
     * @param reader the reader
     */
    public DynamoDBSourceReader(DynamoDBRecordReader reader) {
		dynamoDBReader = reader;
		internalNext();
	}

	/**
	 * Checks for next.
	 *
	 * @return true, if successful
	 */
	@Override
    public boolean hasNext() {
        return currentItem != null;
    }

    /* (non-Javadoc)
     * @see com.a9.cloudsearch.csimport.SourceReader#next()
     */
    @Override
    public SourceDocument next() {
    	
    	if (currentItem != null) {
    		// The document must be built before internalNext, which overwrites both buffered
    		// fields.
    		SourceDocument doc = new DynamoDBSourceDocument(currentItem, currentItemAttributesMap);
    		internalNext();  		
    		return doc;
    	}
    	// At end of input this returns null instead of throwing.
    	return null;
    }
    
    /**
     * Internal next.
     */
    private void internalNext() {
    	// Advances the underlying reader; false means no more items.
    	if (dynamoDBReader.nextKeyValue()) {
    		currentItem = formRecordIdentifier(dynamoDBReader.getCurrentKey());
    		currentItemAttributesMap = getAttributesMapForItem(dynamoDBReader.getCurrentValue());
    		
    	} else {
    		currentItem = null;
    	}
    }
    
    /* (non-Javadoc)
     * @see com.a9.cloudsearch.csimport.SourceReader#remove()
     */
    @Override
    public void remove() {
        
    }

    /* (non-Javadoc)
     * @see com.a9.cloudsearch.csimport.SourceReader#getId()
     */
    @Override
    public String getId() {
        // Every instance reports the same constant id.
        return DDB;
    }
    
    /**
     * Gets the attributes map for item.
     *
     * @param item the item
     * @return the attributes map for item
     */
    public static Map<String,List<String>> getAttributesMapForItem (DynamoDBItem item) {
    	// A fresh map per item, so documents never share attribute maps.
    	Map<String,List<String>> attributesMap = new HashMap<String,List<String>>();

    	
    	for (Iterator<Map.Entry<String, AttributeValue>> iter = item.getItem().entrySet().iterator(); iter.hasNext();) {
			Map.Entry<String, AttributeValue> mapEntry = iter.next();
    	    
    	    
    	    String attribKey = mapEntry.getKey();
    	    AttributeValue attribValue = mapEntry.getValue();
    	    putAttributeIntoMap(attribKey,attribValue,attributesMap);
    	    
    	}
    	return attributesMap;
    }
    
    /**
     * Put attribute into map.
     *
     * @param attribKey the attrib key
     * @param attribValue the attrib value
     * @param attributesMap the attributes map
     */
    private static void putAttributeIntoMap(String attribKey,
			AttributeValue attribValue,
			Map<String,List<String>> attributesMap) {
				// Joins the S and N values, each treated as empty when null; S "ab" with N null
				// gives "ab". An empty result stores nothing for that key.
				String valueStr = (attribValue.getS() == null ? "" : attribValue.getS())+(attribValue.getN() == null ? "" : attribValue.getN());
				if (valueStr.length() > 0) {
					attributesMap.put(attribKey, Arrays.asList(valueStr));
				}

				// NS and then SS each replace any earlier entry for the key, so SS wins if several
				// are set; an attribute with none of S, N, NS or SS gets no entry.
				if (attribValue.getNS() != null) {
					attributesMap.put(attribKey, attribValue.getNS());
				}
				
				if (attribValue.getSS() != null) {
					attributesMap.put(attribKey, attribValue.getSS());
				}

	}

	/**
     * Form record identifier.
     *
     * @param key the key
     * @return the string
     */
    public static String formRecordIdentifier(Key key) {
    	String hashKeyValue = extractKeyValueAsString(key.getHashKeyElement());
    	// The range part is "_" plus its value, or empty when the key has no range element.
    	String rangeKeyValue=key.getRangeKeyElement()==null?"":("_"+extractKeyValueAsString(key.getRangeKeyElement()));
    	return (hashKeyValue+rangeKeyValue);
    }

    /**
     * Extract key value as string.
     *
     * @param attrib the attrib
     * @return the string
     */
    public static String extractKeyValueAsString(AttributeValue attrib) {
			if(attrib==null){
				return null;
			}
			// Checks S, then N, then B, returning the first that is set.
			if(attrib.getS()!=null){
				return attrib.getS();
			}
			if(attrib.getN()!=null){
				return attrib.getN();
			}
			if(attrib.getB()!=null){
				ByteBuffer bb = attrib.getB();
	            byte[] b = new byte[bb.remaining()];
	            // Reading the bytes moves the buffer's position, so the key's binary value is
	            // consumed by this call.
	            bb.get(b);
	            // Binary keys become Base64 text; bytes 1, 2, 3 give "AQID".
	            byte[] base64EncodedBytes = Base64.encodeBase64(b);
	            return new String(base64EncodedBytes, Charset.forName("UTF-8"));
			}
			// Any other key type stops the import with an unchecked exception.
			throw new RuntimeException("Unhandled key type. Contact us or try the new Command Line Tools.");
	}
}
