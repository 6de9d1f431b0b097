package com.a9.cloudsearch.common;

import com.a9.cloudsearch.csimport.CSImportParseException;
import com.a9.cloudsearch.csimport.IndexableRecord;
import com.a9.cloudsearch.csimport.PipelineConfig;
import com.a9.cloudsearch.csimport.RecordTransformer;
import com.a9.cloudsearch.csimport.SdfHeader;
import com.a9.cloudsearch.service.util.ApiVersion;
import com.a9.cloudsearch.utils.CSImportConstants;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.log4j.Logger;

/**
 * Ensures the SDF doc for correctness.
 * 1. docid and version param at this point should be valid and final
 * 2. ensure that fields are conformant to spec
 *
 * Field values with too many entries are truncated.
 *
 */

public class StandardRecordTransformer implements RecordTransformer{

    /**
     * Set once per instance and used only to read the source config's docid prefix and version
     * override.
     */
    private PipelineConfig config;
    private static final String INVALID_FIELD_START =
            "^[^a-z]";
    private static final String INVALID_FIELD_CHARS =
            "[^a-z0-9_]";
    private static final String INVALID_DOCID_START =
            "^[^a-z0-9]";
    private static final String INVALID_DOCID_CHARS =
            "[^a-z0-9_]";
    private static final String INVALID_DOCID_CHARS_2013 =
            "[^a-zA-Z0-9-_/#:.;&=?@$+!*'(),%]";

    private static Logger log = Logger.getLogger(StandardRecordTransformer.class);
    public static Set<String> reservedNamesSet =
            new HashSet<String>(
                    Arrays.asList(new String[] { "service_number", "body", "text_relevance" }));

    public static final String FIELD_REPLACE_CHAR = "_";

    public static final String FIELD_STARTING_CHAR = "f_";

    private static final String DOCID_REPLACE_CHAR = "_";

    private static final String DOCID_STARTING_CHAR = "d_";

    /**
     * Static, so it is shared by every instance and never cleared. Each distinct original field
     * name is logged at most once per process.
     */
    private static Set<String> alreadyConverted = new HashSet<String>();

    public StandardRecordTransformer(PipelineConfig pConfig) {
        this.config = pConfig;
    }


    // This transformer ensures that the output is a DefaultIndexRecord.
    public IndexableRecord transform(IndexableRecord record) throws CSImportParseException {
        // create a new fields structure even if fields unchanged.
        SdfHeader newHeader = record.getSdfheader();
        // A fresh map per record keeps one record's normalized names from colliding with
        // another's.
        Map<String,String[]> fields = new HashMap<String,String[]>();

        for ( Map.Entry<String, String[]> pair : record.getIndexableFields().entrySet() ) {
            // Standard transformer treatment of "docid".
            if (pair.getKey().equalsIgnoreCase("docid")) {
                log.info("Using field '" + pair.getKey() + "' as SDF docid");
                // Only the first value is used. If several keys match "docid" ignoring case, the
                // last one iterated wins.
                newHeader.setDocId(pair.getValue()[0]);
            }
            else if (record.getApiVersion().equals(ApiVersion.V2011)
                    && pair.getKey().equalsIgnoreCase("version")) {
                // Standard transformer treatment of "version".
                log.info("Using field '" + pair.getKey() + "' as version");
                try {
                    // A non-numeric version is logged and ignored, leaving the header version as
                    // it was. Under other API versions "version" is kept as an ordinary field.
                    newHeader.setVersion(Integer.parseInt(pair.getValue()[0]));
                } catch (NumberFormatException e) {
                    log.warn("Found bad version field, ignoring:" + pair.getValue()[0]);
                }
            }
            else {
                // Standard transformer treament of "other fields". Use the Map size as count check.
                String normKey = normalizeFieldName(fields,pair.getKey());
                // The check runs before inserting, so at most 200 fields are kept. The loop goes
                // on, so a docid or version key after the cutoff is still read.
                if( fields.size() >= CSImportConstants.DEFAULT_MAX_FIELD_COUNT ) {
                    log.warn("Field count exceeded max limit of 200, ignoring extra fields.");
                    continue;
                }
                String [] fieldValues = pair.getValue();
                // Arrays longer than 100 keep their first 100 entries. A null array is stored as
                // is.
                if (fieldValues != null && fieldValues.length >
                                CSImportConstants.DEFAULT_MAX_NUM_VALUES_FOR_A_FIELD) {
                    fields.put(normKey,
                                Arrays.copyOfRange(fieldValues,0,
                                        CSImportConstants.DEFAULT_MAX_NUM_VALUES_FOR_A_FIELD));
                } else {
                    fields.put(normKey, fieldValues);
                }
            }
        }
        // Apply overrides and sanitize docid.
        //
        // Overrides are applied before normalizing so that the prefixed
        // docid is normalized as well.
        overrideHeaderIfSpecified(newHeader,config);
        // Because the prefix is added first, it is sanitized too and counts toward the
        // 128-character limit.
        normalizeDocid(newHeader, record.getApiVersion());
        // construct a new record for return.
        DefaultIndexRecord newRecord =
                new DefaultIndexRecord(record.getSourceMetadata(),
                        record.getApiVersion());
        newRecord.setFields(fields);
        newRecord.setSdfHeader(newHeader);

        return newRecord;
    }

