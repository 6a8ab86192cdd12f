/*
 * Exercises the verifier's recommendation flow on reports filed by reporter 1001 that need one.
 * The first test verifies through InputRecomActivity twice: with a PDF whose read fails, then with
 * one whose stream reports no size. It checks the saved text and that the server returns the exact
 * bytes. The second test files recommendations straight through the API, one of them with a
 * three-page PDF. It checks that only that report offers the attachment and that the viewer counts
 * its pages.
 */
package com.renvolia.wecare;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;

import com.google.gson.JsonObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class RecommendationTest extends AppTest {

    /**
     * Builds a PDF of blank pages in memory with PDFBox; the same bytes serve as the upload
     * content and as the expected download.
     */
    private static byte[] pdf(int pages) throws Exception {
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < pages; i++) document.addPage(new PDPage());
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            document.save(out);
            return out.toByteArray();
        }
    }

    /** A report whose risk detail needs a recommendation. */
    private String needingRecommendation() throws Exception {
        return fileReport(token("1001", "lapor123"), "A021", "UC01");
    }

    @Test
    public void verifyingWithARecommendationAndAPickedPdf() throws Exception {
        String id = needingRecommendation();
        ReportDetailActivity detail = openDetail(openList("2001", "verif123"), 0);
        click(detail, "VERIFIKASI");
        InputRecomActivity recom = next(InputRecomActivity.class);
        assertEquals("(belum ada lampiran)", text(recom, R.id.recom_attach_filename));
        type(recom, R.id.recom_input, "Pasang penutup panel listrik");

        // This stream promises 1024 bytes yet fails on the first read. Sending must end in the
        // read-failure alert, and dismissing that alert must leave the screen open for another
        // try.
        pickPdf(recom, "hilang.pdf", new InputStream() {
            @Override
            public int available() {
                return 1024;
            }

            @Override
            public int read() throws IOException {
                throw new IOException("the file is gone");
            }
        });
        AlertDialog failed = clickForAlert(recom, "KIRIM REKOMENDASI");
        assertEquals("Gagal membaca file lampiran", shadowOf(failed).getMessage().toString());
        ok(failed);
        assertFalse(failed.isShowing());

        // A provider's stream, such as a download's, tells nothing of its size before it is read.
        byte[] picked = pdf(2);
        // Real PDF bytes let the download be compared byte for byte at the end, so the app must
        // read the whole stream rather than trust available().
        pickPdf(recom, "rekomendasi.pdf", new ByteArrayInputStream(picked) {
            @Override
            public synchronized int available() {
                return 0;
            }
        });
        AlertDialog done = clickForAlert(recom, "KIRIM REKOMENDASI");
        assertEquals("Verifikasi berhasil. Rekomendasi telah ditambahkan.", shadowOf(done).getMessage().toString());
        ok(done);
        // After success the app opens the report list; waiting for its rows lets that load settle
        // before the detail is reopened.
        waitForList(next(ViewListReportActivity.class));

        detail = openDetail(openList("2001", "verif123"), 0);
        assertEquals("In Progress", text(detail, R.id.repdep_statusdesc));
        assertEquals("Pasang penutup panel listrik", text(detail, R.id.verifier_recom));
        // The recommendation label and the attachment link both show once a recommendation with a
        // PDF is stored.
        assertTrue(shown(detail, R.id.rekomendasi_label) && shown(detail, R.id.rekom_attachment));
        // recomURL is read straight from get_report with the verifier's token and then downloaded,
        // to prove the server kept exactly the picked bytes.
        String recomURL = call("get_report", token("2001", "verif123"), "reportId", id).getAsJsonObject("data").get("recomURL").getAsString();
        assertArrayEquals(picked, download(recomURL));
    }

    /**
     * Taps PILIH PDF and registers the content for a downloads-provider URI with Robolectric's
     * content resolver. It then answers the chooser that the tap started with RESULT_OK and that
     * URI. The URI's last segment is expected as the shown file name.
     */
    private static void pickPdf(InputRecomActivity recom, String name, InputStream content) {
        click(recom, "PILIH PDF");
        Intent chooser = started();
        Uri picked = Uri.parse("content://com.android.providers.downloads.documents/document/" + name);
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, content);
        shadowOf(recom).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertEquals(name, text(recom, R.id.recom_attach_filename));
    }

    @Test
    public void theAttachmentOpensWithItsPageCount() throws Exception {
        String verifier = token("2001", "verif123");
        // Two reports are filed. The first gets a text-only recommendation; the second gets a
        // multipart one whose part is named PDF and which is flagged by attachment true.
        call("create_recom", verifier, "reportId", needingRecommendation(), "recom", "Tanpa lampiran");
        JsonObject json = new JsonObject();
        json.addProperty("token", verifier);
        json.addProperty("reportId", needingRecommendation());
        json.addProperty("recom", "Lihat lampiran");
        json.addProperty("attachment", true);
        // resCode 00 means the server accepted the PDF part.
        assertEquals("00", upload("create_recom", json, "PDF", pdf(3), "application/pdf").get("resCode").getAsString());

        ViewListReportActivity list = openList("2001", "verif123");
        // Row 1 is the text-only report and must not offer the attachment; row 0 is the report
        // with the PDF.
        assertFalse(shown(openDetail(list, 1), R.id.rekom_attachment));
        ReportDetailActivity detail = openDetail(list, 0);
        click(detail, "LIHAT LAMPIRAN");
        ViewPDFActivity viewer = next(ViewPDFActivity.class);
        // The page count is set only when the viewer reports back on the main thread, after load
        // returns, so the test polls for Halaman 1/3.
        waitFor("page count", () -> text(viewer, R.id.pageNum_pdf).equals("Halaman 1/3"));
    }
}
