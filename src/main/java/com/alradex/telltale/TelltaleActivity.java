/*
 * Wraps an SDL activity with static entry points that forward to the live instance held in
 * mTelltaleSingleton, which subclasses fill in through the abstract *Internal hooks. It also
 * answers device and storage queries directly and runs the runtime-permission flow, whose outcome
 * goes back through nativeOnPermissionComplete. Three dialogs (login, single text value, yes/no
 * alert) are built on the UI thread by runOnUiThread and return at once. Their results land in
 * per-kind status objects, guarded by each object's own monitor, which callers poll: first the
 * finished flag, then the cancelled or result flag and any entered text. Audio focus on the music
 * stream is requested in onCreate and onResume and abandoned in onPause.
 */
package com.alradex.telltale;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnDismissListener;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.AudioManager.OnAudioFocusChangeListener;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.InputType;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.Helpers;
import com.alradex.gameapp.R;

import java.io.File;

import org.libsdl.app.SDLActivity;

/**
 * Abstract base; a concrete subclass must supply purchase, achievement, recording, TV and sign-in
 * behaviour through the protected hooks declared below.
 */
public abstract class TelltaleActivity extends SDLActivity {
	protected static final String TAG = "Telltale";
    /**
     * Holds the current instance from onCreate until onDestroy; the forwarding methods below
     * dereference it through getTelltaleActivity.
     */
    protected static TelltaleActivity mTelltaleSingleton = null;

    /**
     * Request codes used both to pick the permission in requestPermission and as the request id
     * reported in nativeOnPermissionComplete.
     */
    static final int READ_PHONE_STATE_PERM = 1;
    static final int WRITE_EXTERNAL_STORAGE_PERM = 2;

	public static boolean isDataAvailable() { return getTelltaleActivity().isDataAvailableInternal(); }
	public static boolean isProductPurchased(String sku) {
		// SKUs are lowercased here, in isProductAvailable, updatePurchases and onPurchase, so
		// "Season_A" and "season_a" resolve to the same entry.
		sku = sku.toLowerCase();
		SkuInfo info = SkuInfo.GetSkuInfo(sku);
		Log.v(TAG, "isProductPurchased: " + sku + "(" + info.purchased + ")");
		return info.purchased;
	}
	public static boolean isProductAvailable(String sku) {
		sku = sku.toLowerCase();
		SkuInfo info = SkuInfo.GetSkuInfo(sku);
		Log.v(TAG, "isProductAvailable: " + sku + "(" + info.enabled + ")");
		return info.enabled;
	}
	public static String getPurchaseProvider() { return getTelltaleActivity().getPurchaseProviderInternal(); }
	public static void startVideoRecording() {getTelltaleActivity().startVideoRecordingInternal();}
	/**
	 * Lowercases the caller's array in place before handing it on, so the caller sees the changed
	 * strings afterwards.
	 */
	public static void updatePurchases(String skus[]) {
		for (int i = 0; i < skus.length; ++i) {
			skus[i] = skus[i].toLowerCase();
		}
		getTelltaleActivity().updatePurchasesInternal(skus);
	}
	public static void onPurchase(String sku) {
		sku = sku.toLowerCase();
		getTelltaleActivity().onPurchaseInternal(sku);
	}

	public static void onUnlockAchievement(String achievmentId) {
		getTelltaleActivity().onUnlockAchievementInternal(achievmentId);
	}
	
	public static boolean isTV() { return getTelltaleActivity().isTVInternal(); }
	public static boolean isSignedIn() { return getTelltaleActivity().isSignedInInternal(); }
	public static String getExternalStorageDirectory() {
		return Environment.getExternalStorageDirectory().getAbsolutePath();
	}
	/**
	 * Builds the path by string joining: for root R it yields R + "/Android/data/" + packageName +
	 * "/files", with no check that it exists.
	 */
	public static String getTelltaleStorageDirectory() {
		return getExternalStorageDirectory() + "/Android/data/" + getContext().getPackageName() + "/files";
	}

