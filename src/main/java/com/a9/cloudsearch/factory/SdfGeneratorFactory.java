/*
 * Gives each call its own new CSSdfGenerator, whatever pipeline config is passed.
 */
package com.a9.cloudsearch.factory;

import com.a9.cloudsearch.common.CSSdfGenerator;
import com.a9.cloudsearch.csimport.PipelineConfig;
import com.a9.cloudsearch.csimport.SdfGenerator;

public class SdfGeneratorFactory {

    public static SdfGenerator getSdfGenerator(PipelineConfig pipeConfig) {
        return new CSSdfGenerator();
    }
}
