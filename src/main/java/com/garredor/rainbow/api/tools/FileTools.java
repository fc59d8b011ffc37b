package com.garredor.rainbow.api.tools;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class FileTools
{
    /**
     * Copy content of an InputStream to an OutputStream
     *
     * @param is the InputStream to copy from
     * @param os the OutputStream to copy to
     */
    public static boolean copyStream( final InputStream is, final OutputStream os )
    {
        boolean bSuccess = false;
        try
        {
            byte bytearray[ ] = new byte[1024];
            int size;
            while( ( size = is.read(bytearray)) > 0 )
            {
                os.write(bytearray, 0, size);
            }
            is.close();
            os.flush();
            os.close();
            bSuccess = true;

        }
        catch( IOException e )
        {
            System.out.println( "Error copying streams : " + e );
            e.printStackTrace();
        }

        return bSuccess;
    }


    /**
     * Copies a file stream in the specified File
     *
     * @param is         The InputStream to copies to the file
     * @param outputFile The File to write to.
     *                   It will be created if it doesn't exist, or overwritten if it does.
     * @return true if the copy was done, false if an error occured.
     */
    public static boolean copyStream( final InputStream is, final File outputFile )
    {
        boolean bSuccess = false;
        try
        {
            final OutputStream outputFileStream = new BufferedOutputStream( new FileOutputStream( outputFile ) );

            bSuccess = copyStream( is, outputFileStream );

        }
        catch( IOException e )
        {
            System.out.println( "Error copying stream to file (" + outputFile.getAbsolutePath() + ") :" + e );
            e.printStackTrace();
        }
        return bSuccess;
    }


    /**
     * Unzip a zipped file to a specified location.
     *
     * @param zipFilePath      the zipped file
     * @param destinationFilePath the folder where to unzip the zipped file.
     */
    public static void unZipFile( final String zipFilePath, final String destinationFilePath )
    {
        File fromFileObj = new File( zipFilePath );
        File toFileObj;
        if( fromFileObj.exists() )
        {
            toFileObj = new File( destinationFilePath );
            if( ! toFileObj.exists() )
            {
                toFileObj.mkdirs();
            }
            unZipFile( fromFileObj, toFileObj );
        }
    }


    /**
     * Unzip a zipped file to a specified location.
     *
     * @param from_file the zipped file
     * @param to_folder the folder where to unzip the zipped file.
     */
    public static void unZipFile( final File from_file, final File to_folder )
    {
        System.out.println("Start unzipping " + from_file + " to " + to_folder );
        byte[] buffer = new byte[1024];
    	try
    	{
    		ZipInputStream zis = new ZipInputStream( new FileInputStream( from_file ) );
    		ZipEntry ze = zis.getNextEntry();
    		final String folderPath = to_folder.getCanonicalPath() + File.separator;

    		while(ze!=null)
    		{
    		   String fileName = ze.getName();
    		   File newFile = new File(to_folder, fileName);

    		   // skip entries that would end up outside of the destination folder
    		   if( ! newFile.getCanonicalPath().startsWith( folderPath ) )
    		   {
    		       ze = zis.getNextEntry();
    		       continue;
    		   }

    		   System.out.println("file unzip : "+ newFile.getAbsoluteFile());

                //create folders
    		   new File(newFile.getParent()).mkdirs();

    		   // a folder entry only creates its folder
    		   if( ze.isDirectory() )
    		   {
    		       newFile.mkdirs();
    		       ze = zis.getNextEntry();
    		       continue;
    		   }

    		   FileOutputStream fos = new FileOutputStream(newFile);

    		   int len;
    		   while ((len = zis.read(buffer)) > 0)
    		   {
    		   	fos.write(buffer, 0, len);
    		   }

    		    fos.close();
    		    ze = zis.getNextEntry();
    		}

            zis.closeEntry();
    		zis.close();

    		System.out.println("Done unzipping " + from_file + " to " + to_folder );
    	}
    	catch(Exception ex)
        {
    	   ex.printStackTrace();
    	}
    }


    /**
     * Copies a file from one location to another
     * @param fromFile the file to copy
     * @param toFile the destination file
     * @return true if the copy was done without error
     */
    public static boolean copyFile( final File fromFile, final File toFile )
    {
		boolean bSuccess = false;
        try
        {
			final InputStream inputFileStream = new BufferedInputStream( new FileInputStream( fromFile ) );
			final OutputStream outputFileStream = new BufferedOutputStream( new FileOutputStream( toFile ) );

			bSuccess = copyStream( inputFileStream, outputFileStream );

        }
        catch( IOException e1 )
        {
            System.out.println("Error copying file (" + fromFile.getAbsolutePath() + ") to file (" + toFile.getAbsolutePath() + ") :" + e1 );
            e1.printStackTrace();
        }
        return bSuccess;
    }



    /**
     * Reads a file data
     *
     * @param filePath
     * @return The data array
     * @throws IOException
     */
    public static byte[] readFile(String filePath) throws IOException
    {
        return readFile( new File( filePath ) );
    }


	/**
	 * Reads a file data
	 *
	 * @param fileToRead The file to read
	 * @return The data array
	 * @throws IOException
	 */
	public static byte[] readFile(File fileToRead) throws IOException
	{
		RandomAccessFile raf = new RandomAccessFile(fileToRead, "r");
		try
		{
			long longlength = raf.length();
			int length = (int) longlength;
			if (length != longlength)
				throw new IOException("File size >= 2 GB");
			byte[] data = new byte[length];
			raf.readFully(data);
			return data;
		} finally
		{
			raf.close();
		}
	}



    public static String readTextFile( final String pathToFile )
            throws IOException
    {
        return readTextFile( new File( pathToFile ) );
    }


	/**
	 * Reads a text file content contained in a file.
	 *
	 * @return The String containing the content of the file
	 */
	public static String readTextFile( final File textFile )
			throws IOException
	{
		final ByteArrayOutputStream fileContent = new ByteArrayOutputStream();
		BufferedInputStream bin = null;
		try
		{

			// Open file
			FileInputStream fin = new FileInputStream( textFile );
			bin = new BufferedInputStream( fin );
			final byte[] contents = new byte[1024];
			int bytesRead = 0;

			// Read the file and assign the result to our string
			while( ( bytesRead = bin.read( contents ) ) != -1 )
			{
				fileContent.write( contents, 0, bytesRead );
			}
		}
		catch( FileNotFoundException e )
		{
			System.out
					.println( "readTextFile : File not found at " + textFile.getAbsolutePath() + " Exception : " + e );
			e.printStackTrace();
		}
		catch( IOException e )
		{
			System.out.println( "readTextFile : Exception while reading the file (" + textFile.getAbsolutePath() + ") : " + e );
			e.printStackTrace();
		}
		finally
		{
			// Close the stream
			if ( bin != null )
			{
				try
				{
					bin.close();
				}
				catch( IOException e )
				{
					System.out.println( "readTextFile : Error while closing the stream :" + e );
				}
			}
		}
		// decoded at once, so that no character is split between two blocks
		return fileContent.toString( "UTF-8" );
	}


    /**
     * Saves a string to a file
     *
     * @return true if the string was written
     */
    public static boolean writeStringToFile( final String data, final File fileName )
    {
        boolean isFileCreated = true;
        try
        {
            BufferedWriter writer = new BufferedWriter( new FileWriter( fileName ) );
            writer.write( data );
            writer.close();
        }
        catch( IOException e )
        {
            isFileCreated = false;
            e.printStackTrace();
        }

        return isFileCreated;
    }



    /**
     * Verify if the file is there and can be read
     * @param filePath
     * @return true if exists
     */
    public static boolean canReadFile( final File filePath, final boolean verifyData )
    {
        boolean bFileIsOk;
        bFileIsOk = false;

        if( filePath.exists())
        {
        	bFileIsOk = true;
        	try
        	{
        		FileInputStream fin = new FileInputStream( filePath );
        		int readData = fin.read();
        		fin.close();

        		if(verifyData && readData <= 0)
				{
					bFileIsOk = false;
				}
			}
			catch(Exception e)
			{
        		bFileIsOk = false;
			}
        }

        return bFileIsOk;
    }
}
