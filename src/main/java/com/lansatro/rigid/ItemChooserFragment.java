/*
 * Shows the item thumbnails of one pack, or of every available pack, followed by the custom pack,
 * in a sticky-header list grouped by subpack, with headers that collapse and expand on tap.
 * Thumbnails come from the static sMemoryCache, which is built with the same action string that
 * mMessageReceiver listens for; that receiver, registered from onResume to onPause, refreshes the
 * adapter. mCurrentScene must be set and init called before the view is created, since
 * onViewCreated attaches the adapter only if init built one. A tap adds the item or opens a face
 * flow, a long press drags it, and the editor-ad tile opens CustomItemsActivity for a result that
 * rebuilds the list.
 */
package com.lansatro.rigid;

import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.SectionIndexer;

import com.lansatro.director.R;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.content.Manifest.Item;
import com.lansatro.rigid.content.ObjectsPack;
import com.lansatro.rigid.cropper.camera.CameraCropActivity;
import com.lansatro.rigid.cropper.faces.DefaultFaces;
import com.lansatro.rigid.cropper.pictures.FaceCropActivity;
import com.lansatro.rigid.scene.Scene;
import com.lansatro.rigid.util.Analytics;
import com.lansatro.rigid.util.AsyncLruCache;
import com.lansatro.rigid.util.EnvUtils;
import com.lansatro.rigid.widget.stickylistheaders.ExpandableStickyListHeadersListView;
import com.lansatro.rigid.widget.stickylistheaders.StickyListHeadersAdapter;
import com.lansatro.rigid.widget.stickylistheaders.StickyListHeadersListView;
import com.lansatro.rigid.widget.stickylistheaders.views.HeaderView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedList;

public class ItemChooserFragment extends Fragment {

	public static final String ACTION_ITEM_BROADCAST = "items";
	public static final int CREATE_ITEM_REQUEST = 99;
	public static final String FACE_METHOD = "face_method";
	public static final String FACE_METHOD_PICK = "face_method_pick";
	public static final String FACE_METHOD_CAM = "face_method_camera";
	public static final int DEFAULT_THUMB_HEIGHT = 300;

