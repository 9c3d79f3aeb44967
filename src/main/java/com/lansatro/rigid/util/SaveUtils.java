/*
 * Writes and reads save archives: zip files holding a text meta entry (scene name, record length,
 * pack name), a PNG thumbnail, a JSON record, an optional custom background PNG, custom character
 * pack zips and voice or music audio. zipSave builds the archive, getSaveMeta reads back its meta
 * and thumbnail, and renameSave copies it with new meta. loadRecord parses the JSON token by token
 * and requires fields in the exact order writeRecord emits them, replaying each entry into the
 * scene's Record at its timestamp. One shared JsonFactory, with auto-close turned off, serves
 * every parser and generator, so callers keep ownership of their streams.
 */
package com.lansatro.rigid.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Canvas;
import android.graphics.Matrix;

import com.fasterxml.jackson.core.JsonFactory;
import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.core.JsonToken;
import com.lansatro.rigid.RigidApp;
import com.lansatro.rigid.audio.AudioManager;
import com.lansatro.rigid.content.Manifest;
import com.lansatro.rigid.content.Manifest.Item;
import com.lansatro.rigid.mesh.Vertex;
import com.lansatro.rigid.record.CharTrack;
import com.lansatro.rigid.record.PositionState;
import com.lansatro.rigid.record.Record;
import com.lansatro.rigid.record.State;
import com.lansatro.rigid.record.VertexState;
import com.lansatro.rigid.record.VertexTrack;
import com.lansatro.rigid.scene.Char;
import com.lansatro.rigid.scene.Scene;
import com.lansatro.rigid.scene.SceneHelper;
import com.lansatro.rigid.view.SceneDrawer;
import com.lansatro.rigid.view.SceneDrawer.Downscaled;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class SaveUtils
{
    public static final String RECORD_FILE = "record.json";
    public static final String THUMB_FILE = "thumbnail.png";
    private static final String META_FILE = "meta.txt";
    private static final String HEIGHT = "height";
    private static final String WIDTH = "width";
    
	/**
	 * Zip extra-field tag for the music entry; music entries are stored without compression, and
	 * renameSave uses this tag to find them again.
	 */
	public static final byte[] MUSIC_EXTRA = "music".getBytes();
    
    static private final JsonFactory JSON = new JsonFactory();
    
    static
    {
    	// With auto-close off, closing the parser or generator leaves the wrapped stream open;
    	// otherwise writeRecord's gen.close() would close the ZipOutputStream before zipSave
    	// writes the entries that follow the record.
    	JSON.disable(JsonParser.Feature.AUTO_CLOSE_SOURCE);
    	JSON.disable(JsonGenerator.Feature.AUTO_CLOSE_TARGET);
    }
    
    /**
     * Width and height of the square thumbnail in pixels.
     */
    public static final int THUMB_SIZE = 200;
    
    static public String permanentSavePath(String fName)
    {
        return RigidApp.SAVED_DIR + File.separator + fName;
    }

    /**
     * Copies every entry of file into newFile, swapping the meta entry for one with newName but
     * the old length and pack, then deletes file; meta.name and meta.thumb are not used.
     */
    public static void renameSave(File file, SaveMeta meta,
            File newFile, String newName) throws IOException
    {
        ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
        ZipOutputStream zos;
        try
        {
            // If the output cannot be opened, the already opened input is closed before the
            // exception is rethrown.
            zos = new ZipOutputStream(new BufferedOutputStream(
            		new FileOutputStream(newFile), 32 * 1024));
        } catch (IOException e)
        {
            zis.close();
            throw e;
        }
        try
        {
            ZipEntry e;
            while ((e = zis.getNextEntry()) != null)
            {
                // Matched case-insensitively; the old meta text is dropped, not copied.
                if (e.getName().equalsIgnoreCase(META_FILE))
                {
                    addMetaFile(zos, newName, meta.length, meta.packName);
                    continue;
                }
                
                boolean music = Arrays.equals(MUSIC_EXTRA, e.getExtra());
                
                // A fresh entry takes only the name, so the sizes and CRC of the new data are
                // computed while writing instead of being copied from the old entry.
                ZipEntry ne = new ZipEntry(e.getName());
                
                if (music)
                {
                    ne.setExtra(MUSIC_EXTRA);
                    // The level must be set before putNextEntry because it applies to the entry
                    // being opened; it is restored after closeEntry so the entries after it are
                    // compressed again.
                    zos.setLevel(Deflater.NO_COMPRESSION);
                }
                
                zos.putNextEntry(ne);
                IOUtils.copyLarge(zis, zos);
                zos.closeEntry();
                
                if (music)
                {
                    zos.setLevel(Deflater.DEFAULT_COMPRESSION);
                }
            }
        } finally
        {
            zis.close();
            zos.flush();
            zos.close();
        }
        // Runs only after the new archive has been written and closed.
        if (!file.delete())
            throw new IOException("Failed to remove old save file: "
                    + file.getAbsolutePath());
    }

    /**
     * Values read from a save's meta and thumbnail entries; length is the record end time that
     * zipSave stored, and packName is empty when the meta has no third line.
     */
    public static class SaveMeta
    {
        public final String name;
        public final long length;
        public final Bitmap thumb;
        public final String packName;

        public SaveMeta(String name, long length, Bitmap thumb, String packName)
        {
            this.name = name;
            this.length = length;
            this.thumb = thumb;
            this.packName = packName;
        }
    }

    public static SaveMeta getSaveMeta(String name) throws IOException,
            NumberFormatException
    {
        Bitmap thumbBm = ZipUtils.getBitmap(new File(name), THUMB_FILE);
        byte[] data = ZipUtils.fetchFileAsByteArray(name, META_FILE)
                .toByteArray();
        Scanner s = new Scanner(new ByteArrayInputStream(data));
        String sceneName = s.nextLine();
        long length = s.nextLong();
        // skip the rest of the length line
        s.nextLine();
        // A meta with only two lines gives an empty pack name.
        String packName = s.hasNextLine() ? s.nextLine() : "";
        return new SaveMeta(sceneName, length, thumbBm, packName);
    }
    
    // fields names
    public static final String BCKG = "bckg";
    /**
     * JSON keys shared by writeRecord and loadRecord; renaming one stops existing saves from
     * loading.
     */
    public static final String START = "start";
    public static final String ID = "id";
    public static final String SC_POS = "sc_pos";
    public static final String NAME = "name";
    public static final String END = "end";
    public static final String PACK = "pack";
    public static final String HIDE = "hide";
    public static final String TRACK = "track";
    public static final String CHARS = "chars";
    public static final String V = "v";
    public static final String X = "x";
    public static final String Y = "y";
    public static final String CH = "ch";
    public static final String CH_POS = "ch_pos";
    public static final String TS = "ts";

    /**
     * Expects one top-level object whose header is either "end" alone or "width", "height", "end",
     * followed by bckg, chars and track in that order; any other field or token type throws
     * RuntimeException. The stream is not closed here.
     */
    public static void loadRecord(Scene scene, InputStream is, Context ctx) throws IOException
    {
    	Record rec = scene.record;
    	
    	JsonParser jp = JSON.createParser(is);
    	
        try
        {
        	// Steps onto the opening brace; its type is not checked, the following field-name
        	// check rejects input that does not start with a field.
        	jp.nextToken();
        	
        	String fieldName = getNextFieldName(jp);
        	
        	long end;
        	
        	// writeRecord always emits the width/height header; the form that starts with "end" is
        	// also accepted and leaves origWidth and origHeight unchanged.
        	if(END.equals(fieldName))
        	{
        		checkNextValueType(jp, JsonToken.VALUE_NUMBER_INT);
        		end = jp.getLongValue();
        	}else if(WIDTH.equals(fieldName))
        	{
        		checkNextValueType(jp, JsonToken.VALUE_NUMBER_INT);
        		
        		scene.origWidth = jp.getIntValue();
        		
        		readField(jp, HEIGHT, JsonToken.VALUE_NUMBER_INT);
        		
        		scene.origHeight = jp.getIntValue();
        		
        		readField(jp, END, JsonToken.VALUE_NUMBER_INT);
        		
            	end = jp.getLongValue();
        	}else
        		throw new RuntimeException("Unexpected JSON field: "+fieldName);
        	
        	readBackground(scene, ctx, jp);
        	
        	Map<Integer, Char> chars = readCharacters(scene, ctx, jp);
        	
        	processTrack(scene, chars, jp);
        	
        	rec.updateCurrent(end); // just extend end to it's real position
        	// Moves the record back to time 0 once its end has been extended.
        	rec.updateCurrent(0);
        	
        }finally
        {
        	jp.close();
        }
    }

	/**
	 * Reads the bckg object, whose pack must come before name; the pack text is read and
	 * discarded, so only the name is kept.
	 */
	private static void readBackground(Scene scene, Context ctx, JsonParser jp)
			throws IOException
	{
		readField(jp, BCKG, JsonToken.START_OBJECT);
		
		readField(jp, PACK, JsonToken.VALUE_STRING); // ignore pack
		
		jp.getText();
		
		readField(jp, NAME, JsonToken.VALUE_STRING);
		scene.mBgName = jp.getText();
		
		finishObject(jp);
	}

	/**
	 * Loads each listed character from the Manifest by "pack:name" and returns a map from the id
	 * stored in the save to the newly loaded Char, because track entries refer to characters by
	 * that stored id. Fields must appear as id, pack, name, start, hide.
	 */
	private static Map<Integer, Char> readCharacters(Scene scene, Context ctx,
			JsonParser jp) throws IOException
	{
		
		Map<Integer, Char> chars = new HashMap<Integer, Char>();
		readField(jp, CHARS, JsonToken.START_ARRAY);
		while(true)
		{
			JsonToken next = jp.nextToken();
			if(next == JsonToken.END_ARRAY)
				break;
			
			if(next != JsonToken.START_OBJECT)
				throw new RuntimeException("Missing expected begin of document: "+jp.getCurrentToken());
			
			readField(jp, ID, JsonToken.VALUE_NUMBER_INT);
			
			int oldId = jp.getIntValue();
			
			readField(jp, PACK, JsonToken.VALUE_STRING);
			
			String pack = jp.getText();
			
			readField(jp, NAME, JsonToken.VALUE_STRING);
			
			String name = jp.getText();
			
			readField(jp, START, JsonToken.VALUE_NUMBER_INT);
			
			long charStart = jp.getLongValue();
			
			readField(jp, HIDE, JsonToken.VALUE_NUMBER_INT);
			
			long charHide = jp.getLongValue();
			
			Item i =  Manifest.getInstance().findItemByFullName(pack+":"+name);
			
			if(i == null)
				throw new RuntimeException("Failed to find character's resources [pack="+pack+", name="+name+"]");
			
			Char ch = SceneHelper.loadCharacter(scene, i, ctx.getResources().getDisplayMetrics());
			
			if(ch == null)
				throw new RuntimeException("Failed to load character [pack="+pack+", name="+name+"]");
			
			// A duplicate stored id replaces the earlier mapping, so later track entries with that
			// id go to the last character loaded.
			chars.put(oldId, ch);
			
			// add char to record at proper time
			scene.record.updateCurrent(charStart);
			scene.record.addChar(ch);
			// Leaves the record's current time at this character's hide time; processTrack sets
			// the time again for each entry it applies.
			scene.record.updateCurrent(charHide);
			// mark char as non-visible - it did hide at this time
			scene.record.hideChar(ch);
			
			finishObject(jp); // checks	
		}
		
		return chars;
	}

	/**
	 * Applies each track entry at its ts: sc_pos sets the scene position, ch with ch_pos sets a
	 * character position, and ch with v sets a mesh vertex handle, bound at x,y when those fields
	 * follow and unbound when the object ends right after v.
	 */
	private static void processTrack(Scene scene, Map<Integer, Char> chars, JsonParser jp)
			throws IOException
	{
		Record rec = scene.record;
		
		readField(jp, TRACK, JsonToken.START_ARRAY);
		while(true)
		{
			JsonToken next = jp.nextToken();
			if(next == JsonToken.END_ARRAY)
				break;
			
			if(next != JsonToken.START_OBJECT)
				throw new RuntimeException("Missing expected begin of document: "+jp.getCurrentToken());
			
			readField(jp, TS, JsonToken.VALUE_NUMBER_INT);
			
			long ts = jp.getLongValue();
			
			Matrix pos;
			
			String fieldName = getNextFieldName(jp);
			
			if(SC_POS.equals(fieldName))
			{
				pos = readMatrix(jp);
				rec.updateCurrent(ts);
				rec.updatePos(pos);
			}else if(CH.equals(fieldName))
			{
				checkNextValueType(jp, JsonToken.VALUE_NUMBER_INT);
				
				int charId = jp.getIntValue();
				Char ch = chars.get(charId);
				
				if(ch == null)
					throw new RuntimeException("Unknown character: "+charId);
				
				String dataFieldName = getNextFieldName(jp);
				
				if(CH_POS.equals(dataFieldName))
				{
					Matrix charPos = readMatrix(jp);
					ch.setPos(charPos, scene.pos);
					rec.updateCurrent(ts);
					rec.updateCharPos(ch);
				}else if(V.equals(dataFieldName))
				{
					checkNextValueType(jp, JsonToken.VALUE_NUMBER_INT);
					
					int idx = jp.getIntValue();
					
					// This token decides the vertex case; when it is END_OBJECT the closing brace
					// is already read, so the continue skips finishObject, which would otherwise
					// read into the next entry and throw.
					JsonToken token = jp.nextToken();
					
					if(token == JsonToken.END_OBJECT)
					{
						rec.updateCurrent(ts);
						rec.unboundCharHandle(ch, ch.mesh.vertexByIdx(idx));
						// object end already consumed
						continue;
					}else if(token == JsonToken.FIELD_NAME)
					{
						if(X.equals(jp.getCurrentName()))
						{
							// x and y must be float tokens; the writer emits doubles such as 3.0,
							// so a bare integer like 3 is rejected here.
							checkNextValueType(jp, JsonToken.VALUE_NUMBER_FLOAT);
							
							double x = jp.getDoubleValue();
							
							readField(jp, Y, JsonToken.VALUE_NUMBER_FLOAT);
							
							double y = jp.getDoubleValue();
							
							rec.updateCurrent(ts);
							
							Vertex v = ch.mesh.vertexByIdx(idx);
							v.x = x;
							v.y = y;
							
							rec.boundCharHandle(ch, v);
						}else
							throw new RuntimeException("Unexpected field: "+jp.getCurrentName());
					}			
				}else
					throw new RuntimeException("Unknown field: "+dataFieldName);	
			}else
				throw new RuntimeException("Unknown field: "+fieldName);	
			
			finishObject(jp); // checks			
		}
	}

	/**
	 * Reads a JSON array of exactly nine float tokens into a Matrix in the row-major order used by
	 * Matrix.setValues.
	 */
	private static Matrix readMatrix(JsonParser jp) throws IOException
	{
		if(jp.nextToken() != JsonToken.START_ARRAY)
			throw new RuntimeException("Missing start of matrix array, got: "+jp.getCurrentToken());
			
		float[] arr = new float[9];
		int idx = 0;
		
		while(true)
		{
			JsonToken token = jp.nextToken();
			if(token == JsonToken.END_ARRAY)
				break;
			if(idx >= 9)
				break;
			if(token != JsonToken.VALUE_NUMBER_FLOAT)
				throw new RuntimeException("Unexpected element in matrix array: "+jp.getCurrentToken());
			
			arr[idx++] = jp.getFloatValue(); 
		}
		
		// Too few elements, for example [1.0, 0.0], leave idx at 2 and throw.
		if(idx != 9)
			throw new RuntimeException("Unexpected number of elements in matrix array: "+idx);
		
		
		Matrix m = new Matrix();
		m.setValues(arr);
		return m;
	}

	/**
	 * Each parse helper advances the parser by one or two tokens and throws RuntimeException on
	 * any mismatch, leaving the matched value as the current token for jp.getXxx calls.
	 */
	private static void finishObject(JsonParser jp) throws IOException
	{
		if(jp.nextToken() != JsonToken.END_OBJECT)
			throw new RuntimeException("Missing expected end of document: "+jp.getCurrentToken());
	}

	/**
	 * Consumes a field name, which must equal expName, and then its value token, which must be of
	 * expValueType.
	 */
	private static void readField(JsonParser jp, String expName,
			JsonToken expValueType) throws IOException
	{
		String fieldName = getNextFieldName(jp);
		
		if(!expName.equals(fieldName))
			throw new RuntimeException("Unexpected JSON field: "+fieldName);
		
		checkNextValueType(jp, expValueType);
	}

	private static String getNextFieldName(JsonParser jp) throws IOException
	{
		if(jp.nextToken() != JsonToken.FIELD_NAME)
			throw new RuntimeException("Unexpected JSON token: "+jp.getCurrentToken());
		
		return jp.getCurrentName();
	}

	private static void checkNextValueType(JsonParser jp, JsonToken expType)
			throws IOException
	{
		if(jp.nextToken() != expType)
			throw new RuntimeException("Unexpected JSON token: "+jp.getCurrentToken());
	}

    /**
     * Writes the archive at path result in this entry order: meta, thumbnail, record, custom
     * background, each custom character pack once, then voice or music. vw and vh are the view
     * size used for the thumbnail. A RuntimeException is rethrown as IOException, and any failure
     * deletes the file after the stream is closed.
     */
    public static void zipSave(Scene scene, AudioManager audioMan, String result,
            double vw, double vh, String packName) throws IOException
    {
        ZipOutputStream zos = new ZipOutputStream(new BufferedOutputStream(
        		new FileOutputStream(result), 32 * 1024));
        
        // Set only after the last entry, so the finally deletes the file on any exception,
        // IOException included.
        boolean success = false;
        try
        {
	        Bitmap thumb = makeThumb(scene, vw, vh);
			
			addMetaFile(zos, scene.name, scene.record.end, packName);
	        
	    	zos.putNextEntry(new ZipEntry(THUMB_FILE));
	    	thumb.compress(CompressFormat.PNG, 100, zos);
	    	zos.closeEntry();
	    	
	    	zos.putNextEntry(new ZipEntry(RECORD_FILE));
	    	writeRecord(scene, zos);
	    	zos.closeEntry();
	    	
    	    if(scene.bkg.isCustom())
    	    {
                String fileName = scene.bkg.name + ".png";
    	    	zos.putNextEntry(new ZipEntry(fileName));
    	    	scene.bkg.bmp.compress(CompressFormat.PNG, 100, zos);
    	    	zos.closeEntry();
    	    }
    	    
    	    // Several characters from one custom pack share a single zip entry; writing the same
    	    // entry name twice would make ZipOutputStream throw.
    	    Set<String> savedCustoms = new HashSet<String>();
    	    
    	    for(Char ch: scene.characters)
    	    {
    	    	Item item = Manifest.getInstance().findItemByFullName(ch.fullname);
    	    	
    	    	if(item.isCustom())
    	    	{
    	    		String name = item.mSystemName + ".zip";
    	    		if(!savedCustoms.contains(name))
    	    		{
    	    			zos.putNextEntry(new ZipEntry(name));
    	    			FileInputStream in = new FileInputStream(item.getFullPath());
    	    			try
    	    			{
    	    				IOUtils.copyLarge(in, zos);
    	    			} finally
    	    			{
    	    				in.close();
    	    			}
    	    			zos.closeEntry();
    	    			savedCustoms.add(name);
    	    		}
    	    	}
    	    }
        	
        	// Voice takes precedence: when both exist only the voice is saved.
        	if(scene.mAudioData.hasVoiceToSave())
	        {
	        	zos.putNextEntry(new ZipEntry("voice.wav"));
	        	
	        	audioMan.writeAudioBuffer(scene.mAudioData, zos);
	        	
	        	zos.closeEntry();
	        }else if(scene.mAudioData.hasMusicToSave())
	        {
	        	String fname = scene.mAudioData.getMusicFilename(); 
	        	ZipEntry ze = new ZipEntry(fname);
	        	
	        	ze.setExtra(MUSIC_EXTRA);
	        	
	        	// Set before putNextEntry so it applies to the music entry; it is not restored
	        	// because this is the last entry written.
	        	zos.setLevel(Deflater.NO_COMPRESSION);
	        	zos.putNextEntry(ze);
	        	AudioManager.writeMusic(scene.mAudioData, zos);
	        	zos.closeEntry();
	        }
	        
	        // all ok
	        success = true;
        }catch(RuntimeException re)
		{
			throw new IOException("Failed to create save due to runtime exception.", re);
		}finally
        {
	        zos.close();
	        
	        if(!success)
	        {
	        	// do not leave partial/failed/null save
	        	new File(result).delete();
	        }
        }
    }

	/**
	 * Renders the scene into a THUMB_SIZE square bitmap, cropping a centred vh-wide square from
	 * the view and scaling it down. Example: vw 1280, vh 720 translates by -280 and scales by
	 * 200/720, so view x 280 maps to 0 and x 1000 maps to 200.
	 */
	private static Bitmap makeThumb(Scene scene, double vw, double vh)
	{
		SceneDrawer sd = new SceneDrawer(scene, new Downscaled()
		{
			
			@Override
			public float downscale(Char ch)
			{
				// Factor 1 for every character, so the thumbnail draws each character at full
				// scale.
				return 1;
			}
		});
        
        Bitmap b = Bitmap.createBitmap(THUMB_SIZE, THUMB_SIZE, Bitmap.Config.RGB_565);
        
        Matrix s = new Matrix();
        
        s.postTranslate((float)-(vw-vh)/2, 0);
        s.postScale((float)(THUMB_SIZE/vh), (float)(THUMB_SIZE/vh));
        
        Canvas c = new Canvas(b);
        
        c.setMatrix(s);
        
        sd.drawScene(c, false, null);
		return b;
	}
    
    private static void addMetaFile(ZipOutputStream zos, String name,
            long length, String packName) throws IOException
    {
        zos.putNextEntry(new ZipEntry(META_FILE));
        // The writer is flushed but not closed, since closing it would close the zip stream; the
        // flush must come before closeEntry or the text would miss the entry.
        PrintWriter w = new PrintWriter(zos);
        if (name != null)
            w.println(name);
        else
            w.println();
        // zipSave passes the record end time as the length.
        w.println(length);
        // A null pack writes an empty line, which getSaveMeta's readers treat as no pack.
        w.println(packName != null ? packName : "");
        w.flush();
        zos.closeEntry();
    }
    
    /**
     * Cursor over one track while writeTracks merges tracks: the owner (Record, CharTrack or
     * VertexTrack) decides which writer formats the state, stateIter holds the states not yet read
     * and nextState is the next unwritten one.
     */
    private static class WriteEntry
    {
		public final Object obj;
		public final Iterator<? extends State<?>> stateIter;
		public State<?> nextState;
		
		private WriteEntry(Object obj,
				Iterator<? extends State<?>> stateIter,
				State<?> nextState)
		{
			super();
			this.obj = obj;
			this.stateIter = stateIter;
			this.nextState = nextState;
		}
    }
    
    /**
     * Emits width, height, end, bckg, chars and track in exactly the order loadRecord reads them;
     * closing the generator flushes it but leaves os open.
     */
    public static void writeRecord(Scene scene, OutputStream os) throws IOException
    {
        JsonGenerator gen = JSON.createGenerator(os);
        
        try
        {
        	gen.writeStartObject();
        	{
	        	gen.writeNumberField(WIDTH, scene.origWidth);
	        	gen.writeNumberField(HEIGHT, scene.origHeight);
	        	gen.writeNumberField(END, scene.record.end);
	        	
	        	gen.writeObjectFieldStart(BCKG);
	        	{
		        	gen.writeStringField(PACK, scene.bkg.pack);
		        	gen.writeStringField(NAME, scene.bkg.name);
	        	}
	        	gen.writeEndObject();
	        	
	        	gen.writeArrayFieldStart(CHARS);
	        	{
		        	for(CharTrack c: scene.record.tracks.values())
		        		writeChar(gen, c);
	        	}
	        	gen.writeEndArray();
	        	
	        	writeTracks(scene.record, gen);
        	}
        	gen.writeEndObject();
        }finally
        {
        	gen.close();
        }
    }

	/**
	 * Field order matches what readCharacters expects.
	 */
	private static void writeChar(JsonGenerator gen, CharTrack c) throws IOException
	{
    	gen.writeStartObject();
    	{
        	gen.writeNumberField(ID, c.ch.id);
        	gen.writeStringField(PACK, c.ch.getPackName());
        	gen.writeStringField(NAME, c.ch.getOwnName());
        	gen.writeNumberField(START, c.start);
        	gen.writeNumberField(HIDE, c.hide);
    	}
    	gen.writeEndObject();
	}
	
	/**
	 * Merges the scene, character and vertex tracks into one array ordered by time, stepping t
	 * from 0 to rec.end inclusive. Within one step, entries follow the order in which they were
	 * added: scene position, then each character's position and its vertex tracks. States later
	 * than rec.end are not written.
	 */
	private static void writeTracks(Record rec, JsonGenerator gen)
			throws IOException
	{
		gen.writeArrayFieldStart(TRACK);
		{
			List<WriteEntry> iters = new ArrayList<WriteEntry>();
			
			Iterator<PositionState> scenePosIter = rec.posTrack.iterator();
			
			if(scenePosIter.hasNext()) // could be empty
				iters.add(new WriteEntry(rec, scenePosIter, scenePosIter.next()));
			
			for(CharTrack ct: rec.tracks.values())
			{
				Iterator<PositionState> charPosIter = ct.posTrack.iterator();

				if(charPosIter.hasNext()) // could be empty
					iters.add(new WriteEntry(ct, charPosIter, charPosIter.next()));
					
				for(VertexTrack vt: ct.tracks())
				{
					Iterator<VertexState> vPosIter = vt.points.iterator();
					if(vPosIter.hasNext()) // could be empty
						iters.add(new WriteEntry(vt, vPosIter, vPosIter.next()));
				}					
			}
			
			for(long t = 0; t <= rec.end; t++)
			{
				for(Iterator<WriteEntry> i = iters.iterator(); i.hasNext();)
				{
					WriteEntry e = i.next();
					
					// When several states share a time, only the last is written: with states at
					// 5, 5 and 8, step 5 passes over the first and writes the second, and step 8
					// writes the third and removes the exhausted entry.
					if(e.nextState.time == t)
					{
						State<?> curState;
						
						do
						{
							curState = e.nextState;
							if(!e.stateIter.hasNext())
							{
								i.remove();
								break;
							}else
								e.nextState = e.stateIter.next();
						}while(e.nextState.time <= t); // >= will skip state :)
						
						if(e.obj instanceof Record)
						{
							writeScenePos((PositionState)curState, gen);
						}else if(e.obj instanceof CharTrack)
						{
							writeCharPos((CharTrack)e.obj, (PositionState)curState, gen);
						}else if(e.obj instanceof VertexTrack)
						{
	        				writeVertexPos((VertexTrack)e.obj, (VertexState)curState, gen);
						}
					}
				}
			}
		}
		gen.writeEndArray();
	}

	private static void writeScenePos(PositionState pos, JsonGenerator gen)
			throws IOException
	{
		gen.writeStartObject();
		{
			gen.writeNumberField(TS, pos.time);
			
			writeMatrixField(SC_POS, pos.value, gen);
		}
		gen.writeEndObject();
	}

	private static void writeVertexPos(VertexTrack obj, VertexState pos,
			JsonGenerator gen) throws IOException
	{
		gen.writeStartObject();
		{
			gen.writeNumberField(TS, pos.time);
			gen.writeNumberField(CH, obj.charId);
			gen.writeNumberField(V, obj.vertex);
			
			// A free state writes no x and y, which processTrack reads back as an unbound handle.
			if(!pos.isFree())
			{
				gen.writeNumberField(X, pos.value.x);
				gen.writeNumberField(Y, pos.value.y);
			}
		}
		gen.writeEndObject();
	}

	private static void writeCharPos(CharTrack ch, PositionState pos,
			JsonGenerator gen) throws IOException
	{
		gen.writeStartObject();
		{
			gen.writeNumberField(TS, pos.time);
			gen.writeNumberField(CH, ch.ch.id);
			writeMatrixField(CH_POS, pos.value, gen);
		}
		gen.writeEndObject();
	}

	/**
	 * Writes the nine values in Matrix.getValues order, which readMatrix reads back.
	 */
	private static void writeMatrixField(String name, Matrix m, JsonGenerator gen)
			throws IOException
	{
		gen.writeArrayFieldStart(name);
		{
			float[] data = new float[9];
			m.getValues(data);
			for(float n: data)
				gen.writeNumber(n);
		}
		gen.writeEndArray();
	}
}
