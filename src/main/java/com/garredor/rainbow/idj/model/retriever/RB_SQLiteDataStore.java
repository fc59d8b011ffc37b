/*
 * Caches downloaded text responses and images on the device. Text and per-URL download times live
 * in a SQLite file that is seeded from an app asset on first run. Image pixels live as PNG files
 * under a private folder that mirrors each URL's path, and recent bitmaps also sit in an in-memory
 * LRU cache sized in kilobytes. One instance serves both the app's DataCacheDelegate and Volley's
 * ImageLoader.ImageCache; Volley keys carry width and height prefixes, which are stripped to get
 * the URL and parsed to pick a fallback size. Writes replace the row keyed by URL with a seconds
 * timestamp, and freshness checks compare that timestamp with a validity interval.
 */
package com.garredor.rainbow.idj.model.retriever;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.graphics.BitmapCompat;
import android.support.v4.util.LruCache;
import android.util.Log;

import com.android.volley.toolbox.ImageLoader;
import com.garredor.rainbow.idj.Constantes;
import com.garredor.rainbow.idj.R;
import com.garredor.rainbow.idj.Tools;
import com.garredor.rainbow.idj.imageManagement.ImageManager;

import java.io.File;
import java.io.FileFilter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RB_SQLiteDataStore extends SQLiteOpenHelper implements  DataCacheDelegate, ImageLoader.ImageCache {

	private static final int DB_VERSION = 1;
	/**
	 * Also names the asset "cache/" + DB_NAME that copydatabase copies, and the file whose
	 * presence checkDataBase tests.
	 */
	private static final String DB_NAME = "cache.db.rtttl";
	private final Context m_Context;
	private LruCache<String, Bitmap> _memoryCache;

	/**
	 * Read-only handle opened in the constructor and closed only in close(); the query and write
	 * methods use the helper's getReadableDatabase/getWritableDatabase instead.
	 */
	private SQLiteDatabase myDataBase; 

	private static final String DATA_TABLE_NAME = "Data";
	private static final String IMG_TABLE_NAME = "Image";
	private static final String URL_COLUMN = "URL";
	private static final String DATE_COLUMN = "DownloadDate";
	private static final String CONTENT_COLUMN = "DownloadedContent";
	private static final String IMG_COLUMN = "ImageData";
	/**
	 * URL is the primary key, so db.replace overwrites the row for a URL instead of adding a
	 * second one; DownloadDate holds Unix seconds.
	 */
	private static final String CREATE_DATA_CACHE_TABLE = "CREATE TABLE Data ("+URL_COLUMN+" TEXT, "+DATE_COLUMN+" INTEGER, "+CONTENT_COLUMN+" TEXT, PRIMARY KEY("+URL_COLUMN+" ASC));";
	private static final String CREATE_IMG_CACHE_TABLE = "CREATE TABLE Image ("+URL_COLUMN+" TEXT, "+DATE_COLUMN+" INTEGER, "+IMG_COLUMN+" BLOB, PRIMARY KEY("+URL_COLUMN+" ASC));";

	public RB_SQLiteDataStore ( Context context ){
		super(context, DB_NAME, null, DB_VERSION);
		this.m_Context = context;
		// Only when the database file is absent: build it from the asset, then unpack the bundled
		// zipped images. While the file exists, both steps are skipped.
		if(!checkDataBase()){
			createDataBase();
			createInitialImageCache();
		}
		openDataBase();

		// Get max available VM memory, exceeding this amount will throw an
		// OutOfMemory exception. Stored in kilobytes as LruCache takes an
		// int in its constructor.
		final int maxMemory = (int) (Runtime.getRuntime().maxMemory() / 1024);

		// Use 1/8th of the available memory for this memory cache.
		final int cacheSize = maxMemory / 8;

		// Worked example: with a 256 MB heap, maxMemory is 262144 KB and cacheSize is 32768 KB.
		// Because sizeOf also returns kilobytes, the limit and the entry sizes share one unit.
		_memoryCache = new LruCache<String, Bitmap>(cacheSize) {
			@Override
			protected int sizeOf ( String key, Bitmap bitmap ) {
				// The cache size will be measured in kilobytes rather than
				// number of items.
				return BitmapCompat.getAllocationByteCount(bitmap) / 1024;
			}
		};
	}

	private void addBitmapToMemoryCache ( String key, Bitmap bitmap ) {
		// The first bitmap stored under a key is kept; a later one for the same URL does not
		// replace it in memory, though saveImageData still rewrites its file and row.
		if( getBitmapFromMemCache(key) == null ) {
			_memoryCache.put(key, bitmap);
		}
	}


	private boolean checkDataBase ( ){
		// Tests only that the file exists, not that its tables do.
		File dbFile = Constantes.context.getDatabasePath(DB_NAME);
		return dbFile.exists();
	}

	private void copydatabase ( ){
		try {
			// Copies the asset over the database file in 1 KB chunks; on IOException the stack
			// trace is printed and the copy stops where it got to.
			InputStream localAssest = m_Context.getAssets().open("cache/"+DB_NAME);
			OutputStream localDatabase = new FileOutputStream(m_Context.getDatabasePath(DB_NAME).getAbsolutePath());
			byte[] bArray = new byte[1024];
			int i;
			while ((i = localAssest.read(bArray)) > 0) {
				localDatabase.write(bArray, 0, i);
			}
			localDatabase.flush();
			localDatabase.close();
			localAssest.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private void createInitialImageCache () {
		// Unpacks the raw zip into the same folder that getLocalPathForImageUrl resolves image
		// paths against.
		Tools.unzip(m_Context.getResources().openRawResource ( R.raw.imgcache ), getImageCacheFolder().getAbsolutePath());
	}

	private Bitmap getBitmapFromMemCache ( String key ) {
		return _memoryCache.get(key);
	}

	/**
	 * matchString must match the whole input, and partRegexp picks a group to keep. Example:
	 * "a-p42-x300.png" with ".*(-p|idPicture=)([0-9]*).*" and "$2" gives 42. If nothing matches,
	 * replaceAll leaves the string unchanged and parsing fails; an empty group also fails. Both
	 * cases return 0.
	 */
	private int getIntegerMatchingRegexpFromString ( String theString, String matchString, String partRegexp ) {
		String ret = theString.replaceAll(matchString, partRegexp);
		int value = 0;
		try {
			value = Integer.parseInt(ret);
		} catch ( NumberFormatException e ) {}
		return value;
	}

	/**
	 * Drops the last path segment: "/a/b/c.png" gives cacheFolder + "/a/b". A path ending in "/",
	 * or one with no "/", is kept whole.
	 */
	private String getLocalFolderForImageUrl(URL imageUrl) {
		String path = imageUrl.getPath();
		int end = path.lastIndexOf("/");
		if (end < 0 || end >= path.length() - 1) {
			//do nothing : this string is fully right
		}
		else {
			path = path.substring(0, end);
		}
		path = getImageCacheFolder().getAbsolutePath() + path;
		return path;
	}

	private int getSizePartFromVolleyImageKey(String volleySizeKey, String imageKey){
		// Example: key "#W200#H100http..." gives 200 for "W" and 100 for "H"; a missing size
		// yields 0.
		return getIntegerMatchingRegexpFromString(imageKey, ".*#"+volleySizeKey+"([0-9]*)(.|\\n)*", "$1");
	}

	/**
	 * Returns 0 when no row exists. The URL is added with appendWhereEscapeString, so quotes in it
	 * are escaped inside the WHERE clause.
	 */
	private long getTimeStampForDataWithUrl(String tableName, String url) {
		long timeStamp = 0;

		SQLiteDatabase db = this.getReadableDatabase();
		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(tableName);
		builder.appendWhere(URL_COLUMN+"=");
		builder.appendWhereEscapeString(url);
		Cursor c = builder.query(db, new String[]{DATE_COLUMN}, null, null, null, null, null);
		if (c.getCount() != 0) {
			c.moveToFirst();
			timeStamp = c.getLong(c.getColumnIndex(DATE_COLUMN));
		}
		c.close();

		return timeStamp;
	}

	private String removeSizeParametersFromVolleyImageKey(String imageKey){
		// The greedy "#.*" makes the split fall at the last "http" after the first '#'; a key
		// without '#' is returned unchanged.
		return imageKey.replaceAll("(#.*)(http.*)", "$2");
	}

	/**
	 * Canonical paths resolve ".." and symbolic links before comparison. The separator suffix
	 * stops a sibling such as "ImageCache2" from counting as inside "ImageCache". An IOException
	 * yields false, which callers treat as outside.
	 */
	private boolean isInsideFolder(File file, File baseFolder) {
		try {
			String basePath = baseFolder.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(basePath) || filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}


	@Override
	public void backupCacheToDisk () {
	}

	@Override
	public synchronized void close (){
		if( myDataBase != null ) {
			myDataBase.close();
		}
		super.close();
	}

	public void createDataBase ( ){
		// Opening the database first makes the helper create the file and run onCreate, so the
		// target exists before the asset copy overwrites it.
		if(!checkDataBase()){
			this.getReadableDatabase();
			copydatabase();
		}	
	}

	/**
	 * Looks in the URL's folder for files with the same picture id, reading each one's size from
	 * "-x" or "resoX=". With isSizeMax true it may return a smaller file than requested; with
	 * false it returns null unless some file reaches size. It also returns null for a malformed
	 * URL or a missing folder.
	 */
	public File findFallbackFile ( String imgUrl, final int size, final boolean isSizeMax ) {
		File fallBackFile = null;
		try {
			String localFolder = getLocalFolderForImageUrl(new URL(imgUrl));
			File folder = new File(localFolder);
			if( folder.exists() && folder.isDirectory() ) {
				String smallPath = new File(getLocalPathForImageUrl(imgUrl)).getName();
				// The id comes from the target file name; for example "img-p42-x300.png" gives 42,
				// and a name without the marker gives 0.
				int pictureId = getIntegerMatchingRegexpFromString(smallPath, ".*(-p|idPicture=)([0-9]*).*", "$2");
				final Pattern p = Pattern.compile(".*-(p|idPicture=)"+pictureId+".*");
				FileFilter onlySameResourceFileFilter = new FileFilter() {
					public boolean accept(File file) {
						Matcher m = p.matcher(file.getName());
						return m.matches();
					}
				};
				// File.listFiles does not specify an order, so with several candidates the choice
				// follows the filesystem's listing.
				File[] listFiles = folder.listFiles(onlySameResourceFileFilter);
				int old_i_size = -1;
				int i = 0;
				//if it is a max size, it loop until the first image with a size >= size or the end of the list
				while( old_i_size < size && i < listFiles.length ) {
					final File tmpFile = listFiles[i];
					final String fileName = tmpFile.getName();
					final int i_size = getIntegerMatchingRegexpFromString( fileName, ".*(-x|resoX=)([0-9]*).*", "$2" );
					if ( i == 0 || i_size > old_i_size ) {
						old_i_size = i_size;
						fallBackFile = tmpFile;
					}
					i++;
				}

				if ( !isSizeMax && old_i_size < size ) {
					fallBackFile = null;
				}

			}
		} catch (MalformedURLException e) {
			fallBackFile = null;
		} 
		return fallBackFile;
	}

	@Override
	public Bitmap getBitmap ( String key ) {
		// A Volley key "#W200#H100<url>" becomes imageForUrl(url, 200, 100, false), so Volley gets
		// a fallback only if it is at least 200 wide.
		return imageForUrl(removeSizeParametersFromVolleyImageKey(key), getSizePartFromVolleyImageKey("W", key), getSizePartFromVolleyImageKey("H", key), false);
	}

	@Override
	public RB_DataRecord getDataRecordForRequest ( RB_DataRequest req ) {
		// Returns null when there is no row or reading fails. The stored seconds are multiplied by
		// 1000 because Date takes milliseconds.
		RB_DataRecord record = null;

		SQLiteDatabase db = this.getReadableDatabase();

		SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
		builder.setTables(DATA_TABLE_NAME);
		builder.appendWhere(URL_COLUMN+"=");
		builder.appendWhereEscapeString(req.getUrl());
		Cursor c = builder.query(db, new String[]{CONTENT_COLUMN, DATE_COLUMN}, null, null, null, null, null);
		if (c.getCount() != 0) {
			try {
				c.moveToFirst();
				long timeStamp = c.getLong(c.getColumnIndex(DATE_COLUMN));
				record = new RB_DataRecord(c.getString(c.getColumnIndex(CONTENT_COLUMN)), new Date(timeStamp*1000));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		c.close();

		return record;
	}

	public File getImageCacheFolder(){
		// getDir creates the folder if it is missing, private to the app.
		return m_Context.getDir("ImageCache", Context.MODE_PRIVATE);
	}

	/**
	 * Throws MalformedURLException for an unparsable URL and for a path that resolves outside the
	 * cache folder, for example "/../../x.png". It creates the image's parent folders as a side
	 * effect and returns "" when the path names a directory.
	 */
	public String getLocalPathForImageUrl ( String imageUrl ) throws MalformedURLException {
		URL imgUrl = new URL(imageUrl);
		String path = imgUrl.getPath();
		String folder = getLocalFolderForImageUrl(imgUrl); 
		File cacheFolder = getImageCacheFolder();
		path = cacheFolder.getAbsolutePath() + path;
		if ( !isInsideFolder(new File(folder), cacheFolder) || !isInsideFolder(new File(path), cacheFolder) ) {
			throw new MalformedURLException("Image path is outside the image cache folder: " + imageUrl);
		}
		new File (folder).mkdirs();
		File imageFile = new File(path);
		if ( imageFile.isDirectory() ){
			path = "";
		} else {
			path = imageFile.getAbsolutePath();
		}


		return path;
	}

	@Override
	public boolean hasImageForUrl(String imageUrl) {
		// A row stored with timestamp 0 counts as absent.
		return getTimeStampForDataWithUrl(IMG_TABLE_NAME, imageUrl) > 0;
	}

	@Override
	public Bitmap imageForUrl(String imageUrl) {
		// Checks memory first; a bitmap decoded from disk here is not added to the memory cache.
		Bitmap bmp = null;
		bmp = getBitmapFromMemCache(imageUrl);
		if( bmp == null ){
			bmp = imageForUrl(imageUrl, 0,0,true);
		}
		return bmp;
	}

	public Bitmap imageForUrl(String imageUrl, int width, int height, boolean useSmallImageOnNoExist) {
		Bitmap bmp = null;
		try {
			String path = getLocalPathForImageUrl(imageUrl);
			File imageFile = new File(path);
			BitmapFactory.Options options = new BitmapFactory.Options();
			// A fallback is searched for only when the exact file is missing and the URL belongs
			// to the resource manager; otherwise a missing file yields null.
			if( !imageFile.exists() &&  ImageManager.isImageUrlFromResourceManager(imageUrl)) {
				imageFile = findFallbackFile(imageUrl, width, useSmallImageOnNoExist);

				if( imageFile != null ) {
					if(width > 0 && height > 0) {
						options.inJustDecodeBounds = true;
						BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
						// Downsamples only the fallback and only when both target sizes are
						// positive. Example: an 800x600 file for 200x200 gives min(4, 3) = 3.
						options.inSampleSize = Math.min(options.outWidth / width, options.outHeight / height);
						options.inJustDecodeBounds = false;
					}
				}
			}
			if( imageFile != null && imageFile.exists() ) {
				bmp = BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
			}
		} catch ( MalformedURLException e ) {
			bmp = null;
		}
		return bmp;
	}




	@Override
	public void onCreate ( SQLiteDatabase db ) {

		db.execSQL(CREATE_DATA_CACHE_TABLE);
		db.execSQL(CREATE_IMG_CACHE_TABLE);

	}

	@Override
	public void onUpgrade ( SQLiteDatabase db, int oldVersion, int newVersion ) {
		// An upgrade discards every cached response and image row.
		db.execSQL("DROP TABLE Image;");
		db.execSQL("DROP TABLE Data;");

		onCreate(db);

	}
	public void openDataBase() throws SQLException {
		File dbFile = Constantes.context.getDatabasePath(DB_NAME);
		myDataBase = SQLiteDatabase.openDatabase(dbFile.getAbsolutePath(), null, SQLiteDatabase.OPEN_READONLY);
	}

	@Override
	public void putBitmap ( String key, Bitmap bitmap ) {
		// The size prefix is removed, so all sizes Volley asks for share one file and one row.
		String imageUrl = removeSizeParametersFromVolleyImageKey(key);
		this.saveImageData(bitmap, imageUrl);
	}

	@Override
	public void saveImageData(Bitmap bitmap, String imageUrl) {
		addBitmapToMemoryCache(imageUrl, bitmap);

		ContentValues initialValues = new ContentValues();
		initialValues.put ( URL_COLUMN, imageUrl );
		Date now = new Date();
		initialValues.put(DATE_COLUMN, now.getTime() / 1000);
		String path = null;

		try {
			// Written as PNG at quality 100; the row below is replaced whether or not this write
			// succeeded.
			path = getLocalPathForImageUrl ( imageUrl );
			FileOutputStream out = new FileOutputStream(path);
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
			out.close();
		} catch (Exception e) {
			// Log the error so we know it happened
			Log.e("RB_SQLiteDataStore", "Error when caching the image ("+imageUrl+")to disk : " + path);
			e.printStackTrace();
		}

		SQLiteDatabase db = this.getWritableDatabase();
		db.replace(IMG_TABLE_NAME, null, initialValues);
	}

	@Override
	public void shouldCacheDownloadResult ( String data, RB_DataRequest req ) {
		ContentValues initialValues = new ContentValues();
		initialValues.put( URL_COLUMN, req.getUrl() );
		Date now = new Date();
		initialValues.put(DATE_COLUMN, now.getTime() / 1000);
		initialValues.put(CONTENT_COLUMN, data);

		SQLiteDatabase db = this.getWritableDatabase();
		db.replace(DATA_TABLE_NAME, null, initialValues);
	}


	@Override
	public boolean shouldUpdateImageForUrl(String imageUrl ) {
		boolean bShouldUpdate = !hasImageForUrl(imageUrl);
		if(!bShouldUpdate) {
			Date now = new Date();
			// Times are in seconds. Example: an image saved at t=1000 is stale once now - 1000 >=
			// IMAGE_VALIDITY_INTERVAL.
			bShouldUpdate = (now.getTime() / 1000) - getTimeStampForDataWithUrl(IMG_TABLE_NAME, imageUrl) >= Constantes.IMAGE_VALIDITY_INTERVAL ;
		}
		return bShouldUpdate;
	}


}
