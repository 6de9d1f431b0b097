package com.a9.cloudsearch.sdf;

/**
 * Names used in SDF batches.
 */
public class SdfConstants {

    /**
     * The form of a batch; toString gives the name used in content types, as in
     * "application/json".
     */
    public enum SdfFormat {
        XML_FORMAT("xml"),
        JSON_FORMAT("json");

        private final String name;

        SdfFormat(String name) {
            this.name = name;
        }

        @Override
        public String toString() {
            return name;
        }
    }

    public enum DocType {
        add,
        delete
    }

    private SdfConstants() {
    }
}
