/*
 * Shows a web page inside a Dialog over the host Activity, with a header bar holding a title and
 * one button, and relays page events back to the host through AndroidApi.handlerMsg. The static
 * InitInfo overloads must run before construction, because the constructor and onCreate read the
 * static URL, title, orientation flag and window style they set. onCreate sizes the header and web
 * area from the dialog window, then wires the WebView clients and loads strUrl. Page JavaScript
 * can reach the @JavascriptInterface methods through the "wst" object, but only while the current
 * page shares strUrl's host. The button, the back key and the JS callbacks all share
 * bQuitReqIsSend, so the host gets at most one quit request per dialog.
 */
package com.ixlanor.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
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

public class MyWebView extends Dialog{

	/**
	 * Shared static configuration written by InitInfo and read by every instance created
	 * afterwards; strNeedRotate "1" selects the landscape sizing branch in onCreate.
	 */
	protected static String strUrl="";
	protected static String strTitle="";
	protected static String strNeedRotate="";
	protected static int needWidth=0;
	protected static int needHeight=0;
	/**
	 * Theme passed to the Dialog constructor: full-screen with no title by default, or
	 * R.style.dialog once the sized InitInfo overload has run.
	 */
	private static int iWndStyle=android.R.style.Theme_NoTitleBar_Fullscreen;
	private WebView webView;  
    public ProgressBar proBar=null;
    /**
     * Set once a quit message has been sent to AndroidApi and never cleared in this class, so the
     * button, the back key and the JS calls cannot send a second quit.
     */
    private boolean bQuitReqIsSend=false;
    /**
     * False from onPageStarted until onPageFinished; the button uses it to decide whether to stop
     * a load still in progress.
     */
    public boolean bPageIsLoaded=false;
    private volatile String strPageUrl="";//当前页面网址，只有与strUrl同一主机的页面可调用wst

    /**
     * Dialog window size in pixels, taken in onCreate after resetDialogPos has set it.
     */
    private int iDisWidth=0;
    private int iDisHeight=0;
    private int iBtnWidth=0;
    private int iBtnHeight=0;
    private int iBtnX=0;
    private int iBtnY=0;
    /**
     * Button size and gap in the design layout, scaled in onCreate to the real window.
     */
    private int iBtnIniWidth=101;
    private int iBtnIniHeight=61;
    private int iBtnIniGapX=10;
    private int iBtnIniGapY=10;
    
    
    /**
     * Header height and frame height of the design layout; onCreate raises iFrameHeigth to 1136
     * for tall portrait screens.
     */
    private int iIniTop=82;
    private int iFrameHeigth=960;
    
    /**
     * Title text size in the design layout, rescaled in onCreate and applied as pixels after the
     * first layout pass.
     */
    private float fFontSize=40.0f;
    
	RelativeLayout layout_parent;
	FrameLayout layout_webview;
	private Button btnForward;
	public Handler handlerMsg=null;
	
	private Activity mainActivity=null; 
    
	/**
	 * Full-screen mode: clears needWidth and needHeight so the button uses its full-screen
	 * background order, and resets the theme for the next construction.
	 */
	public static void InitInfo(String strNewUrl,String strNewTitle,String strNewNeedRotate){
		strUrl=strNewUrl;
		strTitle=strNewTitle;
		strNeedRotate=strNewNeedRotate;
		needWidth=0;
		needHeight=0;
		iWndStyle=android.R.style.Theme_NoTitleBar_Fullscreen;
		System.out.println("MyWebView InitInfo:strUrl="+strUrl+",strTitle="+strTitle+",strNeedRotate="+strNeedRotate);
	}
	
	/**
	 * Sized-dialog mode: the width and height strings go through Integer.valueOf, so non-numeric
	 * text throws NumberFormatException. Orientation is forced to portrait ("0") and the dialog
	 * theme is chosen.
	 */
	public static void InitInfo(String strNewUrl,String strNewTitle,String strWidth,String StrHeight){
		strUrl=strNewUrl;
		strTitle=strNewTitle;
		strNeedRotate="0";
		needWidth=Integer.valueOf(strWidth);
		needHeight=Integer.valueOf(StrHeight);
		iWndStyle=R.style.dialog;
		System.out.println("MyWebView InitInfo2:strUrl="+strUrl+",strTitle="+strTitle+",strWidth="+needWidth+",StrHeight="+needHeight);
	}
	
