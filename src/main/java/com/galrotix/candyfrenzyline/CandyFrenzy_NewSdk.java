/*
 * Hosts the Cocos2d-x game view and exposes static methods for Google Play Games sign-in and
 * leaderboards, ads, billing, sharing and Umeng analytics. Because onCreate stores this activity
 * in static fields, every static method depends on onCreate having run first. Results that arrive
 * later, such as video-ad outcomes, purchase results and sign-in state, are written by listener
 * callbacks into static int fields. Callers then poll those fields through getters such as
 * GetVideoADPlayStatus, GetBillPayBack and GoogleLoginStatus. The lifecycle overrides forward to
 * the ad SDK and Umeng, and connect or disconnect the Games client.
 */
package com.galrotix.candyfrenzyline;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.widget.Toast;

import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;
import com.galrotix.Iap;
import com.galrotix.sdk.AdListener;
import com.galrotix.sdk.ExitListener;
import com.galrotix.sdk.SDKAgent;
import com.galrotix.sdk.TaskActiveListener;
import com.galrotix.sdk.ads.model.AdBase;
import com.umeng.analytics.MobclickAgent;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * The activity itself is the connection and failure listener for the Games client, because
 * InitGooglePlus passes this for both roles.
 */
public class CandyFrenzy_NewSdk extends Cocos2dxActivity implements
		GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
	private static final String TAG = "====SocialUtil====";
	/**
	 * Set to this in onCreate; the static methods dereference it, so any call made before onCreate
	 * throws a NullPointerException.
	 */
	private static Cocos2dxActivity mInstance = null;
	private static Context mContext;
    private GoogleApiClient client;
	/**
	 * String resource ids of leaderboards; GoogleUploadLB picks one by index, while GoogleLB and
	 * connected() always open index 0.
	 */
	public static int[] Leaderboard_ids = {
		R.string.leaderboard_stars
	};
	
	/**
	 * Billing state read through GetBillPayBack: -1 before a purchase or after init rc 0, 0 after
	 * buy rc 1 or 2 or a re-init, 1 after buy rc 0, and 3 after init rc 1.
	 */
	public static int m_iPayback = -1;
	public static int m_iOPerate = 0;
	
	private boolean mBuying;
	private String mBuyingProduct;
	private boolean mIsInit;
	public boolean mIsRequest;
	static {
		System.loadLibrary("cocos2dcpp");
	}
	
	/**
	 * 1-based product index of the latest purchase, which the billing callback reads to choose its
	 * analytics value.
	 */
	private static int mBuyIndex;
	public static String[] strPayCode = {"iap_gold_01","iap_gold_02","iap_gold_03"};
	
	
	/**
	 * Filled by InitBillData in a fixed order, so purchase type n maps to element n-1.
	 */
	public static ArrayList<String> productIdList = new ArrayList<String>();

    /**
     * sVideoADPlayStatus: 0 means shown or offer pending, 1 means finished or rewarded, and 2 means
     * there was no video to show or it failed.
     */
    public static int  sVideoADStatus = 0;
    public static int  sVideoADPlayStatus = 0;
    public static int  sVideoType = 0;
	public static int  sReward = 0;
	public static int DataCount = 0;

    /**
     * Built in InitGooglePlus during onCreate and shared by every static sign-in, leaderboard and
     * lifecycle method.
     */
    public static GoogleApiClient mGoogleApiClient = null;
    /**
     * Set to 1 when a connection succeeds or GoogleLogin finds one, and set back to 0 on
     * suspension, failure, logout or onStop.
     */
    public static int mGoogleLoginStatus = 0;
    public static final String GOOGLE_MARKET_PREFIX = "market://details?id=";
    /**
     * Set when GoogleLB had to connect first, so connected() opens the leaderboard once the
     * connection is up.
     */
    public static Boolean mIsLoginFromLB = false;
    public static Boolean mIsAutoLogin = true;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The static fields must be set before InitBillData runs, because it reads the license key
		// through mInstance.
		mInstance = this;
		mContext = this;


		// A finished video writes 1; a missing or failed one writes 2, as when no video was there.
		SDKAgent.setAdListener(new AdListener()
		{
            @Override
            public void onAdLoadSucceeded(AdBase adBase)
			{
                CandyFrenzy_NewSdk.sVideoADPlayStatus = 1;
            }

            @Override
            public void onAdNoFound(AdBase adBase)
			{
				CandyFrenzy_NewSdk.sVideoADPlayStatus = 2;
            }

            @Override
            public void onAdError(AdBase adBase, String s, Exception e)
			{
				CandyFrenzy_NewSdk.sVideoADPlayStatus = 2;
            }

        });


		SDKAgent.onCreate(this);

        // Facebook is initialized only on API 15 and above; on older devices neither call runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1)
        {
            FacebookSdk.sdkInitialize(getApplicationContext());
            AppEventsLogger.activateApp(this); // FB
        }

		// Home interstitials start off; the banner methods switch them on, and GoogleRemoveBanner
		// switches them off again.
		SDKAgent.setHomeShowInterstitial(false);


		// The client has to exist before onStart, which may call connect on it.
		InitGooglePlus();
		
		InitBillData();

	}

	@Override
	public Cocos2dxGLSurfaceView onCreateView() {
		Cocos2dxGLSurfaceView glSurfaceView = new Cocos2dxGLSurfaceView(this);
		// RGB565, 16-bit depth, 8-bit stencil
		glSurfaceView.setEGLConfigChooser(5, 6, 5, 0, 16, 8);
		return glSurfaceView;
	}

	// FB KEY HASH
	public void getKeyHashes() {
		PackageInfo info;
		try {
			info = mInstance.getPackageManager().getPackageInfo("com.galrotix.candyfrenzyline",
					PackageManager.GET_SIGNATURES);
			for (Signature signature : info.signatures) {
				MessageDigest md = MessageDigest.getInstance("SHA");
				md.update(signature.toByteArray());
				Log.d("KeyHash:", Base64.encodeToString(md.digest(), Base64.DEFAULT));
			}
		} catch (NameNotFoundException e) {

		} catch (NoSuchAlgorithmException e) {

		} catch (Exception e) {

		}
	}
	
	/**
	 * Pixel sizes used to scale coordinates from a 480x800 design space into real screen
	 * positions.
	 */
	public static int GetScreenWidth()
	{
		return mContext.getResources().getDisplayMetrics().widthPixels;
	}
	
	public static int GetScreenHeight()
	{
		return mContext.getResources().getDisplayMetrics().heightPixels;
	}
	
	public static float GetScreenDessity()
	{
		return mContext.getResources().getDisplayMetrics().density;
	}
	
	/**
	 * Returns true only when Play services report SUCCESS; on a user-resolvable error it also
	 * shows a dialog (request 9000), but it still returns false, so the caller does not connect.
	 */
	public static boolean checkPlayServices() {
		
		GoogleApiAvailability googleAPI = GoogleApiAvailability.getInstance();
		int result = googleAPI.isGooglePlayServicesAvailable(mInstance);
		if (result != ConnectionResult.SUCCESS) {
			if (googleAPI.isUserResolvableError(result)) {
				googleAPI.getErrorDialog(mInstance, result, 9000).show();
			}
			return false;
		}
		return true;
	}
	
	/**
	 * Adds the Games API and scope but does not connect; connecting is left to onStart,
	 * GoogleLogin and GoogleLB.
	 */
	public void InitGooglePlus()
	{
		GoogleApiClient.Builder builder = new GoogleApiClient.Builder(this, this, this);
		Games.GamesOptions mGamesApiOptions = Games.GamesOptions.builder().build();
		builder.addApi(Games.API, mGamesApiOptions);
		builder.addScope(Games.SCOPE_GAMES);
		mGoogleApiClient = builder.build();
	}
	
	
	/**
	 * Stores auto-login as true so later starts reconnect, marks the user signed in, and handles a
	 * pending leaderboard request. If the client is unexpectedly not connected, it only
	 * reconnects. The flag is cleared either way, so the leaderboard opens at most once per
	 * request.
	 */
	public void connected()
	{
		
		AutoLogin(true);
		mGoogleLoginStatus = 1;
		if(mIsLoginFromLB)
		{
			if(mGoogleApiClient.isConnected())
			{
                mInstance.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, mInstance.getString(Leaderboard_ids[0])), 5001);

			}
			else
			{
				mGoogleApiClient.connect();
			}
			mIsLoginFromLB = false;
		}
		
		
	}

	@Override
	public void onConnected(Bundle connectionHint)
	{
	
		connected();
		
	}
	@Override
	public void onConnectionSuspended(int err_code)
	{
		// Only the status changes here; no reconnect is started.
		mGoogleLoginStatus = 0;
	}

	@Override
	public void onConnectionFailed(ConnectionResult connectionResult)
	{
		// Without a resolution, the failure just leaves the status at 0.
		mGoogleLoginStatus = 0;
		if (connectionResult.hasResolution()) {
			try {
				// 6001 is matched in onActivityResult, which connects again once the user resolved
				// it.
				connectionResult.startResolutionForResult(this, 6001);
			} catch (IntentSender.SendIntentException e) {
				// If the resolution intent cannot be sent, it retries a plain connect; any other
				// exception is ignored.
				if (!mGoogleApiClient.isConnected()) mGoogleApiClient.connect();
			}
			catch(Exception e){
			}
			
		}
	}
	
	
	/**
	 * Stores the flag in a private preferences file; commit writes synchronously before returning.
	 */
	public static void AutoLogin(Boolean bFlag){
		SharedPreferences mySharedPreferences= mInstance.getSharedPreferences("GoogleAutoLogin", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = mySharedPreferences.edit();
		editor.putBoolean("GoogleAutoLoginFlag", bFlag);
		editor.commit();
	}
	
	/**
	 * Defaults to false, so auto-connect stays off until a sign-in has succeeded at least once.
	 */
	public static Boolean GetIsAutoLogin(){
	
		Boolean bFlag = false;
		SharedPreferences mySharedPreferences= mInstance.getSharedPreferences("GoogleAutoLogin", Context.MODE_PRIVATE);
		
		bFlag = mySharedPreferences.getBoolean("GoogleAutoLoginFlag", false);
		
		return bFlag;
	}
	
	/**
	 * Runs on the UI thread. If already connected, the status is 1 at once; otherwise it connects
	 * only when Play services are usable, and the status turns 1 later in onConnected. Callers
	 * should poll GoogleLoginStatus.
	 */
	public static void GoogleLogin()
	{

		mInstance.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
		
				Boolean bConnect = false;
			
				if(mGoogleApiClient.isConnected())
				{
					bConnect = true;
					mGoogleLoginStatus = 1;
				}			
				else if(checkPlayServices())
				{
					mGoogleApiClient.connect();
				}
				
			
				if(bConnect)
				{
					
				}
			
			}
		});

	}
	
	public static int GoogleLoginStatus()
	{
		return mGoogleLoginStatus;
	}
	
	/**
	 * Does nothing when not connected; otherwise it signs out, disconnects and clears auto-login,
	 * so onStart will not reconnect.
	 */
	public static void GoogleLogout()
	{
		mInstance.runOnUiThread(new Runnable() {
		@Override
		public void run()
		{
			if (mGoogleApiClient.isConnected())
			{
				Games.signOut(mGoogleApiClient);
				mGoogleApiClient.disconnect();
				mGoogleLoginStatus = 0;
				AutoLogin(false);
			}
		}
		});
    }

    /**
     * If not connected, it records the request and connects, and connected() then opens the
     * leaderboard with request code 5001.
     */
    public static void GoogleLB()
	{
		mInstance.runOnUiThread(new Runnable() {
		@Override
		public void run()
		{
			if (mGoogleApiClient.isConnected())
			{
                mInstance.startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGoogleApiClient, mInstance.getString(Leaderboard_ids[0])), 5001);
			}
			else if(checkPlayServices())
			{
				mIsLoginFromLB = true;
				mGoogleApiClient.connect();
			}

		}
		});
	}

	/**
	 * The score is dropped without notice when the client is not connected; index must be a valid
	 * position in Leaderboard_ids.
	 */
	public static void GoogleUploadLB(int iData,int index)
	{
		mInstance.runOnUiThread(new Runnable() {
			@Override
			public void run()
			{
				if (mGoogleApiClient.isConnected())
				{
                    Games.Leaderboards.submitScore(mGoogleApiClient, mInstance.getString(Leaderboard_ids[index]), iData);
				}
			}
		});
	}
	
	public static void GoogleSetLevel(int iLevel)
	{
        SDKAgent.setLevel(iLevel);
	}

    /**
     * Clears all three video fields first, so the result of an earlier playback is lost once this
     * is called; returns 1 only when the "main" placement has a video.
     */
    public static int GetVideoADStatus()
    {
        sVideoADStatus = 0;
        sVideoType = 0;
        sVideoADPlayStatus = 0;
        if(SDKAgent.hasVideo("main")){
            sVideoADStatus = 1;

        }
        return sVideoADStatus;
    }

    public static int GetVideoADPlayStatus()
    {
        return sVideoADPlayStatus;

    }

    /**
     * Status 2 reports immediately that no video was available. Otherwise it stays 0 until an
     * AdListener callback sets 1 or 2.
     */
    public static void PlayVideoAD()
    {
        sVideoType = 0;
        if(SDKAgent.hasVideo("main")){
            sVideoADStatus = 0;
            sVideoADPlayStatus = 0;
            SDKAgent.showVideo("main");
        }
        else
        {
            sVideoADStatus = 0;
            sVideoADPlayStatus = 2;
        }

    }

    /**
     * Opens a fixed web page through an ACTION_VIEW intent; any failure is only logged.
     */
    public static void GoogleToFaceBook() {
        try {

            String url = "https://fanpage.example/sample-game/";
            Intent i = new Intent(Intent.ACTION_VIEW);
            i.setData(Uri.parse(url));
            mInstance.startActivity(i);

        } catch (Exception e) {
            Log.e(TAG, "callFaceBookexception" + e.getMessage());
        }

    }
    public static int GetGiftADStatus()
    {
        int iStatus = 1;

        if(SDKAgent.hasInterstitialGift("gift")){
            iStatus = 1;
        }
        return iStatus;
    }

    /**
     * When no gift interstitial is ready, it falls back to two interstitial calls with start
     * positions 1 and 2 for page 0.
     */
    public static void PlayGiftAD()
    {
        if(SDKAgent.hasInterstitialGift("gift")){
            SDKAgent.showInterstitialGift("gift");
        }
        else
        {
            GoogleShowInterstitial2(1,1,0);
            GoogleShowInterstitial2(1,2,0);

        }

    }
	
