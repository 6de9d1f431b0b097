/*
 * Tests StandardRecordTransformer, which turns a DefaultIndexRecord into an indexable record with
 * an SDF header. record builds a record for an API version and doc id, and transform adds
 * name/value pairs and runs the shared transformer. docId reads back only the resulting header id.
 * The tests pin id normalization per API version, the header values taken from docid and version
 * fields, field name normalization with collision suffixes, and the caps on field and value
 * counts.
 */
package com.a9.cloudsearch.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.a9.cloudsearch.csimport.CSImportParseException;
import com.a9.cloudsearch.csimport.IndexableRecord;
import com.a9.cloudsearch.csimport.PipelineConfig;
import com.a9.cloudsearch.csimport.SdfHeader;
import com.a9.cloudsearch.fs.FSSinkConfig;
import com.a9.cloudsearch.fs.FSSourceDocument;
import com.a9.cloudsearch.fs.FSSourceConfig;
import com.a9.cloudsearch.service.util.ApiVersion;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

public class StandardRecordTransformerTest {

    /**
     * One transformer is shared by all tests; they use only its transform method and the static
     * normalizeFieldName.
     */
    private static final StandardRecordTransformer TRANSFORMER = new StandardRecordTransformer(
            new PipelineConfig(new FSSourceConfig(new String[0]), new FSSinkConfig("out")));

    /**
     * The header starts with language "en" and version 1, which docid and version fields can
     * replace.
     */
    private static DefaultIndexRecord record(ApiVersion version, String docId) {
        return new DefaultIndexRecord(new FSSourceDocument("in", null).getSourceMetadata(),
                new SdfHeader(docId, "en", 1), version);
    }

    private static IndexableRecord transform(ApiVersion version, String docId, String... fields)
            throws CSImportParseException {
        DefaultIndexRecord record = record(version, docId);
        // fields alternates name and value, so callers pass an even number of strings.
        for (int i = 0; i < fields.length; i += 2) {
            record.add(fields[i], fields[i + 1]);
        }
        return TRANSFORMER.transform(record);
    }

    private static String docId(ApiVersion version, String docId) throws CSImportParseException {
        return transform(version, docId).getSdfheader().getDocId();
    }

    @Test
    public void docIdsAreNormalizedPerApiVersion() throws Exception {
        // Under V2011 the id is lower-cased and '#' and spaces become '_': "My Doc#1" gives
        // "my_doc_1", and "#1" becomes "_1" with "d_" in front, giving "d__1". V2013 keeps case,
        // '-' and '/' and replaces only the space.
        assertEquals("my_doc_1", docId(ApiVersion.V2011, "My Doc#1"));
        assertEquals("d__1", docId(ApiVersion.V2011, "#1"));
        assertEquals("My_Doc-1/a", docId(ApiVersion.V2013, "My Doc-1/a"));
        // A 200-character id is cut to 128 characters. Its end is not plain 'a's, so the shortened
        // id is not simply the first 128 characters.
        String longId = docId(ApiVersion.V2011, new String(new char[200]).replace('\0', 'a'));
        assertEquals(128, longId.length());
        assertTrue(longId.startsWith("aaaa") && !longId.endsWith("aaaa"));
    }

    @Test(expected = CSImportParseException.class)
    public void emptyDocIdIsAnError() throws Exception {
        // A blank id fails instead of being normalized to an underscore.
        docId(ApiVersion.V2011, " ");
    }

    @Test(expected = CSImportParseException.class)
    public void missingDocIdIsAnError() throws Exception {
        // A null id fails the same way as a blank one.
        docId(ApiVersion.V2011, null);
    }

    @Test
    public void docidAndVersionFieldsSetTheHeader() throws Exception {
        // The DocId field replaces the header id and is normalized ("Given" gives "given"). Under
        // V2011 the version field sets the header version to 9. Both fields leave the field map,
        // so only title remains, while under V2013 version stays an ordinary field.
        IndexableRecord record = transform(ApiVersion.V2011, "x", "DocId", "Given", "version", "9", "title", "t");
        assertEquals("given", record.getSdfheader().getDocId());
        assertEquals(9, record.getSdfheader().getVersion());
        assertEquals(1, record.getIndexableFields().size());
        assertEquals("9", transform(ApiVersion.V2013, "x", "version", "9").getIndexableFields().get("version")[0]);
    }

    @Test
    public void fieldNamesAreNormalized() {
        Map<String, String[]> fields = new HashMap<>();
        // "Body" and "1st" gain an "f_" prefix, while "Content-Type" only becomes "content_type";
        // an empty name becomes "f_".
        assertEquals("f_body", StandardRecordTransformer.normalizeFieldName(fields, "Body"));
        assertEquals("f_1st", StandardRecordTransformer.normalizeFieldName(fields, "1st"));
        assertEquals("content_type", StandardRecordTransformer.normalizeFieldName(fields, "Content-Type"));
        // An 80-character name is cut to 64 characters.
        String longName = StandardRecordTransformer.normalizeFieldName(fields, new String(new char[80]).replace('\0', 'n'));
        assertEquals(64, longName.length());
        // "a-b" normalizes to "a_b", which is taken, and so is "a_b1", so the next free numeric
        // suffix gives "a_b2".
        fields.put("a_b", new String[] {"v"});
        fields.put("a_b1", new String[] {"v"});
        assertEquals("a_b2", StandardRecordTransformer.normalizeFieldName(fields, "a-b"));
        assertEquals("f_", StandardRecordTransformer.normalizeFieldName(fields, ""));
    }

    @Test
    public void fieldAndValueCountsAreCapped() throws Exception {
        // 211 pairs in all: 210 ordinary fields f0 to f418 and a final docid pair. Only 200 fields
        // are kept, yet the docid after the cap still sets the header id, so docid does not count
        // against the field cap.
        String[] many = new String[422];
        for (int i = 0; i < many.length; i += 2) {
            many[i] = "f" + i;
            many[i + 1] = "v";
        }
        many[420] = "docid";
        many[421] = "late";
        IndexableRecord capped = transform(ApiVersion.V2011, "x", many);
        assertEquals(200, capped.getIndexableFields().size());
        assertEquals("late", capped.getSdfheader().getDocId());
        DefaultIndexRecord record = record(ApiVersion.V2011, "x");
        // new String[150] gives one field 150 null values, of which 100 are kept.
        record.add("tags", new String[150]);
        assertEquals(100, TRANSFORMER.transform(record).getIndexableFields().get("tags").length);
    }
}