	/**
	 * The theme is read from the static iWndStyle when this runs, so InitInfo must come first. The
	 * context is cast to Activity, so any other Context throws ClassCastException.
	 */
	public MyWebView(Context context) {
		super(context,iWndStyle);  
		this.mainActivity=(Activity) context; 
	}
	
	/**
	 * Matches the dialog window to the host Activity's window size when both sides are positive.
	 * WindowManager sizes such as MATCH_PARENT are negative, so they fall back to the real screen
	 * size.
	 */
	public void resetDialogPos(){ 
		WindowManager.LayoutParams lp=this.mainActivity.getWindow().getAttributes();
		
		Log.i("unity", "MainActivity Position["+lp.x+","+lp.verticalWeight+"] size["+lp.width+","+lp.height+"] gravity["+lp.gravity+"]");
		
		WindowManager.LayoutParams params=this.getWindow().getAttributes();
		
		params.verticalWeight=lp.verticalWeight;
	
		if(lp.width>0 && lp.height>0)
		{
			params.width=lp.width;
			params.height=lp.height;
		}
		else
		{
			Point p=SmashActivity.getRealScreenSize(this.mainActivity.getWindowManager());
			Log.i("unity", "resetDialogPos getRealScreenSize["+p.x+","+p.y+"]");
			params.width=p.x;
			params.height=p.y;
			
		}
		
		this.getWindow().setAttributes(params);
	}
	
    @Override  
    protected void onCreate(Bundle savedInstanceState) {  
        super.onCreate(savedInstanceState);  
        
        System.out.println("MyWebView onCreate,strNeedRotate"+strNeedRotate);
        
        WindowManager.LayoutParams params = getWindow().getAttributes();  
        
        // Hides the navigation bar in immersive mode, so the page can use the whole screen height.
        params.systemUiVisibility=View.SYSTEM_UI_FLAG_HIDE_NAVIGATION|View.SYSTEM_UI_FLAG_IMMERSIVE; 
        
        getWindow().setAttributes(params);
        
        // requestWindowFeature must run before setContentView, or Android throws an exception.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    	getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, 
    			             WindowManager.LayoutParams.FLAG_FULLSCREEN); //无标题栏
        
       setCancelable(false);
        
        
        setContentView(R.layout.webview);
        
        // Must run after setContentView and before lp is read below; iDisWidth and iDisHeight come
        // from the size set here.
        resetDialogPos();
        

        proBar = findViewById(R.id.loadingbar);
        proBar.setVisibility(View.GONE);//加载时才显现
        
        WindowManager.LayoutParams lp=getWindow().getAttributes();
        
        iDisWidth=lp.width;
        iDisHeight=lp.height;
        
        final ViewTreeObserver observer = (layout_parent = findViewById(R.id.webViewRelativeLayout)).getViewTreeObserver();
        btnForward=findViewById(R.id.btnForward);
        
        int iFixHeight=0; //标题栏高度
        
