package com.a9.cloudsearch.dynamodb;

import com.amazonaws.services.dynamodb.model.AttributeValue;

import java.util.Map;

/**
 * One item of a table, by attribute name.
 */
public class DynamoDBItem {

    private Map<String, AttributeValue> item;

    public DynamoDBItem(Map<String, AttributeValue> item) {
        this.item = item;
    }

    public Map<String, AttributeValue> getItem() {
        return item;
    }
}
