/*
 * Tests the follow-up action flow against the stub server. Each test first files and verifies a
 * report through direct API calls (`inProgress`), then drives the app as either the executor
 * account (3001) or the verifier account (2001). Screens are reached through `detailAs`, which
 * logs in again and opens the first list row, so every reopened detail reflects what the server
 * now holds rather than the state of an earlier screen. Each test gets a fresh stub, so the report
 * made here is the only one on the list.
 */
package com.renvolia.wecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import fr.ganfra.materialspinner.MaterialSpinner;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

public class ActionTest extends AppTest {

    /** A report filed by the reporter and verified, waiting for a follow-up action. */
    private String inProgress() throws Exception {
        // The report is filed by the 1001 account with area id A011 and risk detail id NM02, and
        // the returned id is used by the later direct calls.
        String id = fileReport(token("1001", "lapor123"), "A011", "NM02");
        // Verification by the 2001 account comes before any action; the detail screens in these
        // tests then offer the follow-up steps.
        call("do_verify", token("2001", "verif123"), "reportId", id);
        return id;
    }

    /**
     * Reads the dialog's body text through its Robolectric shadow, whereas `ok` returns the title,
     * so tests pick whichever part carries the message.
     */
    private static String message(AlertDialog dialog) {
        return shadowOf(dialog).getMessage().toString();
    }

    /**
     * Row 0 is the newest report, since the list opens sorted newest first; in these tests it is
     * the only report.
     */
    private static ReportDetailActivity detailAs(String npk, String password) {
        return openDetail(openList(npk, password), 0);
    }

    @Test
    public void executorSubmitsAnActionWithAUnitAndACameraPhoto() throws Exception {
        inProgress();
        ReportDetailActivity detail = detailAs("3001", "tindak123");
        click(detail, "INPUT TINDAK LANJUT");
        // The controller is kept so the form can be recreated while the camera would be in front.
        ActivityController<InputActionActivity> screen = nextController(InputActionActivity.class);
        Intent camera = takePhoto(screen.get());
        // The system recreates the form while the camera app is in front.
        InputActionActivity input = screen.recreate().get();
        // The camera result goes to the recreated instance with no data intent, so the preview
        // must come from the file `takePhoto` wrote at the requested output location.
        shadowOf(input).receiveResult(camera, Activity.RESULT_OK, null);
        assertTrue(shown(input, R.id.imgview_action));
        MaterialSpinner units = input.findViewById(R.id.action_unit_kerja);
        // The unit list loads from the server, so the selection waits until its 4 entries are in.
        waitFor("units", () -> units.getCount() == 4);
        // The unit at position 2 is the one the detail later shows as "Pemeliharaan".
        units.setSelection(2);
        type(input, R.id.action_input, "Lantai sudah dibersihkan");

        AlertDialog done = clickForAlert(input, "KIRIM");
        assertEquals("Input tindak lanjut berhasil", message(done));
        ok(done);
        // Pressing OK on the success alert leads to the report list, which must finish loading
        // before the next login.
        waitForList(next(ViewListReportActivity.class));

        detail = detailAs("3001", "tindak123");
        assertTrue(shown(detail, R.id.lastact_cardview));
        assertEquals("Lantai sudah dibersihkan", text(detail, R.id.tindakan_detail));
        // The action is credited to the name of the 3001 account that submitted it.
        assertEquals("Andi Pratama", text(detail, R.id.actinputby_name));
        assertEquals("Pemeliharaan", text(detail, R.id.actinput_unitcc));
        ImageView photo = detail.findViewById(R.id.actionphoto_view);
        waitFor("action photo", () -> photo.getDrawable() != null);
        // The history button stays hidden here, where the report has a single action.
        assertFalse(shown(detail, R.id.act_checkhistory_button));
    }

