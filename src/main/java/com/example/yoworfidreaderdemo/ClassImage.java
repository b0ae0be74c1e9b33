/*
 * Shows the activity_classimage layout and adds no behaviour of its own.
 */
package com.example.yoworfidreaderdemo;

import android.app.Activity;
import android.os.Bundle;

public class ClassImage extends Activity 
{
	@Override
	protected void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_classimage);
		
	}
}
