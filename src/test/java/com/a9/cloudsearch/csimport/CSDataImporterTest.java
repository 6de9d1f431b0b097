/*
 * Tests CSDataImporter end to end. Local folders, uploaded file items and SDF batches are turned
 * into SDF files written by FSSinkConfig, which are read back with SdfBatches. Each test writes
 * its inputs into an in folder under the test folder and runs one pipeline from a source config to
 * a sink config. Documents are then looked up by id, which for local files is built from the
 * lower-cased absolute path. Single file failures are gathered into one CSProcessSourceException
 * after the good documents are written, while a sink folder that does not exist or a source with
 * no files fails the whole run.
 */
package com.a9.cloudsearch.csimport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.a9.cloudsearch.SdfBatches;
import com.a9.cloudsearch.fi.FISourceConfig;
import com.a9.cloudsearch.fs.FSSinkConfig;
import com.a9.cloudsearch.fs.FSSourceConfig;
import com.a9.cloudsearch.fs.FSSourceDocument;
import com.a9.cloudsearch.fs.FolderBasedTestBase;
import com.a9.cloudsearch.sdf.SdfConstants.SdfFormat;
import com.a9.cloudsearch.service.util.ApiVersion;
import com.a9.cloudsearch.utils.CSImportConstants.CSVTreatment;
import com.a9.cloudsearch.utils.CSImportUtils;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Map;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.junit.Before;
import org.junit.Test;

public class CSDataImporterTest extends FolderBasedTestBase {

    private File in;
    private File out;

    /**
     * Creates the in and out folders under the test folder before each test.
     */
    @Before
    public void createFolders() {
        in = new File(getTestFolder(), "in");
        out = new File(getTestFolder(), "out");
        in.mkdirs();
        out.mkdirs();
    }

