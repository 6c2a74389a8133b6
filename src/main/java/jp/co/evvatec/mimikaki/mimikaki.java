/*
 * Hosts the game's GL surface and connects the game to ads, a tweet screen, URLs and vibration
 * through static methods that reach the activity via the `me` field, so they depend on onCreate
 * having run first. onCreate sets up two hidden icon grids and starts the other ad services. The
 * show/hide methods post their view work through `_mHandler`, and record in flags whether each
 * icon grid is showing so onResume can restart loading. `_tweetFlag` marks that the game opened
 * another screen, and onDestroy reads it to decide whether to end the process.
 */
package jp.co.evvatec.mimikaki;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.debugapplication.DebugUtil;
import com.debugapplication.InjectActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.co.imobile.sdkads.android.ImobileSdkAd;
import jp.co.evvatec.twitter.TweetActivity;
import jp.maru.mrd.IconCell;
import jp.maru.mrd.IconLoader;

import net.app_c.cloud.sdk.AppCCloud;
import net.nend.android.NendAdView;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.cocos2dx.lib.Cocos2dxRenderer;

import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;

public class mimikaki extends Cocos2dxActivity {

	private static String IMOBILE_PUBLISHER_ID = "YOUR_IMOBILE_PUBLISHER_ID";
	private static String IMOBILE_MEDIA_ID = "YOUR_IMOBILE_MEDIA_ID";

	// Android用 Spot ID
	public static String IMOBILE_SPOT_ID = "YOUR_IMOBILE_SPOT_ID";

	/**
	 * The package name of the runtime class serves as the log tag for the icon-loader setup
	 * messages.
	 */
	private final String _MRD_LOG_TAG = getClass().getPackage().getName();

	static final boolean FOR_KINDLE = false;

	static {
		System.loadLibrary("game");
	}

	private static final int TWEET_ACTIVITY_REQUEST_CODE = 10000;
	private static final String _MEDIA_CODE1 = "YOUR_MRD_MEDIA_CODE1";
	private static final String _MEDIA_CODE2 = "YOUR_MRD_MEDIA_CODE2";
	private static AppCCloud appCCloud;

    private static NendAdView _nendAdView;

    private static IconLoader<Integer> _iconLoader1 = null;
    private static IconLoader<Integer> _iconLoader2 = null;

	/**
	 * Assigned in onCreate and never cleared, so every static method below uses the most recently
	 * created instance.
	 */
	private static Activity me = null;
	public static RequestToken _req = null;
	public static OAuthAuthorization _oauth = null;

	/**
	 * Set by launchTwitter and launchUrl and cleared in onResume; onDestroy kills the process only
	 * while it is false.
	 */
	private static boolean _tweetFlag = false;
	private static boolean _iconLoader1Flag = false;
	private static boolean _iconLoader2Flag = false;
	/**
	 * Created when the class is initialised, so it is bound to that thread's looper, and every
	 * posted Runnable runs there.
	 */
	private static Handler _mHandler = new Handler();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        me = this;
        setContentView(R.layout.mimikaki);

        // Runs after setContentView, because the surface looked up next comes from that layout.
        onCreateView();
        
        Cocos2dxGLSurfaceView glSurfaceView = (Cocos2dxGLSurfaceView)findViewById(R.id.mimikaki_frame);

        // Requests an OpenGL ES 2.0 context; it has to be set before the surface starts rendering.
        glSurfaceView.setEGLContextClientVersion(2);
        glSurfaceView.setCocos2dxRenderer(new Cocos2dxRenderer());

        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // IconLoaderの作成
        this.setUpIconLoader1();
		// IconLoaderの作成
		this.setUpIconLoader2();
		// App Cの起動
		appCCloud = new AppCCloud(this).start();
		// I-mobileの起動
		ImobileSdkAd.registerSpotFullScreen(this, IMOBILE_PUBLISHER_ID, IMOBILE_MEDIA_ID, IMOBILE_SPOT_ID);
		// 広告情報のロードを行う、広告を表示したい箇所に下記を記述
		ImobileSdkAd.start(IMOBILE_SPOT_ID);

		// DebugUtil初期化処理
		InjectActivity.getInstance().setActivity(this).init().initView();
		// フロートの遅延表示
		DebugUtil.sendDelayFloatMessage();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
		Log.d("Cocos2dActivity", "onResume");

