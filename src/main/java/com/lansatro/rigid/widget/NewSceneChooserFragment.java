/*
 * Hosts a ViewPager whose pages are, in order, one page per available objects sub-pack, a page
 * that opens the custom-characters screen, and optionally an ad page. Sub-pack pages show the
 * pack's image and open either the purchase screen or the background/song chooser, depending on
 * the lock state. The ad page reports load success or failure back to the adapter, which rebuilds
 * the page list to add or drop itself.
 */
package com.lansatro.rigid.widget;

import android.app.Fragment;
import android.app.FragmentManager;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v13.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lansatro.director.R;
import com.lansatro.rigid.BgSongChooserActivity;
import com.lansatro.rigid.CustomItemsActivity;
import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.ads.Ad;
import com.lansatro.rigid.billing.PurchaseActivity;
import com.lansatro.rigid.content.ObjectsPack;
import com.lansatro.rigid.util.DbUtils;
import com.lansatro.rigid.util.ScrProps;

import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;
import java.util.List;

public class NewSceneChooserFragment extends Fragment {

	private View mRoot;
	private ViewPager mPager;
	private PageAdapter mAdapter;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		mRoot = inflater.inflate(R.layout.new_scene_pager, null);
		return mRoot;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		mAdapter = new PageAdapter(getFragmentManager());
		mPager = (ViewPager) mRoot.findViewById(R.id.container);
		mPager.setAdapter(mAdapter);
		// Opens on the second page rather than the first.
		mPager.setCurrentItem(1);
		mPager.setPageTransformer(true, new TabletTransformer());
	}

	private static class PageAdapter extends FragmentStatePagerAdapter {
		/**
		 * The pack count is fixed when the adapter is built, so update() always produces the same
		 * number of pack pages.
		 */
		private final int mPacksCnt = ObjectsPack.getAvailableSubPacks().length;
		private final List<Fragment> fragments = new LinkedList<Fragment>();
		/**
		 * Starts true unless DbUtils.isUnlocked reports unlocked; the ad callbacks flip it later.
		 */
		private boolean showAd = !DbUtils.isUnlocked(RigidApp.sInstance, "");

		public PageAdapter(FragmentManager fragmentManager) {
			super(fragmentManager);
			update();
		}

		/**
		 * Creates fresh fragment instances on every call, with the pack index passed through
		 * arguments so a recreated fragment can find its pack again.
		 */
		public void update() {
			fragments.clear();
			
			for (int i = 0; i < mPacksCnt; ++i) {
				Bundle bundle = new Bundle();
				bundle.putInt(PlaceholderFragment.EXTRA_PACK_IDX, i);
				PlaceholderFragment fragment = new PlaceholderFragment();
				fragment.setArguments(bundle);
				fragments.add(fragment);
			}

			// The adapter argument is ignored by this constructor.
			fragments.add(new CreateCharsFragment(this));

			if (showAd) {
				fragments.add(new AdFragment(this));
			}
		}

		@Override
		public int getCount() {
			return fragments.size();
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		/**
		 * The page list is rebuilt, so the ad page comes and goes with showAd.
		 */
		public void excludeAd() {
			// Rebuilding the list and then notifying in this order keeps getCount and getItem
			// consistent with what the pager is told.
			showAd = false;
			update();
			notifyDataSetChanged();
		}

		public void includeAd() {
			showAd = true;
			update();
			notifyDataSetChanged();
		}

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
				"WORKAROUND_FOR_BUG_19917_VALUE");
	}

	public static class PlaceholderFragment extends Fragment {
		
	    private static final String EXTRA_PACK_IDX = "EXTRA_PACK_IDX";

		public PlaceholderFragment() {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			// Requires the EXTRA_PACK_IDX argument set by PageAdapter.update; it indexes into the
			// same getAvailableSubPacks array.
			int idx = getArguments().getInt(EXTRA_PACK_IDX);
			
			RelativeLayout rl = new RelativeLayout(getActivity());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
			final ObjectsPack.SubPack subpack = ObjectsPack.getAvailableSubPacks()[idx];
			ImageView imgView = new ImageView(getActivity());
			imgView.setScaleType(ImageView.ScaleType.CENTER);
			imgView.setBackgroundColor(0);
			// The pack counts as locked only when its host pack is "russkie" and "everything" is
			// not unlocked; every other pack is open.
			final boolean isLocked = subpack.mHostPack
					.equals("russkie")
					&& !DbUtils.isUnlocked(getActivity(),
							"everything");
			imgView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (isLocked) {
						// Locked packs send the user to purchase; unlocked ones pass pack and
						// subpack names to the chooser.
						Intent i = new Intent(getActivity(),
								PurchaseActivity.class);
						startActivity(i);
					} else {
						Intent i = new Intent(getActivity(),
								BgSongChooserActivity.class);
						i.putExtra("pack", subpack.mHostPack);
						i.putExtra("subpack", subpack.mSubName);
						startActivity(i);
					}
				}
			});

			try {
				BitmapFactory.Options opts = new BitmapFactory.Options();
				// inSampleSize 2 decodes the thumbnail at half width and height on small screens,
				// a quarter of the pixels.
				opts.inSampleSize = ScrProps.isSmallScreen() ? 2 : 1;
				InputStream in = getActivity().getAssets().open(
								subpack.mHostPack + "/" + subpack.mImgFile);
				Bitmap thumb = BitmapFactory.decodeStream(in, null, opts);
				in.close();
				imgView.setImageBitmap(thumb);
			} catch (IOException e) {
				e.printStackTrace();
			}

			imgView.setLayoutParams(lp);
			rl.addView(imgView);
			// The lock icon is centred on top of the pack image and made non-focusable so that it
			// does not take focus away from the image below.
			if (isLocked) {
				Bitmap lockedBm = BitmapFactory.decodeResource(getResources(),
						R.drawable.locked);
				ImageView lockedView = new ImageView(getActivity());
				lockedView.setScaleType(ImageView.ScaleType.CENTER);
				lockedView.setBackgroundColor(0);
				lockedView.setImageBitmap(lockedBm);
				RelativeLayout.LayoutParams lp2 = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				lp2.addRule(RelativeLayout.CENTER_IN_PARENT);
				lockedView.setLayoutParams(lp2);
				lockedView.setFocusable(false);
				rl.addView(lockedView);
			}

			return rl;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
					"WORKAROUND_FOR_BUG_19917_VALUE");
			super.onSaveInstanceState(outState);
		}
	}

	public static class CreateCharsFragment extends Fragment {

		public CreateCharsFragment() {
		}

		public CreateCharsFragment(PageAdapter mAdapter) {
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			View ll = inflater.inflate(R.layout.create_char_ad, null);
			TextView tw = (TextView) ll.findViewById(R.id.create_char_text);
			tw.setTypeface(RigidApp.getTypeface(false));

			// The whole inflated page is the tap target and opens the custom-items screen.
			ll.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					Intent i = new Intent(getActivity(),
							CustomItemsActivity.class);
					startActivity(i);
				}
			});

			return ll;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
					"WORKAROUND_FOR_BUG_19917_VALUE");
		}
	}

	public static class AdFragment extends Fragment {
		private Ad.AdBlock adBlock;
		private Ad.Listener adListener;

		public AdFragment() {
		}

		/**
		 * Only this constructor wires the ad callbacks to the adapter; the no-argument one leaves
		 * adListener null.
		 */
		public AdFragment(final PageAdapter adapter) {
			adListener = new Ad.Listener() {
				@Override
				public void onLoaded() {
					// Each callback rebuilds the adapter's page list, adding or removing this ad
					// page.
					adapter.includeAd();
				}

				@Override
				public void onFailed() {
					adapter.excludeAd();
				}
			};
		}

		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container,
				Bundle savedInstanceState) {

			RelativeLayout rl = new RelativeLayout(getActivity());
			RelativeLayout.LayoutParams lp = new RelativeLayout.LayoutParams(
					RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);

			adBlock = Ad.bind(inflater, R.layout.ad_fragment_300_250, rl, lp,
					adListener);

			return rl;
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			outState.putString("WORKAROUND_FOR_BUG_19917_KEY",
					"WORKAROUND_FOR_BUG_19917_VALUE");
		}

		@Override
		public void onPause() {
			super.onPause();
			// Pause and resume are forwarded to the ad block so it follows the fragment's
			// lifecycle; resume also passes the listener again.
			Ad.pause(adBlock);
		}

		@Override
		public void onResume() {
			super.onResume();
			Ad.resume(adBlock, adListener);
		}

	}
}