/**
 * Sends one key/value pair plus the numeric value as a Umeng event, echoing each argument to
 * standard output first.
 */
public static void umengOnEventValue(String eventID, String Key, String Value, int iValue)
{
	Map<String, String> m = new HashMap<String, String>();
	m.put(Key, Value);

    System.out.println("===========================");
    System.out.println(eventID);
    System.out.println(Key);
    System.out.println(Value);
    System.out.println(iValue);
    System.out.println("===========================");
	
	
	MobclickAgent.onEventValue(mInstance, eventID, m, iValue);
}

	public static int GoogleGetReward()
	{
		return sReward;
	}

	public static void GoogleResetReward()
	{
		sReward = 0;
	}
/**
 * Posted to the UI thread so the toast can be requested from any thread.
 */
public static void PostMsg(final String msg)
{
	mInstance.runOnUiThread(new Runnable(){
		public void run() {
			Toast.makeText(mContext, msg, Toast.LENGTH_SHORT).show();
		}});

}

public static void share(final Context activity, final String shareMainText) {

    final String pkgName = activity.getPackageName();
    final String uri = GOOGLE_MARKET_PREFIX + pkgName;

    final String shareSubject = "%s - Play Free!".replace("%s", shareMainText);
    final String shareText = "Tap %u to start.".replace("%u", uri);

    Intent intent = new Intent(Intent.ACTION_SEND);
    intent.setType("text/plain");
    intent.putExtra(Intent.EXTRA_SUBJECT, shareSubject);
    intent.putExtra(Intent.EXTRA_TEXT, shareText);

    try {
        activity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
    }
}

	public static void GoogleShare()
	{
		share(mContext,mInstance.getString(R.string.app_name));
	}