        btnForward.setBackgroundResource(R.drawable.ad_btn_other_0);
        // Landscape: the header takes an eighth of the height and the button scales by the same
        // ratio. For example, a height of 1080 gives a header of 135 and a ratio of 135/82≈1.646,
        // so the button is 166×100 with 16-pixel gaps.
        if(strNeedRotate.equalsIgnoreCase("1")){ //横版
        	Log.i("unity", "111111111111111111111111111111111111111");
        	iFixHeight=iDisHeight/8;
        	float bi=(float)iFixHeight/iIniTop;
        	iBtnWidth=(int)(iBtnIniWidth*bi);
        	iBtnHeight=(int)(iBtnIniHeight*bi);
        	iBtnX=(int)(iBtnIniGapX*bi);
        	iBtnY=(int)(iBtnIniGapY*bi);
        }
        else{ //正版
        	// Portrait: widths scale against 640 and heights against iFrameHeigth. For example,
        	// 1080×1920 has a ratio of 1.78 (>1.65), so the frame is 1136, the header is
        	// 82·1920/1136=138 and the button is 170×103 at offset (16,16).
        	Log.i("unity", "DisplayMetrics["+iDisWidth+"]["+iDisHeight+"]");
        	if((float)iDisHeight/iDisWidth>1.65) iFrameHeigth=1136; //长屏按1136高度的设计稿缩放
        	iFixHeight=iIniTop*iDisHeight/iFrameHeigth;
        	iBtnWidth=iBtnIniWidth*iDisWidth/640;
			iBtnHeight=iBtnIniHeight*iDisHeight/iFrameHeigth;
			
        	iBtnX=iBtnIniGapX*iDisWidth/640;
        	iBtnY=iBtnIniGapY*iDisHeight/iFrameHeigth;
        }
        
        // Uses iFrameHeigth in both branches, so in landscape it stays at 960. For example, a
        // height of 1080 gives 40·1080/960=45 px.
        fFontSize=fFontSize*iDisHeight/iFrameHeigth;
        
        ((TextView) findViewById(R.id.title)).setText(strTitle);
        // The header gets iFixHeight and the web frame gets the rest of the window height, so
        // together they fill the window exactly.
        layout_parent.getLayoutParams().height=iFixHeight;
        layout_parent.getLayoutParams().width=iDisWidth;
        layout_webview =  findViewById(R.id.webViewFrameLayout);//webView
        layout_webview.getLayoutParams().height=iDisHeight-iFixHeight;
        layout_webview.getLayoutParams().width=iDisWidth;
        AndroidBug5497Workaround.assistActivity(this, iFixHeight);
        
