/*
 * Keeps one controller per application context and turns navigation callbacks into speech. init
 * creates the TextToSpeech engine once, and the engine reports readiness through onInit. Until
 * then, onGetNavigationText keeps only the latest text in pending, which onInit speaks after
 * setting Chinese as the language. Every other navigator callback is ignored.
 */
package net.tellafen.activity;

import android.content.Context;
import android.speech.tts.TextToSpeech;

import com.amap.api.navi.AMapNaviListener;
import com.amap.api.navi.model.AMapNaviInfo;
import com.amap.api.navi.model.AMapNaviLocation;
import com.amap.api.navi.model.NaviInfo;

import java.util.Locale;

/**
 * Speaks the navigator's guidance texts (onGetNavigationText) through Android's TextToSpeech.
 * A text that arrives before the engine is ready is spoken once it is.
 */
public class TTSController implements AMapNaviListener, TextToSpeech.OnInitListener {
    private static TTSController instance;
    private final Context context;
    private TextToSpeech tts;
    private boolean ready;
    private String pending;

    private TTSController(Context context) {
        this.context = context;
    }

    public static TTSController getInstance(Context context) {
        // Keys on the application context, so every activity shares one controller; a new
        // controller, with no engine yet, is made only when that context differs.
        if (instance == null || instance.context != context.getApplicationContext()) {
            instance = new TTSController(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Texts are spoken only after this has been called; calling it again does nothing once an
     * engine exists.
     */
    public void init() {
        if (tts == null) {
            tts = new TextToSpeech(context, this);
        }
    }

    @Override
    public void onInit(int status) {
        // A failed init leaves ready false, so later texts only overwrite pending and are never
        // spoken.
        ready = status == TextToSpeech.SUCCESS;
        if (ready) {
            tts.setLanguage(Locale.CHINA);
            if (pending != null) {
                // QUEUE_ADD appends behind anything already queued instead of interrupting it.
                tts.speak(pending, TextToSpeech.QUEUE_ADD, null, null);
            }
        }
        // Cleared on both success and failure, so a pending text is spoken at most once.
        pending = null;
    }

    @Override
    public void onGetNavigationText(int type, String text) {
        if (ready) {
            tts.speak(text, TextToSpeech.QUEUE_ADD, null, null);
        } else {
            // Overwrites any earlier pending text, so of several texts that arrive before init,
            // only the last is spoken.
            pending = text;
        }
    }

    @Override
    public void onInitNaviFailure() {
    }

    @Override
    public void onInitNaviSuccess() {
    }

    @Override
    public void onStartNavi(int type) {
    }

    @Override
    public void onTrafficStatusUpdate() {
    }

    @Override
    public void onLocationChange(AMapNaviLocation location) {
    }

    @Override
    public void onEndEmulatorNavi() {
    }

    @Override
    public void onArriveDestination() {
    }

    @Override
    public void onCalculateRouteSuccess() {
    }

    @Override
    public void onCalculateRouteFailure(int errorInfo) {
    }

    @Override
    public void onReCalculateRouteForYaw() {
    }

    @Override
    public void onReCalculateRouteForTrafficJam() {
    }

    @Override
    public void onArrivedWayPoint(int wayId) {
    }

    @Override
    public void onGpsOpenStatus(boolean enabled) {
    }

    @Override
    public void onNaviInfoUpdated(AMapNaviInfo naviInfo) {
    }

    @Override
    public void onNaviInfoUpdate(NaviInfo naviInfo) {
    }
}
