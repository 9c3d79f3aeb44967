/*
 * Builds and holds an in-memory catalog of item archives grouped into packs, created lazily as a
 * singleton by getInstance, which runs loadAll once. loadAll lists each pack's .zip archives
 * through ObjectsPack. It then applies the pack's asset manifest.xml to set subpack, full name,
 * faceable, hidden and scale per item, sorts the items by subpack and derives the subpack name
 * list. The "@" pack holds user-made items from the top level of the custom directory and is
 * rebuilt by updateCustoms, which needs loadAll to have registered it first. Static helpers read
 * bitmaps and entry lists straight from an item's archive for thumbnails and checks.
 */
package com.lansatro.rigid.content;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.text.TextUtils;
import android.util.Xml;

import com.lansatro.director.R;
import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.util.IOUtils;
import com.lansatro.rigid.util.ScrProps;
import com.lansatro.rigid.util.ZipUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Manifest {
    private static Manifest sInstance;
    /**
     * Maps subpack keys, as they appear in the XML "sub" attribute and the constants below, to
     * localized display strings; filled once in the static block.
     */
    public static Map<String, String> sSubpacksTranslations = new HashMap<>();

    public static final String CUSTOM_SUBPACK_NAME = "custom_objects";
    public static final String STUFF_SUBPACK_NAME = "stuff";
    static {
        sSubpacksTranslations.put(CUSTOM_SUBPACK_NAME, RigidApp.sInstance.getString(R.string.custom_objects));
        sSubpacksTranslations.put(STUFF_SUBPACK_NAME, RigidApp.sInstance.getString(R.string.stuff));
        sSubpacksTranslations.put("animals", RigidApp.sInstance.getString(R.string.animals));
        sSubpacksTranslations.put("characters", RigidApp.sInstance.getString(R.string.characters));
        sSubpacksTranslations.put("vehicles", RigidApp.sInstance.getString(R.string.vehicles));
        sSubpacksTranslations.put("scary_things", RigidApp.sInstance.getString(R.string.scary_things));

        sSubpacksTranslations.put("template", RigidApp.sInstance.getString(R.string.template));
    }

    /**
     * Target thumbnail height in pixels after ScrProps scaling; makeThumb fixes the height and
     * derives the width from the aspect ratio.
     */
    private static final int THUMB_HEIGHT = ScrProps.scale(150);

    /**
     * Pack name for user-made items. It is both the mPacks key and the marker that getFullPath and
     * isCustom use to place archives directly in the custom directory.
     */
    public static String CUSTOM_PACK_SUBST = "@";
    /**
     * One shared placeholder, appended at the end of the custom pack by each updateCustoms call;
     * its empty pack and system names give it the full name ":".
     */
    public static final Item sEditorStub = new Item(Item.TYPE.EDITOR_AD, "", "", "");

    private Map<String, Pack> mPacks = new HashMap<>();

    private Manifest() {
    }

    /**
     * The first call also performs the full loadAll scan of the custom directory and assets.
     */
    public static Manifest getInstance() {
        if (sInstance == null) {
            sInstance = new Manifest();
            sInstance.loadAll();
        }
        return sInstance;
    }

    /**
     * Collects faceable items from every pack, including the custom one; the order follows HashMap
     * iteration, so packs come in no fixed order.
     */
    public List<Item> getAllTemplates() {
        List<Item> templates = new LinkedList<>();
        for (Map.Entry<String, Pack> entry : mPacks.entrySet()) {
            Pack pack = mPacks.get(entry.getKey());

            for (Item item: pack) {
                if (item.mIsFaceable) {
                    templates.add(item);
                }
            }
        }

        return templates;
    }

    public void loadAll() {
        Pack pack;
        // Clearing first lets loadAll be called again to rebuild the whole catalog; Pack objects
        // handed out earlier are no longer referenced here.
        mPacks.clear();

        for (String spack: ObjectsPack.getAvailablePacks()) {
            pack = new Pack();
            pack.mName = spack;

            for (String itemName : ObjectsPack.getItemsNames(spack)) {
                Item item = new Item(Item.TYPE.EMBEDDED, spack, itemName, itemName);

                // mHidden is still false at this point because it is only set by the XML config
                // later, so every archive is added here; applyXmlConfig removes hidden ones.
                if (!item.mHidden) {
                    pack.add(item);
                }
            }

            // Without a manifest.xml the pack stays unsorted, every item keeps subpack "stuff",
            // scale 0.8 and a "pack:name" full name, and mSubpacksNames stays ["stuff"].
            if (ObjectsPack.hasXmlConfig(pack.mName)) {
                InputStream config = null;
                try {
                    config = ObjectsPack.openXmlConfig(pack.mName);
                    applyXmlConfig(config, pack);
                    pack.sortBySubpack();
                    pack.buildSubpacksNames();
                } catch (XmlPullParserException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } finally {
                    IOUtils.closeQuietly(config);
                }
            }

            mPacks.put(spack, pack);
        }

        // The custom pack is registered last so updateCustoms can find it; its name list becomes
        // ["stuff", "custom_objects"] because the Pack constructor already added "stuff".
        Pack custPack = new Pack();
        custPack.mName = Manifest.CUSTOM_PACK_SUBST;
        mPacks.put(Manifest.CUSTOM_PACK_SUBST, custPack);
        custPack.mSubpacksNames.add(CUSTOM_SUBPACK_NAME);

        updateCustoms();
    }

    public Pack updateCustoms () {
        // Precondition: loadAll has put the CUSTOM_PACK_SUBST pack into mPacks, otherwise
        // customPack is null.
        Pack customPack = mPacks.get(CUSTOM_PACK_SUBST);

        customPack.clear();
        Item customItem;

        for (String itemName : ObjectsPack.getItemsNames(CUSTOM_PACK_SUBST)) {
            customItem = new Item(Item.TYPE.CUSTOM, Manifest.CUSTOM_PACK_SUBST, itemName, itemName);
            // Archives created by ObjectsPack.copyWithCustomSrc are named "template" plus a
            // timestamp, so this substring check flags them.
            if (customItem.mSystemName.contains("template")) {
                customItem.mTemplated = true;
            }
            customItem.mSubpackName = CUSTOM_SUBPACK_NAME;

            // The path is CUSTOM_ITEMS_DIR/<name>.zip, the same file the listing found; mHidden
            // stays false for custom items because no XML config is applied to them.
            File f = new File(customItem.getFullPath());

            if (f.exists() && !customItem.mHidden) {
                customPack.add(customItem);
            }
        }

        // The same static stub instance is re-added after each clear, so it ends up as the last
        // element of the custom pack.
        sEditorStub.mSubpackName = CUSTOM_SUBPACK_NAME;
        customPack.add(sEditorStub);

        return customPack;
    }

    public static void deleteAllCustoms () {
        // Removes only plain files at the top level of the custom directory, so pack subfolders
        // and their archives remain; mPacks is not touched, so the custom pack keeps its items
        // until updateCustoms runs.
        File[] files = new File(RigidApp.CUSTOM_ITEMS_DIR).listFiles();
        if (files != null) {
            for (File file : files) {
                if (!file.isDirectory()) {
                    file.delete();
                }
            }
        }
    }

    /**
     * Items appear once per pack that holds them; the shared editor stub comes along as part of
     * the custom pack.
     */
    public List<Item> getAll() {
        List<Item> all = new LinkedList<>();
        for (Pack pack: mPacks.values()) {
            all.addAll(pack);
        }

        return all;
    }

    public Pack getPack(String packName) {
        return mPacks.get(packName);
    }

    /**
     * Linear scan over every item; the first match wins if two packs contain the same full name.
     * Note that mFullName may be replaced by the XML "fullname" attribute, and a missing attribute
     * makes it null; such an item is never found.
     */
    public Item findItemByFullName(String fullname) {
        for (Pack pack: mPacks.values()) {
            for (Item item : pack) {
                if (item.getFullName() != null && item.getFullName().equals(fullname)) {
                    return item;
                }
            }
        }

        return null;
    }

    /**
     * Parses the pack's manifest.xml in a single forward pass, changing items already in hostPack;
     * items the XML never mentions keep their constructor defaults.
     */
    private void applyXmlConfig(InputStream inputStream, Pack hostPack) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(inputStream, null);
        Item item;
        // Applies only to item tags that come after the manifest tag in document order; earlier
        // items fall back to 1.0.
        float defScale = 1.0f;

        for (int eventType = parser.getEventType(); eventType != XmlPullParser.END_DOCUMENT; eventType = parser.next()) {
            switch (eventType) {
                case XmlPullParser.START_TAG:
                    String name = parser.getName();

                    if (name.equalsIgnoreCase("item")) {
                        String sname = parser.getAttributeValue("", "sname");
                        // Lookup is by system name, the archive file name without ".zip"; e.g.
                        // sname "cat" matches cat.zip in the pack folder.
                        item = hostPack.getItem(sname);

                        if (item == null) {
                            throw new IllegalStateException("no such item: " + hostPack.mName + ":" + sname);
                        }

                        // Sub pack name
                        item.mSubpackName = parser.getAttributeValue("", "sub");
                        // TextUtils.isEmpty treats both a missing attribute (null) and an empty
                        // value as absent.
                        if (TextUtils.isEmpty(item.mSubpackName)) {
                            item.mSubpackName = STUFF_SUBPACK_NAME;
                        }

                        // Full name
                        item.mFullName = parser.getAttributeValue("", "fullname");

                        // Flag if faceable
                        item.mIsFaceable = Boolean.parseBoolean(parser.getAttributeValue("", "faceable"));

                        // Flag if hidden
                        item.mHidden = Boolean.parseBoolean(parser.getAttributeValue("", "hidden"));
                        if (item.mHidden) {
                            // remove relies on Item.equals, which compares system names only, so
                            // it drops the first item in the pack with this sname.
                            hostPack.remove(item);
                        }

                        String scale = parser.getAttributeValue("", "scale");
                        // E.g. scale="0.5" gives 0.5; with no scale attribute and def_scale="1.2"
                        // on an earlier manifest tag, the item gets 1.2.
                        item.mScale = TextUtils.isEmpty(scale) ? defScale : Float.parseFloat(scale);

                    } else if (name.equalsIgnoreCase("manifest")) {
                        String sDefScale = parser.getAttributeValue("", "def_scale");
                        defScale = TextUtils.isEmpty(sDefScale) ? 1.0f : Float.parseFloat(sDefScale);
                        hostPack.mDefScale = defScale;
                    }
                    break;

                case XmlPullParser.TEXT:
                    break;

                case XmlPullParser.END_TAG:
                    break;
            }
        }
    }

    /**
     * The editor placeholder gets a fixed drawable; other items are scaled from the archive's
     * src.png to THUMB_HEIGHT keeping the aspect ratio, e.g. a 300×200 source gives width
     * (int)(1.5 × THUMB_HEIGHT).
     */
    public static Bitmap makeThumb(Item item) throws IOException {
        Bitmap thumb;
        if (item.mType == Item.TYPE.EDITOR_AD) {
            thumb = BitmapFactory.decodeResource(RigidApp.sInstance.getResources(), R.drawable.plus_item);
        } else {
            Bitmap src = extractSrc(item);
            float ratio = (float) src.getWidth() / src.getHeight();
            thumb = Bitmap.createScaledBitmap(src, (int) (THUMB_HEIGHT * ratio), THUMB_HEIGHT, true);

            // createScaledBitmap can return the source itself when the size already matches;
            // recycling it then would destroy the returned thumbnail.
            if (thumb != src) {
                src.recycle();
            }
        }

        return thumb;
    }

    public static Bitmap extractSrc(Item item) throws IOException {
        return ZipUtils.getBitmap(item.getFullPath(), "src.png");
    }

    public static boolean isDynamic(Item item) throws IOException {
        // An item counts as dynamic when its archive holds at least one .txt entry.
        Set<String> set = ZipUtils.findWithExtension(item.getFullPath(), ".txt");
        return set.size() != 0;
    }

    /**
     * Common type for list entries: real Items return true from isItem, the two ad placeholder
     * classes false.
     */
    public interface IItem extends Comparable<IItem> {
        boolean isItem ();
    }

    /**
     * Пак - это просто набор того, что связано с предметами.
     */
    public class Pack extends LinkedList<Item> {
        public String mName;
        public float mDefScale = 1.0f;
        /**
         * Distinct subpack names in the order their items are first seen, which after
         * sortBySubpack is lexicographic; it holds ["stuff"] until buildSubpacksNames replaces it.
         */
        public ArrayList<String> mSubpacksNames = new ArrayList<>();

        public Pack () {
            mSubpacksNames.add("stuff");
        }

        /**
         * Linear scan returning the first item with this system name, or null if none matches.
         */
        public Item getItem(String shortName) {
            Item item = null;
            for (Item i: this) {
                if (i.mSystemName.equals(shortName)) {
                    item = i;
                    break;
                }
            }
            return item;
        }

        private void sortBySubpack() {
            // Collections.sort is stable, so items within one subpack keep their listing order.
            Collections.sort(this, sSubpackNameComparator);
        }

        private void buildSubpacksNames() {
            mSubpacksNames.clear();
            for (Item item : this) {
                if (!mSubpacksNames.contains(item.mSubpackName)) {
                    mSubpacksNames.add(item.mSubpackName);
                }
            }
        }

        /**
         * Добавить содержимое другого пака в данный пак.
         */
        public Pack append(String addPackName) {
            // getPack is the enclosing Manifest's method, so the named pack must exist there or
            // addPack is null. Only the added pack's name list is rebuilt; this pack's list is
            // left as it was.
            Pack addPack = getPack(addPackName);
            addPack.buildSubpacksNames();
            this.addAll(addPack);
            return this;
        }
    }

    /**
     * compareTo always returns -1, so this placeholder reports itself as smaller than anything it
     * is compared with.
     */
    public static class EditorAdItem implements IItem {

        @Override
        public boolean isItem() {
            return false;
        }

        @Override
        public int compareTo(IItem another) {
            return -1;
        }
    }

    public static class CommAdItem implements IItem {

        @Override
        public boolean isItem() {
            return false;
        }

        @Override
        public int compareTo(IItem another) {
            return -1;
        }
    }

    /**
     * Описатель одиночного обьекта.
     */
    public static class Item implements IItem {

        public static enum TYPE {
            EMBEDDED, CUSTOM, EDITOR_AD
        }

        public TYPE mType = TYPE.EMBEDDED;
        public String mPackName;

        public String mSystemName;
        public String mHumanName;
        public String mSubpackName = "stuff";
        public String mFullName;
        public boolean mIsFaceable = false;
        public boolean mHidden = false;
        public boolean mTemplated = false;
        public float mScale = 0.8f;

        public Item(TYPE type, String packName, String systemName, String humanName) {
            this.mType = type;
            this.mPackName = packName;
            this.mSystemName = systemName;
            this.mHumanName = humanName;
            // The default full name is "pack:system", e.g. "mg:cat"; applyXmlConfig may overwrite
            // it.
            this.mFullName = packName + ":" + systemName;
        }

        public Item(Item other) {
            mType = other.mType;
            mPackName = other.mPackName;
            mSystemName = other.mSystemName;
            mHumanName = other.mHumanName;
            mSubpackName = other.mSubpackName;
            mFullName = other.mFullName;
            mIsFaceable = other.mIsFaceable;
            mHidden = other.mHidden;
            mScale = other.mScale;
        }

        /**
         * Equality and hashing use the system name only, so same-named items from different packs
         * or of different types are equal.
         */
        @Override
        public int hashCode() {
            return mSystemName.hashCode();
        }

        @Override
        public boolean equals(Object o) {
            if (o instanceof Item)
                return mSystemName.equals(((Item) o).mSystemName);
            else
                return false;
        }

        @Override
        public int compareTo(IItem another) {
            int res = 1;

            // An Item compared with an EditorAdItem sorts after it.
            if (another instanceof EditorAdItem) {
                res = 1;
            } else {
                Item anotherItem = (Item) another;

                // Items with a full name come before those without, then non-custom items come
                // before custom ones; everything else compares equal. E.g. "mg:cat" against "@:x"
                // gives -1.
                if (mFullName == null && anotherItem.mFullName != null) {
                    res = 1;
                } else if (anotherItem.mFullName == null && mFullName != null) {
                    res = -1;
                } else if (isCustom() && !anotherItem.isCustom()) {
                    res = 1;
                } else if (!isCustom() && anotherItem.isCustom()) {
                    res = -1;
                } else {
                    res = 0;
                }
            }

            return res;
        }

        public String getFullName() {
            return mFullName;
        }

        /**
         * Custom items sit directly in CUSTOM_ITEMS_DIR and others in a subfolder named after the
         * pack, e.g. pack "mg", item "cat" gives CUSTOM_ITEMS_DIR/mg/cat.zip.
         */
        public String getFullPath() {
            return mPackName.equals(Manifest.CUSTOM_PACK_SUBST)
                    ? (RigidApp.CUSTOM_ITEMS_DIR + "/" + mSystemName + ".zip")
                    : (RigidApp.CUSTOM_ITEMS_DIR + "/" + mPackName + "/" + mSystemName + ".zip");
        }

        public boolean isCustom () {
            return mPackName.equals(Manifest.CUSTOM_PACK_SUBST);
        }

        @Override
        public boolean isItem() {
            return true;
        }

        @Override
        public String toString() {
            return "Item " + mPackName + ":" + mSystemName + " Subpack: " + mSubpackName;
        }
    }

    /**
     * Compares subpack names with the case-sensitive String.compareTo.
     */
    private static Comparator<Item> sSubpackNameComparator = new Comparator<Item>() {
        @Override
        public int compare(Item item1, Item item2) {
            return item1.mSubpackName.compareTo(item2.mSubpackName);
        }
    };
}
