/*
 * Displays the activity_store_un_available layout as a static screen, with no state, input
 * handling or navigation of its own.
 */
package com.syvetor.store.wooangoshtarkade.activity;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import com.syvetor.store.wooangoshtarkade.R;

public class StoreUnAvailableActivity extends AppCompatActivity
{
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_store_un_available);
	}
}
