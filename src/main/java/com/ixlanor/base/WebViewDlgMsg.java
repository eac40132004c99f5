package com.ixlanor.base;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Message;

//call back msg for webview dlg
class WebViewDlgMsg {


    //------------------------------------------------------------------------------WebViewDlg
    public static String m_strUrl;
    public static String m_strTitle;
    public static String m_strNeedLandscape;
    public static String m_strHeight;
    public static String m_strWidth;

    public static String m_strOldScreen;
    private static Activity mainActivity;

    /**
     * Keeps all arguments in static fields so that handler message SHOW_WEB_VIEW_MSG can read them
     * later.
     */
    static void ShowWebViewDlg(Activity actvt, String title, String url, String needLandscape, String strWidth, String strHeight){
        mainActivity = actvt;

        m_strTitle = title;
        m_strUrl = url;
        m_strNeedLandscape = needLandscape;
        m_strWidth = strWidth;
        m_strHeight = strHeight;

        //rotate first when the current orientation matches the requested flag, otherwise send msg directly
        m_strOldScreen = AndroidApi.GetScreenOrientation();
        // GetScreenOrientation gives "1" for portrait and "0" for landscape, while needLandscape "1"
        // asks for landscape: equal values mean the screen must turn before the dialog shows.
        if((m_strOldScreen.equalsIgnoreCase("1") && m_strNeedLandscape.equalsIgnoreCase("1")) ||
                (m_strOldScreen.equalsIgnoreCase("0") && m_strNeedLandscape.equalsIgnoreCase("0"))) {

            if(m_strOldScreen.equalsIgnoreCase("1"))
            {
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            }else
                mainActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

            //check screen rotation
            new Thread() {
                // Checks every 500 ms until the screen has turned to the requested orientation,
                // then sends SHOW_WEB_VIEW_MSG.
                public void run() {
                    while (true) {
                        if (m_strNeedLandscape.equalsIgnoreCase("1") && AndroidApi.GetScreenOrientation().equalsIgnoreCase("0") ||
                                m_strNeedLandscape.equalsIgnoreCase("0") && AndroidApi.GetScreenOrientation().equalsIgnoreCase("1")) {
                            Message msg = new Message();
                            msg.what = AndroidApi.SHOW_WEB_VIEW_MSG;
                            AndroidApi.handlerMsg.sendMessage(msg);
                            return;
                        }
                        try {
                            this.sleep(500);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }.start();
        }

        else {
            // The screen already has the requested orientation, or a flag has another value, so
            // SHOW_WEB_VIEW_MSG is sent right away.
            Message msg = new Message();
            msg.what = AndroidApi.SHOW_WEB_VIEW_MSG;
            AndroidApi.handlerMsg.sendMessage(msg);
        }
    }





    }
