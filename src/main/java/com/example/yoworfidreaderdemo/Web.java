/*
 * Shows a web page chosen by the From extra of the starting intent. If the online page fails to
 * load, it swaps in the bundled copy of the same index from the assets folder.
 */
package com.example.yoworfidreaderdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class Web extends  Activity{

	private WebView wv;
	private final String WEB="http://www.cardreader.example/androidreader/";
	private final String LOCALPATH="file:///android_asset/";
	private final String WEBCLASS1="class.html";
	private final String WEBAPI2="api.html";
	private final String WEBNOTICE3="notice.html";
	private final String WEBREADER4="reader.html";
	private final String WEBIC5="card.html";
	private final String WEBSITE6="http://www.cardreader.example/";
	private final String WEBCONTACT7="contactus.html";
	/**
	 * Set once from the intent before any load; the error handler reads it later to pick the
	 * fallback page.
	 */
	private int FromIndex=0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_web);	
		wv=(WebView)this.findViewById(R.id.webv);
		wv.setWebViewClient(new WebViewClient(){
			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				//Handle the error: fall back to the bundled local page
				switch(FromIndex){
				case 1:
					wv.loadUrl(LOCALPATH+WEBCLASS1);	
					break;
				case 2:
					wv.loadUrl(LOCALPATH+WEBAPI2);	
					break;
				case 3:
					wv.loadUrl(LOCALPATH+WEBNOTICE3);	
					break;
				case 4:
					wv.loadUrl(LOCALPATH+WEBREADER4);
					break;
				case 5:
					wv.loadUrl(LOCALPATH+WEBIC5);	
					break;
				case 7:
					wv.loadUrl(LOCALPATH+WEBCONTACT7);
					break;				
				}
			}
		});	
		Intent in=this.getIntent();
		// A missing extra defaults to 0, which matches no case below, so nothing is loaded.
		if(in!=null)
 		  FromIndex=in.getIntExtra("From", 0);			
        
        switch(FromIndex){
		case 1:
			wv.loadUrl(WEB+WEBCLASS1);	
			break;
		case 2:
			// Index 2 loads the base address itself, while its fallback is the local api.html.
			wv.loadUrl(WEB);	
			break;	
		case 3:
			wv.loadUrl(WEB+WEBNOTICE3);	
			break;
		case 4:
			wv.loadUrl(WEB+WEBREADER4);
			break;
		case 5:
			wv.loadUrl(WEB+WEBIC5);	
			break;
		case 6:
			wv.loadUrl(WEBSITE6);			
			break;
		case 7:
			wv.loadUrl(WEB+WEBCONTACT7);
			break;
		}      
	}
}