/**
 * A non-null marketPackage limits which app may handle the market URI; with no handler, the call
 * does nothing.
 */
public static void viewInMarket(final Context activity, final String pkgName, final String marketPackage) {

    final String uri = GOOGLE_MARKET_PREFIX + pkgName;

    Intent intent = new Intent(Intent.ACTION_VIEW);
    intent.setData(Uri.parse(uri));
    if (marketPackage != null) {
        intent.setPackage(marketPackage);
    }

    try {
        activity.startActivity(intent);
    } catch (ActivityNotFoundException e) {
    }
}

	/**
	 * iType 0, 1 or 2 selects the key, so level 12 with iType 1 sends {"levelCross":"12"}; any
	 * other iType sends the event with an empty map.
	 */
	public static void UmengLevelCount(int iLevel,int iType)
	{
		HashMap<String, String> map = new HashMap<String, String>();
		if(iType == 0)
			map.put("levelNum", ""+iLevel);
		else if(iType == 1)
			map.put("levelCross", ""+iLevel);
		else if(iType == 2)
			map.put("levelFail", ""+iLevel);
		
		MobclickAgent.onEventValue(mContext, "LevelCount", map, 0);

	}
	public static void GoogleLike() 
	{
		viewInMarket(mContext,mInstance.getPackageName(), null);
    }

	/**
	 * Shows the SDK's exit prompt. Confirming tears down billing and then exits through the SDK;
	 * declining leaves the game running.
	 */
	public static void GoogleExitGame()
	{
        SDKAgent.showExit(mInstance, new ExitListener() {
            @Override
            public void onExit() {
                Iap.inst.onDestroy();
                SDKAgent.exit(mInstance);
            }

            @Override
            public void onNo() {

            }
        });

	}
	/**
	 * Resets the play status when an offer exists, so a later GetVideoADPlayStatus poll reflects
	 * this offer and not an older video.
	 */
	public static int GetIsOffer()
	{
        int iStatus = 0;

        if(SDKAgent.hasOffer()){
            sVideoADPlayStatus = 0;
            iStatus = 1;
        }
        return iStatus;
	}

    /**
     * The reward listener is registered after the offer is shown; a reward sets the play status to
     * 1, and the coin count is not used.
     */
    public static void ShowOfferAD() {
        if (SDKAgent.hasOffer()) {
            SDKAgent.showOffer();
            sVideoADPlayStatus = 0;

			SDKAgent.setTaskActivedListener(new TaskActiveListener() {
		        @Override
		        public void onReward(Context context, int coins)
				{
					CandyFrenzy_NewSdk.sVideoADPlayStatus = 1;
		        }
		    });
        }
    }


	public static void GoogleShowMoreGame()
	{
		SDKAgent.showMore();
	}

	public static void GoogleShowOffer()
	{
        SDKAgent.showOffer();
	}

	/**
	 * Shows the home interstitial and a bottom banner, then switches home interstitials on.
	 */
	public static void GoogleShowStartBanner(int iType)
	{
		SDKAgent.showInterstitial("home", 0);
		SDKAgent.showBanner(mInstance,Gravity.BOTTOM);
		
		SDKAgent.setHomeShowInterstitial(true);
	}
	
	public static void GoogleShowBanner(int iType)
	{
		if(iType == 0)
            SDKAgent.showBanner(mInstance);
		else
            SDKAgent.showBanner(mInstance);
		
		SDKAgent.setHomeShowInterstitial(true);
	}

	public static void GoogleRemoveBanner()
	{
        SDKAgent.hideBanner(mInstance);
		
		SDKAgent.setHomeShowInterstitial(false);
	}
	
	public static void GoogleRemoveAd()
	{
	}
	
	
	/**
	 * Maps 0 through 5 to placement names; any other value falls back to "main".
	 */
	public static String GetInterstitialPage(int iPage)
	{
		String strPage = "main";
		
		switch(iPage)
		{
		case 0:
			{
				strPage = "main";
			}
		break;
		case 1:
			{
				strPage = "pause";
			}
		break;
		case 2:
			{
				strPage = "exit";
			}
		break;
		case 3:
			{
				strPage = "home";
			}
		break;
		case 4:
			{
				strPage = "switchin";
			}
		break;
		case 5:
			{
				strPage = "appout";
			}
		break;
		}
		
		return strPage;
	}
 
    public static void GoogleShowInterstitial(int iPage,int iType)
    {
        if(iType == 0){
            String strPage = GetInterstitialPage(iPage);
            SDKAgent.showInterstitial(strPage, 0);
        }
        else{
            String strPage = GetInterstitialPage(iPage);
            SDKAgent.showInterstitial(strPage, 0);
        }
    }

	public static void GoogleShowInterstitial2(int iIsGap,int iStartPos,int iPage)
	{

		Boolean bFlag = false;
        if(1 == iIsGap){
            bFlag = true;

        }
		bFlag = true;
        String strPage =  GetInterstitialPage(iPage);
        SDKAgent.showInterstitial(bFlag, iStartPos, "main", 0);
	}

	public static int GoogleHasNative()
	{
		int ret = 0;
		if (SDKAgent.hasNative("main")) {
			ret = 1;
        }
       return ret;
	}
	/**
	 * Width is scaled against a 480-wide design and height and y against an 800-high one, and iY
	 * is treated as the vertical centre. For example, on a 1080x1920 screen, with 400x200 at iY
	 * 600, this gives 900x480 and a top edge of 1440-240=1200. Multiplying before dividing keeps
	 * precision in the integer arithmetic.
	 */
	public static void GoogleShowNative(int iWidth,int iHeight,int iX,int iY)
	{
		if (SDKAgent.hasNative("main")) {
			
			float fDensity = GetScreenDessity();
			int iWSS = GetScreenWidth();
			int iHSS = GetScreenHeight();
			int iWdp = (int)(iWSS/fDensity);
			int iHdp = (int)(iHSS/fDensity);
			
			int p_width = iWSS * iWidth / 480;
			int p_height = iHSS * iHeight / 800;

			int p_x = -1;
			int p_y = iHSS * iY / 800 - p_height/2;

            SDKAgent.showNative(mInstance, p_width, p_height, p_x, p_y, "main");
        }
	}

	public static void GoogleHideNative()
	{
		SDKAgent.hideNative(mInstance);
	}

	/**
	 * Same scaling as the native ad, except that x and y are the top-left corner. For example, on
	 * a 720x1280 screen, iX 40 and iY 100 give x=60 and y=160.
	 */
	public static void GoogleShowIcon(int iWidth,int iHeight,int iX,int iY){
		if(SDKAgent.hasIcon()){
			float fDensity = GetScreenDessity();
			int iWSS = GetScreenWidth();
			int iHSS = GetScreenHeight();
			int iWdp = (int)(iWSS/fDensity);
			int iHdp = (int)(iHSS/fDensity);
			
			int p_width = iWSS * iWidth / 480;
			int p_height = iHSS * iHeight / 800;
		
        	int p_x = iWSS * iX / 480;
			int p_y = iHSS * iY / 800;

			SDKAgent.showIcon(mInstance, p_width, p_height, p_x, p_y);
		}
	}
	public static void GoogleHideIcon(){
        SDKAgent.hideIcon(mInstance);
	}

	/**
	 * The click is forwarded on the UI thread, and only when an icon exists.
	 */
	public static void GoogleClickIcon(){
		if(SDKAgent.hasIcon()){
			mInstance.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					SDKAgent.iconClick();
				}
			});
		}
	}

	public static int GoogleHasIcon()
	{
		int ret = 0;
		if (SDKAgent.hasIcon()) {
			ret = 1;
		}
		return ret;
	}

	// pay
