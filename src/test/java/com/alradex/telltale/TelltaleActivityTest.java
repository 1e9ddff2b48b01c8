/*
 * Checks TelltaleActivity's static entry points against a GoogleActivity launched fresh for each
 * test: the auth, text and alert dialogs, permission requests and what they report to the engine,
 * storage paths, device queries and audio focus. Each dialog test opens a dialog, acts on it
 * through Robolectric's dialog shadows, idles the main looper and only then reads the static
 * results. Permission answers are fed in the way the platform dispatches them, and the engine's
 * side is read back from the log as text.
 */
package com.alradex.telltale;

import static com.alradex.telltale.RobolectricHost.engineCalls;
import static com.alradex.telltale.RobolectricHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.os.Build;
import android.os.Environment;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.alradex.gameapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TelltaleActivityTest {
    /**
     * Set before each test and used to reach the running activity's shadows and system services.
     */
    private TelltaleActivity activity;

    @Before
    public void launch() {
        // setup() runs create, start, postCreate, resume and visible, so the activity is fully in
        // front before each test starts.
        activity = Robolectric.buildActivity(GoogleActivity.class).setup().get();
    }

    /**
     * Both helpers cast the view found by id, so a wrong id gives a NullPointerException and a
     * non-text view a ClassCastException.
     */
    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private static void type(Dialog dialog, int id, String text) {
        ((EditText) dialog.findViewById(id)).setText(text);
    }

    @Test
    public void authDialog() {
        // The call reports true and the finished flag stays false until the dialog is closed.
        assertTrue(TelltaleActivity.openAuthDialog("anna", "Sign in to continue", true));
        assertFalse(TelltaleActivity.getAuthDialogFinished());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("Sign in to continue", text(dialog, R.id.txtLoginMessage));
        assertEquals("anna", text(dialog, R.id.txtUsername));
        assertEquals(View.VISIBLE, dialog.findViewById(R.id.linearLayoutV).getVisibility());
        // The two password fields get different values, yet OK still finishes uncancelled and
        // returns both as typed.
        type(dialog, R.id.txtPassword, "secret");
        type(dialog, R.id.txtPasswordVerify, "secret2");
        dialog.findViewById(R.id.btnOk).performClick();
        idle();
        assertTrue(TelltaleActivity.getAuthDialogFinished());
        assertFalse(TelltaleActivity.getAuthDialogCancelled());
        assertEquals("anna", TelltaleActivity.getAuthDialogUsername());
        assertEquals("secret", TelltaleActivity.getAuthDialogPassword());
        assertEquals("secret2", TelltaleActivity.getAuthDialogPasswordVerify());
        assertFalse(dialog.isShowing());

        // Nulls are accepted, and false hides the verify row as INVISIBLE rather than GONE.
        TelltaleActivity.openAuthDialog(null, null, false);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(View.INVISIBLE, dialog.findViewById(R.id.linearLayoutV).getVisibility());
        assertFalse(TelltaleActivity.getAuthDialogCancelled());
        dialog.findViewById(R.id.btnCancel).performClick();
        idle();
        assertTrue(TelltaleActivity.getAuthDialogFinished());
        assertTrue(TelltaleActivity.getAuthDialogCancelled());

        // Dismissing without any button counts as finished and cancelled, the same as the Cancel
        // button.
        TelltaleActivity.openAuthDialog("anna", "", true);
        ShadowDialog.getLatestDialog().dismiss();
        idle();
        assertTrue(TelltaleActivity.getAuthDialogFinished());
        assertTrue(TelltaleActivity.getAuthDialogCancelled());
    }

    @Test
    public void genericTextDialog() {
        TelltaleActivity.openGenericTextDialog("42", "How many?", true);
        // Unlike the auth dialog, cancelled reads true while this dialog is open and turns false
        // only through OK.
        assertTrue(TelltaleActivity.getGenericTextDialogCancelled());
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("How many?", text(dialog, R.id.txtMessageGT));
        EditText value = dialog.findViewById(R.id.txtValue);
        assertEquals("42", value.getText().toString());
        // The true flag gives a masked password field; with false the field is plain
        // TYPE_CLASS_TEXT.
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD, value.getInputType());
        value.setText("43");
        dialog.findViewById(R.id.btnOkGT).performClick();
        idle();
        assertTrue(TelltaleActivity.getGenericTextDialogFinished());
        assertFalse(TelltaleActivity.getGenericTextDialogCancelled());
        // The value returned is what the field holds at OK, not the initial "42".
        assertEquals("43", TelltaleActivity.getGenericTextDialogValue());

        TelltaleActivity.openGenericTextDialog(null, null, false);
        dialog = ShadowDialog.getLatestDialog();
        assertEquals(InputType.TYPE_CLASS_TEXT, ((EditText) dialog.findViewById(R.id.txtValue)).getInputType());
        dialog.findViewById(R.id.btnCancelGT).performClick();
        idle();
        assertTrue(TelltaleActivity.getGenericTextDialogFinished());
        assertTrue(TelltaleActivity.getGenericTextDialogCancelled());
    }

    /**
     * Opens an alert with a callback, closes it with the given button or dismisses it when button
     * is 0, and returns every result the callback heard, so a one-item list shows the callback
     * fired exactly once.
     */
    private List<Boolean> alert(int button) {
        final List<Boolean> heard = new ArrayList<Boolean>();
        TelltaleActivity.showAlertDialogWithCallback("Sure?", new TelltaleActivity.IAlertDialogCallback() {
            @Override
            public void onclick(boolean result) {
                heard.add(result);
            }
        });
        // This reads false on the second and third calls too, so opening a new alert clears the
        // true left by the last one.
        assertFalse(TelltaleActivity.getAlertDialogFinished());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sure?", shadowOf(dialog).getMessage().toString());
        // DialogInterface's button ids are negative, so 0 can stand for the plain dismiss case.
        if (button == 0) {
            dialog.dismiss();
        } else {
            dialog.getButton(button).performClick();
        }
        idle();
        assertTrue(TelltaleActivity.getAlertDialogFinished());
        assertFalse(dialog.isShowing());
        return heard;
    }

    @Test
    public void alertDialog() {
        // Positive gives true, negative false and a plain dismiss false as well, and the stored
        // value always matches what the callback heard.
        assertEquals(Arrays.asList(true), alert(DialogInterface.BUTTON_POSITIVE));
        assertTrue(TelltaleActivity.getAlertDialogValue());
        assertEquals(Arrays.asList(false), alert(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(TelltaleActivity.getAlertDialogValue());
        assertEquals(Arrays.asList(false), alert(0));
        assertFalse(TelltaleActivity.getAlertDialogValue());

        // showAlertDialog takes no callback, yet its OK still sets the shared value to true.
        TelltaleActivity.showAlertDialog("Saved.");
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(TelltaleActivity.getAlertDialogValue());
    }

    /** The system's answer to a permission request, as the platform dispatches it. */
    private void systemAnswers(int requestCode, String permission, int... results) {
        // A null permission sends null data, which the platform hands to
        // onRequestPermissionsResult as empty arrays; otherwise names and results sit in matching
        // order.
        Intent data = permission == null ? null : new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", new String[] {permission})
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results);
        // The "@android:requestPermissions:" who-string routes this to the activity's
        // permission-result path instead of onActivityResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", requestCode, Activity.RESULT_OK, data);
    }

    @Test
    public void permissions() {
        String phone = Manifest.permission.READ_PHONE_STATE;
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Robolectric grants nothing by default, so the phone permission starts out missing.
        assertFalse(TelltaleActivity.hasPermission(phone));
        // READ_PHONE_STATE_PERM goes to the system as request code 1, and storage requests are
        // answered with code 2 below.
        TelltaleActivity.requestPermission(TelltaleActivity.READ_PHONE_STATE_PERM);
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertEquals(1, asked.requestCode);
        assertEquals(phone, asked.requestedPermissions[0]);
        systemAnswers(1, phone, PackageManager.PERMISSION_GRANTED);
        // The answer alone does not change the granted state, so the shadow grant follows to let
        // hasPermission see it.
        shadowOf(activity.getApplication()).grantPermissions(phone);
        assertTrue(TelltaleActivity.hasPermission(phone));
        // Once granted, a new request asks the system nothing (the last request object is
        // unchanged), yet the engine still hears a second (1, true).
        TelltaleActivity.requestPermission(TelltaleActivity.READ_PHONE_STATE_PERM);
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        TelltaleActivity.requestPermission(TelltaleActivity.WRITE_EXTERNAL_STORAGE_PERM);
        assertEquals(storage, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        systemAnswers(2, storage, PackageManager.PERMISSION_DENIED);
        TelltaleActivity.requestPermission(TelltaleActivity.WRITE_EXTERNAL_STORAGE_PERM);
        // Empty answer arrays reach the engine as a refusal, the fourth entry below.
        systemAnswers(2, null);
        // One report per request, in order, whether the answer came from the system or from a
        // permission already held.
        assertEquals(Arrays.asList("nativeOnPermissionComplete(1, true)", "nativeOnPermissionComplete(1, true)",
                "nativeOnPermissionComplete(2, false)", "nativeOnPermissionComplete(2, false)"), engineCalls());

        // With a rationale due, the request first shows an explanation dialog and asks the system
        // only if the user agrees.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        asked = shadowOf(activity).getLastRequestedPermission();
        TelltaleActivity.requestPermission(TelltaleActivity.WRITE_EXTERNAL_STORAGE_PERM);
        AlertDialog rationale = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.text_perm_write_external_storage), shadowOf(rationale).getMessage().toString());
        // Declining reports (2, false) at once, and the last system request stays the earlier one.
        rationale.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals("nativeOnPermissionComplete(2, false)", engineCalls().get(4));
        assertSame(asked, shadowOf(activity).getLastRequestedPermission());
        TelltaleActivity.requestPermission(TelltaleActivity.WRITE_EXTERNAL_STORAGE_PERM);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // Agreeing sends a fresh system request; its answer is never fed in, so no report comes
        // from it.
        assertNotSame(asked, shadowOf(activity).getLastRequestedPermission());

        // A code that maps to no listed permission adds no engine report, leaving the count at
        // five.
        TelltaleActivity.requestPermission(3);
        assertEquals(5, engineCalls().size());
    }

    @Test
    public void storagePaths() {
        String external = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(external, TelltaleActivity.getExternalStorageDirectory());
        // The game's directory is the external storage root plus Android/data and the package name
        // plus files.
        assertEquals(external + "/Android/data/com.alradex.gameapp/files", TelltaleActivity.getTelltaleStorageDirectory());
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), TelltaleActivity.getExternalStorageDirs()[0]);
        String obb = external + "/Android/obb/com.alradex.gameapp/";
        // The main and patch names carry different versions, 2 and 1, so each file's version is
        // chosen separately.
        assertEquals(obb + "main.2.com.alradex.gameapp.obb", TelltaleActivity.getObbFileName(true));
        assertEquals(obb + "patch.1.com.alradex.gameapp.obb", TelltaleActivity.getObbFileName(false));
    }

    @Test
    public void deviceQueries() {
        // Build's fields are static finals set by reflection, so each getter answers with its
        // field name in lower case, and getHardwareOS reads VERSION.RELEASE.
        for (String field : new String[] {"PRODUCT", "MODEL", "DEVICE", "BRAND", "MANUFACTURER", "DISPLAY", "BOARD"}) {
            ReflectionHelpers.setStaticField(Build.class, field, field.toLowerCase());
        }
        ReflectionHelpers.setStaticField(Build.VERSION.class, "RELEASE", "release");
        assertEquals(Arrays.asList("product", "model", "device", "brand", "manufacturer", "release", "display", "board"),
                Arrays.asList(TelltaleActivity.getHardwareProduct(), TelltaleActivity.getHardwareModel(),
                        TelltaleActivity.getHardwareDevice(), TelltaleActivity.getHardwareBrand(),
                        TelltaleActivity.getHardwareManufacturer(), TelltaleActivity.getHardwareOS(),
                        TelltaleActivity.getHardwareDisplay(), TelltaleActivity.getHardwareBoard()));

        // Bluetooth use follows A2DP on the audio manager: false until it is switched on.
        assertFalse(TelltaleActivity.isUsingBluetooth());
        ((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE)).setBluetoothA2dpOn(true);
        assertTrue(TelltaleActivity.isUsingBluetooth());

        // Robolectric starts with an active network, so clearing the active network info is what
        // makes the check fail.
        assertTrue(TelltaleActivity.isNetworkAvailable());
        shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        assertFalse(TelltaleActivity.isNetworkAvailable());

        // openURL starts a VIEW intent with the URL as its data, which the shadow records instead
        // of launching anything.
        TelltaleActivity.openURL("https://example.com/news");
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
    }

    @Test
    public void audioFocusGivenUpOnlyOnPermanentLoss() {
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        // A transient loss leaves the abandoned listener null; only AUDIOFOCUS_LOSS abandons
        // focus, with the same listener that requested it.
        activity.afChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertNull(audio.getLastAbandonedAudioFocusListener());
        activity.afChangeListener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertSame(activity.afChangeListener, audio.getLastAbandonedAudioFocusListener());
    }
}
