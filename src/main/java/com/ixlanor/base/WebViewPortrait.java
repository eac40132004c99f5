/*
 * Hosts a web page in an activity with a scaled title bar and one button, and passes page events
 * back to the rest of the app through AndroidApi.handlerMsg. A caller first fills the static url,
 * title and mode fields through one of the InitInfo overloads, then starts the activity. onCreate
 * sizes the views from the window, installs a Handler that does the progress-bar and alert
 * updates, and loads strUrl. The button, the back key and the JS object registered as "wst" can
 * each send QUIT_PORTRAIT_WEB, and bQuitReqIsSend stops a second send. JS calls are only acted on
 * when MyWebView.IsSameHost accepts the current page URL against strUrl.
 */
package com.ixlanor.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.DownloadListener;
import android.webkit.JavascriptInterface;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.juncheng.unityandroidbase.R;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WebViewPortrait extends Activity 
{

	/**
	 * Static so that a later instance replaces the earlier one; onCreate sets it to this activity
	 * before resetDialogPos and the Handler read it.
	 */
	public static Activity 		mainActivity 		= null;
	/**
	 * Static inputs written by InitInfo before the activity starts; each new instance reads
	 * whatever the last InitInfo call left here.
	 */
	protected static String strUrl   = "";
	protected static String strTitle  = "";
	protected static String strNeedRotate  = "";
	private static int iWndStyle=android.R.style.Theme_NoTitleBar_Fullscreen;

	/**
	 * Both stay 0 unless the four-argument InitInfo set them, and the button's pressed and
	 * released drawables are chosen by whether both are positive.
	 */
	protected static int needWidth  = 0;
	protected static int needHeight  = 0;
	private Button btnForward;
	private WebView webView ;
	RelativeLayout layout_parent;
	FrameLayout layout_webview;
	public ProgressBar proBar = null;

	private boolean bQuitReqIsSend = false;
	public boolean 		bPageIsLoaded 		= false;
	/**
	 * Volatile because onPageStarted writes it on the main thread while the JavascriptInterface
	 * methods read it on the JS bridge thread.
	 */
	private volatile String strPageUrl = "";//当前页面网址，只有与strUrl同一主机的页面可调用wst

	private int iDisWidth = 0;
	private int iDisHeight = 0;
	private int iBtnWidth = 0;
	private int iBtnHeight = 0;
	private int iBtnX = 0;
	private int iBtnY = 0;
	/**
	 * Base button and gap sizes, scaled in onCreate against a reference frame 640 wide and
	 * iFrameHeigth high.
	 */
	private int iBtnIniWidth = 101;
	private int iBtnIniHeight = 61;
	private int iBtnIniGapX = 10;
	private int iBtnIniGapY = 10;
	private int iIniTop=82;
	private int iFrameHeigth=960;
	private float fFontSize=40;

	
	public Handler handlerMsg = null;//消息队列
	
	/**
	 * Three-argument form: takes the rotate flag from the caller and resets the dialog size to 0,
	 * so the button uses the non-dialog drawables.
	 */
	public static void InitInfo(String strTmpUrl, String strTmpTitle,String strTmpNeedRotate)
	{
		strUrl = strTmpUrl;
		strTitle = strTmpTitle;
		strNeedRotate = strTmpNeedRotate;
		needWidth  = 0;
		needHeight  = 0;
		System.out.println("MyWebView InitInfo:strUrl="+strTmpUrl+",strTitle="+strTmpTitle+",strNeedRotate="+strTmpNeedRotate);
	}
	
	/**
	 * Dialog form: forces strNeedRotate to "0" so onCreate takes the non-rotate scaling branch.
	 * Integer.valueOf throws NumberFormatException if either size string is not a whole number.
	 */
	public static void InitInfo(String strTmpUrl, String strTmpTitle,String strITmpWidth,String strITmpHeight)
	{
		strUrl = strTmpUrl;
		strTitle = strTmpTitle;
		strNeedRotate="0";
		needWidth  = Integer.valueOf(strITmpWidth);
		needHeight  = Integer.valueOf(strITmpHeight);
		iWndStyle=R.style.dialog;
		System.out.println("MyWebView InitInfo2:strUrl="+strTmpUrl+",strTitle="+strTmpTitle+",strWidth="+needWidth+",StrHeight="+needHeight);
	}
	
	/**
	 * Copies verticalWeight from mainActivity's window and takes its size only when both sides are
	 * positive. Otherwise, for example when width is MATCH_PARENT (-1), it uses
	 * SmashActivity.getRealScreenSize, so curLp always leaves here with a size that onCreate then
	 * reads back as iDisWidth and iDisHeight.
	 */
	public void resetDialogPos()
	{
		WindowManager.LayoutParams lp = mainActivity.getWindow().getAttributes();
		Log.i("unity", "MainActivity Position["+lp.x+","+lp.verticalWeight+"] size["+lp.width+","+lp.height +"] gravity["+lp.gravity+"]");
		//保留MainActivity窗口的位置信息, 但不保留窗口大小信息(因为可能在MainActivity中, 把窗口给隐藏了, 此时大小为0)
		WindowManager.LayoutParams curLp = this.getWindow().getAttributes();
		curLp.verticalWeight = lp.verticalWeight;
		if (lp.width > 0 && lp.height > 0)				
		{
			curLp.width = lp.width;
			curLp.height = lp.height;
		}				
		else
		{
			//设置为全屏
			Point sizePoint = SmashActivity.getRealScreenSize(mainActivity.getWindowManager());
			Log.i("unity", "resetDialogPos getRealScreenSize["+sizePoint.x+","+sizePoint.y+"]");
			curLp.width = sizePoint.x;
			curLp.height = sizePoint.y;
		}
		this.getWindow().setAttributes(curLp);
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		System.out.println("MyWebView onCreate,strNeedRotate"+strNeedRotate);
		
		// Must come before resetDialogPos and the Handler, because both read mainActivity.
		mainActivity = this;
		WindowManager.LayoutParams fullscreen = this.getWindow().getAttributes();
		fullscreen.systemUiVisibility = View.SYSTEM_UI_FLAG_IMMERSIVE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
		this.getWindow().setAttributes(fullscreen);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);  
		this.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON, WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);	
		
		this.setContentView(R.layout.webview);
		// Must run before lp is read below, because the title and button scaling divide the size
		// it sets.
		resetDialogPos();
		proBar = findViewById(R.id.loadingbar);
		proBar.setVisibility(View.GONE);
		
		WindowManager.LayoutParams lp=getWindow().getAttributes();
		iDisWidth=lp.width;
		iDisHeight=lp.height;
		
		layout_parent=findViewById(R.id.webViewRelativeLayout);
		ViewTreeObserver vto=layout_parent.getViewTreeObserver();
		btnForward=findViewById(R.id.btnForward);
		btnForward.setBackgroundResource(R.drawable.ad_btn_other_0);
		
		int iTitleHeight=0;
		// Rotate case: the title takes one eighth of the height and the button scales by title/82.
		// For example, with a height of 1920 the title is 240 px, fRat is about 2.927 and the
		// button is 295 px wide.
		if(strNeedRotate.equalsIgnoreCase("1"))
		{//旋转处理
			Log.i("unity", "111111111111111111111111111111111111111");						
			iTitleHeight=iDisHeight/8;
			float fRat=(float)iTitleHeight/iIniTop;
			iBtnWidth=(int)(iBtnIniWidth*fRat);
			iBtnHeight=(int)(iBtnIniHeight*fRat);
			iBtnX=(int)(iBtnIniGapX*fRat);
			iBtnY=(int)(iBtnIniGapY*fRat);
		}
		else
		{
			Log.i("unity", "DisplayMetrics["+iDisWidth+"]["+iDisHeight +"]");			
			// Non-rotate case: a screen taller than 1.65:1 uses an 1136-high reference frame
			// instead of 960. For example, at 1080x1920 the ratio is about 1.78, the title is
			// 82*1920/1136 = 138 px, the button is 170x103 and both gaps are 16 (integer
			// division).
			float fRat=(float)iDisHeight/iDisWidth;
			if(fRat>1.65)
			{
				iFrameHeigth=1136;
			}
			iTitleHeight=iIniTop*iDisHeight/iFrameHeigth;
			iBtnWidth=iBtnIniWidth*iDisWidth/640;
			iBtnHeight=iBtnIniHeight*iDisHeight/iFrameHeigth;
			iBtnX=iBtnIniGapX*iDisWidth/640;
			iBtnY=iBtnIniGapY*iDisHeight/iFrameHeigth;
		}
		// Uses iFrameHeigth even after the rotate branch, where it stays 960. For example, with a
		// height of 1920 the font size is 80 px there, and about 67.6 px in the non-rotate 1136
		// case.
		fFontSize=fFontSize*iDisHeight/iFrameHeigth;
		((TextView) findViewById(R.id.title)).setText(strTitle);
		layout_parent.getLayoutParams().height=iTitleHeight;
		layout_parent.getLayoutParams().width=iDisWidth;
		layout_webview=findViewById(R.id.webViewFrameLayout);
		layout_webview.getLayoutParams().height=iDisHeight-iTitleHeight;
		layout_webview.getLayoutParams().width=iDisWidth;
		// The button margins and title font are applied once, after the first layout pass, and the
		// listener removes itself so later layouts do not apply them again.
		ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener=new ViewTreeObserver.OnGlobalLayoutListener() 
		{
			@Override
			public void onGlobalLayout() 
			{
				layout_parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);
				
                //设置按钮位置和大小
            	RelativeLayout.LayoutParams relParams=(RelativeLayout.LayoutParams)btnForward.getLayoutParams();
            	relParams.setMargins(iBtnX, iBtnY, 0, 0);
            	relParams.width=iBtnWidth;
            	relParams.height=iBtnHeight;
            	btnForward.setLayoutParams(relParams);
                //设置标题字号
                TextView  textView = findViewById(R.id.title);
                textView.setTextSize(TypedValue.COMPLEX_UNIT_PX, fFontSize);
			}
		};
		vto.addOnGlobalLayoutListener(onGlobalLayoutListener);
		//======================消息处理============================================
				handlerMsg = new Handler(mainActivity.getMainLooper()) 
				{
					public void handleMessage(Message message) 
					{
						if (message.what == 1)
						{							
							proBar.setVisibility(View.VISIBLE);
						}				
						else if (message.what == 2)
						{	
							proBar.setVisibility(View.GONE);							
						}
						else if (message.what == 3)
						{					
							new AlertDialog.Builder(mainActivity)
						    .setTitle("提示")				
						    .setMessage((String) message.obj)
						    .setPositiveButton("确定", null)
						    .create()
						    .show();			
						}
					}
				};
		
		webView = findViewById(R.id.webView);	
		
		WebSettings settings=webView.getSettings();
		 //设置WebView属性，能够执行Javascript脚本
		settings.setJavaScriptEnabled(true);
		webView.requestFocus(); 
		webView.clearHistory();
		
		webView.getSettings().setPluginState(WebSettings.PluginState.ON);/** 设置启动插件支持 */
		
		//缩放
		webView.getSettings().setSupportZoom(true);  
		webView.getSettings().setBuiltInZoomControls(true);   
		
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);
		
		
		//添加对象
		webView.addJavascriptInterface(this, "wst");
        //设置Web视图 
        webView.setWebViewClient(new WebViewClient(){
        	// Loads every navigation in this same view and returns true, so links never open in
        	// another app.
        	@Override  
            public boolean shouldOverrideUrlLoading(WebView view, String url){  
                view.loadUrl(url);  
                return true;    
            }
        	
			@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
				  // Clears bPageIsLoaded so that a button tap before onPageFinished stops the load
				  // first, and records the URL that the host check uses.
				  bPageIsLoaded = false;
				  strPageUrl = url;
				  handlerMsg.sendEmptyMessage(1);
		            super.onPageStarted(view, url, favicon);
		        }
			  
			    @Override
			    public void onPageFinished(WebView view, String url) 
			    {
			    	bPageIsLoaded = true;
					handlerMsg.sendEmptyMessage(2);
			    	
			    	// Leaves a blank page from changing visibility; any other finished page makes
			    	// the view visible.
			    	if(url.equalsIgnoreCase("about:blank")==false)
					{
						webView.setVisibility(View.VISIBLE);
					}
			    
			        super.onPageFinished(view, url);
			        
			        System.out.println("MyWebView:height="+webView.getHeight()+",con="+webView.getContentHeight()+",sclae="+webView.getScale());
			    }
        });
        
        webView.setWebChromeClient(new WebChromeClient(){
		// Sends the alert text through handlerMsg as message 3, so the app's own dialog is shown
		// in place of the WebView's.
		public boolean onJsAlert(WebView wView, String url, String message, JsResult result) 
		{ 
			
			 Message msg = new Message();   
			 msg.what = 3;   
			 msg.obj = message; 
			 handlerMsg.sendMessage(msg);
			 result.confirm();//已自行弹框，不再显示WebView默认的提示框
			 return true; 
		}
		});
                
      //点击下载
        webView.setDownloadListener(new MyWebViewDownLoadListener());
        
        webView.clearCache(true);
		webView.clearHistory();
		// Set before loadUrl so that JS calls made before onPageStarted still pass the host check
		// against the start URL.
		strPageUrl = strUrl;
		webView.loadUrl(strUrl);
		
		btnForward.setOnTouchListener(new View.OnTouchListener() 
		{
            public boolean onTouch(View view, MotionEvent event) 
            {            	
                // On press, the pressed drawable depends on whether both dialog sizes are
                // positive. The listener returns false so the touch is not consumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN)         
                {
            		if(needWidth>0&&needHeight>0)
            		{
            			btnForward.setBackgroundResource(R.drawable.ad_btn_other_0);
            		}
            		else
            		{
            			btnForward.setBackgroundResource(R.drawable.ad_btn_other_1);
            		}
                } 
                else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                	if (event.getAction() == MotionEvent.ACTION_UP)
                	{
                		if(needWidth>0&&needHeight>0)
                		{
                			btnForward.setBackgroundResource(R.drawable.ad_btn_other_1);
                		}
                		else
                		{
                			btnForward.setBackgroundResource(R.drawable.ad_btn_other_0);
                		}
                		if (bQuitReqIsSend == false)               			
                		{
                			// Stops a page that is still loading before the button leaves or
                			// navigates.
                			if(bPageIsLoaded==false)
                			{
                				webView.stopLoading();
                			}
                			
                			// For this one title the button loads a fixed chat address, with the
                			// current time in milliseconds as rpcImageId, and sends no quit
                			// message; every other title sends QUIT_PORTRAIT_WEB once.
                			if(strTitle.equals("在线提问"))
                    		{
                				System.out.println("在线提问");
								String rpcid = System.currentTimeMillis() + "";
								String strAddr = "http://chat56.live800.com/live800/ChaterServer?cmd=202&companyID="
										+ "YOUR_COMPANY_ID"
										+ "&visitorIDInSession="
										+ "YOUR_COMPANY_ID"
										+ "chater&rpcImageId=" + rpcid;
								webView.loadUrl(strAddr);
                				
                    		}
                			else
                			{
                				bQuitReqIsSend = true;
		            			Message message = new Message();
		            			message.what = AndroidApi.QUIT_PORTRAIT_WEB;
		            			AndroidApi.handlerMsg.sendMessage(message);
                			}
	            		}
                	}
                }
                return false;
            }
        });
	}


	public boolean onKeyDown(int keyCode, KeyEvent event) 
	{  
		// Back walks the page history first; with no history left it sends the quit message once.
		// Back never reaches super.onKeyDown.
		if(keyCode==KeyEvent.KEYCODE_BACK)
	    {  
	        if (webView.canGoBack()) 
	        {
	        	webView.goBack();  
	            return false;
	        } 
	        else 
	        {
	        	if (bQuitReqIsSend == false)
        		{	        		
        			bQuitReqIsSend = true;
        			Message message = new Message();
        			message.what = AndroidApi.QUIT_PORTRAIT_WEB;
        			AndroidApi.handlerMsg.sendMessage(message);
        		}
	        	return false;
	        }
	    }  
	    return super.onKeyDown(keyCode, event); 
	}
	
	@JavascriptInterface
	public void startFunction()
	{
		System.out.println("js调用了java函数startFunction");
		// Ignored unless the current page passes the host check. The work is posted because this
		// runs on the JS bridge thread.
		if (!MyWebView.IsSameHost(strPageUrl, strUrl)) return;
		handlerMsg.post(new Runnable()
		{//JS在JavaBridge线程调用，WebView只能在主线程使用
			public void run()
			{
				if (bQuitReqIsSend == true) return;
				
				// Quits only when the page has no history to go back through.
				if (!webView.canGoBack()) 
				{
					bQuitReqIsSend = true;
					Message message = new Message();
					message.what = AndroidApi.QUIT_PORTRAIT_WEB;
					AndroidApi.handlerMsg.sendMessage(message);
				}	
			}
		});
	}
	
	@JavascriptInterface
	public void CallbackByJS(String strParam,String strIfQuit)
	{
		System.out.println("js调用了java函数CallbackByJS,strParam="+strParam+",strIfQuit="+strIfQuit);
		if (!MyWebView.IsSameHost(strPageUrl, strUrl)) return;
		
		// The quit message, when sent, goes to AndroidApi.handlerMsg ahead of the parameter
		// message, so that handler sees them in that order.
		if(strIfQuit.equalsIgnoreCase("true"))
		{
				if (bQuitReqIsSend == false)
				{
					bQuitReqIsSend = true;
	    			Message message = new Message();
	    			message.what = AndroidApi.QUIT_PORTRAIT_WEB;
	    			AndroidApi.handlerMsg.sendMessage(message);
				}
		}
		
		// An empty strParam sends nothing; any other value goes to AndroidApi as WEB_VIEW_PARAM
		// with the string as obj.
		if(strParam.length()>0)
		{
			Message message = new Message();
    		message.what = AndroidApi.WEB_VIEW_PARAM;
    		message.obj = strParam;
    		AndroidApi.handlerMsg.sendMessage(message);  
		}
	
	}
	
	@JavascriptInterface
	public void CallbackByJSForWXEnjoy(String strShareTitle,String strContent,String strUrl,String strShareType)
	{
		
		
		System.out.println("js调用了java函数CallbackByJSForWXEnjoy,strParam="+strShareTitle+",strContent="+strContent+",strUrl="+strUrl+",strShareType="+strShareType);
		// The parameter strUrl hides the static field, so the class name is needed to compare
		// against the start URL.
		if (!MyWebView.IsSameHost(strPageUrl, WebViewPortrait.strUrl)) return;
		
		// Acts only for one fixed package name and only for share types "2" or "4"; any other call
		// does nothing after the host check.
		if(AndroidApi.GetSelfPackageName().equalsIgnoreCase("com.ixlanor.lobby"))
		{
			if(strShareType.equalsIgnoreCase("2")||strShareType.equalsIgnoreCase("4"))
			{
				AndroidApi.GameShare(strShareType, "", strShareTitle,strContent, strUrl, "YOUR_WX_APP_ID", "","");
			}
		}
	
	}
	
	/**
	 * Reads the whole response as UTF-8 and joins the lines without line breaks. A malformed URL
	 * or an I/O error returns whatever was read before it, possibly an empty string. It blocks the
	 * calling thread until the stream ends.
	 */
	public String getHtmlSource(String strTmpUrl){
        StringBuffer sb = new StringBuffer();
        String line;
        URL url;
        try {
            url = new URL(strTmpUrl);
            try (BufferedReader buf = new BufferedReader(new InputStreamReader(url.openStream(),"UTF-8"))) {
                while ((line = buf.readLine()) != null) {
                    sb.append(line);
                }
            }
        } catch (MalformedURLException e) {
            System.out.println("你输入的URL格式有问题！请仔细输入");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }
	
	public String getTitle(String strTmpSrouce)
	{
		List<String> result=new ArrayList<String>();
        int i;
        String finalTitle="";
        
        //设置正则表达式
        Pattern pattern = Pattern.compile("<title>.*?</title>");
        
        //利用Pattern对象生成Matcher
        Matcher matcher = pattern.matcher(strTmpSrouce);
        
        while(matcher.find())
        {
            result.add(matcher.group());
        }
        
        // Joins every title found, then strips the tags. For example,
        // "<title>A</title>x<title>B</title>" gives "AB", and a source with no title gives an
        // empty string.
        for (i=0;i<result.size();i++) 
        {
            finalTitle+=result.get(i);
        }
        finalTitle=outTag(finalTitle);
        return finalTitle;
	}
	
	public String outTag(String strTmpHtml)
	{
		// Removes each shortest "<...>" run, so "<b>x</b>" becomes "x".
		return strTmpHtml.replaceAll("<.*?>", "");
	}
	
	/**
	 * Touches a view, so it must be called on the main thread.
	 */
	public void ChangeTitle(String strTmpTitle)
	{
		TextView  textView = findViewById(R.id.title);
		//Set title   
        textView.setText(strTmpTitle);  
	}
	
	
	
	
	 /**
	  * Hands each download URL to any app that handles ACTION_VIEW for it. When no app can, the
	  * intent is dropped with a warning instead of throwing.
	  */
	 private class MyWebViewDownLoadListener implements DownloadListener
	 {  
            @Override  
            public void onDownloadStart(String url, String userAgent,  
                    String contentDisposition, String mimetype,  
                    long contentLength) {  
                Uri uri = Uri.parse(url);  
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                try {
                    mainActivity.startActivity(intent);  
                } catch (ActivityNotFoundException e) {
                    Log.w("unity", "no app opens the download " + url);
                }
            }  
	 }  
}
