/*
 * Base class for main-file parsers. Subclasses parse the text and expose the outcome through
 * getResult(), using getArea to cut out the text between tag pairs.
 */
package com.telnolin.android.internal.utils.updating;

import com.dexprotector.annotations.ClassEncryption;

@ClassEncryption
public abstract class MainFileParser<MainFileParserResult>
{
	
	/**
	 * Returns the text between the first <tag> and the first </tag>. Example: contents
	 * "a<x>12</x>" with tag "x" gives head 1, start 4, tail 6, result "12".
	 */
	static protected String getArea(final String fileContents, final String tagName) throws MainFileParserException
	{
		assert null != fileContents : "file contents cannot be null";
		assert null != tagName : "tag name cannot be null";
		
		final String tagHead = "<" + tagName + ">";
		final String tagTail = "</" + tagName + ">";
		
		// Retrieve the area between the head tag and the tail tag
		final int headIndex = fileContents.indexOf(tagHead);
		if (-1 == headIndex) throw new MainFileParserException("Cannot find substring \"" + tagHead + "\"");
		final int startOfArea = headIndex + tagHead.length();
		final int tailIndex = fileContents.indexOf(tagTail);
		if (-1 == tailIndex) throw new MainFileParserException("Cannot find substring \"" + tagTail + "\"");
		// A tail that comes before the head counts as malformed, not missing.
		if (tailIndex < headIndex) throw new MainFileParserException("Malformed update file: \"" + tagHead + "\" found after \"" + tagTail + "\"");
		return fileContents.substring(startOfArea, tailIndex);
	}
	
	protected MainFileParser()
	{
	}
	
	abstract protected MainFileParserResult getResult();
}
