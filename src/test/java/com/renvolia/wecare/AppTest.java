package com.renvolia.wecare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import apistub.ApiStubServer;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/**
 * Base of the app's tests: each test gets a fresh stub API server on the port the app is pointed
 * at, and moves through the screens the way a user taps them.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class AppTest {
    private static int port;
    protected ApiStubServer stub;

    @BeforeClass
    public static void pointAppAtStub() throws IOException {
        if (port == 0) {
            System.setProperty("http.keepAlive", "false");
            ApiStubServer probe = ApiStubServer.start(0);
            port = Integer.parseInt(probe.getURL().substring(probe.getURL().lastIndexOf(':') + 1));
            probe.stop();
            System.setProperty("wecare.url", "http://127.0.0.1:" + port);
        }
    }

    @Before
    public void startStub() throws IOException {
        stub = ApiStubServer.start(port);
    }

    @After
    public void stopStub() {
        stub.stop();
    }

    /** Runs the main looper until cond holds, as the app's threads and Volley answer. */
    protected static void waitFor(String what, BooleanSupplier cond) {
        long end = System.currentTimeMillis() + 15000;
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out waiting for " + what);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The intent of the next screen the app asked for, such as the gallery or the camera. */
    protected static Intent started() {
        waitFor("a started screen", () -> shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedActivity() != null);
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    /** Starts the screen the app asked for last, which must be of the given class. */
    protected static <T extends Activity> T next(Class<T> screen) {
        return nextController(screen).get();
    }

    /** As next, keeping the controller, through which the system can recreate the screen. */
    protected static <T extends Activity> ActivityController<T> nextController(Class<T> screen) {
        Intent intent = started();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(screen, intent).setup();
    }

    protected static void click(View root, String text) {
        View button = find(root, text);
        assertNotNull("no button " + text, button);
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void click(Activity screen, String text) {
        click(screen.getWindow().getDecorView(), text);
    }

    private static View find(View v, String text) {
        if (v instanceof Button && ((Button) v).getText().toString().equals(text) && v.isShown()) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    protected static void type(Activity screen, int id, String text) {
        ((EditText) screen.findViewById(id)).setText(text);
    }

    protected static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    protected static boolean shown(Activity screen, int id) {
        return screen.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** Clicks a button and waits for the new alert dialog that it leads to. */
    protected static AlertDialog clickForAlert(Activity screen, String text) {
        AlertDialog before = ShadowAlertDialog.getLatestAlertDialog();
        click(screen, text);
        waitFor("a dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != before
                && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    protected static String title(AlertDialog dialog) {
        return shadowOf(dialog).getTitle().toString();
    }

    /** Starts MainActivity and returns the permission request it makes on its first start. */
    protected static MainActivity start() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        permissionRequest = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        return main;
    }

    protected static Intent permissionRequest;

    /** Logs in from MainActivity and returns the menu it opens. */
    protected static MenuActivity login(String npk, String password) {
        MainActivity main = start();
        type(main, R.id.NPK, npk);
        type(main, R.id.password, password);
        click(main, "MASUK");
        return next(MenuActivity.class);
    }

    /** Opens the menu entry at position (0 Buat Laporan, 1 Lihat Laporan, 2 Keluar). */
    protected static void choose(MenuActivity menu, int position) {
        ((ListView) menu.findViewById(R.id.menu_list)).performItemClick(null, position, position);
    }

    protected static ViewListReportActivity openList(String npk, String password) {
        choose(login(npk, password), 1);
        return waitForList(next(ViewListReportActivity.class));
    }

    protected static ViewListReportActivity waitForList(ViewListReportActivity list) {
        waitFor("first page", () -> ((RecyclerView) list.findViewById(R.id.reportlist_view)).getAdapter() != null);
        return list;
    }

    /** The view of a row of the report list, once it is laid out. */
    protected static View row(ViewListReportActivity list, int row) {
        RecyclerView view = list.findViewById(R.id.reportlist_view);
        waitFor("row " + row, () -> view.findViewHolderForAdapterPosition(row) != null);
        return view.findViewHolderForAdapterPosition(row).itemView;
    }

    /** Taps a row of the report list and returns the detail it opens, once loaded. */
    protected static ReportDetailActivity openDetail(ViewListReportActivity list, int row) {
        row(list, row).performClick();
        ReportDetailActivity detail = next(ReportDetailActivity.class);
        waitFor("report detail", () -> shown(detail, R.id.reportdet_view));
        return detail;
    }

    /** Presses OK on an alert and returns the title it had. */
    protected static String ok(AlertDialog dialog) {
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return title(dialog);
    }

    /** Posts a multipart request with its jsonReq part and one file part, as the app does. */
    protected JsonObject upload(String name, JsonObject json, String part, byte[] data, String type) throws IOException {
        String boundary = "----stubtest";
        HttpURLConnection http = (HttpURLConnection) new URL(stub.getURL() + "/" + name + ".php").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        try (OutputStream out = http.getOutputStream()) {
            String[][] parts = {{"jsonReq", "jsonFile", "application/json"}, {part, part, type}};
            byte[][] bodies = {json.toString().getBytes(StandardCharsets.UTF_8), data};
            for (int i = 0; i < 2; i++) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + parts[i][0] + "\"; filename=\""
                        + parts[i][1] + "\"\r\nContent-Type: " + parts[i][2] + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                out.write(bodies[i]);
                out.write("\r\n".getBytes(StandardCharsets.UTF_8));
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    /** Hands the result of a screen opened for a result back to the screen that opened it. */
    protected static void returnTo(Activity caller, Activity done) {
        assertTrue(done.isFinishing());
        shadowOf(caller).receiveResult(done.getIntent(), shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** A small real JPEG, as the gallery or the camera would hand over. */
    protected static byte[] jpeg() throws IOException {
        BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
        image.setRGB(5, 5, 0xff0000);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", out);
        return out.toByteArray();
    }

    /** Taps KAMERA, checks what the app asks of the camera, and writes the shot where it asked. */
    protected static Intent takePhoto(Activity screen) throws IOException {
        // FileProvider caches its roots for good, but each test here has its own external-files folder.
        ReflectionHelpers.setStaticField(FileProvider.class, "sCache", new HashMap<>());
        click(screen, "KAMERA");
        Intent camera = started();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.renvolia.wecare", output.getAuthority());
        Files.write(new File(screen.getExternalFilesDir(Environment.DIRECTORY_PICTURES), output.getLastPathSegment()).toPath(), jpeg());
        return camera;
    }

    /** GETs a file the stub server serves back. */
    protected byte[] download(String path) throws IOException {
        try (InputStream in = new URL(stub.getURL() + path).openStream()) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = in.read(buf)) != -1; ) out.write(buf, 0, n);
            return out.toByteArray();
        }
    }

    /** Calls the stub server directly, as the app's other users would. */
    protected JsonObject api(String name, JsonObject body) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(stub.getURL() + "/" + name + ".php").openConnection();
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/json");
        try (OutputStream out = http.getOutputStream()) {
            out.write(body.toString().getBytes(StandardCharsets.UTF_8));
        }
        return JsonParser.parseReader(new InputStreamReader(http.getInputStream(), StandardCharsets.UTF_8)).getAsJsonObject();
    }

    protected String token(String npk, String password) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("NPK", npk);
        body.addProperty("pass", password);
        return api("login", body).get("token").getAsString();
    }

    protected JsonObject call(String name, String token, String... keyValues) throws IOException {
        JsonObject body = new JsonObject();
        body.addProperty("token", token);
        for (int i = 0; i < keyValues.length; i += 2) body.addProperty(keyValues[i], keyValues[i + 1]);
        return api(name, body);
    }

    /** Files a report straight at the server and returns its id. */
    protected String fileReport(String token, String areaId, String riskDetId) throws IOException {
        return call("create_report", token, "areaId", areaId, "riskdetId", riskDetId, "note", "").get("reportId").getAsString();
    }
}