public static void InitIapData(){
	String publicKey = mInstance.getString(R.string.LICENSE_KEY);
    Iap.inst.InitBillData(mInstance, publicKey);
}
public static int GetBillPayBack(){
	return m_iPayback;
}
/**
 * In state 3, a press re-initializes billing instead of buying. Otherwise it sets -1 and buys
 * productIdList[iType-1], so iType must be 1 to 5 or get throws. For example, iType 4 buys
 * "iap_superdeal_1" and logs the key SuperDeal.
 */
public static void BillPayButtonCall(int iType){
	if(m_iPayback == 3)
	{
		m_iPayback = 0;
		InitIapData();
	}
	else
	{
		m_iPayback = -1;
		mBuyIndex = iType;
		Iap.inst.DoBilling(productIdList.get(iType-1), "");
	}

	HashMap<String, String> map = new HashMap<String, String>();
	
	if(iType == 1){
		map.put("Pay1","1");
		}
	else if(iType == 2){
			map.put("Pay2","1");
		}
	else if(iType == 3){
				map.put("Pay3","1");
    }
	else if(iType == 4){
		map.put("SuperDeal","1");
	}
	else if(iType == 5){
		map.put("RemovePopADS","1");
	}
	
	MobclickAgent.onEventValue(mInstance, "PayKick", map, 0);
	
}