    private static void overrideHeaderIfSpecified(SdfHeader header,
                                                  PipelineConfig config) {
        // Apply doc id prefix; a missing docid stays missing, so normalizeDocid rejects it
        if (header.getDocId() != null) {
            header.setDocId(config.getSourceConfig().getDocIdPrefix() + header.getDocId());
        }
        // Override version if passed in
        if (config.getSourceConfig().getVersion() != null) {
            // A configured version replaces any version taken from the record's own field.
            header.setVersion(config.getSourceConfig().getVersion().intValue());
        }
        return;
    }

    private static void normalizeDocid(SdfHeader header,
                               ApiVersion apiVersion) throws CSImportParseException {
        String value = header.getDocId();
        String newValue = null;
        // ensure non-null, non-empty doc id
        if ( (value == null) || value.trim().equalsIgnoreCase("") ){
            throw new CSImportParseException("Docid entry is not present for a record.");
        }
        // 2011 API: lowercase and replace any non a-z0-9_ character with an "_".
        // 2013 API: keep the case and replace only the characters it does not allow.
        if (apiVersion.equals(ApiVersion.V2011)) {
            // For example, "My Doc#1" becomes "my_doc_1".
            newValue = value.toLowerCase().replaceAll(INVALID_DOCID_CHARS, DOCID_REPLACE_CHAR);
            // if starting char is wrong, prefix the docid with a character
            Pattern startPattern = Pattern.compile(INVALID_DOCID_START);
            // The value is non-empty here, so substring(0,1) is in range. For example, "#1"
            // becomes "_1" and then "d__1".
            Matcher startmatcher = startPattern.matcher(newValue.substring(0,1));
            if (startmatcher.matches()) {
                newValue = DOCID_STARTING_CHAR + newValue;
            }
        } else {
            // fix docIds for 2013 API
            newValue = value.replaceAll(INVALID_DOCID_CHARS_2013, DOCID_REPLACE_CHAR);
        }
        //truncate the docid to allowed length
        if ( newValue.length() > CSImportConstants.DEFAULT_MAX_DOCID_CHARS ) {
            //add md5 hash at the end to keep it unique
            String md5=DigestUtils.md5Hex(newValue);
            // md5Hex is 32 hex characters, so the first 96 characters plus the hash give exactly
            // 128. The hash covers the whole value, so long ids sharing a prefix stay distinct.
            newValue = newValue.substring(0,
                    (int) CSImportConstants.DEFAULT_MAX_DOCID_CHARS - md5.length())+md5;
        }

        // The header is rewritten only when normalization changed something.
        if (!newValue.equals(value)) {
            log.debug("Converted docid value '" +
                    value + "' to '" + newValue + "'");
            header.setDocId(newValue);
        }
    }
    /**
     * Universal check for acceptable fieldnames across API with consistent behavior
     *
     * Ensure no reserved names are used and correct format.
     *
     * If found, then make a decision to correct them.
     * 1. convert anything other than lowercase a-z and 0-9 to _
     * 2. if reserved names are used or field starts with something else than alphabet,
     * 		 add a prefix to beginning
     * 3. truncate long names and append a number if the name is already used
     * @param fields the fields collected so far
     * @param key the original field name
     * @return the normalized field name
     */
    public static String normalizeFieldName(Map<String,String[]>fields,
                                      String key){
        // Reserved names are checked after lowercasing and replacement, so "Body" becomes
        // "f_body".
        String tKey = key.toLowerCase();
        tKey = tKey.replaceAll(INVALID_FIELD_CHARS, FIELD_REPLACE_CHAR);
        if( reservedNamesSet.contains(tKey)){
            tKey = FIELD_STARTING_CHAR + tKey;
        }
        //if starting char is wrong, prefix the field name with a character
        Pattern startPattern = Pattern.compile(INVALID_FIELD_START);
        // Names starting with a digit or "_" get "f_", for example "1st" becomes "f_1st"; an
        // empty name becomes "f_".
        Matcher startmatcher = startPattern.matcher(tKey.isEmpty() ? FIELD_REPLACE_CHAR : tKey.substring(0,1));
        if( startmatcher.matches()){
            tKey = FIELD_STARTING_CHAR + tKey;
        }
        //truncate the field name to allowed length
        if(tKey.length()>CSImportConstants.DEFAULT_MAX_FIELD_NAME_CHARS ){
            //add md5 hash at the end to keep it unique
            String md5=DigestUtils.md5Hex(tKey);
            // 64 minus 32 hash characters keeps the first 32 characters of the name.
            int length = (int) CSImportConstants.DEFAULT_MAX_FIELD_NAME_CHARS - md5.length();
            tKey = tKey.substring(0, length)+md5;
        }
        String tmp=tKey;
        int append = 1;
        // A taken name gets a counter: "my_field", then "my_field1", "my_field2". Only keys
        // holding a non-null value count as taken.
        while( fields.get(tmp) != null){
            tmp = tKey + append++;
        }
        tKey = tmp;

        // Unchanged names are never logged.
        if( !key.equals(tKey)) {
            if (!alreadyConverted.contains(key)) {
                log.info("Converted field name '" + key + "' to '" + tKey + "'");
                alreadyConverted.add(key);
            }
        }
        return tKey;
    }

}
