/*
 * Static entry points called from Unity that forward billing requests to the GoogleBilling
 * singleton. init stores the activity, and initSdk must follow it before any billing call, because
 * initSdk creates the billing object and the SdkHandler. Pay and query requests are posted as
 * messages to SdkHandler. It runs them on the thread whose Looper was current when initSdk built
 * it. Login and the lifecycle hooks only log.
 */
package com.ixlanor.sdk;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.ixlanor.base.AndroidApi;

public class SdkLogic {
    private static Activity m_mainActivity;
    private static GoogleBilling googleBilling;
    /**
     * Message codes that SdkHandler switches on.
     */
    static final int PAY_MSG = 1;
    static final int QUERY_MSG = 2;
    private static SdkHandler sdkHandler;

    public static void init(Activity mainActivity)
    {
        m_mainActivity = mainActivity;
    }

    /**
     * Connects billing through Init and creates the handler. A no-argument Handler binds to the
     * calling thread's Looper.
     */
    public static void initSdk() {
        Log.d("SdkLogic","unity initSdk");
        googleBilling = GoogleBilling.getInstance();
        googleBilling.Init(m_mainActivity);
        sdkHandler = new SdkHandler();
    }

    public static void sdkLogin(String mode,String code,String timestamp,String sign,String version)
    {
        System.out.println("unity sdkLogin in sdkLogic ----- "+mode+" "+code+" "+timestamp+" "+sign+" "+version+":");
    }

    /**
     * cnt becomes the pay code and info is parsed only into arg1, which is just logged. A
     * non-numeric info throws before any message is sent. For example, cnt "1001", orderId "G1"
     * and productId "p" give the obj "1001&G1&p".
     */
    public static  void ggYap(String cnt,String info,String orderId,String productId)
    {
        System.out.println("unity ggYap in sdkLogic ----- "+cnt+" "+orderId+" "+productId);
        int moneyF = Integer.valueOf(info);
        Message msg = new Message();
        msg.what = PAY_MSG;
        msg.arg1 = moneyF;
        msg.obj = cnt+"&"+orderId+"&"+productId;
        sdkHandler.sendMessage(msg);
    }

    /**
     * Posts a query. Its arg1 and obj carry nothing that the handler uses.
     */
    public static  void sdkQuery()
    {
        System.out.println("unity sdkQuery in sdkLogic ----- ");
        Message msg = new Message();
        msg.what = QUERY_MSG;
        msg.arg1 = 0;
        msg.obj = 0;
        sdkHandler.sendMessage(msg);
    }

    /**
     * Only an exact "open_charge_web" command does anything, and "1" is returned in every case.
     */
    public static  String sdkCommand(String cmd,String arg1,String arg2,String arg3,String arg4)
    {
        System.out.println("unity sdkCommand in sdkLogic ----- "+cmd+" "+arg1+" "+arg2+" "+arg3+" "+arg4+":");

        if(cmd.compareTo("open_charge_web") == 0)
        {
            AndroidApi.OpenWebView(arg1,arg2,arg3);
        }

        return "1";
    }

    /**
     * The five arguments are only logged; the stored record is cleared regardless.
     */
    public static void closeGooglePay(String mode,String code,String timestamp,String sign,String version)
    {
        System.out.println("unity closeGooglePay in sdkLogic ----- "+mode+" "+code+" "+timestamp+" "+sign+" "+version);
        googleBilling.closeGooglePay();
    }

    /**
     * The arguments are ignored.
     */
    public static String getUnFinishedOrderStatus(String mode,String code,String timestamp,String sign,String version)
    {
        return googleBilling.getUnFinishedOrderStatus();
    }

    public static void onResume()
    {
        System.out.println("unity onResume in sdkLogic ----- ");
    }

    public static void onPause()
    {
        System.out.println("unity onPause in sdkLogic ----- ");
    }

    public static void onDestroy()
    {
        System.out.println("onDestroy in sdkLogic ----- ");
    }

    public static void onStop()
    {
        System.out.println("onStop in sdkLogic ----- ");
    }

    public static void onStart()
    {
        System.out.println("onStart in sdkLogic ----- ");
    }
    public static void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        System.out.println("onActivityResult in sdkLogic ----- ");
    }

    /**
     * Codes 1001–1006, 1010–1012 and 3001–3003 share one base id, and 2001–2006 share another. An
     * unknown code, or a payCode that is not a number, returns null.
     */
    public  static String getProductInfo(int cnt,String payCode)
    {
        try {
            String skuId = "";
            int codes = Integer.valueOf(payCode);
            switch (codes) {
                case 1001:
                case 1002:
                case 1003:
                case 1004:
                case 1005:
                case 1006:
                case 1010:
                case 1011:
                case 1012:
                case 3001:
                case 3002:
                case 3003:
                    skuId = "com.ixlanor.slotsmash.coins";
                    break;
                case 2001:
                case 2002:
                case 2003:
                case 2004:
                case 2005:
                case 2006:
                    skuId = "com.ixlanor.slotsmash.diamond";
                    break;
                default:
                    return null;
            }

            // Counts under 100 get a leading "0": cnt 50 with code 1001 gives
            // "com.ixlanor.slotsmash.coins050", cnt 500 gives "coins500". Counts under 10 get only
            // one zero, for example "coins05".
            if (cnt < 100) {
                skuId += "0";
                skuId += cnt;
            } else {
                skuId += cnt;
            }
            return skuId;
        }catch (Exception e)
        {
            System.out.println("parse error: "+payCode);
        }
        return null;
    }

    public static void onShareFacebook() {
    }

    /**
     * Runs billing requests on the handler's Looper thread.
     */
    public static class SdkHandler extends Handler {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case PAY_MSG:
                    try {
                        System.out.println("unity msg.obj = "+msg.obj.toString() +" msg.arg1="+msg.arg1);

                        String allInfo = msg.obj.toString();
                        // The obj is split on "&" into the pay code, order id and product id, so
                        // none of the three may contain "&". Any exception is printed and dropped,
                        // and no result callback is sent.
                        String[] arrInfo = allInfo.split("&");
                        int codes = Integer.valueOf(arrInfo[0]);
                        googleBilling.Pay(codes,arrInfo[1],arrInfo[2]);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                case QUERY_MSG:
                    try {
                        System.out.println("unity msg.obj = "+msg.obj.toString() +" msg.arg1="+msg.arg1);

                        // The Query result comes back through AndroidApi callbacks, not through
                        // this handler.
                        googleBilling.Query();
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                    break;
                default:

                    // Unknown message codes fall back to the default Handler behaviour.
                    super.handleMessage(msg);
                    break;
            }
        }
    }
}
