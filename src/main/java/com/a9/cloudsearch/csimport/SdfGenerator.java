package com.a9.cloudsearch.csimport;

import com.a9.cloudsearch.sdf.SdfDocument;

/**
 * Turns a record into an SDF document.
 */
public interface SdfGenerator {

    public SdfDocument generateSdf(IndexableRecord rec);
}