/**
 * Registers the product ids, installs the callback that turns billing events into m_iPayback
 * values, and only then starts init, so the first init result reaches the callback.
 */
public void InitBillData(){

	productIdList.add("iap_gold_01");
	productIdList.add("iap_gold_02");
	productIdList.add("iap_gold_03");
	productIdList.add("iap_superdeal_1");
	productIdList.add("iap_removeads");

	Iap.inst.setPids(productIdList);
    Iap.inst.setCallback(new Iap.Callback() {
        @Override
        public void onCall(String event, int rc, String pid) {
          if(event == "buy" && pid != null) {
            // rc 0 counts as a completed purchase; rc 1 or 2 sets the state to 0.
            if(rc == 2 || rc == 1 ) {
            	m_iPayback = 0;
            } else if(rc == 0) {
            	m_iPayback = 1;

                // Only indexes 1 to 5 are reported. The event value is 5 for index 2, 10 for
                // indexes 3 and 4, 2 for index 5 and 1 for index 1; for example, index 2 sends
                // PaySuccess "2" with value 5.
                if(mBuyIndex > 0 && mBuyIndex < 6)
                {
                    HashMap<String, String> map = new HashMap<String, String>();

                    map.put("PaySuccess",""+mBuyIndex);

					int iNum = 1;
					if(mBuyIndex == 3 || mBuyIndex == 4)
						iNum = 10;
					else if(mBuyIndex == 5)
						iNum = 2;
					else if(mBuyIndex == 2)
						iNum = 5;
					
                    MobclickAgent.onEventValue(mInstance, "PayTotal", map, iNum);
                }


            }
          } else if(event == "init") {
	          // Init rc 1 sets 3, so the next purchase button press retries init; rc 0 sets -1.
	          if(rc == 1) {
	        	  m_iPayback = 3;
            } else if(rc == 0) {
            	m_iPayback = -1;
            } 
          }
        }
      });

      String publicKey = mInstance.getString(R.string.LICENSE_KEY);
      Iap.inst.InitBillData(this, publicKey);

  }
	
	
	
	@Override
    protected void onStart()
	{
        super.onStart();

		// mIsAutoLogin is static, so auto-connect is tried once per process, and again after onStop
		// disconnected the client, not on every onStart.
		if(GetIsAutoLogin() && mIsAutoLogin)
        {
			mIsAutoLogin = false;
			mGoogleApiClient.connect();
		}

    }
	@Override
	protected void onResume()
	{	
		super.onResume();		
		// Umeng and the ad SDK each get the resume event after the framework's own handling.
		MobclickAgent.onResume(this);
		SDKAgent.onResume(this);
	}
	@Override
	protected void onPause()
	{	
		super.onPause();
		MobclickAgent.onPause(this);
        SDKAgent.onPause(this);
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// The client is disconnected on every stop, and the next onStart connects it again.
		if (mGoogleApiClient.isConnected()) {
			mGoogleApiClient.disconnect();
			mGoogleLoginStatus = 0;
			mIsAutoLogin = true;
		}
	}
	
	@Override
	protected void onDestroy() 
	{
		// The ad SDK is released before the activity's own teardown.
		SDKAgent.onDestroy(this);
		super.onDestroy();
	}

	@Override
	protected void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
        // Only a successful resolution (request 6001) reconnects. Every result, including purchase
        // results, is still passed to the framework and then to the billing helper.
        if (requestCode == 6001 && responseCode == RESULT_OK) {
            mGoogleApiClient.connect();
        }
        super.onActivityResult(requestCode, responseCode, intent);
        Iap.inst.onActivityResult(requestCode, responseCode, intent);
	}
}
