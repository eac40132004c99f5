/*
 * Wraps a Google Play BillingClient to buy and consume one-time in-app products, and reports each
 * outcome to the game through AndroidApi callbacks. Pay and Query both go through checkBuDan. If a
 * purchase record is already kept in SharedPreferences, it is replayed at once. Otherwise owned
 * purchases are queried, and for Pay with nothing owned, product details are fetched and the
 * purchase screen is launched. Any purchased item found is written to SharedPreferences by
 * processPurchases and then consumed, and onConsumeResponse reports it from fields that
 * processPurchases set. Init must run before any other method, and the stored record stays until
 * closeGooglePay removes it.
 */
package com.ixlanor.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.android.billingclient.api.Purchase;
import com.ixlanor.base.AndroidApi;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

/**
 * Every Play Billing listener is implemented on this one object, so each asynchronous step
 * re-enters it and reads the fields the previous step left behind.
 */
public class GoogleBilling implements com.android.billingclient.api.PurchasesUpdatedListener  ,com.android.billingclient.api.BillingClientStateListener,
	com.android.billingclient.api.ProductDetailsResponseListener  ,com.android.billingclient.api.ConsumeResponseListener ,com.android.billingclient.api.PurchasesResponseListener
{

	private static GoogleBilling _instance;
	/**
	 * Also used as the SharedPreferences file name in Init, so changing it would leave records
	 * saved under the old name unread.
	 */
	private static String TAG = "GoogleBilling";
	public final static String SHARED_PAY_CODE = "SHARED_PAY_CODE";
	public final static String SHARED_THIRD_ORDER = "SHARED_THIRD_ORDER";
	public final static String SHARED_DEVELOPER_ORDER = "SHARED_DEVELOPER_ORDER";
	public final static String SHARED_PURCHASE_DATA = "SHARED_PURCHASE_DATA";
	public final static String SHARED_DATA_SIGNATURE = "SHARED_DATA_SIGNATURE";
	public final static String SHARED_PURCHASE_TOKEN = "SHARED_PURCHASE_TOKEN";
	/**
	 * Static and null until Init runs.
	 */
	private static SharedPreferences mSharedPreferences;
	
	/**
	 * 0 for a Query request and 1 for a Pay request. onQueryPurchasesResponse and
	 * onConsumeResponse use it to pick which callback to send.
	 */
	private int iCommandType = 0;

	private com.android.billingclient.api.BillingClient billingClient = null;
	private Activity mainActivity = null;
	/**
	 * Counts every connection attempt. It is only ever incremented, so there are at most six
	 * attempts in total.
	 */
	private int mConnectTimes=0;
	/**
	 * The current Pay request. These fields are cleared once a purchase is recorded or replayed.
	 */
	private String mOrderId;
	private String mProductId;
	private String mPayCode;
	/**
	 * Details of the last purchase handled by processPurchases, read later by onConsumeResponse.
	 */
	private String purchaseData = "";
	private String thirdOrderId = "";
	private String myOrderId = "";
	private String dataSignature = "";
	private String purchaseToken = "";
	/**
	 * True when the purchase came from queryPurchasesAsync, false when it came from the purchase
	 * flow. It decides the callback used in onConsumeResponse.
	 */
	private boolean bIsBudan = false;
	
	/**
	 * Builds the client with pending one-time purchases enabled and this object as the purchase
	 * listener, then starts connecting. The SharedPreferences are opened afterwards, and only Pay,
	 * Query and later callbacks read them.
	 */
	public void Init(Activity activity)
    {
		mainActivity = activity;
		System.out.println("準備連接支付服務");
		
    	billingClient = com.android.billingclient.api.BillingClient.newBuilder(mainActivity)
    			.enablePendingPurchases(com.android.billingclient.api.PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .setListener(this).build();
    	
    	connectToPlayBillingService();
    	mSharedPreferences = mainActivity.getSharedPreferences(
				TAG, Context.MODE_PRIVATE);
    }
	
	/**
	 * Starts a connection only when a client exists and is not ready. Trace: with the count at 5
	 * the check passes, the count becomes 6 and a sixth attempt starts; at 6 it returns false.
	 */
	private boolean connectToPlayBillingService() {
		System.out.println("connectToPlayBillingService");
		if (billingClient != null && !billingClient.isReady())
		{
			if(mConnectTimes > 5)
				return false;
			mConnectTimes++;
			billingClient.startConnection(this);
			return true;
		}
		else
		{	
			return false;
		}
	}
	
	/**
	 * Creates the instance on the first call and returns that same object afterwards.
	 */
	public static GoogleBilling getInstance(){
		if(_instance == null){
			_instance = new GoogleBilling();
		}
		return _instance;
	}

	/**
	 * Only logs the result. Readiness is checked later through isReady in Pay and Query.
	 */
	@Override
	public void onBillingSetupFinished(com.android.billingclient.api.BillingResult result) {
		System.out.println("onBillingSetupFinished: " + result.getResponseCode() + " " + result.getDebugMessage());
		if (result.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK)
		{
			System.out.println("支付服務準備OK");
		}
		else
		{
			System.out.println("支付服務準備失敗");
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
		System.out.println("支付服務連接斷開");
		// Reconnecting is bounded by mConnectTimes, so repeated disconnects stop retrying after
		// six attempts.
		connectToPlayBillingService();
	}
	
	//oid是游戏订单号
	public void Pay(int payCode, String oid,String productId)
	{
		// Fails with code 2 and flag 0 without touching any state if the client is not connected
		// yet.
		if(!billingClient.isReady())
		{
			System.out.println("未初始化，支付失敗");			
			AndroidApi.CallBackPayReuslt(2,"purchase failed",0);
			return;
		}
		
		// Set before checkBuDan because the asynchronous callbacks read these fields, not
		// arguments.
		iCommandType = 1;
		mOrderId = oid;
		mProductId = productId;
		mPayCode = payCode + "";
		checkBuDan();
	}
	
	public void Query()
	{
		if(!billingClient.isReady())
		{
			System.out.println("未初始化，支付失敗");			
			AndroidApi.CallBackQueryReuslt(2,2,"purchase failed",0);
			return;
		}
		
		// Clears the request fields so that no earlier Pay request carries into the query.
		iCommandType = 0;
		mOrderId = "";
		mProductId = "";
		mPayCode = "";
		checkBuDan();
	}
	
	/**
	 * The presence of a stored third-party order id decides the path: replay the local record, or
	 * ask Play for owned purchases.
	 */
	private void checkBuDan()
	{
		String thirdOrder = mSharedPreferences.getString(SHARED_THIRD_ORDER, "");
		if(!TextUtils.isEmpty(thirdOrder))
		{
			System.out.println("enter local budan");
			processPurchasesBuDan();
		}
		else
		{
			System.out.println("enter queryPurchasesAsync");
			// Only one-time (INAPP) products are queried.
			com.android.billingclient.api.QueryPurchasesParams queryPurchasesParams = com.android.billingclient.api.QueryPurchasesParams.newBuilder()
	            .setProductType(com.android.billingclient.api.BillingClient.ProductType.INAPP).build();
	    	billingClient.queryPurchasesAsync(queryPurchasesParams, this);
		}
	}
	
	/**
	 * Sends the stored record joined with "|" in this order: developer order, purchase data,
	 * signature, third order, for example "G1|{json}|S|T". It always goes to the query callback
	 * with flag 1, even for a Pay request. It consumes nothing and does not remove the record.
	 */
	private void processPurchasesBuDan() {
		try
		{
			String thirdOrder = mSharedPreferences.getString(SHARED_THIRD_ORDER, "");
			String developerOrder = mSharedPreferences.getString(SHARED_DEVELOPER_ORDER, "");
			String purchaseData = mSharedPreferences.getString(SHARED_PURCHASE_DATA, "");
			String dataSignature = mSharedPreferences.getString(SHARED_DATA_SIGNATURE, "");
			// The replay sends only the four fields above.
			System.out.println("processPurchasesBuDan::thirdOrderId: " + thirdOrder);
			System.out.println("processPurchasesBuDan::myOrderId: " + developerOrder);
			
			// Clears any pending Pay request, so no purchase screen follows a replay.
			mOrderId = "";
			mProductId = "";
			mPayCode = "";
						
			StringBuilder sbResult = new StringBuilder();
			sbResult.append(developerOrder + "|" );
			sbResult.append(purchaseData + "|" );
			sbResult.append(dataSignature + "|" );
			sbResult.append(thirdOrder );
			
			AndroidApi.CallBackQueryReuslt(0,0,sbResult.toString(),1);
			
		}catch(Exception e)
		{
			e.printStackTrace();
			AndroidApi.CallBackQueryReuslt(-1,-1,"processPurchasesBuDan failed",1);
		}
	}

	/**
	 * The response code is not inspected; any non-empty list is handled as owned purchases and
	 * marked as replayed.
	 */
	@Override
	public void onQueryPurchasesResponse(com.android.billingclient.api.BillingResult billingResult, List<com.android.billingclient.api.Purchase> purchases) {		
		if (purchases != null && purchases.size() > 0)
		{
			System.out.println("onQueryPurchasesResponse 0:");
			processPurchases(purchases, true);
			return;
		}

		// With nothing owned, a query ends here with -1 and flag 2.
		if(iCommandType == 0) //query
		{
			System.out.println("onQueryPurchasesResponse -1:");
			AndroidApi.CallBackQueryReuslt(-1,-1,"Purchase failed",2);
			return;
		}
			
		// The pay code is saved with a synchronous commit before the product lookup starts.
		SharedPreferences.Editor editor = mSharedPreferences.edit();		
		editor.putString(SHARED_PAY_CODE, mPayCode);
		editor.commit();
										
		
		ArrayList<com.android.billingclient.api.QueryProductDetailsParams.Product> products = new ArrayList<>();
		// Asks for details of the single requested product only.
		products.add(com.android.billingclient.api.QueryProductDetailsParams.Product.newBuilder().setProductId(mProductId).setProductType(com.android.billingclient.api.BillingClient.ProductType.INAPP).build());
        com.android.billingclient.api.QueryProductDetailsParams.Builder queryProductDetailsParams = com.android.billingclient.api.QueryProductDetailsParams.newBuilder();
        queryProductDetailsParams.setProductList(products);

        billingClient.queryProductDetailsAsync(queryProductDetailsParams.build(),this);	
	}
	
	@Override
	public void onProductDetailsResponse(com.android.billingclient.api.BillingResult result, List<com.android.billingclient.api.ProductDetails> productDetails) {
		if (result == null)
		{
			System.out.println("onProductDetailsResponse: null BillingResult");
			AndroidApi.CallBackPayReuslt(-1,"Purchase failed",0);
			return;
		}

		int 	   responseCode = result.getResponseCode();
		String 	   responseMsg = result.getDebugMessage();
		System.out.println("onProductDetailsResponse: " + responseCode + " " + responseMsg);

		if(responseCode != com.android.billingclient.api.BillingClient.BillingResponseCode.OK) // result	
		{
			System.out.println("onProductDetailsResponse -1:");
			// Play errors are shifted by 100, so a response code of 3 is reported as 103.
			int iMyCode = 100 + responseCode;
			AndroidApi.CallBackPayReuslt(iMyCode,"Purchase failed",0);
			return;
		}
		
		try
		{	
			int nProductCount = 0;
			if(productDetails != null)
				nProductCount = productDetails.size();
			else 
				nProductCount = 0;
			com.android.billingclient.api.ProductDetails skuDetail = null;
			// The first entry whose product id equals mProductId is chosen.
			for(com.android.billingclient.api.ProductDetails skuDetailTemp : productDetails)
			{
				String sku = skuDetailTemp.getProductId();
				System.out.println("GoogleBilling.onProductDetailsResponse: " +  "count:[" + nProductCount + "]" + " " + "idx:[0]" + " " + "productId:[" + sku + "[" + " " + "mProductId:[" + mProductId + "]");
				if(mProductId.equals(sku))
				{
					skuDetail = skuDetailTemp;
					break;
				}
			}

			if(skuDetail == null)
			{
				System.out.println("GoogleBilling.onProductDetailsResponse: skuDetails is null");
			}
			if(mainActivity == null)
			{
				System.out.println("GoogleBilling.onProductDetailsResponse: mainActivity is null");
			}

			ArrayList<com.android.billingclient.api.BillingFlowParams.ProductDetailsParams> productDetailsParamsList = new ArrayList<>();
			productDetailsParamsList.add( com.android.billingclient.api.BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(skuDetail).build());
			com.android.billingclient.api.BillingFlowParams.Builder billingFlowParamsBuilder = com.android.billingclient.api.BillingFlowParams.newBuilder();
            billingFlowParamsBuilder.setProductDetailsParamsList(productDetailsParamsList);
            // The game order id goes in the account id field. It comes back on the Purchase
            // through getAccountIdentifiers in processPurchases and becomes myOrderId.
            billingFlowParamsBuilder.setObfuscatedAccountId(mOrderId);
			// The outcome arrives later in onPurchasesUpdated.
			billingClient.launchBillingFlow(mainActivity, billingFlowParamsBuilder.build());
			System.out.println("GoogleBilling.onProductDetailsResponse:调起支付");
		}
		catch(Exception e)
		{
			System.out.println("GoogleBilling.onProductDetailsResponse_Exception:");
			e.printStackTrace();
			// Any exception while building or launching the flow is reported as code 4.
			AndroidApi.CallBackPayReuslt(4,"Purchase failed",0);
		}
	}

	@Override
	public void onPurchasesUpdated(com.android.billingclient.api.BillingResult result, @Nullable List<com.android.billingclient.api.Purchase> purchases) {
		if (result == null)
		{
			System.out.println("onPurchasesUpdated: null BillingResult");
			return;
		}

		int 	   responseCode = result.getResponseCode();
		String 	   responseMsg = result.getDebugMessage();
		System.out.println("onSkuDetailsResponse: " + responseCode + " " + responseMsg);

		switch (responseCode)
		{
		// Success and an already-owned item both go to processPurchases with false, so the result
		// ends in CallBackGooglePayData.
		case com.android.billingclient.api.BillingClient.BillingResponseCode.OK:
			processPurchases(purchases, false);
			break;

		case com.android.billingclient.api.BillingClient.BillingResponseCode.USER_CANCELED:
			System.out.println("onPurchasesUpdated: User canceled the purchase");
			AndroidApi.CallBackPayReuslt(5,"Purchase failed",0);
			break;

		case com.android.billingclient.api.BillingClient.BillingResponseCode.ITEM_ALREADY_OWNED:
			System.out.println("onPurchasesUpdated: The user already owns this item");
			processPurchases(purchases, false);
			break;

		case com.android.billingclient.api.BillingClient.BillingResponseCode.DEVELOPER_ERROR:
			System.out.println("onPurchasesUpdated: Developer error means that Google Play does not recognize the configuration. If you are just getting started, make sure you have configured the application correctly in the Google Play Console. The SKU product ID must match and the APK you are using must be signed with release keys.");						
			AndroidApi.CallBackPayReuslt(6,"Purchase failed",0);
			break;

		default:
			// Other codes are shifted by 104, so a response code of 2 is reported as 106.
			AndroidApi.CallBackPayReuslt(104+responseCode,"Purchase failed",0);
			break;
		}
	}

	/**
	 * Takes the first purchase in PURCHASED state, which skips pending ones. If there is none, it
	 * returns without sending any callback.
	 */
	private void processPurchases(List<com.android.billingclient.api.Purchase> purchaseList, boolean bIsBudan) {
		try
		{
			com.android.billingclient.api.Purchase purchase = null;

			int nCount = purchaseList.size();
			for(int idx = 0; idx < nCount; idx++)
			{
				int iState = purchaseList.get(idx).getPurchaseState();
				if (iState == Purchase.PurchaseState.PURCHASED)
				{
					purchase = purchaseList.get(idx);
					break;
				}

			}
			if(purchase == null)
				return;

			// These fields must be set before consume, because onConsumeResponse reads them rather
			// than the Purchase.
			this.bIsBudan = bIsBudan;
			this.purchaseData = purchase.getOriginalJson();
			this.thirdOrderId = purchase.getOrderId();
			this.myOrderId = purchase.getAccountIdentifiers().getObfuscatedAccountId();
			this.dataSignature = purchase.getSignature();
			this.purchaseToken = purchase.getPurchaseToken();
			System.out.println("thirdOrderId: " + thirdOrderId);
			System.out.println("myOrderId: " + myOrderId);
			
			// Persisted with a synchronous commit before consuming. The record then survives until
			// closeGooglePay, and checkBuDan replays it.
			SharedPreferences.Editor editor = mSharedPreferences.edit();		
			editor.putString(SHARED_THIRD_ORDER, this.thirdOrderId);
			editor.putString(SHARED_DEVELOPER_ORDER, this.myOrderId);
			editor.putString(SHARED_PURCHASE_DATA, this.purchaseData);
			editor.putString(SHARED_DATA_SIGNATURE, this.dataSignature);
			editor.putString(SHARED_PURCHASE_TOKEN, this.purchaseToken);
			editor.commit();
			
			mOrderId = "";
			mProductId = "";
			mPayCode = "";
			
			// consume reads the token back from SharedPreferences, and that only works because of
			// the commit above.
			consume();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			AndroidApi.CallBackPayReuslt(-1,"Purchase failed",0);			
		}
	}
	
	/**
	 * Returns "1" when purchase data is stored, and "0" when it is empty or when Init has not run.
	 */
	public String getUnFinishedOrderStatus()
	{
		if(mSharedPreferences != null)
		{
			String purchseData = mSharedPreferences.getString(SHARED_PURCHASE_DATA, "");
			if (TextUtils.isEmpty(purchseData)) {
				return "0";
			} 
			else 
			{
				return "1";
			}
		}
		else
			return "0";
	}

	/**
	 * Removes all six keys, including the pay code. After this, checkBuDan queries Play again
	 * instead of replaying.
	 */
	public void closeGooglePay() 
	{
		SharedPreferences.Editor editor = mSharedPreferences.edit();		
		editor.remove(SHARED_THIRD_ORDER);
		editor.remove(SHARED_DEVELOPER_ORDER);
		editor.remove(SHARED_PURCHASE_DATA);
		editor.remove(SHARED_DATA_SIGNATURE);
		editor.remove(SHARED_PURCHASE_TOKEN);
		editor.remove(SHARED_PAY_CODE);
		editor.commit();
	}

	/**
	 * Consumes whatever token was last recorded, so it acts on the stored purchase rather than on
	 * an argument. If nothing is stored, the token is empty.
	 */
	public void consume()
	{		
		String token = mSharedPreferences.getString(SHARED_PURCHASE_TOKEN, "");			
		
		com.android.billingclient.api.ConsumeParams.Builder c = com.android.billingclient.api.ConsumeParams.newBuilder();
		c.setPurchaseToken(token);
        billingClient.consumeAsync(c.build(),this);
	}

	@Override
	public void onConsumeResponse(com.android.billingclient.api.BillingResult result, String purchaseToken)
	{
		try
		{
			// A failed consume sends no callback at all, and any exception is only printed.
			if (result.getResponseCode() == com.android.billingclient.api.BillingClient.BillingResponseCode.OK)
			{
				// A replayed purchase is sent as one "|"-joined string with flag 1: to the query
				// callback for Query, and to the pay callback for Pay.
				if(bIsBudan)
				{
					StringBuilder sbResult = new StringBuilder();
					sbResult.append(myOrderId + "|" );
					sbResult.append(purchaseData + "|" );
					sbResult.append(dataSignature + "|" );
					sbResult.append(thirdOrderId );
					if(iCommandType == 0)
						AndroidApi.CallBackQueryReuslt(0,0,sbResult.toString(),1);
					else
						AndroidApi.CallBackPayReuslt(0,sbResult.toString(),1);
				}
				else
				{
					// A purchase made through the flow is sent as four separate values with flag
					// 0.
					AndroidApi.CallBackGooglePayData(myOrderId,purchaseData,dataSignature,thirdOrderId,0);
				}
			}
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	}
