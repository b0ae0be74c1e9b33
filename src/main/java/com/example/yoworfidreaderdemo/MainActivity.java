package com.example.yoworfidreaderdemo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Home list, the launcher: opens DemoList, the Web pages and ClassImage.
 */
public class MainActivity extends Activity								//主页
{
	private ListView listView;

	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);

		listView = new ListView(this);
		
		// The order of this list decides what each tap opens. Moving an entry changes the From
		// index that Web receives and breaks the 0 and 8 checks in onItemClick.
		listView.setAdapter(new ArrayAdapter<String>(this,android.R.layout.simple_expandable_list_item_1,getData()));
		
		setContentView(listView);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) 
			{
				Intent intent=new Intent();
				
				// Positions follow getData: 0 the demo list, 8 the class image, and 1-7 the Web page
				// whose From index is the position.
				if(position==0)
					intent.setClass(MainActivity.this, DemoList.class);
				else if(position==8)
					intent.setClass(MainActivity.this, ClassImage.class);
				else
				{
					intent.setClass(MainActivity.this, Web.class);
					intent.putExtra("From", position);
				}
				
				startActivity(intent);
			}
		});
	}
	
	/**
	 * There are nine entries, and ScreensWithoutReaderTest expects exactly this count.
	 */
	private List<String> getData()
	{
		List<String> data=new ArrayList<String>();
		
		data.add("读写器演示");
		data.add("课堂");
		data.add("开发接口");
		data.add("通知");
		data.add("读写器");
		data.add("卡片");
		data.add("网站");
		data.add("联系我们");
		data.add("课堂图片");

		return data;
	}
}
