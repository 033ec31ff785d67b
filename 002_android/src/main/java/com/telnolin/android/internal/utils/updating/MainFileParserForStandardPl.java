/*
 * Parses main-file text made of two tagged areas. The "url" area holds tab-separated rows naming
 * the full and diff download URLs. The "up" area holds rows that map asset IDs to offered version
 * numbers. The constructor extracts both areas and resolves both URLs at once, failing if either
 * is absent; versions are looked up on demand through getVersion.
 */
package com.telnolin.android.internal.utils.updating;

import com.dexprotector.annotations.ClassEncryption;
import com.dexprotector.annotations.StringEncryption;

@StringEncryption
@ClassEncryption
public abstract class MainFileParserForStandardPl<Result> extends MainFileParser<Result>
{
	
// PRIVATE:
	
	private final static String URLS_TAG_NAME = "url";
	private final static String VERSIONS_TAG_NAME = "up";
	
	/**
	 * Only rows with exactly three tab-separated columns count. Column 1 selects "full" or "diff",
	 * column 2 is the URL, and column 0 is ignored. A later row of the same kind overwrites an
	 * earlier one. Example: "x\tfull\tU1" sets fullUrl to U1.
	 */
	private void setUrls(final String urlsArea) throws MainFileParserException
	{
		assert null != urlsArea : "URLs area cannot be null";
		
		final String[] lines = urlsArea.split("\n");
		for (final String line : lines)
		{
			final String[] columnData = line.split("\t");
			if (3 != columnData.length)
				continue;
			
			if (columnData[1].equals("full"))
			{
				this.fullUrl = columnData[2];
			}
			else if (columnData[1].equals("diff"))
			{
				this.diffUrl = columnData[2];
			}
		}
		
		if (null == this.fullUrl)
			throw new MainFileParserException("Full URL not found");
		if (null == this.diffUrl)
			throw new MainFileParserException("Diff URL not found");
	}
	
	/**
	 * Returns column 2 of the first three-column row whose column 1 equals assetId. A non-numeric
	 * value makes Integer.parseInt throw NumberFormatException rather than
	 * MainFileParserException.
	 */
	protected final int getVersion(final String assetId) throws MainFileParserException
	{
		final String[] lines = this.versionsArea.split("\n");
		for (final String line : lines)
		{
			final String[] columnData = line.split("\t");
			if (3 != columnData.length)
				// Illegal number of columns
				continue;
			
			final String currentAssetId = columnData[1];
			
			if (currentAssetId.equals(assetId))
			{
				final String currentOfferedVersion = columnData[2];
				return Integer.parseInt(currentOfferedVersion);
			}
		}
		throw new MainFileParserException("Key " + assetId + " not found");
	}
	
// PUBLIC:

	public static abstract class Result
	{
		private final String fullUrl;
		private final String diffUrl;
		
		protected Result(final String fullUrl, final String diffUrl)
		{
			assert null != fullUrl : "full URL cannot be null";
			assert null != diffUrl : "diff URL cannot be null";
			this.fullUrl = fullUrl;
			this.diffUrl = diffUrl;
		}
		
		public final String getFullUrl()
		{
			assert null != this.fullUrl : "full URL cannot be null";
			return this.fullUrl;
		}
		
		public final String getDiffUrl()
		{
			assert null != this.diffUrl : "diff URL cannot be null";
			return this.diffUrl;
		}
	}
	
	/**
	 * Both areas must be present even if getVersion is never called; getArea throws for either one
	 * missing before the URLs are examined.
	 */
	protected MainFileParserForStandardPl(final String fileContents) throws MainFileParserException
	{
		assert null != fileContents : "file contents cannot be null";
		
		final String urlsArea = getArea(fileContents, MainFileParserForStandardPl.URLS_TAG_NAME);
		this.versionsArea = getArea(fileContents, VERSIONS_TAG_NAME);
		
		setUrls(urlsArea);
	}
	
	protected final String getFullUrl()
	{
		return this.fullUrl;
	}
	
	protected final String getDiffUrl()
	{
		return this.diffUrl;
	}
	
// FIELDS:
	private final String versionsArea;
	
	private String fullUrl;
	private String diffUrl;
}
