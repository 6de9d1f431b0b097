package com.a9.cloudsearch.service.util;

/**
 * The version of the search API whose SDF form is read and written.
 */
public enum ApiVersion {
    V2011,
    V2013
}
