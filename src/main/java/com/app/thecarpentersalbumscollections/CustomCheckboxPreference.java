/*
 * A CheckBoxPreference whose title can wrap over several lines instead of being held to one, with
 * all other binding left to the superclass.
 */
package com.app.thecarpentersalbumscollections;

import android.content.Context;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.PreferenceViewHolder;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomCheckboxPreference extends CheckBoxPreference
{
	public CustomCheckboxPreference(Context context)
	{
		super(context);
	}
	
	public CustomCheckboxPreference(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
	}
	
	public CustomCheckboxPreference(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes)
	{
		super(context, attrs, defStyleAttr, defStyleRes);
	}
	
	@Override
	public final void onBindViewHolder(PreferenceViewHolder holder)
	{
		// The superclass binds first, so this override only adjusts the view it has already filled
		// in.
		super.onBindViewHolder(holder);
		
		TextView title = (TextView)holder.findViewById(android.R.id.title);
		
		// A layout without an android.R.id.title view is left as it is.
		if (title != null)
		{
			title.setSingleLine(false);
		}
	}
}