        // Returning to the activity means any tweet or URL screen is gone, so a later destroy
        // should end the process again.
        _tweetFlag = false;
        // Only grids last shown through visibleMRDIcon1 or 2 restart loading; their hide methods
        // clear these flags.
        if (_iconLoader1Flag) {
			_iconLoader1.startLoading();
		}
		if (_iconLoader2Flag) {
			_iconLoader2.startLoading();
		}
    }

    @Override
    protected void onDestroy() {
    	// A destroy while the game has opened a tweet or URL screen keeps the process alive;
    	// otherwise the process ends here.
    	if (!_tweetFlag) {
    		android.os.Process.killProcess(android.os.Process.myPid());
    	}
    	ImobileSdkAd.activityDestory();
        super.onDestroy();
    }

	@Override
	public void finish() {
		// appCCloud is assigned in onCreate, so finishing before onCreate completes would
		// dereference null here.
		super.finish();
		// App Cの終了
		appCCloud.finish();
	}

	@Override
	public void onUserLeaveHint() {
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		// Only the back key is consumed; every other key returns false without calling the
		// superclass.
		boolean retVal = false;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Dialog id 0 is built by onCreateDialog below, whose positive button calls finish.
			showDialog(0);
			retVal = true;
		}
		return retVal;
	}

	@Override
	public Dialog onCreateDialog(int id) {
	    AlertDialog dialog;
	    switch(id) {
	    case 0:
	        dialog = new AlertDialog.Builder(this)
	            .setMessage("\uff82\u300c\uff82\u30a2\uff82\u30d7\uff82\u03b4\u74b0\u300d\uff82\u3065\uff70\uff82\u7d42\uff82\u731f\uff79\uff82\u3064\uff75\uff82\u3065\u614a\u3064\uff77\uff82\u3064\uff69?")
	            .setCancelable(false)
	            .setPositiveButton("\uff82\u7d42\uff82\u731f\uff79\uff82\u3064\uff77\uff82\u3065\uff69", new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int id){
	                	mimikaki.this.finish();
	                }
	            })
	            .setNegativeButton("\uff82\u7d42\uff82\u731f\uff79\uff82\u3064\uff75\uff82\u3065\u6309\u3064\uff62", new DialogInterface.OnClickListener(){
	                public void onClick(DialogInterface dialog, int id){
	                    // ダイアログを開いただけなので、何もする事はない
	                }
	            }).create();
	        break;
	    // Any id other than 0 yields no dialog.
	    default:
	        dialog = null;
	    }
	    return dialog;
	}

	@TargetApi(Build.VERSION_CODES.DONUT)
	private boolean detectOpenGLES20() {
		ActivityManager am =
				(ActivityManager)getSystemService(Context.ACTIVITY_SERVICE);
		ConfigurationInfo info = am.getDeviceConfigurationInfo();
		// reqGlEsVersion keeps the major version in its upper 16 bits, so 0x20000 means ES 2.0 or
		// newer; a fingerprint starting with "generic" also passes.
		return (info.reqGlEsVersion >= 0x20000 || Build.FINGERPRINT.startsWith("generic"));
	}

	public static void launchTwitter(String tweet) {
		// Set before the screen opens, so a destroy while tweeting does not kill the process.
		_tweetFlag = true;
		Intent intent = new Intent(me, TweetActivity.class);
		// Extra keys and their values are both read from string resources, so the tweet screen
		// must read the same keys.
		intent.putExtra(me.getString(R.string.extra_twitter_callback_scheme), me.getString(R.string.twitter_callback_scheme_sample));
		intent.putExtra(me.getString(R.string.extra_twitter_callback_host), me.getString(R.string.twitter_callback_host_sample));
		intent.putExtra(me.getString(R.string.extra_twitter_consumer_key), me.getString(R.string.twitter_consumer_key_sample));
		intent.putExtra(me.getString(R.string.extra_twitter_consumer_secret), me.getString(R.string.twitter_consumer_secret_sample));
		intent.putExtra(me.getString(R.string.extra_twitter_text), tweet);
		// Request code 10000 routes the result to the case in onActivityResult, which only logs a
		// successful result.
		me.startActivityForResult(intent, TWEET_ACTIVITY_REQUEST_CODE);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case TWEET_ACTIVITY_REQUEST_CODE:
			if(resultCode == RESULT_OK) {
				Log.d("TweetActivity", "OK");
			}
			break;
		}
	}

    public static void vibration() {
    	Vibrator vib = (Vibrator)me.getSystemService(Context.VIBRATOR_SERVICE);
        // Vibrates once for 300 milliseconds.
        vib.vibrate(300);
    }

    public static void launchUrl(String url) {
    	_tweetFlag = true;
        // Surrounding whitespace is trimmed before parsing.
        url = url.trim();
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	me.startActivity(intent);
    }

    public static void launchUrlEncording(String url, String tweet) {
    	try {
    		// Appends the form-encoded tweet, so "a b" becomes "a+b"; if encoding fails, the URL
    		// opens without the text. Unlike launchUrl, this leaves _tweetFlag unchanged.
    		url += URLEncoder.encode(tweet, "UTF-8");
    	} catch (UnsupportedEncodingException e) {
    		e.printStackTrace();
    	}
    	Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
    	me.startActivity(intent);
    }

    protected void setUpIconLoader1() {
        // The loader is static, so a recreated activity reuses the existing one instead of
        // registering cells again.
        if (_iconLoader1 == null) {
            try {
                // Creates a new IconLoader and registers cells
            	_iconLoader1 = new IconLoader<Integer>(_MEDIA_CODE1, this);
                Log.v(_MRD_LOG_TAG, "_iconLoader: "+_iconLoader1);
                
                ViewGroup vGrp = (ViewGroup) findViewById(R.id.iconCellLayout1);
                Log.v(_MRD_LOG_TAG, "vGrp: "+vGrp);
                
                WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int nWinWidth = display.getWidth();
                // The grid is a square one-sixth of the screen width in pixels; at 720 this gives
                // 120, a left margin of 36 and a bottom margin of 7200/55 = 130.
                int nLaySize = nWinWidth / 6;
                RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(nLaySize, nLaySize);
                layParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
                int nLMargin = nWinWidth / 20;
                int nBMargin = (nWinWidth * 10) / 55;
                layParams.setMargins(nLMargin, 0, 0, nBMargin);
                findViewById(R.id.iconCellLayout1).setLayoutParams(layParams);

                int childCount = vGrp.getChildCount();
                // Only children that are IconCell join the loader; other views in the group are
                // ignored.
                for (int i = 0; i < childCount; i++) {
                    View view = vGrp.getChildAt(i);
                    Log.v(_MRD_LOG_TAG, "View at "+i+":"+view);
                    if ((view instanceof IconCell)) {
                        ((IconCell) view).addToIconLoader(_iconLoader1);
                    }
                }
                // The grid starts hidden and disabled until visibleMRDIcon1 shows it.
                vGrp.setVisibility(View.GONE);
                vGrp.setEnabled(false);

                _iconLoader1.setRefreshInterval(5);
            } catch (Exception e) {
                Log.w(_MRD_LOG_TAG, "Exception in creation");
                e.printStackTrace();
            }
        }
    }

    protected void setUpIconLoader2() {
		if (_iconLoader2 == null) {
			try {
				// Creates a new IconLoader and registers cells
				_iconLoader2 = new IconLoader<Integer>(_MEDIA_CODE2, this);
				Log.v(_MRD_LOG_TAG, "_iconLoader: "+_iconLoader2);

				ViewGroup vGrp = (ViewGroup) findViewById(R.id.iconCellLayout2);
				Log.v(_MRD_LOG_TAG, "vGrp: "+vGrp);

				WindowManager wm = (WindowManager)this.getSystemService(Context.WINDOW_SERVICE);
                Display display = wm.getDefaultDisplay();
                int nWinWidth = display.getWidth();
                // A fixed 200 pixels is added to one-fifth of the width; at 720 the height is 344
                // with side margins of 18.
                int nLaySize = (nWinWidth / 5) + 200;
                RelativeLayout.LayoutParams layParams = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.FILL_PARENT,
						nLaySize);
                layParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, 1);
				int nLRMargin = nWinWidth / 40;
                layParams.setMargins(nLRMargin, 0, nLRMargin, 0);
                findViewById(R.id.iconCellLayout2).setLayoutParams(layParams);

				int childCount = vGrp.getChildCount();
				for (int i = 0; i < childCount; i++) {
					View view = vGrp.getChildAt(i);
					Log.v(_MRD_LOG_TAG, "View at " + i + ":" + view);
					if ((view instanceof IconCell)) {
						((IconCell) view).addToIconLoader(_iconLoader2);
					}
				}
				// Also starts hidden and disabled, until visibleMRDIcon2.
				vGrp.setVisibility(View.GONE);
				vGrp.setEnabled(false);

				_iconLoader2.setRefreshInterval(15);
			} catch (Exception e) {
				Log.w(_MRD_LOG_TAG, "Exception in creation");
				e.printStackTrace();
			}
		}
	}

    public static void visibleMRDIcon1() {
    	// View changes and loading run on the handler's thread rather than the caller's.
    	_mHandler.post(new Runnable() {
			public void run() {
		    	ViewGroup vGrp = (ViewGroup) me.findViewById(R.id.iconCellLayout1);
		    	vGrp.setVisibility(View.VISIBLE);
				vGrp.setEnabled(true);
				_iconLoader1.startLoading();
				// Recorded so onResume restarts loading for this grid.
				_iconLoader1Flag = true;
			}
		});
    }

	public static void visibleMRDIcon2() {
		_mHandler.post(new Runnable() {
			public void run() {
				ViewGroup vGrp = (ViewGroup) me.findViewById(R.id.iconCellLayout2);
				vGrp.setVisibility(View.VISIBLE);
				vGrp.setEnabled(true);
				_iconLoader2.startLoading();
				_iconLoader2Flag = true;
			}
		});
	}

    public static void invisibleMRDIcon1() {
    	_mHandler.post(new Runnable() {
			public void run() {
		    	ViewGroup vGrp = (ViewGroup) me.findViewById(R.id.iconCellLayout1);
		    	vGrp.setVisibility(View.GONE);
				vGrp.setEnabled(false);
				// Clearing the flag stops onResume from restarting this loader.
				_iconLoader1.stopLoading();
				_iconLoader1Flag = false;
			}
		});
    }

	public static void invisibleMRDIcon2() {
		_mHandler.post(new Runnable() {
			public void run() {
				ViewGroup vGrp = (ViewGroup) me.findViewById(R.id.iconCellLayout2);
				vGrp.setVisibility(View.GONE);
				vGrp.setEnabled(false);
				_iconLoader2.stopLoading();
				_iconLoader2Flag = false;
			}
		});
	}

    public static void visibleNendAd() {
		_mHandler.post(new Runnable() {
			public void run() {
				// The ad view is created and added only when none exists, which includes every
				// show after a hide.
				if (_nendAdView == null) {
					// Nend広告のロード
					_nendAdView = new NendAdView(me.getApplicationContext(), 19020, "YOUR_NEND_API_KEY");

		            // Nend広告の位置定義
					me.addContentView(_nendAdView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT));
					// Gravity is applied to the ad view itself after it is added at full size,
					// placing the ad at the top centre.
					_nendAdView.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
				} else {
					_nendAdView.setVisibility(View.VISIBLE);
				}
			}
		});
    }

    public static void invisibleNendAd() {
		_mHandler.post(new Runnable() {
			public void run() {
				if (_nendAdView != null) {
					_nendAdView.setVisibility(View.GONE);
					// The hidden view is taken out of the content and dropped, so the next show adds a new one.
					((ViewGroup) _nendAdView.getParent()).removeView(_nendAdView);
					_nendAdView = null;
				}
			}
		});
    }

	public static void visibleAppCAd() {
		_mHandler.post(new Runnable() {
			public void run() {
				// アプリ取得画面呼び出し
				appCCloud.Ad.callWebActivity();
			}
		});
	}

	public static void oepnImobileAdJava() {
		// Unlike the other ad methods, this posts through the activity's UI thread instead of
		// `_mHandler`.
		me.runOnUiThread(new Runnable() {
			public void run() {
				ImobileSdkAd.showAd(me, mimikaki.IMOBILE_SPOT_ID);
				Log.v("mimikaki", "oepnImobileAdJava: run");
			}
		});

	}
}