	/**
	 * Refreshes the list on each matching broadcast, so getView asks the cache again for each
	 * visible item; it does nothing before init has built an adapter.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (mAdapter != null)
				mAdapter.notifyDataSetChanged();
		}
	};
	private View mRoot;
	private ExpandableStickyListHeadersListView mListView;
	private ItemsAdapter mAdapter;
	private String mDefSubpack;

	/**
	 * One list cell; getView stores its Item in the tag, which both listeners and the shadow
	 * builder read back, and sets mFaceable to mark face-capable items.
	 */
	private class ItemView extends ImageView {
		boolean mFaceable = false;
		public ItemView(Context context) {
			super(context);
			// A long press has three outcomes: the editor-ad tile opens the item creator for a
			// result, a faceable item opens FaceCropActivity, and any other item starts a drag
			// whose clip label is the item's full name.
			setOnLongClickListener(new OnLongClickListener() {
				@Override
				public boolean onLongClick(View view) {
                    Item item = (Item) getTag();
                    if (item.mType == Item.TYPE.EDITOR_AD) {
                        Intent i = new Intent(getActivity(), CustomItemsActivity.class);
                        ItemChooserFragment.this.startActivityForResult(i, CREATE_ITEM_REQUEST);
                    } else if (item.mIsFaceable) {
						Intent i = new Intent(getActivity(),
								FaceCropActivity.class);
						i.putExtra("item", item.getFullName());
						startActivity(i);
					} else {
						String fullName = item.getFullName();
						ClipData data = ClipData.newPlainText(fullName, "");
						View.DragShadowBuilder shadowBuilder = new MyDragShadowBuilder(
								ItemView.this);
						ItemView.this.startDrag(data, shadowBuilder, this, 0);
						Analytics.event("ui", "item_drag", ""+fullName);
					}
					return true;
				}
			});
			// A tap on the editor-ad tile also opens the creator; every other item goes through
			// addItem.
			setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					Item item = (Item) getTag();
					if (item.mType == Item.TYPE.EDITOR_AD) {
						Intent i = new Intent(getActivity(), CustomItemsActivity.class);
						ItemChooserFragment.this.startActivityForResult(i, CREATE_ITEM_REQUEST);
					} else {
						addItem(item);
					}
				}
			});
		}

        @Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			// The sign's right edge sits at the horizontal centre, a sixth of the way down; for a
			// 150x300 cell and a 40-pixel sign it is drawn at x=35, y=50.
			if (mFaceable) {
				int x = getWidth() / 2 - sFaceableSign.getWidth();
				canvas.drawBitmap(sFaceableSign, x, getHeight() / 6, sPaint);
			}
		}

        /**
         * Uses the item's own thumbnail as the drag shadow, falling back to the default view
         * shadow when mShadow is null.
         */
        private class MyDragShadowBuilder extends View.DragShadowBuilder {
			private Drawable mShadow;

			public MyDragShadowBuilder(View v) {
				super(v);
                Item item = (Item) getTag();
                // No shadow drawable is built for the editor-ad tile, or when makeThumb throws; in
                // both cases mShadow stays null and the view itself is the shadow.
                if (item.mType != Item.TYPE.EDITOR_AD) {
                    try {
                        Bitmap bm = Manifest.makeThumb(item);
                        mShadow = new BitmapDrawable(ItemView.this.getResources(), bm);
                        mShadow.setBounds(0, 0, bm.getWidth(), bm.getHeight());
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
			}

			@Override
			public void onProvideShadowMetrics(Point size, Point touch) {
				if (mShadow == null) {
					super.onProvideShadowMetrics(size, touch);
					return;
				}
				Rect rect = mShadow.getBounds();
				// Bounds start at 0,0, so right and bottom are the width and height; a 200x300
				// thumbnail gives that size with the touch point at its centre, (100,150).
				size.set(rect.right, rect.bottom);
				touch.set(rect.right / 2, rect.bottom / 2);
			}

			@Override
			public void onDrawShadow(Canvas canvas) {
				if (mShadow == null) {
					super.onDrawShadow(canvas);
					return;
				}
				mShadow.draw(canvas);
			}
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.frag_lay_item_chooser, null);
		return mRoot;
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mListView = (ExpandableStickyListHeadersListView) view.findViewById(R.id.list);
		// A tap on a row drags the whole row with an empty clip and this listener as local state.
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                ClipData data = ClipData.newPlainText("", "");
                View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                view.startDrag(data, shadowBuilder, this , 0);
            }
        });
		mListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {

			@Override
			public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
				// Header ids are indexes into mHeaders, so the same id toggles between collapsed
				// and expanded.
				if (mListView.isHeaderCollapsed(headerId)) {
					mListView.expand(headerId);
				} else {
					mListView.collapse(headerId);
				}
			}
		});
		// If a default subpack was given, every header is collapsed first so that only that
		// subpack is open.
		if (mAdapter != null) {
			mListView.setAdapter(mAdapter);
			if (!TextUtils.isEmpty(mDefSubpack)) {
				collapseAll();
				expandSubpack(mDefSubpack);
			}
		}
	}
	
	/**
	 * Relies on getHeaderId returning indexes into mHeaders, so ids 0 to size-1 cover every
	 * header; it needs both the adapter and the list view to exist.
	 */
	public void collapseAll() {
		for (int i = 0; i < mAdapter.mHeaders.size(); i++) {
			mListView.collapse(i);					
		}
	}

	public void expandSubpack(String packName) {
		// A name missing from mHeaders gives indexOf -1, which is passed to expand as is.
		mListView.expand(mAdapter.mHeaders.indexOf(packName));
	}
	
	@Override
	public void onResume() {
		super.onResume();
		LocalBroadcastManager.getInstance(getActivity()).registerReceiver(
				mMessageReceiver, new IntentFilter(ACTION_ITEM_BROADCAST));
	}

	@Override
	public void onPause() {
		super.onPause();
		LocalBroadcastManager.getInstance(getActivity())
				.unregisterReceiver(mMessageReceiver);
	}

	/**
	 * Without a scene the host activity is finished and mAdapter stays null; an empty or null
	 * packName lists every pack.
	 */
	public void init(Context ctx, String packName, String defSubpack) {
		if (mCurrentScene == null) {
			getActivity().finish();
		} else {
			Manifest.getInstance();
			mAdapter = new ItemsAdapter(ctx);
			if (TextUtils.isEmpty(packName)) {
				mAdapter.setAll();
			} else {
				mAdapter.setPack(packName);
			}
			mDefSubpack = defSubpack;
		}
	}

	public class ItemsAdapter extends BaseAdapter implements
			StickyListHeadersAdapter, SectionIndexer {

		private String mPackName;
		/**
		 * mGoods holds the items in list order and mHeaders the subpack names; a header's id and
		 * section number are its index in mHeaders.
		 */
		private LinkedList<Item> mGoods = new LinkedList<Item>();
		private ArrayList<String> mHeaders = new ArrayList<String>();
		private LayoutInflater mInflater;

		ItemsAdapter(Context ctx) {
			mInflater = LayoutInflater.from(ctx);
		}

		private void setAll() {
			mGoods.clear();
			mHeaders.clear();
			// Items and headers are added pack by pack in the same order, with the custom pack
			// last, so section order follows item order.
			for (String packName : ObjectsPack.getAvailablePacks()) {
				mGoods.addAll(Manifest.getInstance().getPack(packName));
				mHeaders.addAll(Manifest.getInstance().getPack(packName).mSubpacksNames);
			}
			mGoods.addAll(Manifest.getInstance().getPack(Manifest.CUSTOM_PACK_SUBST));
			mHeaders.addAll(Manifest.getInstance().getPack(Manifest.CUSTOM_PACK_SUBST).mSubpacksNames);
			this.notifyDataSetInvalidated();
		}

		private void setPack(String packName) {
			this.mPackName = packName;
			// Finishes the host activity when either the scene or the pack name is missing.
			if (mCurrentScene != null && mPackName != null) {
				update();
			} else {
				Log.e("ItemChooser",
						"Error : mCurrentScene == null || mPackName == null");
				getActivity().finish();
			}
		}

		/**
		 * Goods and headers are both the chosen pack followed by the custom pack, so header order
		 * matches item order; with no pack chosen every pack is listed again.
		 */
		private void update() {
			if (mPackName == null) {
				setAll();
				return;
			}
			mGoods.clear();
			mGoods.addAll(Manifest.getInstance().getPack(mPackName));
            mGoods.addAll(Manifest.getInstance().getPack(Manifest.CUSTOM_PACK_SUBST));
			mHeaders.clear();
			mHeaders.addAll(Manifest.getInstance().getPack(mPackName).mSubpacksNames);
            mHeaders.addAll(Manifest.getInstance().getPack(Manifest.CUSTOM_PACK_SUBST).mSubpacksNames);
			this.notifyDataSetInvalidated();
		}

		@Override
		public View getHeaderView(int position, View convertView,
				ViewGroup parent) {
			HeaderViewHolder holder;
			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = mInflater
						.inflate(
								R.layout.expandable_list_header,
								parent, false);
				holder.mText = (HeaderView) convertView
						.findViewById(R.id.text_view);
				convertView.setTag(holder);
			} else {
				holder = (HeaderViewHolder) convertView.getTag();
			}
			// The header text is the translation keyed by the section's subpack name; when none
			// exists the text and visibility are left as they were, which on a recycled view are
			// the earlier header's.
			String res = getSections()[getSectionForPosition(position)]
					.toString();
			String text = Manifest.sSubpacksTranslations.get(res);
			if (!TextUtils.isEmpty(text)) {
				holder.mText.setVisibility(View.VISIBLE);
				holder.mText.setText(text);
			}
			return convertView;
		}

		class HeaderViewHolder {
			HeaderView mText;
		}

		@Override
		public long getHeaderId(int position) {
			Item item = (Item) getItem(position);
			// mHeaders lists the custom pack's sections after the chosen pack's, so custom items
			// get their own header ids too.
			return mHeaders.indexOf(item.mSubpackName);
		}

		@Override
		public int getCount() {
			return mGoods.size();
		}

		@Override
		public Object getItem(int position) {
			return mGoods.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		public boolean isAvailable(Item item) {
			return item.getFullName() != null;
		}

		@Override
		public int getItemViewType(int position) {
			return 0;
		}

		@Override
		public int getViewTypeCount() {
			return 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ItemView imgView;
			// A recycled view can be cast straight back to ItemView because getViewTypeCount
			// reports a single view type.
			if (convertView == null) {
				imgView = new ItemView(getActivity());
			} else {
				imgView = (ItemView) convertView;
			}

			Item item = (Item) getItem(position);
			// Shows whatever the cache returns for the item right now; a later broadcast triggers
			// notifyDataSetChanged and another get.
			imgView.setImageBitmap(sMemoryCache.get(item));
			imgView.setBackgroundColor(Color.TRANSPARENT);
			imgView.setPadding(5, 10, 5, 0);
			imgView.setTag(getItem(position));
			imgView.mFaceable = ((Item) getItem(position)).mIsFaceable;
			return imgView;
	    }

		@Override
		public Object[] getSections() {
			return mHeaders.toArray(new String[mHeaders.size()]);
		}

		@Override
		public int getPositionForSection(int i) {
			return 0;
		}

		@Override
		public int getSectionForPosition(int i) {
			// Returns the index of the item's subpack in mHeaders, the same value getHeaderId
			// uses.
			Item item = (Item) getItem(i);
			return mHeaders.indexOf(item.mSubpackName);
		}

	}

	private void addItem(Item item) {
		if (item.mIsFaceable) {
			// The last face method is read from the FACE_METHOD preferences file, defaulting to
			// picking; the camera is used only for another stored value on a device with a camera,
			// so "face_method_camera" on a device without one still opens DefaultFaces.
			String lastMethod = getActivity().getSharedPreferences(FACE_METHOD, Context.MODE_PRIVATE).getString(FACE_METHOD, FACE_METHOD_PICK);
			Class<?> cl;
			boolean useCameraByDefault = !FACE_METHOD_PICK.equals(lastMethod);
			if (useCameraByDefault && EnvUtils.hasCamera()) {
				cl = CameraCropActivity.class;
			} else {
				cl = DefaultFaces.class;
			}
			Intent i = new Intent(getActivity(), cl);
			i.putExtra("item", item.getFullName());
			startActivity(i);
		} else {
			// Items with a null full name are not added; the host activity must be an EditActivity
			// for the cast to hold.
			if (mAdapter.isAvailable(item)) {
				EditActivity ac = (EditActivity) getActivity();
				ac.addItem(item, null);
			}
		}
	}

	/**
	 * Needs init to have built the adapter, otherwise mAdapter is null.
	 */
	public void update() {
		mAdapter.update();
	}

	/**
	 * Must be set before init, which finishes the host activity while it is null.
	 */
	public Scene mCurrentScene;

	/*
	 * Creates the thumbnails of all items up front and keeps them in the cache
	 */
	public static void preload() {
		// Asks the cache for every item's thumbnail and for the editor stub's, so the cache builds
		// them before any list is shown.
		for (Item item : Manifest.getInstance().getAll()) {
			sMemoryCache.get(item);
		}
		sMemoryCache.get(Manifest.sEditorStub);
	}

	/**
	 * Decoded once, when the class loads, from the application's resources, so RigidApp.sInstance
	 * must already be set by then.
	 */
	private static Bitmap sFaceableSign = BitmapFactory.decodeResource(
			RigidApp.sInstance.getResources(), R.drawable.face_sign);
	private static Paint sPaint = new Paint();
	public static AsyncLruCache<Item, Bitmap> sMemoryCache = new AsyncLruCache<Item, Bitmap>(
			Integer.MAX_VALUE, ACTION_ITEM_BROADCAST) {

		// One shared 150x300 transparent bitmap serves both as the stub and as the result of a
		// failed thumbnail, so a failed item shows a blank cell of that size.
		private Bitmap mStubBitmap = Bitmap.createBitmap(150,
				DEFAULT_THUMB_HEIGHT, Bitmap.Config.ARGB_8888);

        {
		    // The instance initializer runs after the field initializer above it, so the bitmap
		    // exists when it is cleared.
		    mStubBitmap.eraseColor(Color.TRANSPARENT);
        }

		@Override
		public Bitmap createValue(Item item) {
			Bitmap bmp;
			try {
                Log.d(ACTION_ITEM_BROADCAST, "Making thumb for: " + item.toString());
				bmp = Manifest.makeThumb(item);
			} catch (IOException e1) {
                Log.e(ACTION_ITEM_BROADCAST, "Failed to create item thumbnail" ,e1);
				bmp = mStubBitmap;
			}
			return bmp;
		}

		@Override
		public Bitmap createStub(Item key) {
			return mStubBitmap;
		}
	};

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Rebuilds the item and header lists whenever the creator returns, whatever its result
		// code.
		if (requestCode == CREATE_ITEM_REQUEST) {
            mAdapter.update();
        }
	}

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Puts a fixed key and value into the bundle before the superclass saves its own state, so
        // the bundle is never empty.
        outState.putString("WORKAROUND_FOR_BUG_19917_KEY", "WORKAROUND_FOR_BUG_19917_VALUE");
        super.onSaveInstanceState(outState);
    }
}
