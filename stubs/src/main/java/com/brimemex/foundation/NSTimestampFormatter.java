// Stand-in for the host framework's NSTimestampFormatter: the %Y %m %d %H %M %S conversions that the
// plug-in's pattern uses, handed on to java.text.SimpleDateFormat, which parses strictly.
package com.brimemex.foundation;

import java.text.FieldPosition;
import java.text.Format;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;

public class NSTimestampFormatter extends Format {

	private static final String _CONVERSIONS = "YmdHMS";
	private static final String[] _FIELDS = {"yyyy", "MM", "dd", "HH", "mm", "ss"};

	private final SimpleDateFormat _parser;
	private final SimpleDateFormat _formatter;

	public NSTimestampFormatter(String pattern) {
		StringBuilder javaPattern = new StringBuilder();
		for (int i = 0; i < pattern.length(); i++) {
			// Any character outside the six listed conversions throws here, literal separators
			// included, whereas the host framework's formatter accepts further conversions and
			// copies literal text through.
			int conversion = pattern.charAt(i) == '%' && i + 1 < pattern.length() ? _CONVERSIONS.indexOf(pattern.charAt(++i)) : -1;
			if (conversion < 0) {
				throw new IllegalArgumentException("Unsupported pattern " + pattern);
			}
			javaPattern.append(_FIELDS[conversion]);
		}
		_parser = new SimpleDateFormat(javaPattern.toString());
		_parser.setLenient(false);
		_formatter = (SimpleDateFormat)_parser.clone();
	}

	public void setDefaultParseTimeZone(NSTimeZone timeZone) {
		_parser.setTimeZone(timeZone._timeZone);
	}

	public void setDefaultFormatTimeZone(NSTimeZone timeZone) {
		_formatter.setTimeZone(timeZone._timeZone);
	}

	public StringBuffer format(Object timestamp, StringBuffer buffer, FieldPosition position) {
		return _formatter.format(timestamp, buffer, position);
	}

	public Object parseObject(String text, ParsePosition position) {
		java.util.Date date = _parser.parse(text, position);
		return date == null ? null : new NSTimestamp(date.getTime());
	}
}
