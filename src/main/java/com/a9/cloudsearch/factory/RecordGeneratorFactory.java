/*
 * Chooses the record generator for a pipeline from its source type. A DynamoDB source gets an
 * attribute-based generator, and any other type gets a content-type-based one, each built from the
 * same source config.
 */
package com.a9.cloudsearch.factory;

import com.a9.cloudsearch.common.AttributeBasedRecordGenerator;
import com.a9.cloudsearch.common.ContentTypeBasedRecordGenerator;
import com.a9.cloudsearch.csimport.CSImportDataSourceConfig;
import com.a9.cloudsearch.csimport.PipelineConfig;
import com.a9.cloudsearch.csimport.RecordGenerator;

public class RecordGeneratorFactory {   

    public static RecordGenerator getRecordGenerator(PipelineConfig pipeConfig){
        
        RecordGenerator rg = null;
        
        // The call is equals on getSourceType(), so a null source type throws
        // NullPointerException.
        if (pipeConfig.getSourceConfig().getSourceType().equals(CSImportDataSourceConfig.SourceType.DDB)){
            rg = new AttributeBasedRecordGenerator(pipeConfig.getSourceConfig());
        } else {
            rg = new ContentTypeBasedRecordGenerator(pipeConfig.getSourceConfig());
        }        
        return rg;
    }
}
