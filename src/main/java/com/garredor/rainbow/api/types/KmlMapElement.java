package com.garredor.rainbow.api.types;

import com.garredor.rainbow.api.tools.FileTools;

import java.io.File;
import java.io.IOException;

import org.json.JSONObject;

public class KmlMapElement extends UrlBasedElement
{


	public KmlMapElement()
	{
		super();
	}

	public KmlMapElement(int id)
	{
		super(id);
	}
	
	public KmlMapElement(JSONObject data)
	{
		super(data);
	}
	
	/**
	 * The map URL is held in description. Returns null while the archive is still downloading. For
	 * a .kmz it returns doc.kml from the extracted folder, extracting on first use. Otherwise it
	 * returns the downloaded file itself.
	 */
	public File getKmlFile()
	{
		File file = null;
		
		String mapUrl = getUrl().toLowerCase();
		file = getRemoteFile("description"); // here we make sure that we have at least the archive of the kml file. this call might trigger a download or use the local cache.
		
		if (file != null && file.exists())
		{
			boolean isKMZ = mapUrl.endsWith(".kmz");
			
			if (isKMZ)
			{
				File kmlFolder = new File(getCachePathForExtractedFileWithUrl(getUrl()));

				// now lets see if we really can access the extracted file.
				if (!kmlFolder.exists())
				{
					FileTools.unZipFile(file, kmlFolder);
				}
				file = new File(kmlFolder, "doc.kml");
			}
		}
		
		return file;
	}
	
	public String getKmlFilePath()
	{
		File file = getKmlFile();
		return file == null || !file.exists() ? null : file.getPath();
	}
	
	public String getKmlData()
	{
		File kmlFile = getKmlFile();
		String kmlData = null;
		
		if (kmlFile != null && kmlFile.exists())
		{
			try
			{
				kmlData = FileTools.readTextFile(kmlFile);
			} catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		
		return kmlData;
	}
	
	/**
	 * Looks up a resource inside a KMZ archieve and returns the path to the extracted resource.
	 * @param filePath: File Path inside the KMZ to the resource we are looking for. Should not lead with an /
	 * @return Path where the resource can be located locally.
	 */
	public String getFilePathForKmzResource(String filePath)
	{
		// Only looks in an already extracted folder and never extracts. Returns null for non-KMZ
		// maps or missing resources.
		String mapUrl = getUrl();
		File file = null;
		
		boolean isKMZ = mapUrl.toLowerCase().endsWith(".kmz");

		if (isKMZ)
		{
			File kmlFolder = new File(getCachePathForExtractedFileWithUrl(mapUrl));

			// now lets see if we really can access the extracted file.
			if (kmlFolder.exists())
			{
				File resource = new File(kmlFolder, filePath);
				if (isInsideFolder(kmlFolder, resource))
				{
					file = resource;
				}
			}
		}
		return file != null && file.exists() ? file.getPath() : null; 
	}

	/**
	 * Compares canonical paths with a trailing separator. Paths escaping through .. are rejected,
	 * as is a sibling such as map2 beside map. Canonicalization errors give false.
	 */
	private static boolean isInsideFolder(File folder, File candidate)
	{
		try
		{
			String folderPath = folder.getCanonicalPath() + File.separator;
			return candidate.getCanonicalPath().startsWith(folderPath);
		} catch (IOException e)
		{
			return false;
		}
	}


}
