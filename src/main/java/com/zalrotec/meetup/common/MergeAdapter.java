package com.zalrotec.meetup.common;

import android.database.DataSetObserver;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;

/**
 * One list made of header views and adapters, in the order they were added. Header views are not
 * enabled, so a click never reaches them, and getItem returns the view itself for them. A change
 * in an added adapter is passed on as a change of the whole list.
 */
public class MergeAdapter extends BaseAdapter {

	private ArrayList<ListAdapter> _pieces = new ArrayList<ListAdapter>();

	private DataSetObserver _observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			notifyDataSetChanged();
		}

		@Override
		public void onInvalidated() {
			notifyDataSetInvalidated();
		}
	};

	public void addView(View view) {
		_pieces.add(new ViewAdapter(view));
	}

	public void addAdapter(ListAdapter adapter) {
		_pieces.add(adapter);
		adapter.registerDataSetObserver(_observer);
	}

	/**
	 * Removes every view and adapter.
	 */
	public void clear() {
		for (ListAdapter piece : _pieces) {
			if (!(piece instanceof ViewAdapter)) {
				piece.unregisterDataSetObserver(_observer);
			}
		}
		_pieces.clear();
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		int count = 0;
		for (ListAdapter piece : _pieces) {
			count += piece.getCount();
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		ListAdapter piece = pieceAt(position);
		return piece.getItem(position - _offset);
	}

	@Override
	public long getItemId(int position) {
		ListAdapter piece = pieceAt(position);
		return piece.getItemId(position - _offset);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ListAdapter piece = pieceAt(position);
		return piece.getView(position - _offset, convertView, parent);
	}

	/**
	 * Each adapter gets its own range of view types, so a row is only recycled within the adapter
	 * that made it. Header views are never recycled.
	 */
	@Override
	public int getViewTypeCount() {
		int count = 0;
		for (ListAdapter piece : _pieces) {
			if (!(piece instanceof ViewAdapter)) {
				count += piece.getViewTypeCount();
			}
		}
		return Math.max(count, 1);
	}

	@Override
	public int getItemViewType(int position) {
		int typeOffset = 0;
		int start = 0;
		for (ListAdapter piece : _pieces) {
			int size = piece.getCount();
			if (position < start + size) {
				if (piece instanceof ViewAdapter) {
					return IGNORE_ITEM_VIEW_TYPE;
				}
				int type = piece.getItemViewType(position - start);
				return type < 0 ? type : typeOffset + type;
			}
			start += size;
			if (!(piece instanceof ViewAdapter)) {
				typeOffset += piece.getViewTypeCount();
			}
		}
		return IGNORE_ITEM_VIEW_TYPE;
	}

	@Override
	public boolean areAllItemsEnabled() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		ListAdapter piece = pieceAt(position);
		return piece.isEnabled(position - _offset);
	}

	// Start of the piece found by the last pieceAt call.
	private int _offset;

	private ListAdapter pieceAt(int position) {
		int start = 0;
		for (ListAdapter piece : _pieces) {
			int size = piece.getCount();
			if (position < start + size) {
				_offset = start;
				return piece;
			}
			start += size;
		}
		throw new IndexOutOfBoundsException("MergeAdapter: no row at " + position);
	}

	/**
	 * A single header view as a one-row adapter that is not enabled.
	 */
	private static class ViewAdapter extends BaseAdapter {
		private View _view;

		ViewAdapter(View view) {
			_view = view;
		}

		@Override
		public int getCount() {
			return 1;
		}

		@Override
		public Object getItem(int position) {
			return _view;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			return _view;
		}

		@Override
		public boolean areAllItemsEnabled() {
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return false;
		}
	}
}
