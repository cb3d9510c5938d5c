/*
 * Wraps Google Play in-app billing in one process-wide instance that serves a single activity.
 * InitBillData binds the billing service and builds a BillingProcessor. When the processor reports
 * it is initialized, a background thread loads store details for the ids passed to setPids and
 * then reports "init". DoBilling starts a purchase only after that point. Purchase outcomes come
 * back through the processor handler as "buy" calls. The host must forward onActivityResult and
 * call onDestroy.
 */
package com.galrotix;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.widget.Toast;

import com.android.vending.billing.IInAppBillingService;
import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class Iap {
	public int mIAPStatus = 0; //1购买成功、2购买失败、0尚无结果
	public String mIapStr;
	public String mTag;
	private Activity mInstance;
	private BillingProcessor mBillingP = null;
	private boolean mIAPIsInit = false;
	/**
	 * Filled by the loading thread, so price lookups made before that thread finishes find
	 * nothing.
	 */
	private Map<String,SkuDetails> mSkuDetailsMap = new HashMap<String,SkuDetails>();
	/**
	 * Must be set before billing initializes; if it is null, the loading thread throws and reports
	 * init result 1.
	 */
	private ArrayList<String> productIdList;

	public static Iap inst = new Iap();
	private Iap(){
		
	}
	
	public void setPids(ArrayList<String> pids){
		productIdList = pids;
	}
	private Callback callback;
	public void setCallback(Callback cb){
		callback = cb;
	}
	public static interface Callback{
		/**
		 * Action is "init" or "buy". Result 0 is success, 1 is an init failure or billing not
		 * ready, and 2 is a billing error. Intro is the product id for "buy" and null for "init".
		 */
		public void onCall(String action,int result,String intro);
	}
	// 本地化价格文本
	public String GetIAPLocalInfo(String markcode) {
		String retStr = "";
		// Returns an empty string for ids the store did not return or that have not loaded yet.
		if(mSkuDetailsMap.get(markcode)!=null)
			retStr = mSkuDetailsMap.get(markcode).priceText;
		return retStr;
	}
	
	public void InitBillData(Activity aty, final String key) {
		if(aty==null || key==null) return;

		mInstance = aty;
		mServiceConn = new ServiceConnection() {
			@Override
			public void onServiceDisconnected(ComponentName name) {
				mService = null;
			}
			@Override
			public void onServiceConnected(ComponentName name,
					IBinder service) {
				mService = IInAppBillingService.Stub.asInterface(service);
			}
		};
		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");
		mInstance.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
		
		// Cleared so that DoBilling rejects purchases until onBillingInitialized runs.
		mIAPIsInit = false;
		mBillingP = new BillingProcessor(mInstance,key,new BillingProcessor.IBillingHandler() {
			@Override
			public void onProductPurchased(final String productId, TransactionDetails details) {
				// Consuming right away lets the same product be bought again.
				if(mBillingP.isPurchased(productId)) {
					mBillingP.consumePurchase(productId);
				}
				mIAPStatus = 1;
				String signature = details.purchaseInfo.signature;
				String originalJson = details.purchaseInfo.responseData;
				SkuDetails iSki = mSkuDetailsMap.get(productId);
				if(callback!=null) {
					callback.onCall("buy",0,mIapStr);
				}
			}
			@Override
			public void onBillingError(int errorCode, Throwable error) {
				mIAPStatus = 2;
				if(callback!=null) {
					callback.onCall("buy",2,mIapStr);
				}
			}
			@Override
			public void onBillingInitialized() {
				// 后台线程拉取商品详情
				new Thread(new Runnable(){
					@Override
					public void run() {
						try{
							for(int i=0;i<productIdList.size();i++){
								String pid = productIdList.get(i);
								if(mBillingP!=null){
									SkuDetails iSkuDetails = mBillingP.getPurchaseListingDetails(pid);
									if(iSkuDetails != null){
										mSkuDetailsMap.put(pid, iSkuDetails);
									}
								}
							}
							if(callback!=null) {
								callback.onCall("init",0,null);
							}
						}
						catch(Exception e) {
							e.printStackTrace();
							if(callback!=null) {
								callback.onCall("init",1,null);
							}
						}
					}
				}).start();
				// Set as soon as the thread starts, so a purchase can begin before prices have
				// loaded.
				mIAPIsInit = true;
			}
			@Override
			public void onPurchaseHistoryRestored() {
			}
		});
		mBillingP.initialize();
		
	}
	
	// 执行支付
	public void DoBilling (final String product,final String payid) {
		mIAPStatus = 0;
		// The handler callbacks report this field, so starting a second purchase changes the id
		// reported for the first one.
		mIapStr = product;
		mTag = payid;
		if(mIAPIsInit) {
			mBillingP.purchase(mInstance,product);
		}
		else {
			// The toast appears only when the service is missing; the failure is reported with
			// result 1 either way.
			if (!BillingProcessor.isIabServiceAvailable(mInstance)) {
				mInstance.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                	Toast.makeText(mInstance, "In-app billing service is unavailable, please upgrade Android Market/Play to new version.", Toast.LENGTH_SHORT).show();
	                }
	            });
			}
			mIAPStatus = 2;
			if(callback!=null) {
				callback.onCall("buy",1,mIapStr);
			}
		}
	}
	public void onDestroy() {
		 if (mBillingP!=null)
			 mBillingP.release();
		 // mService is non-null only while connected, so unbinding is skipped after a disconnect.
		 if (mService != null) {
			 mInstance.unbindService(mServiceConn);
		 }
	}
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		// Returns false when the processor handled the result and true when it did not.
		if (!mBillingP.handleActivityResult(requestCode, resultCode, data)) {
			return true;
		}
		return false;
	}
	private IInAppBillingService mService = null;
	private ServiceConnection mServiceConn = null;
}
