/*
 * Connects the game activity to Google Play in-app billing (through IabHelper) and to Play Games
 * sign-in, achievements and video recording (through GoogleApiClient). For billing,
 * updatePurchasesInternal creates the helper and starts asynchronous setup, which triggers an
 * inventory query whose listener fills the SkuInfo registry and sets isDataReturned.
 * onPurchaseInternal records mCurrentPurchaseSku and launches the purchase flow, whose listener
 * reports through nativeOnPurchaseComplete. The games client is built in onCreate, connected in
 * onStart and disconnected in onStop. onDestroy disposes the helper and sets mHelper to null, and
 * each asynchronous billing listener checks for that null so it stops after teardown.
 */
package com.alradex.telltale;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.google.example.games.basegameutils.BaseGameUtils;
import com.alradex.googleutils.IabHelper;
import com.alradex.googleutils.IabResult;
import com.alradex.googleutils.Inventory;
import com.alradex.googleutils.Purchase;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class GoogleActivity extends TelltaleActivity implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    static final int RC_SIGN_IN = 9001;

    private GoogleApiClient mGoogleApiClient;
    /**
     * Gates the games-client paths: onCreate builds mGoogleApiClient only when this is true, so
     * code guarded by it uses the client without a null check.
     */
    private boolean mEnableGoogleApi = true;
    /**
     * Set while a sign-in resolution is under way, so further onConnectionFailed callbacks do not
     * start a second one; it is cleared when the RC_SIGN_IN result returns.
     */
    private boolean mResolvingConnectionFailure = false;
    /**
     * True only until the first connection failure is handled, so automatic sign-in is attempted
     * at most once per activity instance.
     */
    private boolean mAutoStartSignInflow = true;
    private boolean mSignInClicked = false;
    
    /**
     * Taken from the first updatePurchasesInternal call only; the inventory listener iterates it,
     * and later calls do not replace it.
     */
    String[] mSkus;
    
    @Override
    protected String getPurchaseProviderInternal() { return "Google";}
    
	@Override
	protected boolean isDataAvailableInternal() {
		// This becomes true when the inventory query finishes, even if the query failed, so it
		// means "query done" rather than "query succeeded".
		return isDataReturned;
	}

    @Override
	public void updatePurchasesInternal(String[] skus)
	{
		Log.i(TAG, "updatePurchasesInternal");
		// Only the first call does any work; while a helper exists, later calls are ignored,
		// including their skus.
		if (mHelper == null) {
			
			// Create the helper, passing it our context and the public key to verify signatures with
            String base64EncodedPublicKey = SigningKey.base64EncodedPublicKeyDontHack;
            
            Log.d(TAG, "Creating IAB helper.");
            mHelper = new IabHelper(this, base64EncodedPublicKey);

            mSkus = skus;
            
            mHelper.enableDebugLogging(true);
            
            // Start setup. This is asynchronous and the specified listener
            // will be called once setup completes.
            Log.d(TAG, "Starting setup.");
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                Log.d(TAG, "Setup finished.");

                if (!result.isSuccess()) {
                    // Oh noes, there was a problem.
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }
                
                // Have we been disposed of in the meantime? If so, quit.
                if(mHelper == null) {
                	return;
                }
                
                // IAB is fully set up. get our skus
                Log.d(TAG, "Setup successful. Querying inventory.");
                List<String> skuList = new ArrayList<String>(Arrays.asList(skus));
                // The true flag asks for SKU details as well, which the inventory listener reads
                // to decide each SKU's availability.
                mHelper.queryInventoryAsync(true, skuList, mGotInventoryListener);
                }
            });
		}
	}
	
	// Listener that's called when we finish querying the items and subscriptions we own
    IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            Log.d(TAG, "Query inventory finished.");
            
            // This is set before the disposal and failure checks, so a failed query still reports
            // data as available.
            isDataReturned = true;
            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);
                return;
            }

            Log.d(TAG, "Query inventory was successful.");

            if(mSkus != null)
            {
            	for(String sku : mSkus)
            	{
            		// Each requested SKU starts disabled. It is enabled only if details exist and
            		// their description is not "UNAVAILABLE". It is marked purchased if an owned
            		// purchase passes verifyDeveloperPayload. Example: details say "UNAVAILABLE"
            		// and a purchase exists → enabled false, purchased true.
            		Purchase purchase = inventory.getPurchase(sku);
            		SkuInfo skuInfo = SkuInfo.GetSkuInfo(sku);
            		skuInfo.sku = sku;
            		skuInfo.enabled = false;
                	if(inventory.hasDetails(sku))
                	{
                		skuInfo.enabled = ! inventory.getSkuDetails(sku).getDescription().equals("UNAVAILABLE");
                	}                	
                	skuInfo.purchased = purchase != null && verifyDeveloperPayload(purchase);
                	// Replaces any earlier record for this SKU, so the registry always holds the
                	// latest query result.
                	SkuInfo.AddSkuInfo(skuInfo);
            	}
            }
        

            Log.d(TAG, "Initial inventory query finished; enabling main UI.");
        }
    };
    
    @Override
	protected boolean isSignedInInternal() {

            // A client that is built but still connecting counts as not signed in.
            if(mEnableGoogleApi) return mGoogleApiClient != null && mGoogleApiClient.isConnected();
            return false;

	}
    
    @SuppressLint("InlinedApi")
	@Override
    protected boolean isTVInternal() {
        // Android specific TV detection codes (API level 13 and above)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
            // Check UI_MODE_TYPE_TELEVISION
            int uiMode = this.getContext().getResources().getConfiguration().uiMode;
            // The mask isolates the device-type bits of uiMode, which also carries other flags
            // such as night mode.
            boolean isTv = (uiMode & Configuration.UI_MODE_TYPE_MASK) == Configuration.UI_MODE_TYPE_TELEVISION;
            if(isTv) {
                // Check "com.google.android.tv" and "android.software.leanback"
                boolean hasGoogleTv = false;
                boolean hasLeanback = false;
                if(this.getContext().getPackageManager().hasSystemFeature("com.google.android.tv"))
                    hasGoogleTv = true;
                if(this.getContext().getPackageManager().hasSystemFeature("android.software.leanback"))
                    hasLeanback = true;
                // Both features are required, so a device in television UI mode that lacks either
                // one is reported as not a TV.
                if(hasGoogleTv && hasLeanback)
                    return true;
            }
        }
        return false;
    }

	@Override
    protected void onUnlockAchievementInternal(String id) {
        Log.d(TAG, "Unlocking achievement: " + id);
        
        // The unlock is sent only while connected; otherwise it is dropped and logged, not queued
        // for later.
        if(this.mGoogleApiClient != null && this.mGoogleApiClient.isConnected()) {
            Games.Achievements.unlock(this.mGoogleApiClient, id);
        }
        else {
            Log.e(TAG, "Failed to unlock achievement: " + id);
        }
    }
	
	@Override
	protected void startVideoRecordingInternal()
	{
		if(this.mGoogleApiClient != null)
		{
            try {
                Intent intent = Games.Videos.getOverlayRecordingIntent(this.mGoogleApiClient);
                if(intent != null) {
                    // The result comes back to onActivityResult with a request code other than
                    // RC_SIGN_IN, so it goes down the billing-helper branch.
                    startActivityForResult(intent, 777);
                }
            }
            catch(Exception e) {
                Log.e("SDL", "Error starting video: " + e.getMessage() + "\n\n" + e.getStackTrace());
            }
			Log.i("SDL", "Starting video recording");
		}
	}
    
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	
    	// A new instance starts with no purchase in flight.
    	mCurrentPurchaseSku = null;
    	if (this.mEnableGoogleApi) {
    		mGoogleApiClient = new GoogleApiClient.Builder(this)
    		.addConnectionCallbacks(this)
    		.addOnConnectionFailedListener(this)
    		.addApi(Games.API).addScope(Games.SCOPE_GAMES)
    		.build();
    	}
   }
    
    @Override
	public void onDestroy() {
		Log.d(TAG, "Destroying helper.");
		// Setting mHelper to null after dispose is what the pending billing listeners test, so
		// their late callbacks return without touching the disposed helper.
		if (mHelper != null)
		{
			mHelper.dispose();
			mHelper = null;
		}
		
		super.onDestroy();
	}
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Pass on the activity result to the helper for handling

        Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
        if (requestCode == RC_SIGN_IN) {
            if(mEnableGoogleApi) {
                // Both flags are cleared whichever way sign-in ended, so a later failure can be
                // resolved again if a sign-in click sets mSignInClicked.
                mSignInClicked = false;
                mResolvingConnectionFailure = false;
                if (resultCode == RESULT_OK) {
                    // A successful sign-in activity does not connect the client by itself;
                    // connect() is needed to reach onConnected.
                    mGoogleApiClient.connect();
                }
                else {
                    // Bring up an error dialog to alert the user that sign-in
                    // failed.
                    try {
                        BaseGameUtils.showActivityResultError(this, requestCode, resultCode, 0);
                    }
                    catch (Exception e) {
                        Log.e("SDL", "Error showing error dialog: " + e.getMessage() + "\n\n" + e.getStackTrace());
                    }
                }
            }
        }
        else if (mHelper == null) {
        	// Without a helper, non-sign-in results are dropped here and never reach
        	// super.onActivityResult.
        	return;
        }
        else if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
			// not handled, so handle it ourselves (here's where you'd
			// perform any handling of activity results not related to in-app
			// billing...
			super.onActivityResult(requestCode, resultCode, data);
		}
		else {
			Log.d(TAG, "onActivityResult handled by IABUtil.");
		}
    }
    
    boolean verifyDeveloperPayload(Purchase p) {
        return true; // todo add some server security here.
    }

    void complain(String message) {
    	Log.e(TAG, "**** Telltale Error: " + message);
    }

    void alert(String message) {
    	AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }
    
    @Override
    public void onConnected(Bundle bundle) {
        Log.d(TAG, "onConnected() called. Sign in successful!");
    }

    @Override
    public void onConnectionSuspended(int cause) {
        if(mEnableGoogleApi) {
            Log.d(TAG, "onConnectionSuspended() called. Trying to reconnect.");
            // Reconnects immediately on any suspension cause.
            mGoogleApiClient.connect();
        }
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.d(TAG, "onConnectionFailed() called, result: " + connectionResult);
        if (mResolvingConnectionFailure) {
            // Already resolving
            return;
        }

        // If the sign in button was clicked or if auto sign-in is enabled,
        // launch the sign-in flow
        if (mSignInClicked || mAutoStartSignInflow) {
            // The auto flag is cleared before resolving, so after this first attempt only a
            // sign-in click can trigger the flow again.
            mAutoStartSignInflow = false;
            mSignInClicked = false;
            mResolvingConnectionFailure = true;

            // Attempt to resolve the connection failure using BaseGameUtils.
            if ( !BaseGameUtils.resolveConnectionFailure(this,
                    mGoogleApiClient, connectionResult,
                    RC_SIGN_IN, "")) {
                // No resolution was started, so the flag is reset and the next failure callback is
                // not blocked.
                mResolvingConnectionFailure = false;
            }
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG, "onStart()");
        super.onStart();
        // A connect on each start pairs with the disconnect in onStop, so the client is connected
        // only while the activity is visible.
        if(mEnableGoogleApi)
            mGoogleApiClient.connect();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop()");
        super.onStop();
        if(mGoogleApiClient != null) {
            if (mGoogleApiClient.isConnected()) {
                mGoogleApiClient.disconnect();
            }
        }
    }
    
    IabHelper mHelper;
    
    private boolean isDataReturned = false;

    // request code for the purchase flow
    static final int RC_REQUEST = 10001;
    
    // Listener that's called when we finish a purchase
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase)
        {
            Log.d(TAG, "Purchase finished: " + result + ", purchase: " + purchase);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
            {
            	return;
            }
            
            // On failure, the result may carry no usable Purchase, so the SKU reported is the one
            // stored by onPurchaseInternal.
            if (result.isFailure()) {
				Log.e(TAG, "Error purchasing: " + result);
                nativeOnPurchaseComplete(mCurrentPurchaseSku, false, "Error purchasing: " + result);

                // Each exit path clears the pending SKU, so a later failure is not reported
                // against an earlier purchase.
                mCurrentPurchaseSku = null;
                return;
            }
            if (!verifyDeveloperPayload(purchase)) {
                nativeOnPurchaseComplete(mCurrentPurchaseSku, false, "Error purchasing. Authenticity verification failed.");
                mCurrentPurchaseSku = null;
                return;
            }

            Log.d(TAG, "Purchase successful.");
            
            String sku = purchase.getSku();
            // GetSkuInfo returns the registered record or a fresh one; AddSkuInfo below stores it
            // either way, so a SKU that was never queried still gets registered as purchased.
            SkuInfo skuinfo = SkuInfo.GetSkuInfo(sku);
            skuinfo.enabled = true;
            skuinfo.purchased = true;                        
            SkuInfo.AddSkuInfo(skuinfo);
            // skuinfo.sku equals purchase.getSku() here, because GetSkuInfo either matched that
            // string or created the record with it.
            nativeOnPurchaseComplete(skuinfo.sku, true, "Purchase Successful");
            mCurrentPurchaseSku = null;
        }
    };
	
    @Override
	public void onPurchaseInternal(String sku) {
		
Log.i(TAG, "onPurchaseInternal");
		
		if(mHelper != null)
		{
        	// This is stored before the flow starts, so the purchase listener can name the SKU
        	// even when the result has no purchase.
        	mCurrentPurchaseSku = sku;
			String userdata = "";
			// If the helper has not been created yet, the if above skips the launch and no
			// completion callback is ever sent.
			mHelper.launchPurchaseFlow(this, sku, RC_REQUEST, mPurchaseFinishedListener, userdata);
		}
	}
	String mCurrentPurchaseSku;
	
	IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {
            Log.d(TAG, "Consumption finished. Purchase: " + purchase + ", result: " + result);

            // if we were disposed of in the meantime, quit.
            if (mHelper == null)
            {
            	return;
            }

            Log.d(TAG, "End consumption flow.");
        }
    };
}
