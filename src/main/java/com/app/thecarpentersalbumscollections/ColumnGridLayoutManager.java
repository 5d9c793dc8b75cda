/*
 * A GridLayoutManager that, on large screens, chooses a column count at or above the requested one
 * whose column width comes closest to the width those columns would have across the full display.
 * The caller's count is kept as the base, and the RecyclerView is held weakly between attach and
 * detach. If the view has no width yet, a one-shot global layout listener redoes the computation
 * once layout is done.
 */
package com.app.thecarpentersalbumscollections;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager
{
	protected int spanCount;
	protected WeakReference<RecyclerView> recyclerViewRef;
	
	public ColumnGridLayoutManager(Context context, int spanCount)
	{
		super(context, spanCount);
		
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	
	/**
	 * Tries counts from spanCount to spanCount + 8 and stops at the first rise in error. Example:
	 * display 1000 and spanCount 2 give an ideal width of 500; a 2000-wide view gives errors 500,
	 * 166, 0 and then 100 for counts 2 to 5, so it returns 4.
	 */
	protected final int computeSpanCount(int spanCount)
	{
		RecyclerView view = this.recyclerViewRef.get();
		
		if (view == null)
		{
			return spanCount;
		}
		else if (view.getWidth() == 0)
		{
			// Width 0 means the view has not been laid out yet, so the base count is used for now
			// and the listener corrects it later.
			ViewTreeObserver vto = view.getViewTreeObserver();
			
			vto.addOnGlobalLayoutListener(
					new SpanCountListener(view)
					);
			
			return spanCount;
		}
		else
		{
			Context context = view.getContext();
			
			if (DisplayUtils.isLargeScreen(context))
			{
				int viewWidth = view.getWidth();
				int displayWidth = DisplayUtils.getDisplayWidth(context);
				
				// Pick the column count whose width is closest to the column width on the full display
				int idealWidth = displayWidth / spanCount;
				int samples = 9;
				int bestError = Integer.MAX_VALUE;
				int bestSpanCount = spanCount;
				int previousError = Integer.MAX_VALUE;
				
				for (int i = 0; i < samples; i++)
				{
					int spanCountSample = spanCount + i;
					int baseWidth = viewWidth / spanCountSample;
					int error = Math.abs(baseWidth - idealWidth);
					
					if (error < bestError)
					{
						bestError = error;
						bestSpanCount = spanCountSample;
					}
					else if (error > previousError)
					{
						break;
					}
					
					previousError = error;
				}
				
				return bestSpanCount;
			}
			else
			{
				return spanCount;
			}
		}
	}
	
	@Override
	public void onAttachedToWindow(RecyclerView view)
	{
		super.onAttachedToWindow(view);
		
		this.recyclerViewRef = new WeakReference<RecyclerView>(view);
		
		// The superclass setter is called directly so the computed count does not replace the base
		// count kept in spanCount.
		super.setSpanCount(computeSpanCount(this.spanCount));
	}
	
	@Override
	public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler)
	{
		super.onDetachedFromWindow(view, recycler);
		
		// Dropping the reference means computeSpanCount returns the base count until the manager
		// is attached again.
		this.recyclerViewRef = new WeakReference<RecyclerView>(null);
	}
	
	@Override
	public void setSpanCount(int spanCount)
	{
		super.setSpanCount(spanCount);
		
		// The count a caller gives is the base for computeSpanCount; computed counts bypass this.
		this.spanCount = spanCount;
	}
	
	protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener
	{
		private RecyclerView recyclerView;
		
		public SpanCountListener(RecyclerView recyclerView)
		{
			this.recyclerView = recyclerView;
		}
		
		@SuppressWarnings("deprecation")
		@Override
		public final void onGlobalLayout()
		{
			View v = this.recyclerView;
			
			// The listener removes itself before recomputing, so it runs only once; below Jelly
			// Bean only the older method name exists.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
			{
				v.getViewTreeObserver().removeGlobalOnLayoutListener(this);
			}
			else
			{
				v.getViewTreeObserver().removeOnGlobalLayoutListener(this);
			}
			
			// Recomputes from the outer base spanCount, now that the view has a width.
			ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
		}
	}
}
