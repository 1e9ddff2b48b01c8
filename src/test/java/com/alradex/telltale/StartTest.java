package com.alradex.telltale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioManager;

import com.alradex.amazon.AmazonActivity;
import com.android.vending.billing.BillingServiceStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAudioManager;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Audio focus is requested at create and again on the way to the front, abandoned with the
     * same listener at pause, and the singleton is cleared by destroy.
     */
    private void runLifecycle(Class<? extends TelltaleActivity> start, String provider) {
        ActivityController<? extends TelltaleActivity> controller = Robolectric.buildActivity(start);
        TelltaleActivity activity = controller.create().get();
        assertSame(activity, TelltaleActivity.getTelltaleActivity());
        ShadowAudioManager audio = shadowOf((AudioManager) activity.getSystemService(Context.AUDIO_SERVICE));
        ShadowAudioManager.AudioFocusRequest onCreate = audio.getLastAudioFocusRequest();
        assertSame(activity.afChangeListener, onCreate.listener);
        assertEquals(AudioManager.AUDIOFOCUS_GAIN, onCreate.durationHint);
        controller.start().resume().visible();
        // A new request object shows focus was asked for again between create and visible.
        assertNotSame(onCreate, audio.getLastAudioFocusRequest());
        assertEquals(provider, TelltaleActivity.getPurchaseProvider());
        assertNull(audio.getLastAbandonedAudioFocusListener());
        controller.pause();
        assertSame(activity.afChangeListener, audio.getLastAbandonedAudioFocusListener());
        controller.stop().destroy();
        assertNull(TelltaleActivity.getTelltaleActivity());
    }

    @Test
    public void googleActivity() {
        RobolectricHost.bindBillingService(new BillingServiceStandIn());
        runLifecycle(GoogleActivity.class, "Google");
    }

    @Test
    public void amazonActivity() {
        runLifecycle(AmazonActivity.class, "Amazon");
    }
}
