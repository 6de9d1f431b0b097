/*
 * Builds the preprocessor list for a pipeline: one TimeFilteringPreprocessor, given only the
 * source config, in a new mutable list. Each source document therefore passes through this single
 * filter before records are made.
 */
package com.a9.cloudsearch.factory;

import com.a9.cloudsearch.common.TimeFilteringPreprocessor;
import com.a9.cloudsearch.csimport.PipelineConfig;
import com.a9.cloudsearch.csimport.SourcePreprocessor;

import java.util.ArrayList;
import java.util.List;

public class SourcePreprocessorFactory {

    public static List<SourcePreprocessor> getPreprocessors(PipelineConfig pipeConfig) {
        List<SourcePreprocessor> preprocessors = new ArrayList<SourcePreprocessor>();
        preprocessors.add(new TimeFilteringPreprocessor(pipeConfig.getSourceConfig()));
        return preprocessors;
    }
}