    @Test
    public void acceptingTheActionClosesTheReport() throws Exception {
        String id = inProgress();
        // The action is created straight at the server as the executor, skipping the form, so only
        // the verifier's screen is under test.
        call("create_action", token("3001", "tindak123"), "reportId", id, "action", "Rambu dipasang");
        ReportDetailActivity detail = detailAs("2001", "verif123");
        assertTrue(shown(detail, R.id.actverify_layout));
        // `ok` presses OK and returns the alert title, which carries the confirmation text.
        assertEquals("Tindak lanjut berhasil divalidasi. Laporan telah ditutup.", ok(clickForAlert(detail, "TERIMA")));
        waitForList(next(ViewListReportActivity.class));

        detail = detailAs("2001", "verif123");
        assertEquals("Closed", text(detail, R.id.repdep_statusdesc));
        assertTrue(shown(detail, R.id.closed_cardview));
        assertTrue(text(detail, R.id.executor_label).startsWith("Ditutup pada "));
        assertEquals("Sari Wulandari", text(detail, R.id.closedby_name));
        // A closed report offers neither a new action nor the accept/reject choice.
        assertFalse(shown(detail, R.id.doexecute_button) || shown(detail, R.id.actverify_layout));
    }

    @Test
    public void rejectingTheActionNeedsAReasonThenHistoryListsBothActions() throws Exception {
        String id = inProgress();
        String executor = token("3001", "tindak123");
        call("create_action", executor, "reportId", id, "action", "Rambu dipasang");
        ReportDetailActivity detail = detailAs("2001", "verif123");
        click(detail, "TOLAK");
        ActionRejectActivity reject = next(ActionRejectActivity.class);
        // An empty reason is refused with an alert while the reject screen stays open for the
        // reason to be typed.
        AlertDialog refused = clickForAlert(reject, "KIRIM");
        assertEquals("Alasan tidak boleh kosong", message(refused));
        ok(refused);
        type(reject, R.id.act_reject_input, "Rambu terlalu kecil");
        assertEquals("Input berhasil.", message(clickForAlert(reject, "KIRIM")));

        detail = detailAs("2001", "verif123");
        // After a rejection the report is back to "In Progress" and offers a new action again,
        // with the rejection note shown.
        assertEquals("In Progress", text(detail, R.id.repdep_statusdesc));
        assertTrue(shown(detail, R.id.actvalidate_layout) && shown(detail, R.id.doexecute_button));
        assertEquals("Rambu terlalu kecil", text(detail, R.id.actvalidatenote_detail));

        // The second action names unit U03, which the history row displays as "Logistik".
        call("create_action", executor, "reportId", id, "action", "Rambu besar dipasang", "relatedUnit", "U03");
        detail = detailAs("2001", "verif123");
        click(detail, "RIWAYAT TINDAK LANJUT");
        HistoryActionActivity history = next(HistoryActionActivity.class);
        RecyclerView list = history.findViewById(R.id.acthistory_recycleview);
        // Waiting for adapter position 1 to be laid out ensures both actions are listed.
        waitFor("history", () -> list.getAdapter() != null && list.findViewHolderForAdapterPosition(1) != null);
        // Position 0 holds the newest action and position 1 the first one.
        View newest = list.findViewHolderForAdapterPosition(0).itemView;
        View first = list.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Rambu besar dipasang", ((TextView) newest.findViewById(R.id.acthistory_detail)).getText().toString());
        assertEquals("Logistik", ((TextView) newest.findViewById(R.id.acthistory_unitcc)).getText().toString());
        // The newest action has not been validated yet, so its validate-by section is gone.
        assertEquals(View.GONE, newest.findViewById(R.id.acthistory_validateby_layout).getVisibility());
        assertEquals("Rambu dipasang", ((TextView) first.findViewById(R.id.acthistory_detail)).getText().toString());
        assertEquals("Rambu terlalu kecil", ((TextView) first.findViewById(R.id.acthistory_reject_reason)).getText().toString());
        assertEquals(View.VISIBLE, first.findViewById(R.id.acthistory_reject_label).getVisibility());
    }
}
