/*
 * Checks ReportDetailActivity as seen by reporter 1001, verifier 2001 and executor 3001, for a
 * report filed straight through create_report with one JPEG. It covers the fields and photo shown
 * to a verifier, and verifying, which moves Open to In Progress and names the verifier. It also
 * covers rejecting with a reason, which yields Recorded with the verifier as closer. Finally, it
 * checks which panels and buttons each role gets before and after verification.
 */
package com.renvolia.wecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.JsonObject;

import org.junit.Test;

public class ReportDetailTest extends AppTest {

    /**
     * Files a report as 1001 through a multipart create_report with one JPEG part named imgData0,
     * and returns the reportId that the server assigned.
     */
    private String fileWithPhoto() throws Exception {
        JsonObject json = new JsonObject();
        json.addProperty("token", token("1001", "lapor123"));
        json.addProperty("areaId", "A012");
        json.addProperty("areaDetail", "Dekat mesin 3");
        json.addProperty("riskdetId", "NM01");
        json.addProperty("riskdet_addval", "Basah");
        json.addProperty("note", "Pasang rambu");
        json.addProperty("photo", 1);
        return upload("create_report", json, "imgData0", jpeg(), "image/jpeg").get("reportId").getAsString();
    }

    /**
     * Reads the status text from one row of the report list.
     */
    private static String status(ViewListReportActivity list, int row) {
        return ((TextView) row(list, row).findViewById(R.id.list_report_status)).getText().toString();
    }

    @Test
    public void opensADetailFromTheListWithItsFieldsAndPhoto() throws Exception {
        String id = fileWithPhoto();
        // Opens the first row of the verifier's list, which the assertions below expect to be the
        // report just filed.
        ReportDetailActivity detail = openDetail(openList("2001", "verif123"), 0);
        assertEquals("Open", text(detail, R.id.repdep_statusdesc));
        assertEquals("ID Lapor " + id, text(detail, R.id.reportid_view));
        assertEquals("1001", text(detail, R.id.NPK_pelapor));
        assertEquals("Budi Santoso", text(detail, R.id.nama_pelapor));
        assertEquals("Produksi", text(detail, R.id.unit_kerja));
        assertEquals("Lini Perakitan", text(detail, R.id.area_kerja));
        assertEquals("Dekat mesin 3", text(detail, R.id.area_detail));
        assertEquals("Near Miss", text(detail, R.id.riskcat_view));
        assertEquals("Hampir tergelincir", text(detail, R.id.risk_detail));
        assertEquals("Basah", text(detail, R.id.risk_detailoth));
        assertEquals("Pasang rambu", text(detail, R.id.saran_view));
        ImageView photo = detail.findViewById(R.id.submitphoto_view);
        // The photo arrives after the screen opens, so the test polls until a drawable is set
        // before checking that its width is 40.
        waitFor("photo", () -> photo.getDrawable() != null);
        assertEquals(40, photo.getDrawable().getIntrinsicWidth());
    }

    @Test
    public void verifyingAnOpenReportPutsItInProgress() throws Exception {
        fileWithPhoto();
        ViewListReportActivity list = openList("2001", "verif123");
        assertEquals("Open", status(list, 0));
        ReportDetailActivity detail = openDetail(list, 0);
        // ok dismisses the alert and returns its message. Success then reopens the report list,
        // whose first row must now read In Progress.
        assertEquals("Verifikasi laporan berhasil", ok(clickForAlert(detail, "VERIFIKASI")));
        assertEquals("In Progress", status(waitForList(next(ViewListReportActivity.class)), 0));

        detail = openDetail(openList("2001", "verif123"), 0);
        assertTrue(shown(detail, R.id.verifier_cardview));
        assertEquals("Diverifikasi oleh :", text(detail, R.id.verifiedby_label));
        assertEquals("Sari Wulandari", text(detail, R.id.nama_verifier));
        // Once the report is verified, the verify buttons are hidden.
        assertFalse(shown(detail, R.id.verify_layout));
    }

    @Test
    public void rejectingWithAReasonRecordsItAndShowsTheReason() throws Exception {
        fileWithPhoto();
        ReportDetailActivity detail = openDetail(openList("2001", "verif123"), 0);
        click(detail, "TOLAK");
        RejectReasonActivity reject = next(RejectReasonActivity.class);
        type(reject, R.id.reject_input, "Bukan area kerja kami");
        // Rejection answers Proses berhasil. and returns to the list, where the report reads
        // Recorded.
        assertEquals("Proses berhasil.", ok(clickForAlert(reject, "KIRIM")));
        ViewListReportActivity list = waitForList(next(ViewListReportActivity.class));
        assertEquals("Recorded", status(list, 0));

        detail = openDetail(list, 0);
        // A rejected report names its verifier as the one who closed it and shows the reason. It
        // offers no closing card, no execute button and no verify buttons.
        assertEquals("Ditutup oleh :", text(detail, R.id.verifiedby_label));
        assertEquals("2001", text(detail, R.id.NPK_verifier));
        assertTrue(shown(detail, R.id.reject_view));
        assertEquals("Bukan area kerja kami", text(detail, R.id.reject_view));
        assertFalse(shown(detail, R.id.closed_cardview) || shown(detail, R.id.doexecute_button) || shown(detail, R.id.verify_layout));
    }

    @Test
    public void panelsFollowStatusAndRights() throws Exception {
        String id = fileWithPhoto();
        // The reporter, lacking verify and action rights, sees only the status icon on their own
        // report.
        ReportDetailActivity mine = openDetail(openList("1001", "lapor123"), 0);
        assertTrue(shown(mine, R.id.repdep_statusico));
        assertFalse(shown(mine, R.id.verify_layout) || shown(mine, R.id.verifier_cardview) || shown(mine, R.id.lastact_cardview)
                || shown(mine, R.id.closed_cardview) || shown(mine, R.id.doexecute_button));
        // The server itself refuses do_verify from the reporter, not just the hidden buttons.
        JsonObject refused = call("do_verify", token("1001", "lapor123"), "reportId", id);
        assertFalse(refused.get("resCode").getAsString().equals("00"));

        // Before verification the executor gets neither verify nor execute controls. After 2001
        // verifies, the execute button appears with the verifier card. The action-validation and
        // last-action panels stay hidden because no action exists yet.
        ReportDetailActivity executor = openDetail(openList("3001", "tindak123"), 0);
        assertFalse(shown(executor, R.id.verify_layout) || shown(executor, R.id.doexecute_button));
        call("do_verify", token("2001", "verif123"), "reportId", id);
        executor = openDetail(openList("3001", "tindak123"), 0);
        assertTrue(shown(executor, R.id.verifier_cardview) && shown(executor, R.id.doexecute_button));
        assertFalse(shown(executor, R.id.actverify_layout) || shown(executor, R.id.lastact_cardview));
        // The recommendation attachment view must exist in the executor's detail layout, whether
        // shown or not.
        assertNotNull(executor.findViewById(R.id.rekom_attachment));
    }
}
