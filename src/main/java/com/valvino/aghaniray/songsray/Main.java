/*
 * Lists the songs returned by Util.getAllSong in a ListView through ListRingtonesAdapter, with a
 * banner ad, an interstitial ad and a link to the privacy policy. When the adapter reports that a
 * song started, the layout holding the progress bar is shown. A background thread then polls the
 * shared player MainActivity.mp and moves the bar until playback ends, after which the layout is
 * hidden again. The list is rebuilt in onCreate and again on every onResume. The interstitial task
 * is scheduled on resume and removed on pause.
 */
package com.valvino.aghaniray.songsray;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;

public class Main extends AppCompatActivity {
    /**
     * Created while the activity is being constructed, so it posts to the main thread's looper and
     * the interstitial task runs on the UI thread.
     */
    Handler delayhandler = new Handler();
    ImageView privcy;
    /**
     * Holds only the most recent polling runnable; each play callback replaces it and starts
     * another thread.
     */
    Runnable _progressUpdater;
    private static final int REQUEST_PERMISSIONS = 20;
    private ListView listView;
    /**
     * Replaced with a freshly loaded list by every refreshList call.
     */
    private ArrayList<SongInfo> listSong = new ArrayList<>();
    private ListRingtonesAdapter adapter;
    private InterstitialAd interstitial;
    private Util util = new Util();

    private ProgressBar progressBarParent;
    private LinearLayout linearLayout_contentProgress;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.main);
        MobileAds.initialize(this, getString(R.string.admob_appid));
        // The permission request is asynchronous, with request code 1, so the rest of onCreate
        // runs before the user answers.
        ActivityCompat.requestPermissions(Main.this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE, android.Manifest.permission.READ_CONTACTS, android.Manifest.permission.WRITE_SETTINGS}, 1);
        listView = this.findViewById(R.id.list);
        progressBarParent = this.findViewById(R.id.progressBarParent);
        progressBarParent.setProgressDrawable(getResources().getDrawable(R.drawable.progressbarstyle));
        linearLayout_contentProgress = findViewById(R.id.LL_contentProgressBarParent);

        privcy = findViewById(R.id.privcy);
        privcy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Open the privacy policy in a browser
                Intent activityChangeIntent = new Intent(Intent.ACTION_VIEW);
                activityChangeIntent.setData(Uri.parse(getString(R.string.privcy_policy)));
                startActivity(activityChangeIntent);
            }
        });

        AdView adView = this.findViewById(R.id.adView);
        adView.loadAd(new AdRequest.Builder().addTestDevice("08A1BCCDF008D1B62106D3A61170C604").build());


        interstitial = new InterstitialAd(this);
        interstitial.setAdUnitId(getString(R.string.admob_interid));
        // The interstitial is loaded once here; displayInterstitial shows it only after isLoaded
        // reports true.
        interstitial.loadAd(new AdRequest.Builder().addTestDevice("08A1BCCDF008D1B62106D3A61170C604").build());

        listView = this.findViewById(R.id.list);
        progressBarParent = this.findViewById(R.id.progressBarParent);
        progressBarParent.setProgressDrawable(getResources().getDrawable(R.drawable.progressbarstyle));
        linearLayout_contentProgress = findViewById(R.id.LL_contentProgressBarParent);


        refreshList();

    }

    @Override
    protected void onResume() {
        // The first attempt comes 20000 ms after each resume; onPause removes the pending task, so
        // it never fires while the activity is paused.
        delayhandler.postDelayed(mInterstitialTask, 20000);
        super.onResume();
        this.refreshList();
    }

    /**
     * After its first run it re-posts itself every 100 ms. From 20 s after resume it keeps
     * checking and shows the interstitial whenever one is loaded, until onPause removes it.
     */
    private Runnable mInterstitialTask = new Runnable() {
        public void run() {
            displayInterstitial();
            delayhandler.postDelayed(this, 100);
        }
    };

    public void displayInterstitial() {
        if (interstitial.isLoaded()) {
            interstitial.show();
        }

    }

    /**
     * Builds a new adapter over the list just loaded and wires its play callback, so each call
     * replaces whatever adapter the ListView showed before.
     */
    private void refreshList() {
        listSong = util.getAllSong(this);
        adapter = new ListRingtonesAdapter(
                this,
                R.layout.listelement,
                listSong,
                false
        );
        adapter.setOnRingtonePlay(new ListRingtonesAdapter.OnRingtonePlay() {
            @Override
            public void onPlay() {
                // The layout is made visible before the thread starts, so the bar shows at 0 while
                // the thread reads the duration.
                VISIBLELAYOUT();
                createProgressParentThread();
            }
        });
        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();
    }

    // Polls the shared player and mirrors its position on the progress bar until playback stops
    private void createProgressParentThread() {
        // Runs on its own thread so the 200 ms sleeps don't block the UI. The outer loop re-reads
        // the duration whenever the inner loop ends while the player still plays; for a 30000 ms
        // track the inner loop sets the bar about 150 times.
        _progressUpdater = new Runnable() {
            @Override
            public void run() {
                // If the player isn't playing by the time the thread gets here, both loops are
                // skipped and the layout is hidden at once.
                while (MainActivity.mp.isPlaying()) {

                    try {
                        final int total = MainActivity.mp.getDuration();
                        progressBarParent.setMax(total);
                        Log.d("ThangTB", "total:" + total);
                        int mCurrentPosition = 0;
                        progressBarParent.setIndeterminate(false);
                        // Exits when the player stops or when the last position read reaches the
                        // duration.
                        while (MainActivity.mp != null && MainActivity.mp.isPlaying() && mCurrentPosition < total) {

                            try {
                                Thread.sleep(200);
                                mCurrentPosition = MainActivity.mp.getCurrentPosition();
                                progressBarParent.setProgress(mCurrentPosition);
                            } catch (Exception e) {

                            }
                        }

                    } catch (Exception e) {

                    }
                }
                // Hides the layout only once the player has stopped; GONELAYOUT posts the change
                // to the UI thread.
                if (!MainActivity.mp.isPlaying()) {
                    try {
                        Log.d("ThangTB", "callllllllllllllllll");
                        GONELAYOUT();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        };
        new Thread(_progressUpdater).start();
    }

    /**
     * Can be called from the polling thread because the view update is posted with runOnUiThread.
     * It resets progress to 0 and hides the layout (GONE).
     */
    public void GONELAYOUT() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBarParent.setProgress(0);
                linearLayout_contentProgress.setVisibility(View.GONE);
            }
        });

    }

    /**
     * Counterpart of GONELAYOUT: it resets the bar to 0 before showing it, so a previous song's
     * position isn't shown. It posts through runOnUiThread, so it can be called from any thread.
     */
    public void VISIBLELAYOUT() {
        this.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressBarParent.setProgress(0);
                linearLayout_contentProgress.setVisibility(View.VISIBLE);
            }
        });

    }

    @Override
    protected void onPause() {
        // Removes the interstitial task, including its self re-posts, so no ad is shown while the
        // activity is paused.
        delayhandler.removeCallbacks(mInterstitialTask);
        super.onPause();
    }
}
