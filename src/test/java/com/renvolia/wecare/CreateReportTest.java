/*
 * Drives `CreateReportActivity` as the 1001 account and checks both the form's validation and what
 * the stub server stored for a sent report. The form loads units, then areas per unit, then risk
 * details per category from the server. The helpers therefore pair each tap with a wait for the
 * next part of the form to appear before the test goes on. Sent reports are read back with
 * `get_report` and, for photos, downloaded from the server to compare their bytes.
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
import android.support.design.widget.TextInputLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.gson.JsonObject;

import fr.ganfra.materialspinner.MaterialSpinner;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class CreateReportTest extends AppTest {

    /**
     * The form is only usable once its 4 units and 3 risk-category radio buttons have arrived.
     */
    private static CreateReportActivity openForm() {
        choose(login("1001", "lapor123"), 0);
        CreateReportActivity form = next(CreateReportActivity.class);
        waitFor("units and categories", () -> ((MaterialSpinner) form.findViewById(R.id.unit_kerja)).getCount() == 4
                && ((RadioGroup) form.findViewById(R.id.risk_cat_radgroup)).getChildCount() == 3);
        return form;
    }

    /**
     * Sets a spinner position and waits until the spinner reports it, so requests that depend on
     * the choice have a settled selection.
     */
    private static void pick(CreateReportActivity form, int spinnerId, int position) {
        ((MaterialSpinner) form.findViewById(spinnerId)).setSelection(position);
        waitFor("selection", () -> ((MaterialSpinner) form.findViewById(spinnerId)).getSelectedItemPosition() == position);
    }

    /**
     * Picking a unit brings in that unit's areas; an area of 0 leaves the area spinner unpicked,
     * which the missing-choice test uses to trigger the area error.
     */
    private static void chooseArea(CreateReportActivity form, int unit, int area) {
        pick(form, R.id.unit_kerja, unit);
        waitFor("areas", () -> shown(form, R.id.area_uker) && shown(form, R.id.area_detail));
        if (area > 0) pick(form, R.id.area_uker, area);
    }

    /**
     * A category tap loads its details asynchronously, so the detail button is only clicked once
     * `riskdet_layout` is shown.
     */
    private static void chooseRisk(CreateReportActivity form, String category, String detail) {
        click(form, category);
        waitFor("risk details", () -> shown(form, R.id.riskdet_layout));
        click(form, detail);
    }

    /**
     * Validation failures that appear as alerts are identified by their title.
     */
    private static String sendFails(CreateReportActivity form) {
        return title(clickForAlert(form, "KIRIM LAPORAN"));
    }

    /**
     * Spinner errors are read from the view the spinner's adapter renders at position 0, where
     * these tests find the message.
     */
    private static String spinnerError(CreateReportActivity form, int spinnerId) {
        MaterialSpinner spinner = form.findViewById(spinnerId);
        return ((TextView) spinner.getAdapter().getView(0, null, spinner)).getText().toString();
    }

    /**
     * The id is the last space-separated word of the success message, so "…ID Lapor : WC00001"
     * yields "WC00001".
     */
    private String submitted(CreateReportActivity form) {
        AlertDialog done = clickForAlert(form, "KIRIM LAPORAN");
        String message = shadowOf(done).getMessage().toString();
        assertTrue(message, message.startsWith("Laporan berhasil dibuat dengan ID Lapor : "));
        return message.substring(message.lastIndexOf(' ') + 1);
    }

    @Test
    public void filesAReportWithAPickedPhotoAndSeesItsId() throws Exception {
        CreateReportActivity form = openForm();
        // Unit 1 with area 2 is stored as "Produksi" and "Lini Perakitan".
        chooseArea(form, 1, 2);
        type(form, R.id.area_detail, "Dekat mesin 3");
        chooseRisk(form, "Near Miss", "Hampir tergelincir");
        assertTrue(shown(form, R.id.addval_single_layout));
        // This detail shows single-choice extra values, and the chosen one is saved as
        // `riskDetOth`.
        click(form, "Berminyak");
        type(form, R.id.note_freetext, "Pasang rambu lantai licin");

        click(form, "GALERI");
        Uri picked = Uri.parse("content://media/external/images/media/7");
        byte[] photo = jpeg();
        // The picked URI's content is registered before the result arrives, so the app can read
        // the photo through the content resolver.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).registerInputStream(picked, new ByteArrayInputStream(photo));
        Intent chooser = started();
        // The gallery result carries the picked URI as its data.
        shadowOf(form).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(picked));
        assertTrue(shown(form, R.id.img_upload_preview));

        String id = submitted(form);
        JsonObject report = call("get_report", token("1001", "lapor123"), "reportId", id).getAsJsonObject("data");
        assertEquals("Produksi", report.get("unitName").getAsString());
        assertEquals("Lini Perakitan", report.get("areaName").getAsString());
        assertEquals("Dekat mesin 3", report.get("areaDetail").getAsString());
        assertEquals("Near Miss", report.get("riskCat").getAsString());
        assertEquals("Hampir tergelincir", report.get("riskDet").getAsString());
        assertEquals("Berminyak", report.get("riskDetOth").getAsString());
        assertEquals("Pasang rambu lantai licin", report.get("suggestion").getAsString());
        assertEquals("Budi Santoso", report.get("submitName").getAsString());
        byte[] stored = download(report.getAsJsonArray("submitPhoto").get(0).getAsString());
        // The stored upload starts with the JPEG start-of-image marker 0xFF 0xD8, showing the
        // photo bytes reached the server as an image.
        assertArrayEquals(new byte[]{(byte) 0xff, (byte) 0xd8}, new byte[]{stored[0], stored[1]});
    }

    @Test
    public void eachMissingChoiceShowsItsOwnMessageAndPostsNothing() throws Exception {
        CreateReportActivity form = openForm();
        // With nothing chosen, the unit is the first thing checked and the error appears in the
        // spinner.
        click(form, "KIRIM LAPORAN");
        assertEquals("Harap pilih unit kerja", spinnerError(form, R.id.unit_kerja));

        chooseArea(form, 2, 0);
        click(form, "KIRIM LAPORAN");
        assertEquals("Harap pilih area kerja", spinnerError(form, R.id.area_uker));

        pick(form, R.id.area_uker, 1);
        assertEquals("Kategori resiko belum dipilih", sendFails(form));
        ((RadioGroup) form.findViewById(R.id.risk_cat_radgroup)).getChildAt(1).performClick();
        assertTrue("the loader stays up while the details load", ShadowDialog.getLatestDialog().isShowing());
        waitFor("risk details", () -> shown(form, R.id.riskdet_layout));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Detail resiko belum dipilih", sendFails(form));
        // This detail shows the multi-choice extra values, which then need a choice of their own.
        click(form, "Tidak memakai APD");
        assertTrue(shown(form, R.id.addval_multi_layout));
        assertEquals("Penjelasan belum dipilih", sendFails(form));
        click(form, "Lainnya");
        // Spaces alone count as empty, and this error sits on the text field's layout rather than
        // in an alert.
        type(form, R.id.addval_freetext, "   ");
        click(form, "KIRIM LAPORAN");
        assertEquals("Penjelasan belum diisi", ((TextInputLayout) form.findViewById(R.id.addval_freetext_ly)).getError().toString());

        String token = token("1001", "lapor123");
        // The server holds no report after all the refused sends, so none of them posted anything.
        assertEquals(0, call("get_listreport", token).getAsJsonArray("data").size());

        type(form, R.id.addval_freetext, "Tangga tanpa pagar");
        String id = submitted(form);
        JsonObject report = call("get_report", token, "reportId", id).getAsJsonObject("data");
        assertEquals("Bengkel", report.get("areaName").getAsString());
        assertEquals("Tangga tanpa pagar", report.get("riskDetOth").getAsString());
        // A report sent without a photo has a JSON null `submitPhoto`.
        assertTrue(report.get("submitPhoto").isJsonNull());
    }

    @Test
    public void aFailedAreaRequestLeavesNoAreaOfTheUnitBefore() throws Exception {
        CreateReportActivity form = openForm();
        chooseArea(form, 1, 2);
        // With the stub stopped, changing the unit makes the area request fail.
        stub.stop();
        pick(form, R.id.unit_kerja, 2);
        waitFor("connection error", () -> ShadowAlertDialog.getLatestAlertDialog() != null
                && title(ShadowAlertDialog.getLatestAlertDialog()).equals("Error Koneksi"));
        click(form, "KIRIM LAPORAN");
        // The areas loaded for the earlier unit are gone, so sending still reports that no area is
        // chosen.
        assertEquals("Harap pilih area kerja", spinnerError(form, R.id.area_uker));
    }

    @Test
    public void aCameraPhotoComesBackAfterTheFormIsRecreated() throws Exception {
        choose(login("1001", "lapor123"), 0);
        ActivityController<CreateReportActivity> screen = nextController(CreateReportActivity.class);
        Intent camera = takePhoto(screen.get());
        // `takePhoto` has written a 40-pixel-wide JPEG where the camera was asked to save, and the
        // form is recreated before the result arrives.
        CreateReportActivity form = screen.recreate().get();
        shadowOf(form).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(shown(form, R.id.img_upload_preview));
        // An intrinsic width of 40 shows that the preview was decoded from that written file.
        assertEquals(40, ((ImageView) form.findViewById(R.id.img_upload_preview)).getDrawable().getIntrinsicWidth());
    }
}
