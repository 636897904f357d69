// Stand-in for the Android support library's SearchView: the platform's android.widget.SearchView,
// which hands the typed and submitted text to the support-typed OnQueryTextListener, reports
// suggestion picks and closing, and shows a support-library CursorAdapter's rows as suggestions.
package android.support.v7.widget;

import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Unlike the support library's SearchView, which extends LinearLayoutCompat, this stub extends the
 * platform SearchView, so support-typed listeners and adapters are wrapped before they reach it.
 */
public class SearchView extends android.widget.SearchView {

	public SearchView(Context context) {
		super(context);
	}

	public SearchView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setOnQueryTextListener(final OnQueryTextListener listener) {
		super.setOnQueryTextListener(listener == null ? null : new android.widget.SearchView.OnQueryTextListener() {
			@Override
			public boolean onQueryTextSubmit(String query) {
				return listener.onQueryTextSubmit(query);
			}

			@Override
			public boolean onQueryTextChange(String newText) {
				return listener.onQueryTextChange(newText);
			}
		});
	}

	public void setOnSuggestionListener(final OnSuggestionListener listener) {
		super.setOnSuggestionListener(listener == null ? null : new android.widget.SearchView.OnSuggestionListener() {
			@Override
			public boolean onSuggestionSelect(int position) {
				return listener.onSuggestionSelect(position);
			}

			@Override
			public boolean onSuggestionClick(int position) {
				return listener.onSuggestionClick(position);
			}
		});
	}

	public void setOnCloseListener(final OnCloseListener listener) {
		super.setOnCloseListener(listener == null ? null : new android.widget.SearchView.OnCloseListener() {
			@Override
			public boolean onClose() {
				return listener.onClose();
			}
		});
	}

	public void setSuggestionsAdapter(android.support.v4.widget.CursorAdapter adapter) {
		super.setSuggestionsAdapter(adapter == null ? null : new SuggestionsBridge(getContext(), adapter));
	}

	public interface OnQueryTextListener {
		boolean onQueryTextSubmit(String query);

		boolean onQueryTextChange(String newText);
	}

	public interface OnSuggestionListener {
		boolean onSuggestionSelect(int position);

		boolean onSuggestionClick(int position);
	}

	public interface OnCloseListener {
		boolean onClose();
	}

	/** Shows the support library adapter's rows and cursor in the platform's suggestion list. */
	private static class SuggestionsBridge extends android.widget.CursorAdapter {

		private final android.support.v4.widget.CursorAdapter mAdapter;

		SuggestionsBridge(Context context, android.support.v4.widget.CursorAdapter adapter) {
			super(context, null, 0);
			mAdapter = adapter;
			adapter.registerDataSetObserver(new DataSetObserver() {
				@Override
				public void onChanged() {
					notifyDataSetChanged();
				}

				@Override
				public void onInvalidated() {
					notifyDataSetInvalidated();
				}
			});
		}

		@Override
		public Cursor getCursor() {
			return mAdapter.getCursor();
		}

		@Override
		public int getCount() {
			return mAdapter.getCount();
		}

		@Override
		public Object getItem(int position) {
			return mAdapter.getItem(position);
		}

		@Override
		public long getItemId(int position) {
			return mAdapter.getItemId(position);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return mAdapter.getView(position, convertView, parent);
		}

		@Override
		public View getDropDownView(int position, View convertView, ViewGroup parent) {
			return mAdapter.getDropDownView(position, convertView, parent);
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mAdapter.newView(context, cursor, parent);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			mAdapter.bindView(view, context, cursor);
		}

		@Override
		public CharSequence convertToString(Cursor cursor) {
			return mAdapter.convertToString(cursor);
		}

		/** The rows come from the cursor the caller swaps into its adapter. */
		@Override
		public Cursor runQueryOnBackgroundThread(CharSequence constraint) {
			// The constraint is ignored, so no filter query provider is ever run, unlike the
			// platform CursorAdapter, which runs one when it is set and otherwise returns its
			// cursor.
			return mAdapter.getCursor();
		}
	}
}
