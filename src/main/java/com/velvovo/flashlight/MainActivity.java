/*
 * Runs a flashlight screen with three modes picked by tab buttons: the camera torch, a white
 * screen, and a blinking SOS pattern. A main button acts on whichever mode is active. The mode
 * flags choose the branch in the main button's handler, and the judge_* fields record whether that
 * mode's output is on. lightSwitch drives the torch, and BlinkThread calls it repeatedly while
 * BlinkRunning is true. Tab handlers stop blinking and turn the light off before changing mode. A
 * banner ad and an interstitial ad load at creation, and the interstitial is shown at most once
 * per ten main-button presses.
 */
package com.velvovo.flashlight;

import android.annotation.TargetApi;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.media.SoundPool;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.RequiresApi;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

public class MainActivity extends AppCompatActivity {

    //宣告相機變數
    private Camera m_Camera = null;

    //宣告原生閃光燈獲取變數
    private CameraManager manager;

    //宣告各項按鈕變數
    private int judge_flash = 0;
    /**
     * Flashlight mode is active at launch. After any tab press exactly one of the three mode flags
     * is 1, and the main button acts only on those one-hot combinations, so after onDestroy zeroes
     * them all it changes no light.
     */
    private int flash_flag = 1;
    private int screen_flag = 0;
    private int SOS_flag = 0;
    /**
     * The judge_* fields hold 1 while a mode's output is on and 0 while it is off. Each tab press
     * clears the values of the two modes it is not switching to.
     */
    private int judge_SOS = 0;
    private int judge_screen = 0;


    /**
     * Blink phase shared with BlinkThread under the activity lock: 1 means the torch was last
     * switched on, so the next tick switches it off. SOS() does not reset it, so a new blink
     * starts from the phase the previous one stopped in.
     */
    private int SOS_Change = 0;

    //宣告SOS參數
    private BlinkThread blinkThread;
    /**
     * Mirrors the main button's activated look (0 or 1) and flips on each press, separately from
     * the judge_* values. Every tab press that changes mode resets it to 0.
     */
    private int Main_Button = 0;
    /**
     * Milliseconds BlinkThread sleeps after each switch. SOS() sets it to 300, so one on-off cycle
     * takes about 600 ms.
     */
    private int delay = 100;
    /**
     * Volatile so the blink thread sees UI-thread writes. Setting it false ends the blink loop at
     * its next check, within about one delay.
     */
    public volatile boolean BlinkRunning = false;

    //宣告音效池變數
    private SoundPool soundPool;
    /**
     * IDs returned by SoundPool.load and passed to play by the two play methods.
     */
    private int MainButtonsoundID;
    private int ModeSwitchsoundID;

    //定義lind控件
    private LinearLayout mLayout;

    // 定義廣告
    private InterstitialAd mInterstitialAd;

    // 定義廣告顯示次數
    private int IntersitialAd_Count = 0;