        // Button margins and title size are applied on the first global layout, and the listener
        // removes itself so this happens only once.
        observer.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {  
            @Override  
            public void onGlobalLayout() {  
                layout_parent.getViewTreeObserver().removeGlobalOnLayoutListener(this);  
                
                RelativeLayout.LayoutParams layoutParams=(RelativeLayout.LayoutParams) btnForward.getLayoutParams();  
                layoutParams.setMargins(iBtnX, iBtnY, 0, 0);  
                layoutParams.width=iBtnWidth;
                layoutParams.height=iBtnHeight;
                btnForward.setLayoutParams(layoutParams);  
                ((TextView) findViewById(R.id.title)).setTextSize(TypedValue.COMPLEX_UNIT_PX,fFontSize);
            }  
        });   
        
		
		// Bound to the main looper so WebView callbacks and JavaScript bridge threads can hand UI
		// work here. what=1 shows the progress bar, 2 hides it, and 3 shows msg.obj in an alert on
		// the Activity.
		handlerMsg = new Handler(this.mainActivity.getMainLooper()){
			@Override
			public void handleMessage(Message msg) {    
				if(msg.what==1) proBar.setVisibility(View.VISIBLE);
				else if(msg.what==2) proBar.setVisibility(View.GONE);
				else if(msg.what==3){
					AlertDialog dialog = new AlertDialog.Builder(MyWebView.this.mainActivity)
						    .setTitle("提示")// 设置对话框标题   
						    .setMessage((String)msg.obj)// 设置显示的内容   
						    .setPositiveButton("确定", null).create();// 创建   
						    // 显示对话框   
						    dialog.show();
				}
			}
		};
       
        webView = findViewById(R.id.webView);  
        webView.getSettings().setJavaScriptEnabled(true);//启用js  
        webView.requestFocus();  
        webView.clearHistory();  
        webView.getSettings().setPluginState(WebSettings.PluginState.ON);  
        webView.getSettings().setSupportZoom(true);//支持缩放  
        webView.getSettings().setBuiltInZoomControls(true);//启用内置缩放装置  
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);//缩放至屏幕的大小。  
        // Exposes this object's @JavascriptInterface methods to page scripts under the name "wst".
        webView.addJavascriptInterface(this, "wst");

        webView.setWebViewClient(new WebViewClient() {  

            /** 
             * 多页面在同一个WebView中打开，就是不新建activity或者调用系统浏览器打开 
             */  
            @Override  
            public boolean shouldOverrideUrlLoading(WebView view, String url) {  
            	// Loads every navigation in this same WebView and returns true, so no outside
            	// browser or Activity opens.
            	view.loadUrl(url);  
                return true;  
            }  
            @Override  
            public void onPageStarted(WebView view, String url, Bitmap favicon) {  
            	bPageIsLoaded=false;
            	// Tracks the page being loaded so the JS entry points can check its host;
            	// strPageUrl is volatile because it is written here on the main thread and read on
            	// the JavaScript bridge thread.
            	strPageUrl=url;
              	handlerMsg.sendEmptyMessage(1);
                super.onPageStarted(view, url, favicon);  
              }  
            @Override  
            public void onPageFinished(WebView view, String url) {  
            	bPageIsLoaded=true;
              	handlerMsg.sendEmptyMessage(2);
              	
              	// The placeholder about:blank page does not make the WebView visible; any real
              	// page does.
              	if(!url.equalsIgnoreCase("about:blank"))
              	{
              		webView.setVisibility(View.VISIBLE);
              	}
                super.onPageFinished(view, url);  
                
                System.out.println("MyWebView:height="+webView.getHeight()+",con="+webView.getContentHeight()+",sclae="+webView.getScale());
            }  
        });  
          
          
        webView.setWebChromeClient(new WebChromeClient(){  
        	
            @Override  
            public boolean onJsAlert(WebView view, String url, String message,  
                    final JsResult result) {  
            	// The page's alert text goes to the native alert through handler message 3.
            	Message msg = new Message();  
				msg.what = 3; 
				msg.obj = message;
				MyWebView.this.handlerMsg.sendMessage(msg);
				result.confirm();//已自行弹框，不再显示WebView默认的提示框
                return true;
            }  
        }); 
          
        webView.setDownloadListener(new MyWebViewDownLoadListener());  
          
        //清除网页访问留下的缓存  
        //由于内核缓存是全局的因此这个方法不仅仅针对webView而是针对整个应用程序.  
        webView.clearCache(true);  
        
        //清除当前webview访问的历史记录   
        //只会webview访问历史记录里的所有记录除了当前访问记录  
        webView.clearHistory();  
          
        // Set before loading so JS calls that arrive before onPageStarted are checked against the
        // start URL's host.
        strPageUrl=strUrl;
        webView.loadUrl(strUrl);
        
          //监听按钮事件  
          btnForward.setOnTouchListener(new android.view.View.OnTouchListener() {
  			
  			@Override
  			public boolean onTouch(View v, MotionEvent event) {  
  				// The pressed and released backgrounds swap roles between sized-dialog mode
  				// (needWidth and needHeight both positive) and full-screen mode.
  				if (event.getAction() == MotionEvent.ACTION_DOWN) {
  					if(needWidth>0 && needHeight>0) btnForward.setBackgroundResource(R.drawable.ad_btn_other_0);
  					else btnForward.setBackgroundResource(R.drawable.ad_btn_other_1);
  	          } else if (event.getAction() == MotionEvent.ACTION_UP
  	      									|| event.getAction() == MotionEvent.ACTION_CANCEL
  	      									|| event.getAction() == MotionEvent.ACTION_OUTSIDE) {
  	      			if (event.getAction() == MotionEvent.ACTION_UP) {
  	      				if(needWidth>0 && needHeight>0) btnForward.setBackgroundResource(R.drawable.ad_btn_other_1);
  	  					else btnForward.setBackgroundResource(R.drawable.ad_btn_other_0);
  	      				if(bQuitReqIsSend==false)
  	              		{
  	              			// An unfinished page load is stopped before the button's action.
  	              			if(bPageIsLoaded==false) webView.stopLoading();
  	              			// When the title equals this fixed text, the button loads a chat page
  	              			// instead of quitting. The current time is added as a request
  	              			// parameter, and the quit flag stays unset.
  	              			if(MyWebView.strTitle.equals("在线提问"))
  	              			{
  	              				System.out.println("在线提问");
  	              				 String rpcImageId=String.valueOf(System.currentTimeMillis());
  	              				webView.loadUrl("http://chat56.live800.com/live800/ChaterServer?cmd=202&companyID=YOUR_COMPANY_ID&visitorIDInSession=YOUR_COMPANY_IDchater&rpcImageId="+rpcImageId);
  	              			}
  	              			else
  	              			{
  	              				bQuitReqIsSend=true;  
  	                  			Message msg = new Message();  
  	              				msg.what = AndroidApi.WEB_VIEW_QUIT_MSG;  
  	              				AndroidApi.handlerMsg.sendMessage(msg);
  	              			}
  	              		}
  	      			}
  	      	} 
  				// Returns false so the Button's own touch handling still runs alongside the
  				// background changes.
  				return false;
  		}  
  	});
        
        
    }
      
    /** 
     * 监听返回按钮 
     */  
    @Override  
    public boolean onKeyDown(int keyCode, KeyEvent event) {  
        // Back walks the WebView history first; only with no history left does it send the single
        // quit request. Returning false here skips the Dialog's default back handling.
        if(keyCode == KeyEvent.KEYCODE_BACK){  
            if(webView.canGoBack()){  
                webView.goBack();  
            }else{ 
              	if(bQuitReqIsSend==false)
              	{
              		bQuitReqIsSend=true;  
              		Message msg = new Message();  
      				msg.what = AndroidApi.WEB_VIEW_QUIT_MSG;  
      				AndroidApi.handlerMsg.sendMessage(msg);
              	}
            }  
            return false;  
        }  
        return super.onKeyDown(keyCode, event);  
    }
    
    @JavascriptInterface  
    public void startFunction(){ 
    	System.out.println("js调用了java函数startFunction");
    	// Runs on the JavaScript bridge thread. Calls from a page whose host differs from strUrl's
    	// host are ignored.
    	if(!IsSameHost(strPageUrl,strUrl)) return;
    	handlerMsg.post(new Runnable(){ //JS在JavaBridge线程调用，WebView只能在主线程使用
    		@Override
    		public void run(){
    			// Quits only when the WebView has no history to go back to and no quit has been
    			// sent yet.
    			if(bQuitReqIsSend==false && !webView.canGoBack())
    			{
    				bQuitReqIsSend=true;  
    				Message msg = new Message();  
    				msg.what = AndroidApi.WEB_VIEW_QUIT_MSG;  
    				AndroidApi.handlerMsg.sendMessage(msg);
    			}
    		}
    	});
    } 
    
    
    /** 
     * 供网页JS调用：可请求关闭窗口，并把参数转发给AndroidApi
     */  
    @JavascriptInterface  
	public void CallbackByJS(final String strParam,final String strIfQuit){  
    	System.out.println("js调用了java函数CallbackByJS,strParam="+strParam+",strIfQuit="+strIfQuit);
		if(!IsSameHost(strPageUrl,strUrl)) return;
		// A non-empty strParam is forwarded as WEB_VIEW_PARAM before any quit. A quit is sent only
		// for strIfQuit "true" (any case) and only once.
		if(strParam.length()>0){
			Message msg = new Message();  
			msg.what = AndroidApi.WEB_VIEW_PARAM;  
			msg.obj = strParam;
			AndroidApi.handlerMsg.sendMessage(msg);
		}
		
		if(strIfQuit.equalsIgnoreCase("true") && bQuitReqIsSend==false)
		{
			bQuitReqIsSend=true;
			Message msg = new Message();  
			msg.what = AndroidApi.WEB_VIEW_QUIT_MSG;  
			AndroidApi.handlerMsg.sendMessage(msg);
		}
		
    }
    
    @JavascriptInterface  
	public void CallbackByJSForWXEnjoy(final String strShareTitle,final String strShareContent,final String strShareUrl,final String strShareType){  
    	System.out.println("js调用了java函数CallbackByJSForWXEnjoy,strParam="+strShareTitle+",strContent="+strShareContent+",strUrl="+strShareUrl+",strShareType="+strShareType);
		if(!IsSameHost(strPageUrl,strUrl)) return;
		
		// Forwards the share only when the app's own package name matches this fixed one and the
		// share type is "2" or "4". The call passes a fixed app id and empty strings for the other
		// arguments.
		if(AndroidApi.GetSelfPackageName().equalsIgnoreCase("com.ixlanor.lobby") && (strShareType.equalsIgnoreCase("2") || strShareType.equalsIgnoreCase("4")))
		{
			AndroidApi.GameShare(strShareType,"",strShareTitle,strShareContent,strShareUrl,"YOUR_WX_APP_ID","","");
		}
    }
    
    /** 
     * 两个网址的主机相同（不分大小写）时返回true；没有主机的网址（如about:blank）不算相同
     */  
    static boolean IsSameHost(String strUrl1,String strUrl2){
    	String strHost=Uri.parse(strUrl1).getHost();
    	return strHost!=null && strHost.equalsIgnoreCase(Uri.parse(strUrl2).getHost());
    }
    
    private class MyWebViewDownLoadListener implements  DownloadListener {  
        
      @Override  
      public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {  
          //交给系统打开下载链接  
          Uri uri = Uri.parse(url);  
          // Hands the download URL to whatever app handles ACTION_VIEW. If no app can open it, the
          // download is only logged and dropped.
          Intent intent = new Intent(Intent.ACTION_VIEW, uri);  
          try {
              MyWebView.this.mainActivity.startActivity(intent);  
          } catch (ActivityNotFoundException e) {
              Log.w("unity", "no app opens the download " + url);
          }
      }  
    } 
    
    /**
     * Reads the URL as UTF-8 and blocks, so Android's ban on network I/O on the main thread
     * applies. Lines are joined with no separator, and on failure it returns whatever text was
     * read, possibly "".
     */
    public String getHtmlSource(String strUrl){
    	StringBuffer content=new StringBuffer();
    	try{
    		URL url=new URL(strUrl);
    		try(BufferedReader br=new BufferedReader(new InputStreamReader(url.openStream(),"UTF-8"))){
    			String line=null;
    			while((line=br.readLine())!=null ){
    				content.append(line);
    			}
    		}
    	}
    	catch(MalformedURLException e){
    		System.out.println("你输入的URL格式有问题！请仔细输入");
    	}
    	catch(IOException e){
    		e.printStackTrace();
    	}
    	return content.toString();
    }
 
  //一般处理html文本中的title就是<title>标签的内容，用正则表达式取出之
    
    public String getTitle(String htmlSource){
      // The pattern is lowercase and case-sensitive, and "." does not cross line breaks;
      // getHtmlSource's output has no line breaks, so that case is avoided. Every match is
      // concatenated, so "<title>A</title>x<title>B</title>" gives "AB".
      List<String> result = new ArrayList<String>();
      String pattern="<title>.*?</title>";
      //生成一个Pattern对象并编译它
      Pattern p=Pattern.compile(pattern);
      //用pattern创建一个Matcher对象，Matcher类主要用于类正则表达式的匹配
      //Matcher类提供了对正则表达式的分组支持，以及对正则表达式的多次匹配支持
      Matcher m=p.matcher(htmlSource);
      //当正则表达式在htmlSource里面被找到时,就把它放到result后面
      while(m.find()){
        result.add(m.group());
      }
    
      String sResult="";
      for(int i=0;i<result.size();i++){
        sResult+=result.get(i);
      }
    
      return outTag(sResult);
    }
    
    
    //同时也要把文本中的html标记去除掉
    
    public String outTag(String htmlSource){
      // Removes each non-greedy "<…>" span, so "<b>Hi</b>" becomes "Hi"; a lone "<" with no
      // closing ">" stays.
      String regEx="<.*?>";
      Pattern p=Pattern.compile(regEx);
      Matcher m=p.matcher(htmlSource);
      return m.replaceAll("");
    }
    
    /**
     * Works only after onCreate has set the content view, and must run on the main thread because
     * it changes a view.
     */
    public void ChangeTitle(String strNewTitle)
    {
    	((TextView) findViewById(R.id.title)).setText(strNewTitle);
    }
}