    /**
     * Writes UTF-8, so non-ASCII text such as "grün" reaches the importer as written.
     */
    private File write(String name, String content) throws IOException {
        File file = new File(in, name);
        Files.write(file.toPath(), content.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    private FSSourceConfig source() {
        return new FSSourceConfig(new String[] {in.getPath()});
    }

    /**
     * Each run uses a new importer and a new pipeline config, so runs within one test share
     * nothing but the folders.
     */
    private static void run(CSImportDataSourceConfig source, CSImportDataSinkConfig sink) throws Exception {
        new CSDataImporter().importData(new PipelineConfig(source, sink));
    }

    /**
     * Reads a field as text; a multi-valued field stored as an array would not give its values
     * this way.
     */
    private static String text(JsonNode doc, String field) {
        return doc.get("fields").get(field).asText();
    }

    @Test
    public void localFilesBecomeDocumentsWithPrefixAndVersion() throws Exception {
        write("Notes.txt", "Plain notes here.");
        write("page.html", "<html><head><title>Home</title></head><body><p>Welcome in</p></body></html>");
        FSSourceConfig source = source();
        source.setDocidPrefix("My-");
        source.setVersion(7L);
        run(source, new FSSinkConfig(out.getPath()));

        // Both small files fit in one batch, so a single file named 1.sdf holds them.
        assertEquals(Arrays.asList("1.sdf"), Arrays.asList(out.list()));
        Map<String, JsonNode> docs = SdfBatches.readFolder(out);
        // The expected id writes the prefix "My-" already as "my_", then lower-cases and replaces
        // the path, so with in at /t/in "my_/t/in/notes.txt" becomes "my__t_in_notes_txt". It
        // starts with a letter, so no "d_" is added.
        String notesId = ("my_" + new File(in, "Notes.txt").getAbsolutePath().toLowerCase()).replaceAll("[^a-z0-9_]", "_");
        JsonNode notes = docs.get(notesId);
        assertEquals("Plain notes here.", text(notes, "content"));
        assertEquals("Notes.txt", text(notes, "resourcename"));
        // The source's version 7 reaches the document, and the language defaults to "en".
        assertEquals(7, notes.get("version").asInt());
        assertEquals("en", notes.get("lang").asText());
        // The page's id differs only in the file name part, so it is built by replacing that part.
        // The HTML title becomes a title field and the body text becomes the content.
        JsonNode page = docs.get(notesId.replace("notes_txt", "page_html"));
        assertEquals("Welcome in", text(page, "content"));
        assertEquals("Home", text(page, "title"));
    }

    @Test
    public void api2013WritesXmlFilesWithoutVersion() throws Exception {
        write("a b.txt", "Some text");
        FSSourceConfig source = source();
        source.setApiVersion(ApiVersion.V2013);
        // The sink writes XML for V2013, so the batch is named 1.xml.
        run(source, new FSSinkConfig(out.getPath(), 5, 100, SdfFormat.XML_FORMAT, ApiVersion.V2013));

        String xml = new String(Files.readAllBytes(new File(out, "1.xml").toPath()), StandardCharsets.UTF_8);
        // Under V2013 the id keeps case and the path's '/', and only the space becomes '_'.
        String id = new File(in, "a b.txt").getAbsolutePath().replace(' ', '_');
        assertTrue(xml, xml.startsWith("<batch><add id=\"" + id + "\"><field name="));
        assertTrue(xml, xml.contains("<field name=\"content\">Some text</field>"));
        assertFalse(xml, xml.contains("version="));
    }

    @Test
    public void csvRowsBecomeDocumentsWithMultiValuedFields() throws Exception {
        // The delimiter is ';' and cells are wrapped in single quotes, so 'red,blue' stays one
        // cell, which is split on the comma because tags is multi-valued. Header names are
        // lower-cased into field names, the '#' line is skipped, and the two data rows become
        // documents whose ids end in _1 and _2.
        write("items.csv", "Name;Tags;Price\n# a comment\nwidget;'red,blue';3\ngadget;grün;5\n");
        FSSourceConfig source = source();
        source.setCSVFieldDelimiter(';');
        source.setCSVEncaps('\'');
        source.setMultiValuedFields(new HashSet<>(Collections.singleton("tags")));
        run(source, new FSSinkConfig(out.getPath()));

        Map<String, JsonNode> docs = SdfBatches.readFolder(out);
        assertEquals(2, docs.size());
        String prefix = new File(in, "items.csv").getAbsolutePath().toLowerCase().replaceAll("[^a-z0-9_]", "_");
        JsonNode widget = docs.get("d_" + prefix + "_1").get("fields");
        assertEquals("widget", widget.get("name").asText());
        assertEquals("[\"red\",\"blue\"]", widget.get("tags").toString());
        // A single value of a multi-valued field is written as a plain string, not as a
        // one-element array.
        assertEquals("grün", docs.get("d_" + prefix + "_2").get("fields").get("tags").asText());
        assertEquals("en", docs.get("d_" + prefix + "_2").get("lang").asText());
    }

    @Test
    public void csvAsTextIsOneDocument() throws Exception {
        write("items.csv", "name,price\nwidget,3\n");
        FSSourceConfig source = source();
        // TEXT treatment indexes the whole CSV as one text document instead of one per row.
        source.setCsvTreatment(CSVTreatment.TEXT);
        run(source, new FSSinkConfig(out.getPath()));

        Map<String, JsonNode> docs = SdfBatches.readFolder(out);
        assertEquals(1, docs.size());
        assertTrue(text(docs.values().iterator().next(), "content").contains("widget,3"));
    }

    @Test
    public void sdfInputPassesThroughAsParsed() throws Exception {
        write("batch.json", "[{\"type\":\"add\",\"id\":\"Doc-1\",\"version\":3,\"lang\":\"fr\","
                + "\"fields\":{\"title\":\"T\",\"tag\":[\"a\",\"b\"]}}]");
        write("batch.xml", "<batch><add id=\"x1\" version=\"2\" lang=\"en\"><field name=\"title\">X</field></add>"
                + "<delete id=\"x0\" version=\"4\"/></batch>");
        run(source(), new FSSinkConfig(out.getPath()));

        Map<String, JsonNode> docs = SdfBatches.readFolder(out);
        // The JSON batch comes out unchanged, with id case, version, lang, field order and array
        // values kept.
        assertEquals("{\"type\":\"add\",\"id\":\"Doc-1\",\"version\":3,\"lang\":\"fr\","
                + "\"fields\":{\"title\":\"T\",\"tag\":[\"a\",\"b\"]}}", docs.get("Doc-1").toString());
        assertEquals("X", text(docs.get("x1"), "title"));
        // The delete is written with no fields or lang key.
        assertEquals("{\"type\":\"delete\",\"id\":\"x0\",\"version\":4}", docs.get("x0").toString());

        // A batch named .sdf, which Tika reports as text/plain with a charset, passes through too.
        File again = new File(getTestFolder(), "again");
        again.mkdirs();
        // The written 1.sdf is fed back as a single-file source, and the new output must equal the
        // first one document for document.
        run(new FSSourceConfig(new String[] {new File(out, "1.sdf").getPath()}), new FSSinkConfig(again.getPath()));
        assertEquals(docs, SdfBatches.readFolder(again));
    }

    @Test
    public void brokenBatchKeepsItsGoodPartAndIsReported() throws Exception {
        // The second object has no id and is rejected after the first was delivered. The good
        // document is still written, and the file counts as one failure.
        write("broken.json", "[{\"type\":\"add\",\"id\":\"good\",\"fields\":{\"f\":\"v\"}},"
                + "{\"type\":\"add\",\"fields\":{\"f\":\"w\"}}]");
        try {
            run(source(), new FSSinkConfig(out.getPath()));
            fail();
        } catch (CSProcessSourceException e) {
            assertEquals(1, e.getProcessFileFailuresCount());
            assertTrue(e.getMessage(), e.getMessage().contains("broken.json"));
        }
        assertEquals(Collections.singleton("good"), SdfBatches.readFolder(out).keySet());
    }

    @Test
    public void documentsModifiedBeforeTheFilterAreSkipped() throws Exception {
        write("new.txt", "new");
        File old = write("old.txt", "old");
        // old.txt's modification time is set before the filter timestamp, while new.txt keeps the
        // current time, so only new.txt passes the filter.
        old.setLastModified(CSImportUtils.getTimestamp("2010-06-01T00:00:00+0000"));
        FSSourceConfig source = source();
        source.setFilteringEnabled(true);
        source.setFilterTimestamp(CSImportUtils.getTimestamp("2020-01-01T00:00:00+0000"));
        run(source, new FSSinkConfig(out.getPath()));

        Map<String, JsonNode> docs = SdfBatches.readFolder(out);
        assertEquals(1, docs.size());
        assertEquals("new", text(docs.values().iterator().next(), "content"));
    }

    @Test
    public void outputRollsOverByCountAndSizeAndStopsPastMaxSdfSize() throws Exception {
        for (int i = 0; i < 3; i++) {
            write(i + ".txt", "text " + i);
        }
        // At most two documents per batch, so three files give batches of 2 and 1.
        run(source(), new FSSinkConfig(out.getPath(), 5, 2, SdfFormat.JSON_FORMAT));
        assertEquals(Arrays.asList(2, 1), sizes());

        deleteFolder(out);
        out.mkdirs();
        // With this config only one document of the three inputs is written.
        run(source(), new FSSinkConfig(out.getPath(), 5, 100, 0, SdfFormat.JSON_FORMAT));
        assertEquals(Arrays.asList(1), sizes());

        deleteFolder(in);
        in.mkdirs();
        deleteFolder(out);
        out.mkdirs();
        // Each of the two texts is 1100 × 1024 characters. Under this config they land in separate
        // batch files of one document each.
        char[] big = new char[1100 * 1024];
        Arrays.fill(big, 'a');
        write("big1.txt", new String(big));
        write("big2.txt", new String(big));
        run(source(), new FSSinkConfig(out.getPath(), 1));
        assertEquals(Arrays.asList(1, 1), sizes());
    }

    private java.util.List<Integer> sizes() throws IOException {
        java.util.List<Integer> sizes = new java.util.ArrayList<>();
        // Files come in name order, and names compare as strings, so 10.sdf would sort before
        // 2.sdf.
        for (File file : SdfBatches.batchFiles(out)) {
            sizes.add(SdfBatches.read(Files.readAllBytes(file.toPath())).size());
        }
        return sizes;
    }

    @Test
    public void failuresAreCollectedWhileGoodDocumentsAreWritten() throws Exception {
        write("good.txt", "fine");
        // The message asserted below shows that these bytes are detected as image/png, a type the
        // importer does not handle.
        Files.write(new File(in, "image.png").toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n', 0, 0});
        try {
            run(source(), new FSSinkConfig(out.getPath()));
            fail();
        } catch (CSProcessSourceException e) {
            // Both files count as sources and only the image fails; the text file's document is
            // still written.
            assertEquals(2, e.getSourceFilesCount());
            assertEquals(1, e.getProcessFileFailuresCount());
            assertTrue(e.getMessage(), e.getMessage().contains("image.png"));
            assertTrue(e.getMessage(), e.getMessage().contains("unsupported content-type : image/png"));
        }
        assertEquals(1, SdfBatches.readFolder(out).size());
    }

    @Test(expected = CSImportConnectionException.class)
    public void missingOutputFolderIsAConnectionFailure() throws Exception {
        write("a.txt", "text");
        // With plain text input, a sink folder that does not exist fails the whole run as a
        // connection failure.
        run(source(), new FSSinkConfig(out.getPath() + "/no/such/dir/"));
    }

    @Test
    public void aBatchThatCannotBeWrittenIsReported() throws Exception {
        write("batch.json", "[{\"type\":\"add\",\"id\":\"b1\",\"fields\":{\"f\":\"v\"}}]");
        try {
            // With the same missing folder, an SDF batch input is reported as one failed source
            // file instead.
            run(source(), new FSSinkConfig(out.getPath() + "/no/such/dir/"));
            fail();
        } catch (CSProcessSourceException e) {
            assertEquals(1, e.getProcessFileFailuresCount());
        }
    }

    @Test
    public void localFileTypeIsDetectedAndItsStreamClosed() throws Exception {
        File pdf = write("x.pdf", "%PDF-1.4\n");
        // Reading the metadata detects application/pdf from the file's content.
        assertEquals("application/pdf", new FSSourceDocument(pdf.getPath(), null).getSourceMetadata().getContentType());
        // Checks the process's open descriptors under /proc, which only exists on Linux, to show
        // that none still points at the file.
        for (File fd : new File("/proc/self/fd").listFiles()) {
            assertFalse(pdf.getCanonicalPath().equals(fd.getCanonicalPath()));
        }
    }

    @Test(expected = CSSourceNotFoundException.class)
    public void emptySourceIsNotFound() throws Exception {
        // The in folder is empty, so no source file is found.
        run(source(), new FSSinkConfig(out.getPath()));
    }

    @Test
    public void uploadedFilesBecomeDocuments() throws Exception {
        // The file item is disk-backed and named upload.txt. Its id is the normalized file name
        // alone, "upload_txt", with no path.
        FileItem item = new DiskFileItemFactory().createItem("file", "text/plain", false, "upload.txt");
        try (OutputStream stream = item.getOutputStream()) {
            stream.write("uploaded text".getBytes(StandardCharsets.UTF_8));
        }
        run(new FISourceConfig(new FileItem[] {item}), new FSSinkConfig(out.getPath()));

        assertEquals("uploaded text", text(SdfBatches.readFolder(out).get("upload_txt"), "content"));
    }
}
