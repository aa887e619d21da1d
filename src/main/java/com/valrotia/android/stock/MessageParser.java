/*
 * Scans the reply line by line and keeps only the last row that starts with ")="; the header and
 * all other lines are ignored.
 */
package com.valrotia.android.stock;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/**
 * Reads the single-logon check reply, a one-row table "(=+|,|-|" / ")=user|message|status|",
 * into its values in column order: [0] user name, [1] message, [2] status ("0" = session still
 * valid).
 */
public class MessageParser
{
	/**
	 * Returns the values of the last data row, or an empty list when the reply has none.
	 */
	public static List<String> parseMessageList(String response)
	{
		List<String> values = new ArrayList<String>();
		// Splits on CR and LF alike, and empty lines between them are skipped.
		StringTokenizer lines = new StringTokenizer(response, "\r\n");
		while (lines.hasMoreTokens())
		{
			String line = lines.nextToken();
			if (line.startsWith(")="))
			{
				// A later data row replaces an earlier one. For example, ")=u|msg|0|" loses its
				// prefix and last character and splits to [u, msg, 0]. The -1 limit keeps empty
				// fields.
				values = new ArrayList<String>();
				// The row ends with one trailing character, as every ATP table row does.
				String[] vals = line.substring(2, line.length() - 1).split("\\|", -1);
				for (String val : vals)
				{
					values.add(val);
				}
			}
		}
		return values;
	}
}