    /**
     * The API level annotation covers initSound, whose SoundPool.Builder needs API 21.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        //定義摺頁廣告
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        mInterstitialAd.loadAd(new AdRequest.Builder().build());
        // The interstitial is reloaded after each close, so a later show has a fresh ad; isLoaded
        // stays false until that load finishes.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                // Load the next interstitial.
                mInterstitialAd.loadAd(new AdRequest.Builder().build());
            }

        });

        AdView mAdView = findViewById(R.id.adView);
        mAdView.loadAd(new AdRequest.Builder().build());




        //獲取背景
        mLayout = findViewById(R.id.background);


        //獲取各個button
        final Button btn = findViewById(R.id.btn_switch);
        final Button Flashlight = findViewById(R.id.rb_tab_flashlight);
        final Button Screen = findViewById(R.id.rb_tab_screen);
        final Button SOS = findViewById(R.id.rb_tab_sos);
        final ImageView Flash_Status = findViewById(R.id.view_flash_status);
        final TextView Text_Flash_Status = findViewById(R.id.text_flash_status);

        // Must run before any click handler fires, because both play methods use soundPool.
        initSound();
        //按下閃光燈
        Flashlight.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playModeSwitchSound();
                mLayout.setBackgroundColor(Color.BLACK);
                SOS_flag = 0;
                // Choosing the flashlight tab stops any SOS blinking, since the blink loop ends
                // once it reads false.
                BlinkRunning = false;
                // Only when arriving from another mode is the light switched off and the controls
                // restored from the white-screen hiding. Pressing the tab again in flashlight mode
                // leaves the torch as it is.
                if (flash_flag == 0) {
                    btn.setActivated(false);
                    Main_Button = 0;
                    lightSwitch(false);
                    Text_Flash_Status.setText(getString(R.string.flashlight_off));
                    Flash_Status.setActivated(false);

                    //設定透明度
                    SOS.getBackground().setAlpha(255);
                    Flashlight.getBackground().setAlpha(255);
                    Screen.getBackground().setAlpha(255);
                    Flash_Status.getBackground().setAlpha(255);
                    Text_Flash_Status.setTextColor(0xff3399ff);
                }

                flash_flag = 1;
                screen_flag = 0;
                judge_screen = 0;
                judge_SOS = 0;

            }
        });

        //按下堅起螢幕的清單
        Screen.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                playModeSwitchSound();
                SOS_flag = 0;
                BlinkRunning = false;
                // Like the flashlight tab, this switches the light off only when arriving from
                // another mode. It does not change the background or the alpha values.
                if (screen_flag == 0) {
                    btn.setActivated(false);
                    Main_Button = 0;
                    lightSwitch(false);
                    Text_Flash_Status.setText(getString(R.string.flashlight_off));
                    Flash_Status.setActivated(false);
                }

                flash_flag = 0;
                screen_flag = 1;
                judge_flash = 0;
                judge_SOS = 0;

            }
        });
        //按下SOS的清單
        SOS.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                playModeSwitchSound();
                mLayout.setBackgroundColor(Color.BLACK);

                // SOS_flag is checked before BlinkRunning is touched, so pressing SOS while
                // already in SOS mode leaves a running blink going.
                if (SOS_flag == 0) {
                    btn.setActivated(false);
                    Main_Button = 0;
                    lightSwitch(false);
                    //設定透明度
                    SOS.getBackground().setAlpha(255);
                    Flashlight.getBackground().setAlpha(255);
                    Screen.getBackground().setAlpha(255);
                    Flash_Status.getBackground().setAlpha(255);
                    Text_Flash_Status.setTextColor(0xff3399ff);
                    Text_Flash_Status.setText(getString(R.string.flashlight_off));
                    Flash_Status.setActivated(false);
                }
                flash_flag = 0;
                screen_flag = 0;
                SOS_flag = 1;
                judge_flash = 0;
                judge_screen = 0;
            }
        });
        //按下主選單的按鈕
        btn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                //摺頁廣告顯示
                playMainButtonSound();
                // The counter grows on every press. The ad shows on the first press with a count
                // of at least 10 and a loaded ad, then the count resets. Presses 1 to 9 never show
                // it. If no ad is loaded at press 10, it shows on the first later press after
                // loading completes.
                IntersitialAd_Count = IntersitialAd_Count + 1;
                if (mInterstitialAd.isLoaded() && IntersitialAd_Count >= 10) {
                    mInterstitialAd.show();
                    IntersitialAd_Count = 0;
                } else {
                    Log.d("TAG", "The interstitial wasn't loaded yet.");
                }

                //存入抓取到的button資訊
                if (Main_Button == 0) {
                    v.setActivated(true);
                    Main_Button = 1;
                } else {
                    v.setActivated(false);
                    Main_Button = 0;
                }

                //判斷現在是否要執行閃光燈
                if (flash_flag == 1 && screen_flag == 0 && SOS_flag == 0) {
                    mLayout.setBackgroundColor(Color.BLACK);
                    // judge_flash toggles the torch: 0 turns it on and records 1, and 1 turns it
                    // off and records 0.
                    if (judge_flash == 1) {
                        Flash_Status.setActivated(false);
                        lightSwitch(false);
                        Text_Flash_Status.setText(getString(R.string.flashlight_off));
                        judge_flash = 0;
                    } else if (judge_flash == 0) {
                        Flash_Status.setActivated(true);
                        lightSwitch(true);
                        Text_Flash_Status.setText(getString(R.string.flashlight_on));
                        judge_flash = 1;
                    }
                }
                //判斷現在是否要執行白畫面
                else if (flash_flag == 0 && screen_flag == 1 && SOS_flag == 0) {
                    // White-screen mode never uses the torch, so the status icon and text always
                    // show off here.
                    Flash_Status.setActivated(false);
                    Text_Flash_Status.setText(getString(R.string.flashlight_off));
                    if (judge_screen == 1) {
                        mLayout.setBackgroundColor(Color.BLACK);
                        //恢復上方字樣顯示
                        SOS.getBackground().setAlpha(255);
                        Flashlight.getBackground().setAlpha(255);
                        Screen.getBackground().setAlpha(255);
                        Flash_Status.getBackground().setAlpha(255);
                        Text_Flash_Status.setTextColor(0xff3399ff);
                        judge_screen = 0;
                    } else if (judge_screen == 0) {
                        // Alpha 0 and a transparent text color hide the upper controls over
                        // the white screen. The 255 values above restore them.
                        mLayout.setBackgroundColor(Color.WHITE);
                        //變更上方字樣消失
                        SOS.getBackground().setAlpha(0);
                        Flashlight.getBackground().setAlpha(0);
                        Screen.getBackground().setAlpha(0);
                        Flash_Status.getBackground().setAlpha(0);
                        Text_Flash_Status.setTextColor(Color.TRANSPARENT);
                        judge_screen = 1;
                    }
                }
                //判斷現在執行發送SOS
                else if (flash_flag == 0 && screen_flag == 0 && SOS_flag == 1) {
                    // BlinkRunning is cleared before lightSwitch(false) so the blink thread cannot
                    // switch the torch back on after this turn-off.
                    if (judge_SOS == 1) {
                        Flash_Status.setActivated(false);
                        Text_Flash_Status.setText(getString(R.string.flashlight_off));
                        BlinkRunning = false;
                        lightSwitch(false);
                        judge_SOS = 0;
                    } else if (judge_SOS == 0) {
                        Flash_Status.setActivated(true);
                        Text_Flash_Status.setText(getString(R.string.flashlight_sos));
                        // SOS() starts a new blink thread, and judge_SOS records that one is
                        // running so the next press stops it.
                        SOS();
                        judge_SOS = 1;
                    }
                }
            }
        });
    }

    //閃光燈開關
    private synchronized void lightSwitch(boolean LightStatus) {

        // API 23+ uses CameraManager torch mode on camera id "0". Older versions hold the legacy
        // Camera open in torch mode. On 23+, turning off does nothing until an earlier turn-on has
        // set manager. Synchronized, as the UI and the blink thread both switch the same camera.
        if (!LightStatus) {

            //判斷android版號
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                // Any exception, for example from the torch call on camera id "0", is printed and
                // ignored, so the torch state may stay as it was.
                try {
                    if (manager != null) {
                        manager.setTorchMode("0", false);   //關閉閃光燈
                    }
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else {
                // Releasing and nulling the camera means the next turn-on opens a new instance
                // through Camera.open.
                if (m_Camera != null) {
                    m_Camera.setPreviewCallback(null);
                    m_Camera.stopPreview();
                    m_Camera.release();
                    m_Camera = null;

                }
            }
        }
        else if (LightStatus){

            //判斷android版號
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
                try {
                    // The manager is fetched on each turn-on and kept in the field so later
                    // turn-offs can reach it.
                    manager = (CameraManager)getSystemService(CAMERA_SERVICE);
                    manager.setTorchMode("0", true);    //開啟閃光燈
                }catch (Exception e) {
                    e.printStackTrace();
                }
            } else {

                //看device有沒有閃光燈
                // Below API 23, the torch turns on only if FEATURE_CAMERA_FLASH is listed.
                // Otherwise nothing happens.
                for (final FeatureInfo f : getPackageManager().getSystemAvailableFeatures()) {
                    // The loop continues after a match, so the null check below keeps a matching
                    // entry from opening a second camera.
                    if (PackageManager.FEATURE_CAMERA_FLASH.equals(f.name)) { // 判斷設備是否支持閃光燈
                        if (null == m_Camera) {
                            m_Camera = Camera.open();
                        }
                        final Camera.Parameters parameters = m_Camera.getParameters();
                        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                        m_Camera.setParameters(parameters);
                        m_Camera.startPreview();
                    }

                }
            }

        }
    }


    //設定SOS的電頻率
    private void SOS() {
        // With a 300 ms delay each on and off phase lasts about 300 ms.
        delay = 300;
        BlinkRunning = true;

        if(blinkThread != null) {
            // Interrupting wakes the old thread from sleep with an InterruptedException, which its
            // catch absorbs and which ends it, so only one thread blinks at a time.
            blinkThread.interrupt();
        }

        blinkThread = new BlinkThread();
        blinkThread.start();
    }


    // 建立音效池
    @RequiresApi(api = Build.VERSION_CODES.LOLLIPOP)
    private void initSound(){
        // The pool is built with default attributes, and both sounds load asynchronously with
        // priority 1.
        soundPool = new SoundPool.Builder().build();
        MainButtonsoundID = soundPool.load(MainActivity.this, R.raw.button, 1);
        ModeSwitchsoundID = soundPool.load(MainActivity.this, R.raw.mode_switch, 1);
    }
    //播放音效池
    private void playMainButtonSound(){
        // Arguments: left volume 0.1, right volume 0.5, priority 0, loop count 1 (plays once more,
        // so twice in all), rate 1.0.
        soundPool.play(MainButtonsoundID, 0.1f, 0.5f, 0, 1, 1);
    }
    private void playModeSwitchSound(){
        soundPool.play(ModeSwitchsoundID, 0.1f, 0.5f, 0, 1, 1);
    }

    //摧毀Activity
    @Override
    protected void onDestroy() {

        // Clearing every flag stops the blink loop and leaves no main-button branch able to match.
        BlinkRunning = false;
        flash_flag = 0;
        screen_flag = 0;
        SOS_flag = 0;
        judge_flash = 0;
        judge_SOS = 0;
        judge_screen = 0;
        SOS_Change = 0;

        // Wakes a sleeping blink thread so it exits right away instead of after its current delay.
        if(blinkThread != null) {
            blinkThread.interrupt();
        }

        // Runs after blinking is stopped and the thread interrupted, so the torch ends off.
        lightSwitch(false);
        // Releases the pool after the torch is off, as the last step before the superclass
        // teardown.
        soundPool.release();
        super.onDestroy();
    }

    //創造、執行thread
    public class BlinkThread extends Thread {

        @Override
        public void run() {
            // Any exception, including the InterruptedException that SOS() or onDestroy causes,
            // ends the thread silently.
            try {
                // On API 23+ m_Camera stays null, so this turn-on runs unless blinking was
                // already stopped. Each switch checks BlinkRunning under the lock that lightSwitch
                // takes, so the turn-off of a stop always comes last.
                synchronized (MainActivity.this) {
                    if (m_Camera == null && BlinkRunning) {
                        lightSwitch(true);
                    }
                }


                while (BlinkRunning) {

                    synchronized (MainActivity.this) {
                        // Each pass flips the torch and the phase, then sleeps. If SOS_Change is
                        // already 1 when a new thread starts, the first pass switches off right
                        // after the initial turn-on.
                        if (SOS_Change == 1) {
                            lightSwitch(false);
                            SOS_Change = 0;
                        } else if (SOS_Change == 0 && BlinkRunning) {
                            lightSwitch(true);
                            SOS_Change = 1;
                        }
                    }


                    // Sleeping outside the lock lets the UI thread call lightSwitch during the
                    // pause.
                    sleep(delay);
                }
            } catch (Exception ex) {

            }
        }
    }
}
