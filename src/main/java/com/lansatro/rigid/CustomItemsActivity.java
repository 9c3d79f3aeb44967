/*
 * Shows the user's custom items in a grid and lets them make new ones by drawing, by cropping, or
 * from a template. The grid adapter rebuilds its list from the manifest on every update(),
 * filtered by mMode: CUSTOM keeps non-templated, non-dynamic items, and TEMPLATE keeps templated
 * ones. An update runs after a draw result, a delete, a mode toggle, and any local broadcast on
 * "items_broadcast". Tapping a custom item opens a dialog to delete or redraw it, and redrawing
 * needs the "everything" unlock or else opens the purchase screen. The template button reveals the
 * TemplatesFragment container, and Back hides that container before it leaves the activity.
 */
package com.lansatro.rigid;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.lansatro.director.R;
import com.lansatro.rigid.billing.PurchaseActivity;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.content.ObjectsPack;
import com.lansatro.rigid.cropper.camera.CameraCropActivity;
import com.lansatro.rigid.cropper.faces.DefaultFaces;
import com.lansatro.rigid.util.Analytics;
import com.lansatro.rigid.util.DbUtils;
import com.lansatro.rigid.util.EnvUtils;
import com.lansatro.rigid.util.IOUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class CustomItemsActivity extends Activity implements View.OnClickListener {

    /**
     * Request codes for startActivityForResult; onActivityResult acts only on REQUEST_DRAW with
     * RESULT_OK, which covers both a new drawing and an edit of an existing item.
     */
    private static final int REQUEST_DRAW = 100;
    private static final int REQUEST_CUT = 101;
    private static final int REQUEST_TEMPLATE = 102;

    /**
     * Chooses the filter that ItemsAdapter.update applies; only toggleTemplates switches it.
     */
    enum MODE {CUSTOM, TEMPLATE}

    private GridView mGrid;
    private ItemsAdapter mAdapter;
    private Button mDraw, mCut, mTemplate;
    /**
     * Holds the templates fragment; onBackPressed checks its visibility to decide whether Back
     * closes the templates or the activity.
     */
    private FrameLayout mTemplContainer;

    private TemplatesFragment mTemplatesFragment;

    private MODE mMode = MODE.CUSTOM;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_items_grid);

        mGrid = (GridView) findViewById(R.id.items_grid);
        mAdapter = new ItemsAdapter();
        mGrid.setAdapter(mAdapter);

        registerForContextMenu(mGrid);

        mDraw = (Button) findViewById(R.id.custom_draw);
        mCut = (Button) findViewById(R.id.custom_cut);
        mTemplate = (Button) findViewById(R.id.custom_template);

        mTemplContainer = (FrameLayout) findViewById(R.id.templates_fragment);

        mDraw.setTypeface(RigidApp.getTypeface(false));
        mCut.setTypeface(RigidApp.getTypeface(false));
        mTemplate.setTypeface(RigidApp.getTypeface(false));

        mDraw.setOnClickListener(this);
        mCut.setOnClickListener(this);
        mTemplate.setOnClickListener(this);

        // Plain taps and long taps both open the edit dialog, but only for items whose isCustom()
        // is true; other items do nothing.
        mGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                Manifest.Item item = (Manifest.Item) adapterView.getAdapter().getItem(i);
                if (item.isCustom()) {
                    showItemEditMethod(item);
                }
            }
        });

        mGrid.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                Manifest.Item item = (Manifest.Item) adapterView.getAdapter().getItem(i);
                if (item.isCustom()) {
                    showItemEditMethod(item);
                }
                // Returning true consumes the long press, so the plain click listener does not
                // also fire and open a second dialog.
                return true;
            }
        });

        // Any local broadcast with action "items_broadcast" makes the grid re-read the manifest;
        // the receiver is unregistered in onDestroy, so it stays registered for the activity's
        // whole life.
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("items_broadcast"));
    }

    /**
     * Builds a dialog from custom_item_edit_method with delete, redraw and send buttons; each
     * handler dismisses the dialog after it acts, and delete also refreshes the grid so the
     * removed file drops out.
     */
    private void showItemEditMethod(final Manifest.Item item) {
        AlertDialog.Builder b = new AlertDialog.Builder(this);
        View root = LayoutInflater.from(this).inflate(R.layout.custom_item_edit_method, null);
        Button del = (Button) root.findViewById(R.id.method_item_del);
        b.setView(root);
        final AlertDialog dialog = b.create();
        del.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                delete(item);
                mAdapter.update();
                dialog.dismiss();
            }
        });
        Button draw = (Button) root.findViewById(R.id.method_item_draw);
        draw.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Analytics.event("ui", "edit_item", "");
                edit(item);
                dialog.dismiss();
            }
        });
        Button send = (Button) root.findViewById(R.id.method_item_send);
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sendItem(item);
                dialog.dismiss();
            }
        });
        // The send button is hidden before the dialog shows, so only delete and redraw can be
        // chosen.
        send.setVisibility(View.GONE);
        dialog.show();
    }

    private void sendItem(Manifest.Item item) {
        String fullpath = item.getFullPath();
        String temppath = RigidApp.APP_DIR + "/" + item.getFullName();
        File targ = new File(temppath);
        try {
            targ.createNewFile();
            IOUtils.copy(new FileInputStream(new File(fullpath)),
                    new FileOutputStream(targ));
        } catch (IOException e) {
            e.printStackTrace();
        }

        Intent emailIntent = new Intent(Intent.ACTION_SEND);
        emailIntent.setType("application/x-zip-compressed");
        emailIntent.putExtra(Intent.EXTRA_EMAIL,
                new String[]{"support@developer.example"});
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, "item");
        emailIntent.putExtra(Intent.EXTRA_TEXT, "extra text");
        emailIntent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + temppath));
        startActivity(Intent.createChooser(emailIntent, "Send the file to developers"));
    }

    /**
     * Removes only the item's file; the result of delete() is ignored, so a failed deletion is
     * silent and the item stays listed after update().
     */
    private void delete(Manifest.Item item) {
        new File(item.getFullPath()).delete();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    /**
     * Extracts the item's source bitmap, writes it as a lossless PNG to a fixed temp file in
     * UTIL_DIR, and starts the activity named by the class string with that path under
     * "edit_item"; the edited result comes back through onActivityResult as REQUEST_DRAW.
     */
    private void edit(final Manifest.Item item) {
        if (DbUtils.isUnlocked(this, "everything")) {
            try {
                Bitmap bm = Manifest.extractSrc(item);
                File dst = new File(RigidApp.UTIL_DIR, "~temp.png");
                // Every edit reuses the same file name, so the old temp file is deleted before the
                // new image is written.
                dst.delete();
                FileOutputStream out = new FileOutputStream(dst);
                bm.compress(Bitmap.CompressFormat.PNG, 100, out);
                out.close();
                String path = dst.getAbsolutePath();
                Intent i = new Intent();
                i.setClassName(getPackageName(), "ru.prinoto.stickman.editor2.raster.FingerPaint");
                i.putExtra("edit_item", path);
                startActivityForResult(i, REQUEST_DRAW);
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.error), Toast.LENGTH_SHORT).show();
            }
        } else {
            Intent i = new Intent(this, PurchaseActivity.class);
            startActivity(i);
        }
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.custom_draw:
                Intent i = new Intent();
                i.setClassName(getPackageName(), "ru.prinoto.stickman.editor2.raster.FingerPaint");
                // "draw_bg" false starts the drawing activity without a background; its result
                // goes through the same REQUEST_DRAW path as edits.
                i.putExtra("draw_bg", false);
                startActivityForResult(i, REQUEST_DRAW);
                break;
            case R.id.custom_cut:
                Intent i2 = new Intent();
                // onActivityResult does not handle REQUEST_CUT results, so after a crop the grid
                // refreshes only on a later update, such as the broadcast.
                i2.setClassName(getPackageName(), "ru.prinoto.stickman.editor2.VectorCropActivity");
                startActivityForResult(i2, REQUEST_CUT);
                break;
            case R.id.custom_template:
                toggleTemplates(true);
                break;
        }
    }

    /**
     * Shows or hides the template container and switches the grid's filter to match, so the grid
     * lists templated items while templates are open and custom ones after they close; the null
     * check covers calls made before the adapter exists.
     */
    private void toggleTemplates(boolean on) {
        findViewById(R.id.templates_fragment).setVisibility(on ? View.VISIBLE : View.GONE);
        mMode = on ? MODE.TEMPLATE : MODE.CUSTOM;
        if (mAdapter != null) {
            mAdapter.update();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Saves the drawing at the returned "path" as a static item and reloads customs so the
        // manifest can find the new full name. It then calls createSync on the shared memory cache
        // for that item before it refreshes the grid.
        if (resultCode == RESULT_OK && requestCode == REQUEST_DRAW) {
            String path = data.getStringExtra("path");
            String fullname = ObjectsPack.saveStaticItem(path);
            Manifest.getInstance().updateCustoms();
            Manifest.Item item = Manifest.getInstance().findItemByFullName(fullname);
            // If the name is not found after the reload, the cache step is skipped but the grid is
            // still refreshed.
            if (item != null) {
                ItemChooserFragment.sMemoryCache.createSync(item);
            }
            mAdapter.update();
        }
    }

    @Override
    public void onBackPressed() {

        // Back first closes an open template panel and exits only when the panel is already
        // hidden.
        if (mTemplContainer.getVisibility() == View.VISIBLE) {
            toggleTemplates(false);
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Grid adapter holding a filtered list of the manifest's custom items; positions serve as ids,
     * and each cell is a padded ImageView showing the item's bitmap from the shared cache.
     */
    private class ItemsAdapter extends BaseAdapter {

        private List<Manifest.Item> mItems = new LinkedList<>();

        public ItemsAdapter() {
            update();
        }

        /**
         * Clears the list and refills it from updateCustoms() on every call, then filters it in
         * place with iterator removal. For example, four items, one templated and a different one
         * dynamic, leave two in CUSTOM mode and one in TEMPLATE mode.
         */
        public void update() {
            mItems.clear();
            mItems.addAll(Manifest.getInstance().updateCustoms());
            Iterator<Manifest.Item> it1 = mItems.iterator();
            if (mMode == MODE.CUSTOM) {
                // custom mode keeps only non-templated, non-dynamic items
                while (it1.hasNext()) {
                    Manifest.Item item = it1.next();
                    if (item.mTemplated) {
                        it1.remove();
                    }
                }
                Iterator<Manifest.Item> it2 = mItems.iterator();

                while (it2.hasNext()) {
                    Manifest.Item item = it2.next();
                    // If isDynamic throws, remove stays true, so items whose type cannot be read
                    // are dropped rather than shown.
                    boolean remove = true;
                    try {
                        remove = Manifest.isDynamic(item);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    if (remove) {
                        it2.remove();
                    } else {
                        // Each kept item is looked up in the shared cache during filtering, before
                        // getView asks for the same bitmaps.
                        ItemChooserFragment.sMemoryCache.get(item);
                    }
                }
            } else {
                while (it1.hasNext()) {
                    Manifest.Item item = it1.next();
                    if (!item.mTemplated) {
                        it1.remove();
                    }
                }
            }

            // Tells the grid to redraw with the new count and contents.
            notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return mItems.size();
        }

        @Override
        public Manifest.Item getItem(int position) {
            return mItems.get(position);
        }

        @Override
        public int getViewTypeCount() {
            return 1;
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ImageView thumb;

            // A recycled cell is reused as an ImageView, and its styling is applied again because
            // it may come from any position.
            if (convertView == null) {
                thumb = new ImageView(CustomItemsActivity.this);
            } else {
                thumb = (ImageView) convertView;
            }
            thumb.setPadding(5, 5, 5, 5);
            thumb.setBackgroundColor(Color.TRANSPARENT);
            thumb.setAdjustViewBounds(true);

            final Bitmap bm = ItemChooserFragment.sMemoryCache.get(getItem(position));
            thumb.setImageBitmap(bm);
            return thumb;

        }
    }

    /**
     * Refreshes the grid on every matching local broadcast and ignores the intent's contents.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (mAdapter != null) {
                mAdapter.update();
            }
        }
    };

    /**
     * Lists every manifest template. Tapping one opens a face-capture screen, the camera crop when
     * the device has a camera and the default faces screen otherwise, passing the template's full
     * name as "item". The back button calls toggleTemplates(false) on the host, so the fragment
     * must be attached to CustomItemsActivity.
     */
    public static class TemplatesFragment extends Fragment {

        private ListView mList;
        private View mRoot;
        private ItemsAdapter mAdapter;
        private ImageButton mBack;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            mRoot = inflater.inflate(R.layout.frag_lay_template_chooser, null);
            return mRoot;
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            mList = (ListView) mRoot.findViewById(R.id.list);
            mBack = (ImageButton) mRoot.findViewById(R.id.back);

            mAdapter = new ItemsAdapter();
            mList.setAdapter(mAdapter);

            mBack.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ((CustomItemsActivity) getActivity()).toggleTemplates(false);
                }
            });
        }

        /**
         * Kept apart from the outer grid's adapter: it loads getAllTemplates() once at
         * construction and never filters by mode.
         */
        private class ItemsAdapter extends BaseAdapter {

            private LinkedList<Manifest.Item> mGoods = new LinkedList<>();

            private ItemsAdapter() {
                update();
            }

            private void update() {
                mGoods.clear();
                mGoods.addAll(Manifest.getInstance().getAllTemplates());
                notifyDataSetInvalidated();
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

            public boolean isAvailable(Manifest.Item item) {
                return item.getFullName() != null;
            }

            @Override
            public View getView(int position, View convertView, ViewGroup viewGroup) {

                ImageView imgView;

                if (convertView == null) {
                    imgView = new ImageView(getActivity());
                } else {
                    imgView = (ImageView) convertView;
                }

                final Manifest.Item item = (Manifest.Item) getItem(position);
                imgView.setImageBitmap(ItemChooserFragment.sMemoryCache.get(item));
                imgView.setBackgroundColor(Color.TRANSPARENT);
                imgView.setPadding(5, 10, 5, 0);
                imgView.setTag(getItem(position));

                // The click listener is rebuilt on every bind and captures this position's item,
                // so a recycled view launches the right template.
                imgView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        final Class c = EnvUtils.hasCamera() ? CameraCropActivity.class : DefaultFaces.class;

                        final Intent i = new Intent(getActivity(), c);
                        i.putExtra("item", item.getFullName());
                        startActivity(i);
                    }
                });
                return imgView;
            }
        }
    }
}
