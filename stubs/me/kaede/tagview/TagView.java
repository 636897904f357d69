/*
 * Adds one rounded text view per Tag and lays them out left to right, starting a new row when the
 * next chip would pass the right padding edge, with 4 dp between chips and between rows.
 */
package me.kaede.tagview;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the TagView library's TagView: shows its tags as rounded chips laid out in rows
 * that wrap, and reports the tapped chip to its OnTagClickListener.
 */
public class TagView extends ViewGroup {

	private final List<Tag> mTags = new ArrayList<Tag>();
	private final int mSpacing;
	private OnTagClickListener mClickListener;

	public TagView(Context context) {
		this(context, null);
	}

	public TagView(Context context, AttributeSet attrs) {
		super(context, attrs);
		mSpacing = dp(4);
	}

	public void setOnTagClickListener(OnTagClickListener listener) {
		mClickListener = listener;
	}

	public void addTag(final Tag tag) {
		final int position = mTags.size();
		mTags.add(tag);
		TextView chip = new TextView(getContext());
		chip.setText(tag.text);
		chip.setTextColor(tag.tagTextColor);
		chip.setTextSize(TypedValue.COMPLEX_UNIT_SP, tag.tagTextSize);
		chip.setPadding(dp(8), dp(4), dp(8), dp(4));
		GradientDrawable background = new GradientDrawable();
		background.setColor(tag.layoutColor);
		// Every chip gets the same 12 dp corner radius, where the library's Tag carries its own
		// radius.
		background.setCornerRadius(dp(12));
		if (tag.layoutBorderSize > 0)
			background.setStroke(Math.max(1, dp(tag.layoutBorderSize)), tag.layoutBorderColor);
		chip.setBackground(background);
		chip.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mClickListener != null)
					mClickListener.onTagClick(position, tag);
			}
		});
		addView(chip);
	}

	public void removeAllTags() {
		mTags.clear();
		removeAllViews();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int widthMode = MeasureSpec.getMode(widthMeasureSpec);
		int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
				: MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
		int x = 0, y = 0, rowHeight = 0, usedWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED),
					MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			int w = child.getMeasuredWidth();
			if (x > 0 && x + w > maxWidth) {
				x = 0;
				y += rowHeight + mSpacing;
				rowHeight = 0;
			}
			x += w + mSpacing;
			usedWidth = Math.max(usedWidth, x - mSpacing);
			rowHeight = Math.max(rowHeight, child.getMeasuredHeight());
		}
		int width = usedWidth + getPaddingLeft() + getPaddingRight();
		int height = y + rowHeight + getPaddingTop() + getPaddingBottom();
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int maxRight = r - l - getPaddingRight();
		int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			int w = child.getMeasuredWidth();
			int h = child.getMeasuredHeight();
			if (x > getPaddingLeft() && x + w > maxRight) {
				x = getPaddingLeft();
				y += rowHeight + mSpacing;
				rowHeight = 0;
			}
			child.layout(x, y, x + w, y + h);
			x += w + mSpacing;
			rowHeight = Math.max(rowHeight, h);
		}
	}

	private int dp(float value) {
		return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
	}
}
