/*
 * Builds the transformer list for a pipeline. The list always holds exactly one
 * StandardRecordTransformer, made from the whole config, in a new mutable list that the caller may
 * add to.
 */
package com.a9.cloudsearch.factory;

import com.a9.cloudsearch.common.StandardRecordTransformer;
import com.a9.cloudsearch.csimport.PipelineConfig;
import com.a9.cloudsearch.csimport.RecordTransformer;

import java.util.ArrayList;
import java.util.List;

public class RecordTransformerFactory {

    public static List<RecordTransformer> getTransformers(PipelineConfig pipeConfig) {
        List<RecordTransformer> transformers = new ArrayList<RecordTransformer>();
        transformers.add(new StandardRecordTransformer(pipeConfig));
        return transformers;
    }
}
