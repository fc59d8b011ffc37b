package com.garredor.rainbow.api.tools;

import javax.annotation.Nonnull;

public class StringTools
{
	public static final int INVALID_INT = -1;


	public static String convertKmlABGRtoARGB(String sKmlColor)
	{
		StringBuilder sbNewColor;
		String sFinalColor;
		sFinalColor = null;

		// validate the input lenght
		if(sKmlColor != null && sKmlColor.length() == 8)
		{
			sbNewColor = new StringBuilder(9);
			sbNewColor.append("#");

			// AABBGGRR -> #AARRGGBB

			sbNewColor.append(sKmlColor.charAt(0));
			sbNewColor.append(sKmlColor.charAt(1));

			sbNewColor.append(sKmlColor.charAt(6));
			sbNewColor.append(sKmlColor.charAt(7));

			sbNewColor.append(sKmlColor.charAt(4));
			sbNewColor.append(sKmlColor.charAt(5));

			sbNewColor.append(sKmlColor.charAt(2));
			sbNewColor.append(sKmlColor.charAt(3));

			sFinalColor = sbNewColor.toString();
		}

		return sFinalColor;
	}


	/* Get filename from url string*/
	public static String getFileNameFromUrl( final String sUrl )
	{
		return sUrl.substring( sUrl.lastIndexOf('/') + 1 ).split( "\\?" )[ 0 ].split( "#" )[ 0 ];
	}


	/**
	 * Fix our urls that are relative to server
	 * @param sSource the string to fix
	 * @param sRootForRelative the server root url to add if the string is relative
	 * @return fixed string
	 */
	public static String fixURL( final String sSource, final String sRootForRelative )
	{
		String sNewString;
		sNewString = sSource;

		//incase we have a url that isn't http based, we'll try to interpret that correctly
		if( sNewString != null  && sNewString.length() > 0 )
		{
			if( ! sNewString.startsWith( "http" ) )
			{
				if( sNewString.startsWith( "./" ) )
				{
					sNewString = sRootForRelative + sNewString.substring( 1 );
				}
				else if( ! sNewString.startsWith( "/" ) )
				{
					sNewString = "http://" + sNewString;
				}
				else
				{
					sNewString = sRootForRelative + sNewString;
				}
			}
		}

		return sNewString;
	}


	/**
	 * Get int from string.
	 * @param intAsString value as string to try to extract an integer
	 * @return {@link StringTools#INVALID_INT} if the string can't be interpreted as an int; the appropriate number otherwise
	 */
	public static int getIntFromString( @Nonnull final String intAsString )
	{
		int value = StringTools.INVALID_INT;

		try
		{
			value = Integer.parseInt( intAsString );
		}
		catch( NumberFormatException ignore )
		{
		}

		return value;
	}
}
