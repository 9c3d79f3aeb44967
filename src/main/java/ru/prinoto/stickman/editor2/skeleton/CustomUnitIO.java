/*
 * Loads skeleton units from zip archives and builds the XML that describes them. Loading first
 * checks the path exists, parses model.xml into an EditUnit with a name and points (id, position,
 * parent link, flags), runs updateInternalState, then parses assets.xml to give edges, found by
 * their endpoint ids, a bitmap and offsets. makeModel and serializePoint write the same point
 * attributes that parsePointData reads, with coordinates relative to the base point, and
 * makeAssets writes the edgeAsset elements that loadAssets reads. getName gives a display name for
 * an archive, and isTransparentBitmap checks whether every pixel is zero.
 */
package ru.prinoto.stickman.editor2.skeleton;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.Xml;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.util.Map;
import java.util.Set;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

import ru.prinoto.stickman.editor2.utils.FileUtils;
import ru.prinoto.stickman.editor2.utils.ZipUtils;

public class CustomUnitIO { 


    public static final String PREVIEW_SAVED = "~preview";
    
    public static String save(Context ctx, String name, EditUnit model, Bitmap previewBitmap) throws Exception {
            // Spaces become underscores, so "my unit" is written as "my_unit".
            return write(ctx, name.replace(' ', '_'), model, previewBitmap);
    }
    
    public static EditUnit loadItemFromPath(String fullPath) throws Exception {

        // A missing file fails here with a FileNotFoundException naming the path, before the
        // archive is opened.
        if (!FileUtils.exists(fullPath)) {
            throw new FileNotFoundException("There is no " + fullPath);
        }

        ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(fullPath, "model.xml");
        EditUnit unit = loadModel(new ByteArrayInputStream(bos.toByteArray()));
        // Runs after all points are parsed and before loadAssets, which looks edges up in the
        // unit.
        unit.updateInternalState();

        loadAssets(unit, fullPath);

        return unit;
    }
    
    /**
     * Handles only start tags: "unit" gives the name and each "point" appends a point in document
     * order; any other tag is skipped.
     */
    private static EditUnit loadModel(InputStream is) throws Exception {
        XmlPullParser parser = Xml.newPullParser();

        parser.setInput(is, null);
        EditUnit unit = EditUnit.makeInstance();

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT){

            switch (eventType){ 

            case XmlPullParser.START_TAG:

                String name = parser.getName();
                if (name.equalsIgnoreCase("unit")){
                    // getAttributeValue returns null when the attribute is absent, so the name is
                    // then null.
                    unit.mName = parser.getAttributeValue("", "name");
                } else if(name.equalsIgnoreCase("point")){
                   EditPoint point = parsePointData(parser, unit); 
                   unit.mPoints.add(point);
                }
                break;
            }
            eventType = parser.next();
        }
        
