/*
 * Shows a push notice as a popup screen. The intent's "NOTI_CONTENT" extra is an &-separated key
 * list. From it the activity reads the title, the icon, the content type and the content. The icon
 * is either a bundled drawable or an image that NoticeIconTask downloads, and the content is drawn
 * in a WebView. Tapped links open outside the WebView, the Back key is ignored, and only the OK
 * button closes the screen.
 */
package com.wellevik.lib.popup;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.wellevik.lib.R;
import com.wellevik.lib.util.Logger;
import com.wellevik.lib.util.Utils;

import java.lang.reflect.InvocationTargetException;

public class PopupActivity extends Activity implements View.OnClickListener
{
	/**
	 * These two fields are package-visible so that NoticeIconTask can set the image and visibility
	 * after its download.
	 */
	ImageView mNoticeIconView;
	ImageView mNoticeIconBlankView;
	private TextView mNoticeTitleView;
	private WebView mWebView;
	private Button mOkButton;
	
	@Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.kpns_r200_popup_activity);
        
        Intent intent = getIntent();
    	
    	// Returning here skips findView, so every view field stays null; onPause checks mWebView
    	// for this case.
    	if(intent == null)
    	{
    		return;
    	}
    	
    	findView();
    	
    	initView(intent);
        
    }
    
    private void findView()
	{
		mNoticeIconView = (ImageView)findViewById(R.id.notice_logo);
		mNoticeIconBlankView = (ImageView)findViewById(R.id.notice_logo_blank);
		mNoticeTitleView = (TextView)findViewById(R.id.notice_title);
		mWebView = (WebView)findViewById(R.id.notice_content);
		mOkButton = (Button)findViewById(R.id.ok_button);
	}

	private void initView(Intent intent)
	{
		mOkButton.setOnClickListener(this);
		
		String content = intent.getStringExtra("NOTI_CONTENT");
    	// The extra must be present, because the split needs a non-null string.
    	String[] keyValue = content.split("&");
    	String title = Utils.getNoticeValue(keyValue, "data.title");
    	String imageUrl = Utils.getNoticeValue(keyValue, "data.icon");
    	String type = Utils.getNoticeValue(keyValue, "data.type");
    	// content now holds the "data.content" value instead of the whole payload.
    	content = Utils.getNoticeValue(keyValue, "data.content");
    	
    	if(title != null)		
    		mNoticeTitleView.setText(title);
    	
    	// A null or empty icon value leaves both icon views at their layout defaults.
    	if(imageUrl != null && !"".equals(imageUrl))
    	{
	    	if(imageUrl.equals("local"))
	    	{
				// The value "local" selects the bundled kpns_default_notice_symbol drawable
				// through an android.resource URI.
				Uri localUri = Uri.parse("android.resource://"+ getPackageName() + "/drawable/kpns_default_notice_symbol");
				if(localUri != null){
					mNoticeIconView.setImageURI(localUri); 
					mNoticeIconView.setVisibility(View.VISIBLE);
					mNoticeIconBlankView.setVisibility(View.VISIBLE);
				}	    	}
	    	else
	    	{ 
	    		 if(imageUrl != null) 
	    			 drawNoticeIcon(imageUrl); 
	    	}
    	}
    	
    	mWebView.getSettings().setJavaScriptEnabled(false);
    	mWebView.getSettings().setDefaultTextEncodingName("utf-8");
    	mWebView.getSettings().setPluginState(WebSettings.PluginState.ON);
		mWebView.setWebChromeClient(new WebChromeClient());
    	// Returning true keeps the WebView from navigating; each tapped link is sent out as an
    	// ACTION_VIEW intent instead.
    	mWebView.setWebViewClient(new WebViewClient()
		{
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url)
			{
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivity(intent);
				
				return true;
			}
		});
    	
    	// With no type, nothing is loaded. "text/html" loads the content as markup. Any other type
    	// is escaped and wrapped in a page, so "a<b" becomes "a&lt;b". String.valueOf makes a null
    	// content show as the text "null".
    	if(type != null)
    	{
			if(type.equals("text/html"))
			{
				if(content != null){
					mWebView.loadData(content, "text/html; charset=utf-8", "utf-8");
				}
			}
			else
			{
				String html = "<html><body>" + TextUtils.htmlEncode(String.valueOf(content)) + "</body></html>";
				mWebView.loadData(html, "text/html; charset=utf-8", "utf-8");
			} 
    	}
	}
	
	@Override
	protected void onPause()
	{
		super.onPause();
		// Passing zero for both animations turns off the transition when the screen leaves.
		this.overridePendingTransition(0, 0);
		
		try {
        	 if (mWebView == null)	return;
        	 
             // Calls WebView.onPause by reflection; any lookup or invocation error is only logged.
             Class.forName("android.webkit.WebView")
                     .getMethod("onPause", (Class[]) null)
                     .invoke(mWebView, (Object[]) null);

         } catch(ClassNotFoundException cnfe) {
        	 Logger.e(getClass(), cnfe);
         } catch(NoSuchMethodException nsme) {
        	 Logger.e(getClass(), nsme);
         } catch(InvocationTargetException ite) {
        	 Logger.e(getClass(), ite);
         } catch (IllegalAccessException iae) {
        	 Logger.e(getClass(), iae);
         }
	}
	
	private void drawNoticeIcon(String url)
	{
		NoticeIconTask task = new NoticeIconTask(this, url);
		task.execute(); 
	}
	
	@Override
	public void onClick(View v)
	{
		if(v.getId() == R.id.ok_button)
		{
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// The Back key is consumed here, so only the OK button can close the popup.
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_BACK:
				return true;
		}
		
		return super.onKeyDown(keyCode, event);
	}
}
