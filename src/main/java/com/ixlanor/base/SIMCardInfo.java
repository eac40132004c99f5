/*
 * Reads SIM and line details from the TelephonyManager obtained in the constructor.
 * getProvidersName maps the IMSI prefix to a carrier code string: "1", "2" or "3", or "0" when the
 * IMSI is unknown or unreadable. getNativePhoneNumber returns the line number, or null when it is
 * unavailable or the read fails.
 */
package com.ixlanor.base;

import android.content.Context;
import android.telephony.TelephonyManager;

public class SIMCardInfo {

	private TelephonyManager telephonyManager;
	/**
	 * Caches the last IMSI read by getProvidersName; it stays null if the read never succeeds.
	 */
	private String IMSI = null;//存储IMSI  
 
	public SIMCardInfo(Context context){  
        telephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);  
    }  
	
	// 获取电信运营商  
    public String getProvidersName(){  
        String ProvidersName = null;  
        String ProvidersNum = "0";
        
       // 返回唯一的用户ID  
        try{  
            // Exceptions from this call, such as a SecurityException when the permission is
            // missing, are caught and printed, leaving IMSI at its previous value.
            IMSI = telephonyManager.getSubscriberId();  
        }catch (Exception e) {  
            e.printStackTrace();  
        }  
        // IMSI号前面3位460是国家，紧接着后面2位00 02是中国移动，01是中国联通，03是中国电信。  
        if (IMSI != null) {  
            // Only the first five digits are tested. An IMSI matching none of the listed prefixes
            // still returns "0", with only the printed name changing.
            if (IMSI.startsWith("46000") || IMSI.startsWith("46002")  
                    || IMSI.startsWith("46007")) {  
                ProvidersName = "中国移动";  
                ProvidersNum = "1";  
            } else if (IMSI.startsWith("46001") || IMSI.startsWith("46006")) {  
                ProvidersName = "中国联通";  
                ProvidersNum = "2";  
            } else if (IMSI.startsWith("46003") || IMSI.startsWith("46005")) {  
                ProvidersName = "中国电信";  
                ProvidersNum = "3";  
            }else {  
                ProvidersName = "未知移动运营商";  
            }  
        }  
        System.out.println("当前手机卡网络运营商为: " + ProvidersName);  
        return ProvidersNum;  
    } 
    
    // 获取手机号 
 	public String getNativePhoneNumber(){
		String NativePhoneNumber=null; 
 		try{  
            // Any exception is printed and null is returned, the same result as a device reporting
            // no number.
            NativePhoneNumber=telephonyManager.getLine1Number();
        }catch (Exception e) {  
            e.printStackTrace();  
        }  
         
        return NativePhoneNumber;  
 	}
}