        return unit;
    }
    
    private static EditPoint parsePointData(XmlPullParser parser, EditUnit ownUnit) { 
        // A missing x, y or id gives parseInt a null, which throws NumberFormatException.
        int x = Integer.parseInt(parser.getAttributeValue("", "x"));
        int y = Integer.parseInt(parser.getAttributeValue("", "y"));
        int id = Integer.parseInt(parser.getAttributeValue("", "id"));

        EditPoint point = new EditPoint(x, y);
        point.setId(id);
        point.setOwnUnit(ownUnit);

        // An absent attribute parses as false; only "true", in any letter case, parses as true.
        point.mFixed = Boolean.parseBoolean(parser.getAttributeValue("", "fixed"));

        String attachable = parser.getAttributeValue("", "attachable");
        // An absent or empty value leaves mAttachable as it is; "master" means master, and any
        // other text, such as "slave", means slave.
        if (!TextUtils.isEmpty(attachable)) {
            if (attachable.equals("master")) {
                point.mAttachable = EditPoint.ATTACHABLE_MASTER;
            } else {
                point.mAttachable = EditPoint.ATTACHABLE_SLAVE;
            }
        }

        // Only non-base points need "par"; without it parseInt throws.
        boolean isBase = Boolean.parseBoolean(parser.getAttributeValue("", "base"));
        if (isBase) {
            point.setBase(isBase);
        } else {
            point.mParentId = Integer.parseInt(parser.getAttributeValue("", "par"));
        }

        return point;
    }
    
    private static void loadAssets(EditUnit unit, String filename) throws Exception {
        ByteArrayOutputStream bos = ZipUtils.fetchFileAsByteArray(filename, "assets.xml");

        XmlPullParser parser = Xml.newPullParser();
        parser.setInput(new ByteArrayInputStream(bos.toByteArray()), null);

        int eventType = parser.getEventType();
        while (eventType != XmlPullParser.END_DOCUMENT){

            switch (eventType){ 

            case XmlPullParser.START_TAG:

                String name = parser.getName();
                if (!TextUtils.isEmpty(name)) {
                    if (name.equalsIgnoreCase("edgeAsset")){
                        int start = Integer.parseInt(parser.getAttributeValue("", "start"));
                        int end = Integer.parseInt(parser.getAttributeValue("", "end"));
                        EditEdge edge = unit.findEdgeByPointsId(start, end);

                        // makeAssets writes the negated pads and setBitmap negates them again, so
                        // mXPad 5 is written as "-5" and read back as 5.
                        int x_offset = Integer.parseInt(parser.getAttributeValue("", "x_offset"));
                        int y_offset = Integer.parseInt(parser.getAttributeValue("", "y_offset"));
                        String bmName = parser.getAttributeValue("", "bm");
                        // The bitmap is read from the archive entry named by the "bm" attribute.
                        Bitmap bm = ZipUtils.getBitmap(filename, bmName);
                        edge.setBitmap(bm, x_offset, y_offset);
                    }
                }  else {
                    continue;
                }

                break;
            }
            eventType = parser.next();
        }
    }
    
    private static String write(Context ctx, String name, EditUnit src, Bitmap previewBitmap) throws Exception {
        return "";
    }
    
    /**
     * Copies all w*h pixels into one int array; any pixel other than exactly 0 makes it
     * non-transparent, so 0x00FFFFFF counts as not transparent.
     */
    public static boolean isTransparentBitmap(Bitmap bm) {
        int w = bm.getWidth();
        int h = bm.getHeight();
        int [] pxs = new int[w*h];
        bm.getPixels(pxs, 0, w, 0, 0, w, h);
        
        for (int i: pxs) {
            if (i != Color.TRANSPARENT)
                return false;
        }
        return true;
    }
   
    /**
     * Writes one edgeAsset for each edge that has a file name in edge2fname; edges without one are
     * left out, and weight is always "1".
     */
    private static String makeAssets(String name, EditUnit unit, Map<EditEdge, String> edge2fname) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "unit");
        serializer.attribute("", "name", "@:" + name);

        for (EditEdge e: unit.mEdges) {
            if (edge2fname.containsKey(e)) {
                serializer.startTag("", "edgeAsset");

                // The endpoint ids written here are what loadAssets passes to findEdgeByPointsId.
                serializer.attribute("", "start", "" + e.mStart.id);
                serializer.attribute("", "end", "" + e.mEnd.id);
                serializer.attribute("", "bm", edge2fname.get(e));
                serializer.attribute("", "x_offset", "" + (-e.mXPad));
                serializer.attribute("", "y_offset", "" + (-e.mYPad));
                serializer.attribute("", "weight", "1");

                serializer.endTag("", "edgeAsset");
            }
        }
        
        serializer.endTag("", "unit");
        serializer.endDocument();
        
        return writer.toString();
    }
    
    private static String makeModel(String name, EditUnit unit) throws Exception {
        XmlSerializer serializer = Xml.newSerializer();
        StringWriter writer = new StringWriter();
        serializer.setOutput(writer);
        serializer.startDocument("UTF-8", true);
        serializer.startTag("", "unit");
        serializer.attribute("", "name", name);
        // Every point is written relative to this point, so the unit needs a base point.
        EditPoint base = unit.getBasePoint();
        
        for (EditPoint p: unit.mPoints) {
            serializePoint(serializer, p, base.x, base.y);
        }
        
        serializer.endTag("", "unit");
        serializer.endDocument();
        
        return writer.toString();
    }
    
    private static void serializePoint(XmlSerializer serializer, EditPoint p, float xBaseOrigin, float yBaseOrigin) throws Exception {
        serializer.startTag("", "point");

        serializer.attribute("", "id", "" + p.getId());
        // The cast truncates toward zero: x 105.7 with base 100 becomes "5", and -0.7 becomes "0".
        serializer.attribute("", "x", "" + (int)(p.x - xBaseOrigin));
        serializer.attribute("", "y", "" + (int)(p.y - yBaseOrigin));
        
        // This matches parsePointData: base points carry base="true" and no "par", and all others
        // carry "par".
        if (p.isBase()) {
            serializer.attribute("", "base", "true");
        } else {
            serializer.attribute("", "par", "" + p.mParentId);
        }
        
        // additional params
        // -- fixed
        // -- attachable
        if (p.mFixed) {
            // Written only when true; an absent attribute reads back as false.
            serializer.attribute("", "fixed", "true");
        }

        // Other mAttachable values write no attribute, so loading leaves the field unchanged.
        if (p.mAttachable == EditPoint.ATTACHABLE_SLAVE) {
            serializer.attribute("", "attachable", "slave");
        } else if (p.mAttachable == EditPoint.ATTACHABLE_MASTER) {
            serializer.attribute("", "attachable", "master");
        }
        
        serializer.endTag("", "point");
    }
    
    /**
     * Uses the first ".name" entry in the archive with ".name" removed, e.g. "hero.name" gives
     * "hero"; with no such entry it uses the file name up to its first dot, so "units/my.unit.zip"
     * gives "my"; an IOException gives "<error>".
     */
    public static String getName(String zipFile) {
        Set<String> names;
        try {
            names = ZipUtils.findWithExtension(zipFile, ".name");
        } catch (IOException e) {
            e.printStackTrace();
            return "<error>";
        }
        return (names.size() != 0)?names.iterator().next().replaceAll(".name", ""):
                new File(zipFile).getName().split("\\.")[0];
    }
}