	/**
	 * Returns one path per external files directory, or on pre-KitKat devices the single derived
	 * directory.
	 */
	public static String[] getExternalStorageDirs() {
		String[] ret;
		if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
			File[] dirs = getTelltaleActivity().getExternalFilesDirs(null);
			Log.i("SDL", "Got " + Integer.toString(dirs.length) + " files");
			ret = new String[dirs.length];
			for (int i = 0; i < dirs.length; i++) {
				// getExternalFilesDirs can return null for a volume that is not mounted; that slot
				// in the result stays null, so callers must skip null entries.
				if (dirs[i] != null) {
					Log.i("SDL", "Ret " + Integer.toString(i) + " = " + dirs[i].getAbsolutePath());
					ret[i] = dirs[i].getAbsolutePath();
				}
			}
		} else {
			String emulated = getTelltaleStorageDirectory();
			ret = new String[1];
			ret[0] = emulated;
			// Creates the directory and its Net subfolder up front; the mkdirs results are not
			// checked.
			new File(emulated).mkdirs();
			new File(emulated + "/Net").mkdirs();
		}
		return ret;
	}

	/**
	 * Reads the main or patch expansion version from resources, has the downloader Helpers form
	 * the expansion file name for that version, then resolves it to a full save path.
	 */
	public static String getObbFileName(boolean mainFile) {
		int version;
		if (mainFile) {
			version = getTelltaleActivity().getResources().getInteger(R.integer.main_obb_ver);
		} else {
			version = getTelltaleActivity().getResources().getInteger(R.integer.patch_obb_ver);
		}
		String retval = Helpers.getExpansionAPKFileName(getTelltaleActivity(), mainFile, version);
		return Helpers.generateSaveFileName(getTelltaleActivity(), retval);
	}

	public static boolean isUsingBluetooth() {
		AudioManager audioManager = (AudioManager) getContext().getSystemService(Context.AUDIO_SERVICE);
		return audioManager.isBluetoothA2dpOn();
	}

	/**
	 * The hardware getters return the android.os.Build fields unchanged.
	 */
	public static String getHardwareProduct() {
		return Build.PRODUCT;
	}
	public static String getHardwareModel() {
		return Build.MODEL;
	}
	public static String getHardwareDevice() {
		return Build.DEVICE;
	}
	public static String getHardwareBrand() {
		return Build.BRAND;
	}
	public static String getHardwareManufacturer() {
		return Build.MANUFACTURER;
	}
	public static String getHardwareOS() {
		return Build.VERSION.RELEASE;
	}
	public static String getHardwareDisplay() {
		return Build.DISPLAY;
	}
	public static String getHardwareBoard() {
		return Build.BOARD;
	}

	/**
	 * Implemented natively; Java calls them to report purchase and permission outcomes.
	 */
	public static native void nativeOnPurchaseComplete(String SKU, boolean success, String message);
	public static native void nativeOnPermissionComplete(int request, boolean success);
	
	@Override
	public void onRequestPermissionsResult(final int requestCode, final String permissions[], final int[] grantResults) {
		// Both known request codes are handled alike; any other code is ignored and nothing is
		// reported to native code.
		switch (requestCode) {
			case WRITE_EXTERNAL_STORAGE_PERM:
			case READ_PHONE_STATE_PERM:
				// Each request asks for one permission, so only the first result is checked; an
				// empty result array, as on an interrupted request, counts as denied.
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					nativeOnPermissionComplete(requestCode, true);
				} else {
					nativeOnPermissionComplete(requestCode, false);
				}
				break;
		}
	}
	
	public static boolean hasPermission(String permString) {
		// Uses mSingleton rather than mTelltaleSingleton as the context for the check.
		return ContextCompat.checkSelfPermission(mSingleton, permString) == PackageManager.PERMISSION_GRANTED;
	}
	
	/**
	 * Each known id yields exactly one nativeOnPermissionComplete call: at once, after the
	 * rationale dialog is declined, or later from onRequestPermissionsResult; an unknown id
	 * returns without any report.
	 */
	public static void requestPermission(int permID) {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			final int permissionId;
			final String permissionName;
			if (permID == READ_PHONE_STATE_PERM) {
				permissionId = READ_PHONE_STATE_PERM;
				permissionName = Manifest.permission.READ_PHONE_STATE;
			} else if (permID == WRITE_EXTERNAL_STORAGE_PERM) {
				permissionId = WRITE_EXTERNAL_STORAGE_PERM;
				permissionName = Manifest.permission.WRITE_EXTERNAL_STORAGE;
			} else {
				return;
			}
			// Already granted skips to the final branch and reports success at once.
			if (ContextCompat.checkSelfPermission(mSingleton, permissionName) != PackageManager.PERMISSION_GRANTED) {
				// When a rationale is wanted, a yes/no alert explains the need first; yes starts
				// the system request and no reports denial.
				if (ActivityCompat.shouldShowRequestPermissionRationale(mSingleton, permissionName)) {
					// Always replaced below, since permissionId can only be one of the two known
					// codes here.
					String message = "You should never see this string";
					if (permissionId == READ_PHONE_STATE_PERM) {
						message = mSingleton.getString(R.string.text_perm_read_phone_state);
					} else if (permissionId == WRITE_EXTERNAL_STORAGE_PERM) {
						message = mSingleton.getString(R.string.text_perm_write_external_storage);
					}
					
					// Local class so the callback can capture the final permissionName and
					// permissionId.
					class PermChecker implements IAlertDialogCallback {
						@Override
						public void onclick(boolean result) {
							if (result) {
								ActivityCompat.requestPermissions(mSingleton, new String[] { permissionName }, permissionId);
							} else {
								nativeOnPermissionComplete(permissionId, false);
							}
						}
					}

					// Shares the single alert status, so this replaces the callback of any alert
					// still pending.
					showAlertDialogWithCallback(message, new PermChecker());
				} else {
					ActivityCompat.requestPermissions(mSingleton, new String[] { permissionName }, permissionId);
				}
			} else {
				nativeOnPermissionComplete(permissionId, true);
			}
		} else {
			// Below Android M permissions are granted at install time, so success is reported for
			// any id, even an unknown one.
			nativeOnPermissionComplete(permID, true);
		}
	}
	
	protected abstract boolean isDataAvailableInternal();
	protected abstract String getPurchaseProviderInternal();
	protected abstract void startVideoRecordingInternal();
	protected abstract void updatePurchasesInternal(String skus[]);
	protected abstract void onPurchaseInternal(String sku);
	protected abstract void onUnlockAchievementInternal(String achievmentId);
	protected abstract boolean isTVInternal();
	protected abstract boolean isSignedInInternal();
	
	/**
	 * Defaults of finished and cancelled both true make a poll before any dialog read as finished
	 * and cancelled.
	 */
	private static class AuthDialogStatus {
		public boolean finished = true;
		public boolean cancelled = true;
		public String out_username;
		public String out_password;
		public String out_passwordVerify;
	}
	private static AuthDialogStatus authStatus = null;
	/**
	 * Created on first use and then reused, so the dialog callbacks and the polling getters share
	 * one object.
	 */
	private static AuthDialogStatus getAuthStatus() {
		if (authStatus == null) {
			authStatus = new AuthDialogStatus();
		}
		return authStatus;
	}

	/**
	 * Pollers wait for this to become true before trusting the cancelled flag and the output
	 * strings.
	 */
	public static boolean getAuthDialogFinished() {
		AuthDialogStatus status = getAuthStatus();
		synchronized (status) {
			return status.finished;
		}
	}
	public static boolean getAuthDialogCancelled() {
		AuthDialogStatus status = getAuthStatus();
		synchronized (status) {
			return status.cancelled;
		}
	}
	public static String getAuthDialogUsername() {
		AuthDialogStatus status = getAuthStatus();
		synchronized (status) {
			return status.out_username;
		}
	}
	public static String getAuthDialogPassword() {
		AuthDialogStatus status = getAuthStatus();
		synchronized (status) {
			return status.out_password;
		}
	}
	public static String getAuthDialogPasswordVerify() {
		AuthDialogStatus status = getAuthStatus();
		synchronized (status) {
			return status.out_passwordVerify;
		}
	}
	/**
	 * Resets the flags before posting to the UI thread, so a poll straight after this call sees
	 * finished false; always returns true before the dialog even exists.
	 */
	public static boolean openAuthDialog(String defaultUsername, String message, boolean verify) {
		final AuthDialogStatus status = getAuthStatus();
		synchronized (status) {
			status.finished = false;
			// The output strings are not cleared, so until OK is pressed they still hold the
			// previous dialog's values.
			status.cancelled = false;
		}
		mSingleton.runOnUiThread(new Runnable() {

			@Override
			public void run() {
			try {

					final Dialog login = new Dialog(getTelltaleActivity());

					login.requestWindowFeature(Window.FEATURE_NO_TITLE);

					login.setContentView(R.layout.loginlayout);

					// Covers dismissal by back key or outside touch; the finished check stops it
					// overwriting an OK result when the OK handler's own dismiss() triggers this
					// listener.
					login.setOnDismissListener(new OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {

							synchronized (status) {
								if (status.finished == false) {
									status.finished = true;
									status.cancelled = true;
								}
							}
						}
					});

					// A null or empty message leaves the layout's own text in place.
					if (message != null && !message.isEmpty()) {
						TextView txtViewMsg = login.findViewById(R.id.txtLoginMessage);
						txtViewMsg.setText(message);
					}

					Button btnLogin = login.findViewById(R.id.btnOk);
					Button btnCancel = login.findViewById(R.id.btnCancel);
					final EditText txtUsername = login
							.findViewById(R.id.txtUsername);
					if (defaultUsername != null && !defaultUsername.isEmpty()) {
						txtUsername.setText(defaultUsername);
					}
					final EditText txtPassword = login
							.findViewById(R.id.txtPassword);

					final EditText txtPasswordVerify = login
							.findViewById(R.id.txtPasswordVerify);

					LinearLayout txtPasswordVerifyLayout=login.findViewById(R.id.linearLayoutV);

					txtUsername.setInputType(
							InputType.TYPE_CLASS_TEXT |
							InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
					txtUsername.setHint(R.string.text_login_username_hint);

					txtPassword.setInputType(
							InputType.TYPE_CLASS_TEXT |
							InputType.TYPE_TEXT_VARIATION_PASSWORD);
					txtPassword.setHint(R.string.text_login_password_hint);

					txtPasswordVerify.setInputType(
							InputType.TYPE_CLASS_TEXT |
							InputType.TYPE_TEXT_VARIATION_PASSWORD);
					txtPasswordVerify.setHint(R.string.text_login_password_verify_hint);

					if (!verify) {
						// INVISIBLE hides the verify row but keeps its space, so the layout does
						// not shift.
						txtPasswordVerifyLayout.setVisibility(View.INVISIBLE);
					}

					btnLogin.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String usernameStr = txtUsername.getText().toString();
							String passwordStr = txtPassword.getText().toString();
							// The verify field is read even when hidden, so the verify output is
							// whatever text it holds, usually empty.
							String passwordVerifyStr = txtPasswordVerify.getText().toString();

							synchronized (status) {
								status.finished = true;
								status.cancelled = false;
								status.out_username = usernameStr;
								status.out_password = passwordStr;
								status.out_passwordVerify = passwordVerifyStr;
							}

							// Dismissed only after finished is set, so the dismiss listener sees
							// finished true and keeps cancelled false.
							login.dismiss();
						}
					});

					btnCancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							synchronized (status) {
								status.finished = true;
								status.cancelled = true;
							}
							login.dismiss();
						}
					});

					login.show();
				} catch (RuntimeException e) {
					e.printStackTrace();
					Log.i("openAuthDialog", String.valueOf(e.getMessage()));
					synchronized (status) {
						status.finished = true;
						status.cancelled = true;
					}
				}
			}

		});
		return true;
	}


	/**
	 * Same pattern as the login status, with one output string.
	 */
	private static class GenericDialogStatus {
		public boolean finished = true;
		public boolean cancelled = true;
		public String out_value;
	}
	private static GenericDialogStatus genericStatus = null;
	private static GenericDialogStatus getGenericStatus() {
		if (genericStatus == null) {
			genericStatus = new GenericDialogStatus();
		}
		return genericStatus;
	}

	public static boolean getGenericTextDialogFinished() {
		GenericDialogStatus status = getGenericStatus();
		synchronized (status) {
			return status.finished;
		}
	}
	public static boolean getGenericTextDialogCancelled() {
		GenericDialogStatus status = getGenericStatus();
		synchronized (status) {
			return status.cancelled;
		}
	}
	public static String getGenericTextDialogValue() {
		GenericDialogStatus status = getGenericStatus();
		synchronized (status) {
			return status.out_value;
		}
	}
	public static boolean openGenericTextDialog(String defaultValue, String message, boolean passwordMode) {
		final GenericDialogStatus status = getGenericStatus();
		synchronized (status) {
			status.finished = false;
			// Unlike the login dialog, cancelled starts true here, so reading it before finished
			// turns true gives true.
			status.cancelled = true;
		}
		mSingleton.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {

					final Dialog textDialog = new Dialog( getTelltaleActivity() );

					textDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

					textDialog.setContentView(R.layout.generictextlayout);

					textDialog.setOnDismissListener(new OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {

							synchronized (status) {
								if (status.finished == false) {
									status.finished = true;
									status.cancelled = true;
								}
							}
						}
					});

					if (message != null && !message.isEmpty()) {
						TextView txtViewMsg = textDialog
								.findViewById(R.id.txtMessageGT);
						txtViewMsg.setText(message);
					}

					Button btnOk = textDialog.findViewById(R.id.btnOkGT);
					Button btnCancel = textDialog.findViewById(R.id.btnCancelGT);
					final EditText txtValue = textDialog.findViewById(R.id.txtValue);

					if (defaultValue != null && !defaultValue.isEmpty()) {
						txtValue.setText(defaultValue);
					}

					// Without passwordMode the field keeps the input type set by the layout.
					if (passwordMode) {
						txtValue.setInputType(
								InputType.TYPE_CLASS_TEXT |
										InputType.TYPE_TEXT_VARIATION_PASSWORD);
					}

					btnOk.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							String valueStr = txtValue.getText().toString();

							synchronized (status) {
								status.finished = true;
								status.cancelled = false;
								status.out_value = valueStr;
							}

							textDialog.dismiss();
						}
					});

					btnCancel.setOnClickListener(new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							synchronized (status) {
								status.finished = true;
								status.cancelled = true;
							}
							textDialog.dismiss();
						}
					});

					textDialog.show();
				} catch (RuntimeException e) {
					e.printStackTrace();
					Log.i("openGenericTextDialog", String.valueOf(e.getMessage()));
					synchronized (status) {
						status.finished = true;
						status.cancelled = true;
					}
				}
			}

		});
		return true;
	}

	public static boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager
				= (ConnectivityManager) mTelltaleSingleton.getSystemService(Context.CONNECTIVITY_SERVICE);
		// getActiveNetworkInfo returns null when there is no default network, which counts as
		// unavailable.
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}


	/**
	 * One status and one callback slot serve every alert, so a new alert replaces the pending
	 * one's callback.
	 */
	private static class AlertDialogStatus {
		public boolean finished = true;
		public boolean result = true;
		public IAlertDialogCallback callback = null;
	}
	private static AlertDialogStatus alertStatus = null;
	private static AlertDialogStatus getAlertStatus() {
		if (alertStatus == null) {
			alertStatus = new AlertDialogStatus();
		}
		return alertStatus;
	}

	public static boolean getAlertDialogFinished() {
		AlertDialogStatus status = getAlertStatus();
		synchronized (status) {
			return status.finished;
		}
	}
	public static boolean getAlertDialogValue() {
		AlertDialogStatus status = getAlertStatus();
		synchronized (status) {
			return status.result;
		}
	}
	/**
	 * With no callback the answer is only available by polling getAlertDialogFinished and
	 * getAlertDialogValue.
	 */
	public static void showAlertDialog(String message) {
		showAlertDialogWithCallback(message, null);
	}
	
	public interface IAlertDialogCallback {
		public void onclick(boolean result);
	}
	
	/**
	 * The callback runs on the UI thread while the status monitor is held, so it must not block on
	 * a thread that is polling this status.
	 */
	public static void showAlertDialogWithCallback(String message, IAlertDialogCallback callback) {
		final AlertDialogStatus status = getAlertStatus();
		synchronized (status) {
			status.finished = false;
			status.callback = callback;
		}
		mSingleton.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				try {

					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder( mSingleton );
					
			        alertDialogBuilder.setMessage(message);
					// Back key or outside touch counts as No; after a button press the dialog also
					// dismisses, and the finished check keeps the callback from running twice.
					alertDialogBuilder.setOnDismissListener(new OnDismissListener() {

						@Override
						public void onDismiss(DialogInterface dialog) {
							synchronized (status) {
								if (status.finished == false) {
									status.finished = true;
									status.result = false;
									if (status.callback != null) {
										status.callback.onclick(false);
									}
								}
							}
						}
					});

					// Labels are fixed strings, not resources, so they are not localised.
					alertDialogBuilder.setPositiveButton("yes",new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							synchronized (status) {
								status.finished = true;
								status.result = true;
								if (status.callback != null) {
									status.callback.onclick(true);
								}
							}
						}
					});

					alertDialogBuilder.setNegativeButton("No",new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							synchronized (status) {
								status.finished = true;
								status.result = false;
								if (status.callback != null) {
									status.callback.onclick(false);
								}
							}
						}
					});
					
					AlertDialog alertDialog = alertDialogBuilder.create();
					
					alertDialog.show();
					
				} catch (RuntimeException e) {
					e.printStackTrace();
					Log.i("showAlertDialogWithCallback", String.valueOf(e.getMessage()));
					// A failure to build or show the alert counts as No, and the callback still
					// runs so the permission flow gets an answer.
					synchronized (status) {
						status.finished = true;
						status.result = false;
						if (status.callback != null) {
							status.callback.onclick(false);
						}
					}
				}
			}

		});
	}
	
	
	public static void openURL(String url) {
		// ACTION_VIEW lets the system pick the app; startActivity throws ActivityNotFoundException
		// if none handles the URL.
		Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		getTelltaleActivity().startActivity(i);
	}
	
	protected static TelltaleActivity getTelltaleActivity() {
		return mTelltaleSingleton;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Set after super.onCreate, so nothing that runs inside super.onCreate can rely on
		// getTelltaleActivity.
		mTelltaleSingleton = this;
		AudioManager audioManager = (AudioManager)mTelltaleSingleton.getSystemService(Context.AUDIO_SERVICE);
		// Requests lasting focus on the music stream; onResume requests it again after onPause
		// gave it up.
		audioManager.requestAudioFocus(afChangeListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		String arch = System.getProperty("os.arch");
		Log.i("SDL", "CPU architecture = " + arch);
	}


	@Override
	protected void onDestroy() {
		// Cleared before super.onDestroy; static forwards called after this point have no instance
		// to use.
		mTelltaleSingleton = null;
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		AudioManager audioManager = (AudioManager)mTelltaleSingleton.getSystemService(Context.AUDIO_SERVICE);
		// Focus is given up while paused, so other apps can play audio without a focus loss being
		// sent here.
		audioManager.abandonAudioFocus(afChangeListener);
		super.onPause();
	}

	@Override
	protected void onResume() {
		AudioManager audioManager = (AudioManager)mTelltaleSingleton.getSystemService(Context.AUDIO_SERVICE);
		audioManager.requestAudioFocus(afChangeListener,
				AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
		super.onResume();
	}
	
	OnAudioFocusChangeListener afChangeListener = new OnAudioFocusChangeListener() {
	    @Override
	    public void onAudioFocusChange(int focusChange) {
	    	AudioManager audioManager =
	    			(AudioManager)mTelltaleSingleton.getSystemService(Context.AUDIO_SERVICE);
	    	// Transient loss and regained focus need no action; other values, such as a loss that
	    	// allows ducking, fall through both branches unhandled.
	    	if (focusChange == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT ||
	            focusChange == AudioManager.AUDIOFOCUS_GAIN) {
	        	// Transient loss or regained focus: nothing to do
	        } else if (focusChange == AudioManager.AUDIOFOCUS_LOSS) {
	        	// On permanent loss the listener unregisters itself; focus is requested again only
	        	// on the next onResume.
	        	audioManager.abandonAudioFocus(afChangeListener);
	        }
	    }
	};
}
