package com.ixlanor.base;

import android.os.Message;

class CoutionDlgMsg
{
	public CoutionDlgMsg(String title, String msg, String confirm)
	{
		strTitle = title;
		strMsg = msg;
		strBtnConfirm = confirm;
	}

    /**
     * SHOW_COUTION_DLG_MSG is the case in AndroidApi.handlerMsg that builds the dialog from
     * this object.
     */
    static void ShowCoutionDlg(String title, String msg, String confirm)
	{
		Message tempMessage = new Message();
		tempMessage.what = AndroidApi.SHOW_COUTION_DLG_MSG;
		tempMessage.obj = new CoutionDlgMsg(title, msg, confirm);
		AndroidApi.handlerMsg.sendMessage(tempMessage);
	}

	public String strTitle;
	public String strMsg;
	public String strBtnConfirm;
}
