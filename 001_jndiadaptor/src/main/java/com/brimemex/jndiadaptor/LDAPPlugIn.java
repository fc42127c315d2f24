/*
 * Serves as the LDAP plug-in for the JNDI adaptor: it maps directory attribute syntaxes to Java
 * value classes, turns fetch specifications into an LDAP search base and filter, and builds the
 * relative distinguished name of a new row from a format string. jndiTypes lazily builds the
 * syntax table, and defaultType picks one entry from it by position. base and filter each hand a
 * fresh qualifier visitor to the inherited _base and _filter methods. The visitors collect the
 * primary-key value and the filter text. The DN parser keeps its cursor in instance fields, so its
 * callers are synchronized on the instance, and the escaping helper reuses a buffer under the same
 * lock.
 */
package com.brimemex.jndiadaptor;

import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOKeyComparisonQualifier;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EONotQualifier;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSData;
import com.brimemex.foundation.NSDictionary;
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSLog;
import com.brimemex.foundation.NSMutableArray;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSMutableRange;
import com.brimemex.foundation.NSSelector;
import com.brimemex.foundation.NSTimeZone;
import com.brimemex.foundation.NSTimestamp;
import com.brimemex.foundation.NSTimestampFormatter;
import com.brimemex.foundation._NSStringUtilities;

import java.math.BigDecimal;
import java.util.Stack;

/**
 * Supplies the LDAP-specific parts of JNDIPlugIn: the syntax table, extra attribute-name synonyms,
 * qualifier translation and DN formatting.
 */
public class LDAPPlugIn extends JNDIPlugIn {

	/**
	 * A zero-offset zone, used when a time string ends in 'Z' and for every timestamp written
	 * back.
	 */
	private static final NSTimeZone _GMT = NSTimeZone.timeZoneForSecondsFromGMT(0);

	/**
	 * Each syntax identifier in the table is this prefix followed by a number from 1 to 58.
	 */
	private static final String _ID = "1.3.6.1.4.1.1466.115.121.1.";
	/**
	 * Stays null until the first call to jndiTypes, then holds the same array for the life of the
	 * instance.
	 */
	private NSArray _jndiTypes;
	private JNDIType _defaultType;
	
	/**
	 * Method to obtain an array of the <code>JNDIType</code>
	 * objects supported by this plugin.
	 * @return NSArray containing <code>JNDIType</code>
	* objects.
	 */
	public synchronized NSArray jndiTypes() {
		// The check and the assignment run under the instance lock, so concurrent first callers
		// build the table only once.
		if (_jndiTypes == null) {
			_jndiTypes = _createJndiTypes();
		}
		return _jndiTypes;
	}
	
	/**
	 * Order matters: defaultType selects by index, so inserting or removing an entry before
	 * position 14 changes the default type. Binary-like syntaxes get _DataType (NSData values),
	 * Boolean and INTEGER get number types, the two time syntaxes get timestamp types, and the
	 * rest are plain strings.
	 */
	private NSArray _createJndiTypes() {
		NSMutableArray types = new NSMutableArray();
		types.addObject(new _StringType(_ID + "1", "ACI Item"));
		types.addObject(new _StringType(_ID + "2", "Access Point"));
		types.addObject(new _StringType(_ID + "3", "Attribute Type Description"));
		types.addObject(new _DataType(_ID + "4", "Audio"));
		types.addObject(new _DataType(_ID + "5", "Binary"));
		types.addObject(new _StringType(_ID + "6", "Bit String"));
		types.addObject(new _BooleanType(_ID + "7", "Boolean"));
		types.addObject(new _DataType(_ID + "8", "Certificate"));
		types.addObject(new _DataType(_ID + "9", "Certificate List"));
		types.addObject(new _DataType(_ID + "10", "Certificate Pair"));
		types.addObject(new _StringType(_ID + "11", "Country String"));
		types.addObject(new _StringType(_ID + "12", "DN"));
		types.addObject(new _StringType(_ID + "13", "Data Quality Type"));
		types.addObject(new _StringType(_ID + "14", "Delivery Method"));
		types.addObject(new _StringType(_ID + "15", "Directory String"));
		types.addObject(new _StringType(_ID + "16", "DIT Content Rule Description"));
		types.addObject(new _StringType(_ID + "17", "DIT Structure Rule Description"));
		types.addObject(new _StringType(_ID + "18", "DL Submit Permission"));
		types.addObject(new _StringType(_ID + "19", "DSA Quality Type"));
		types.addObject(new _StringType(_ID + "20", "DSE Type"));
		types.addObject(new _StringType(_ID + "21", "Enhanced Guide"));
		types.addObject(new _StringType(_ID + "22", "Facsimile Telephone Number"));
		types.addObject(new _DataType(_ID + "23", "Fax"));
		types.addObject(new _GeneralizedTimeType(_ID + "24", "Generalized Time"));
		types.addObject(new _StringType(_ID + "25", "Guide"));
		types.addObject(new _StringType(_ID + "26", "IA5 String"));
		types.addObject(new _IntegerType(_ID + "27", "INTEGER"));
		types.addObject(new _DataType(_ID + "28", "JPEG"));
		types.addObject(new _StringType(_ID + "29", "Master And Shadow Access Points"));
		types.addObject(new _StringType(_ID + "30", "Matching Rule Description"));
		types.addObject(new _StringType(_ID + "31", "Matching Rule Use Description"));
		types.addObject(new _StringType(_ID + "32", "Mail Preference"));
		types.addObject(new _StringType(_ID + "33", "MHS OR Address"));
		types.addObject(new _StringType(_ID + "34", "Name And Optional UID"));
		types.addObject(new _StringType(_ID + "35", "Name Form Description"));
		types.addObject(new _StringType(_ID + "36", "Numeric String"));
		types.addObject(new _StringType(_ID + "37", "Object Class Description"));
		types.addObject(new _StringType(_ID + "38", "OID"));
		types.addObject(new _StringType(_ID + "39", "Other Mailbox"));
		types.addObject(new _DataType(_ID + "40", "Octet String"));
		types.addObject(new _StringType(_ID + "41", "Postal Address"));
		types.addObject(new _StringType(_ID + "42", "Protocol Information"));
		types.addObject(new _StringType(_ID + "43", "Presentation Address"));
		types.addObject(new _StringType(_ID + "44", "Printable String"));
		types.addObject(new _StringType(_ID + "45", "Subtree Specification"));
		types.addObject(new _StringType(_ID + "46", "Supplier Information"));
		types.addObject(new _StringType(_ID + "47", "Supplier Or Consumer"));
		types.addObject(new _StringType(_ID + "48", "Supplier And Consumer"));
		types.addObject(new _DataType(_ID + "49", "Supported Algorithm"));
		types.addObject(new _StringType(_ID + "50", "Telephone Number"));
		types.addObject(new _StringType(_ID + "51", "Teletex Terminal Identifier"));
		types.addObject(new _StringType(_ID + "52", "Telex Number"));
		types.addObject(new _UTCTimeType(_ID + "53", "UTC Time"));
		types.addObject(new _StringType(_ID + "54", "LDAP Type Description"));
		types.addObject(new _StringType(_ID + "55", "Modify Rights"));
		types.addObject(new _StringType(_ID + "56", "LDAP Schema Definition"));
		types.addObject(new _StringType(_ID + "57", "LDAP Schema Description"));
		types.addObject(new _StringType(_ID + "58", "Substring Assertion"));
		return types;
	}

	NSDictionary _createSynonyms() {
		// Starts from the synonyms of the superclass and adds pairs of short and long attribute
		// names, such as cn and commonName, so either spelling can be resolved.
		NSMutableDictionary m = super._createSynonyms().mutableClone();
		m.takeValueForKey("cn", "commonName");
		m.takeValueForKey("sn", "surname");
		m.takeValueForKey("c", "countryName");
		m.takeValueForKey("l", "localityName");
		m.takeValueForKey("st", "stateOrProvinceName");
		m.takeValueForKey("street", "streetAddress");
		m.takeValueForKey("o", "organizationName");
		m.takeValueForKey("ou", "organizationalUnitName");
		m.takeValueForKey("facsimileTelephoneNumber", "fax");
		m.takeValueForKey("givenName", "gn");
		m.takeValueForKey("uid", "userid");
		m.takeValueForKey("mail", "rfc822Mailbox");
		m.takeValueForKey("dc", "domainComponent");
		m.takeValueForKey("OpenLDAProotDSE", "LDAProotDSE");
		m.takeValueForKey("krbName", "kerberosName");
		m.takeValueForKey("drink", "favouriteDrink");
		m.takeValueForKey("homePhone", "homeTelephoneNumber");
		m.takeValueForKey("mobile", "mobileTelephoneNumber");
		m.takeValueForKey("pager", "pagerTelephoneNumber");
		m.takeValueForKey("co", "friendlyCountryName");
		m.takeValueForKey("pilotPerson", "newPilotPerson");
		m.takeValueForKey("fipsPlaceNumericCode", "fips55");
		m.takeValueForKey("addmdName", "ad");
		return m;
	}

	
	/**
	 * Method to obtain the default <code>JNDIType</code> object to apply
	 * when no type can be found or if an error is encounted trying to obtain
	 * a type.
	 * @return Default JNDIType object.
	 */
	public synchronized JNDIType defaultType() {
		// Index 14 is the fifteenth entry added, the "Directory String" string type, so unknown
		// attributes are treated as plain strings.
		if (_defaultType == null) {
			_defaultType = (JNDIType)jndiTypes().objectAtIndex(14);
		}
		return _defaultType;
	}
	
	/**
	 * Method to obtain a valid base (ie: a base DN for the search) for the type of search
	 * represented by the passed in fetch specification.
	 * @param fetchSpec Fetch specification used to produce the search base
	 * @param entity EOEntity object that is to be searched
	 * @return String for the LDAP directory search base
	 */	
	public String base(EOFetchSpecification fetchSpec, EOEntity entity) {
		// Both arguments are checked here so that the failure names the missing argument before
		// any visitor is built.
		if (fetchSpec == null) {
			throw new JNDIAdaptorException("Fetch specification cannot be null");
		} else if (entity == null) {
			throw new JNDIAdaptorException("Entity cannot be null");
		} else {
			// The base visitor keeps the value compared against the entity's primary key, and that
			// value becomes the search base.
			return this._base(fetchSpec, entity, new _BaseVisitorImpl(entity));	
		}
	}

	/**
	 * Method to obtain a search filter for the type of search
	 * represented by the passed in fetch specification.
	 * @param fetchSpec Fetch specification used to produce the search filter
	 * @param entity EOEntity object that is to be searched
	 * @return String for the LDAP directory search filter
	 */
	public String filter(EOFetchSpecification fetchSpec, EOEntity entity) {
		if (fetchSpec == null) {
			throw new JNDIAdaptorException("Fetch specification cannot be null");
		} else if (entity == null) {
			throw new JNDIAdaptorException("Entity cannot be null");
		} else {
			// The filter visitor leaves out primary-key comparisons and wraps the remaining
			// clauses in an objectClass test for the entity.
			return this._filter(fetchSpec, entity, new _FilterVisitorImpl(entity));	
		}
	}

	/**
	 * Produces a value for the RDN of a newly committed object.<p>
	 * If userProvidedString is not <code>null</code> or the empty-string
	 * <code>""</code>, this value is used to form the RDN.  Otherwise,
	 * attribute has a defined format-string for RDN creation, that value
	 * is used.  If no format-string has been defined, this will cause
	 * an exception to be raised.
	 * 
	 * @param row An NSDictionary containing the primary key of the object and any other information that might be required to form the RDN
	 * @param primaryKey EOAttribute that provides the primary key for the object
	 * @param userProvidedString String containing the value to be used for the RDN
	 * @return String containing the RDN for the object
	 */
	public String relativeDistinguishedNameForNewRow(NSDictionary row,
													EOAttribute primaryKey,
													String userProvidedString) {
	  // With no user string the attribute's write format is used and mustReplace is true, so that
	  // format must contain at least one <key> placeholder; a user string may be a literal with
	  // none.
	  if (userProvidedString == null || userProvidedString.equals("")) {
		return _formatDistinguishedName(primaryKey.writeFormat(), true, primaryKey, row);
	  } else {
		return _formatDistinguishedName(userProvidedString, false, primaryKey, row);
	  }
	}

	/**
	 * The fields from here to _parsePos are parser state shared by every call to
	 * _formatDistinguishedName on this instance, which is synchronized so that calls do not overlap.
	 */
	private StringBuffer _sb = new StringBuffer();
	/**
	 * The format being parsed, as characters; replaced on each call.
	 */
	private char[] _chars;
	/**
	 * The current character; (char)0 marks end of input, so a NUL inside a format also ends
	 * parsing.
	 */
	private char _ch;
	/**
	 * Index of the last character of _chars.
	 */
	private int _maxPos;
	/**
	 * Index of the next character to read, always one past the position of _ch.
	 */
	private int _parsePos;

	/**
	 * Copies the current character to the output and then advances, whereas _skipChar only
	 * advances; the parser uses the first to keep text and the second to drop placeholder syntax.
	 */
	private void _nextChar() {
		_sb.append(_ch);
		_ch = _parsePos > _maxPos ? (char)0 : _chars[_parsePos++];
	}

	private void _skipChar() {
		_ch = _parsePos > _maxPos ? (char)0 : _chars[_parsePos++];
	}

	/**
	 * The table is shared statically and filled lazily on first use, under the class lock.
	 */
	private static boolean[] _specialChar = null;

	/**
	 * Reused output buffer for the escaping method; it is only touched inside that synchronized
	 * method.
	 */
	private StringBuffer _sbuffer = null;

	/**
	 * Escapes DN special characters. Backslash becomes "\5C", double quote becomes "\22", and the
	 * others get a backslash prefix. For example, "Doe, J" becomes "Doe\, J".
	 */
	public synchronized String convertSpecialCharactersForDistinguishedName(String s) {
		// The table is static while the method lock belongs to the instance, so filling it needs
		// the class lock to stop two instances from racing.
		synchronized (LDAPPlugIn.class) {
			if (_specialChar == null) {
				_specialChar = new boolean[128];
				for (int i = 0; i < _specialChar.length; i++)
					_specialChar[i] = false;
				_specialChar[','] = true;
				_specialChar[';'] = true;
				_specialChar['+'] = true;
				_specialChar['='] = true;
				_specialChar['#'] = true;
				_specialChar['"'] = true;
				_specialChar['\\'] = true;
				_specialChar['<'] = true;
				_specialChar['>'] = true;
			}
		}

		// Fast path: scan for the first special character, checking only characters below 128; if
		// there is none the input string is returned unchanged and no buffer is touched.
		int ln = s.length();
		int carPos = 0;
		char car = 0;

		for (carPos = 0; carPos < ln; carPos++) {
			car = s.charAt(carPos);
			if ((car < _specialChar.length) && (_specialChar[car]))
				break;
		}
		if (carPos >= ln)
			return s;

		// startPos is the first character not yet copied to the output; carPos and car hold the
		// special character just found.
		int startPos = 0;
		if (_sbuffer == null) {
			_sbuffer = new StringBuffer(ln);//on reserve une taille de bufffer qui de toute maniere sera suffisante 
		}
		else {
			_sbuffer.setLength(0); // On initialise notre object
		}

		// Each pass copies the plain run before the special character, appends its escaped form,
		// then scans on for the next one. Trace for "a+b": carPos=1, "a" copied, startPos=2, "\+"
		// appended, the scan ends at carPos=3 without a match, and the tail "b" is copied below,
		// giving "a\+b".
		while (carPos < ln) {
			if (carPos > startPos)
				_sbuffer.append(s.substring(startPos, carPos));
			startPos = carPos + 1;
			// Encoding
			if (car == '\\')
				_sbuffer.append("\\5C");
			else if (car == '\"')
				_sbuffer.append("\\22");
			else {
				_sbuffer.append('\\'); // Backslash
				_sbuffer.append(car);
			}

			for (carPos = startPos; carPos < ln; carPos++) {
				car = s.charAt(carPos);
				if ((car < _specialChar.length) && (_specialChar[car]))
					break;
			}
		}

		if (startPos < ln) // Still some characters to be copied
			_sbuffer.append(s.substring(startPos, ln));

		return _sbuffer.toString();
	}

	/**
	 * Copies the format to the output and replaces each <key> with the escaped value of that key
	 * in the row. Backslash pairs and double-quoted sections are copied verbatim, so an escaped or
	 * quoted '<' is not read as a placeholder. Example: format "uid=<uid>,ou=people" with uid
	 * "Doe, J" gives "uid=Doe\, J,ou=people".
	 */
	private synchronized String _formatDistinguishedName(
		String dnFormat,
		boolean mustReplace,
		EOAttribute attribute,
		NSDictionary object) {
		String key = null;
		Object keyValue;
		boolean gotOne = false;
		if ((dnFormat == null) || (dnFormat.length() == 0))
			throw new JNDIAdaptorException("The format for the distinguished name is null or empty! Entity: " + attribute.entity().name());
		// Loading the first character with _skipChar leaves _parsePos at 1, which keeps the
		// one-past-_ch rule the placeholder code relies on.
		_chars = dnFormat.toCharArray();
		_parsePos = 0;
		_maxPos = _chars.length - 1;
		_skipChar();
		_sb.setLength(0);

		while (_ch != (char)0) {
			switch (_ch) {
				case '<' :
					// _ch is '<' at index _parsePos-1, so start is the index of the first key
					// character.
					int start = _parsePos;
					_skipChar();
					// A backslash inside the key skips the next character, so "\>" does not end
					// the key, but the backslash stays in the extracted key text.
					while (_ch != '>' && _ch != (char)0) {
						if (_ch == '\\')
							_skipChar();
						_skipChar();
					}
					if (_ch == (char)0)
						throw new JNDIAdaptorException("<key> in distinguished name format without '>' ! Entity: " + attribute.entity().name());
					// When the loop stops, '>' sits at _parsePos-1, so the substring is the bare
					// key. For "<uid>": start=1, '>' is at 4, _parsePos=5, and the key is
					// substring(1,4)="uid".
					key = dnFormat.substring(start, _parsePos - 1);
					keyValue = object.objectForKey(key);
					if (keyValue == null)
						throw new JNDIAdaptorException("<key> in distinguished name format not present in the object: Key: " + key + ", Entity: " + attribute.entity().name());
					else {
						// The escaping method writes to _sbuffer rather than _sb, so calling it
						// here does not disturb the DN being built, and its lock on the instance
						// is re-entrant.
						_sb.append(convertSpecialCharactersForDistinguishedName(keyValue.toString()));
						gotOne = true;
						// on avance le pointeur
						_skipChar();
					}
					break;
				case '\\':
					// The backslash and the character after it are both copied, so the escape
					// reaches the output intact.
					_nextChar();
					_nextChar();
					break;
				case '"' :
					// The opening quote, the contents and the closing quote are all copied; a
					// backslash inside copies its following character too, so \" does not close
					// the section.
					_nextChar();
					while (_ch != '"' && _ch != (char)0) {
						if (_ch == '\\')
							_nextChar();
						_nextChar();
					}
					if (_ch == (char)0)
						throw new JNDIAdaptorException("Quoted String in distinguished name without end-quote! Entity: " + attribute.entity().name());
					_nextChar();
					break;
				default:{
					_nextChar();
				}
			}
		}
		// Only formats taken from the attribute must contain a placeholder; otherwise every new
		// row would get the same RDN.
		if (mustReplace && !gotOne)
			throw new JNDIAdaptorException("distinguished name format without variable! Entity: " + attribute.entity().name());
		return _sb.toString();
	}

	
	/**
	 * Common base for both visitors. It holds the searched entity and throws on unknown and
	 * key-comparison qualifiers, so those cannot be turned into a base or a filter. The other
	 * visit methods only reject null, and subclasses call them first.
	 */
	private abstract class _VisitorImpl {
		private final EOEntity _entity;
		
		public _VisitorImpl(EOEntity en) {
			super();
			if (en == null) {
				throw new JNDIAdaptorException("Entity cannot be null");
			}
			_entity = en;
		}
		
		public EOEntity entity() {
			return _entity;
		}
		
		public void visitUnknownQualifier(EOQualifier q) {
			throw new JNDIAdaptorException("Cannot visit");
		}
	
		public void visitKeyComparisonQualifier(EOKeyComparisonQualifier q) {
			throw new JNDIAdaptorException("Cannot visit");
		}
		public void visitKeyValueQualifier(EOKeyValueQualifier q) {
			if (q == null) {
				throw new JNDIAdaptorException("Qualifier cannot be null");
			}
		}
		public void visitNotQualifier(EONotQualifier q) {
			if (q == null) {
				throw new JNDIAdaptorException("Qualifier cannot be null");
			}
		}
		public void visitAndQualifier(EOAndQualifier q) {
			if (q == null) {
				throw new JNDIAdaptorException("Qualifier cannot be null");
			}
		}
		public void visitOrQualifier(EOOrQualifier q) {
			if (q == null) {
				throw new JNDIAdaptorException("Qualifier cannot be null");
			}
		}
	}

	/**
	 * Records the value of any key-value qualifier whose key is the primary-key attribute name; if
	 * several match, the last one visited wins. Other qualifiers leave the base unchanged.
	 */
	private class _BaseVisitorImpl extends _VisitorImpl implements JNDIPlugIn._BaseVisitor {
		
		/**
		 * Empty until a primary-key qualifier is seen, so a fetch with no such qualifier yields an
		 * empty base.
		 */
		private volatile String _base = "";
		
		public _BaseVisitorImpl(EOEntity en) {
			super(en);
		}
		
		public String base() {
			return _base;
		}
		
		public void visitKeyValueQualifier(EOKeyValueQualifier q) {
			super.visitKeyValueQualifier(q);
			
			if (q.key().equals(_primaryKeyAttribute(entity()).name())) {
				_base = _string(q.value());
			}
		}
		
		private String _string(Object value) {
			// A null qualifier value gives an empty base instead of the text "null".
			return value == null ? "" : value.toString();
		}
		
	}

	private class _FilterVisitorImpl extends _VisitorImpl implements JNDIPlugIn._FilterVisitor {
		
		/**
		 * Clauses are appended in visit order; _wrap later inserts operator prefixes in front of
		 * runs already written.
		 */
		private final StringBuffer _filter = new StringBuffer();
		// Where each visited qualifier's clause begins in _filter, the last visited on top.
		private final Stack _starts = new Stack();
		
		public _FilterVisitorImpl(EOEntity en) {
			super(en);
		}
		
		/**
		 * Always ANDs an objectClass test with the collected clauses. Example: external name
		 * "person" and a qualifier on column sn equal to "Doe" give
		 * "(&(objectClass=person)(sn=Doe))".
		 */
		public String filter() {
			StringBuffer sb = new StringBuffer();
			sb.append("(&(");
			sb.append("objectClass");
			sb.append("=");
			sb.append(entity().externalName());
			sb.append(")");
			synchronized (_filter) {
				sb.append(_filter);
			}
			sb.append(")");
			return sb.toString(); 
		}
		
		public void visitKeyValueQualifier(EOKeyValueQualifier q) {
			super.visitKeyValueQualifier(q);
			// The start is pushed even for a primary-key qualifier, which writes nothing, so an
			// enclosing operator still finds one stack entry per operand.
			_starts.push(new Integer(_filter.length()));

			if (!q.key().equals(_primaryKeyAttribute(entity()).name())) {
				String s = new _KeyValueQualifierFormatter().parse(q, entity());
				synchronized (_filter) {
					_filter.append(s);
				}
			}
		}
		
		public void visitNotQualifier(EONotQualifier q) {
			super.visitNotQualifier(q);
			// A negation has exactly one operand, so it pops one start.
			_wrap("(!", 1);
		}

		public void visitAndQualifier(EOAndQualifier q) {
			super.visitAndQualifier(q);
			// The operand count must equal the number of starts its operands pushed, which needs
			// the operands to be visited before the operator itself.
			_wrap("(&", q.qualifiers().count());
		}

		public void visitOrQualifier(EOOrQualifier q) {
			super.visitOrQualifier(q);
			_wrap("(|", q.qualifiers().count());
		}

		/**
		 * The operator wraps only what its own operands wrote, from where the first of them began.
		 * Operands that wrote nothing leave it unwrapped.
		 */
		private void _wrap(String prefix, int operands) {
			synchronized (_filter) {
				// Popping once per operand leaves start at the position of the first operand.
				// Trace: "(a=1)(b=2)" with starts 0 and 5, two operands: pop 5, then 0, insert
				// "(&" at 0 and close, giving "(&(a=1)(b=2))". With zero operands start stays at
				// the end, so nothing is wrapped.
				int start = _filter.length();
				for (int i = 0; i < operands; i++)
					start = ((Integer)_starts.pop()).intValue();
				if (_filter.length() > start) {
					_filter.insert(start, prefix);
					_filter.append(")");
				}
				// The wrapped clause counts as a single operand for the next operator up, starting
				// where its first operand began.
				_starts.push(new Integer(start));
			}
		}
	
	}
	
	/**
	 * Formats a key value qualifier to textual LDAP format.
	 */
	private class _KeyValueQualifierFormatter {

		/**
		 * Emits "(column op value)", wrapped in "(!...)" when negation is needed. The column comes
		 * from the attribute named by the qualifier key, not from the key itself.
		 */
		public String parse(EOKeyValueQualifier q, EOEntity en) {
			StringBuffer buffer = new StringBuffer();

			NSSelector selector = q.selector();
			Object value = q.value();

			boolean isNegated = requiresNegation(selector, value);
			EOAttribute attribute = attribute(en, q.key());
				
			if (isNegated) {
				buffer.append("(!");
			}
			buffer.append("(");
			buffer.append(attribute.columnName());
			buffer.append(operatorString(selector));
			buffer.append(valueString(attribute, selector, value));
			buffer.append(")");
			if (isNegated) {
				buffer.append(")");
			}
		
			return buffer.toString();
		}
		
		protected EOAttribute attribute(EOEntity entity, String key) {

			EOAttribute attribute = entity.attributeNamed(key);
			if (attribute == null) {
				throw new JNDIAdaptorException("Cannot get attribute "+key+" in entity "+entity.name());
			}
			return attribute;
		}

		protected boolean requiresNegation(NSSelector selector, Object value) {
			// Inverted selectors are written as their complement and then negated, and a null
			// value becomes a presence test that is negated; the XOR makes the two cancel. "=
			// null" gives "(!(col=*))", "!= null" gives "(col=*)", and "< 5" gives "(!(col>=5))".
			return isInverted(selector) ^ isNull(value);
		}
		
		protected boolean isInverted(NSSelector selector) {
			return selector.equals(EOQualifier.QualifierOperatorNotEqual) || selector.equals(EOQualifier.QualifierOperatorLessThan) || selector.equals(EOQualifier.QualifierOperatorGreaterThan);	
		}
		
		protected boolean isNull(Object value) {
			return value == null || value == NSKeyValueCoding.NullValue;
		}
		
		/**
		 * Not-equal, less-than and greater-than return the complement of their meaning, which is
		 * correct only together with the negation added in parse. Other selectors fall back to
		 * EOQualifier's own string form.
		 */
		protected String operatorString(NSSelector selector) {
			if (selector.equals(EOQualifier.QualifierOperatorEqual)) {
				return "=";
			} else if (selector.equals(EOQualifier.QualifierOperatorNotEqual)) {
				return "=";
			} else if (assertsPresence(selector)) {
				return "=";
			} else if (selector.equals(EOQualifier.QualifierOperatorLessThan)) {
				return ">=";
			} else if (selector.equals(EOQualifier.QualifierOperatorGreaterThan)) {
				return "<=";
			} else {
				return EOQualifier.stringForOperatorSelector(selector);
			}
		}
		
		protected boolean assertsPresence(NSSelector selector) {
			// For these selectors '*' in the value stays a wildcard instead of being escaped.
			return selector.equals(EOQualifier.QualifierOperatorContains) || selector.equals(EOQualifier.QualifierOperatorLike) || selector.equals(EOQualifier.QualifierOperatorCaseInsensitiveLike);	
		}

		protected String valueString(EOAttribute attribute, NSSelector selector, Object value) {
			if (isNull(value)) {
				// A null value becomes "*", so together with "=" it tests whether the attribute is
				// present.
				return "*";
			} else {
				// The attribute's JNDI type renders the value first, and escaping is applied
				// afterwards. Example: like "Do*" stays "Do*", while equal "Do*" becomes "Do\2a".
				String s = LDAPPlugIn.this._typeMap().typeForAttribute(attribute).filterExpression(value);
				if (assertsPresence(selector)) {
					return _escapeFilterValue(s, false);
				}
				return convertSpecialCharactersForFilter(s);
			}
		}
		
		protected String convertSpecialCharactersForFilter(String value) {
			return _escapeFilterValue(value, true);
		}

		/**
		 * Parentheses and backslash always, and the asterisk when asked, are replaced by a
		 * backslash and two hex digits; every other character is copied unchanged.
		 */
		private String _escapeFilterValue(String value, boolean escapeAsterisk) {
			char[] chars = value.toCharArray();
			int n = chars.length;

			StringBuffer s = new StringBuffer(n);
			for (int i=0; i<n; i++) {
				char c = chars[i];
				switch (c) {
					case '(':
						{
							s.append("\\28");
							break;
						}
					case ')':
						{
							s.append("\\29");
							break;
						}
					case '*':
						{
							if (escapeAsterisk) {
								s.append("\\2a");
							} else {
								s.append(c);
							}
							break;
						}
					case '\\':
						{
							s.append("\\5c");
							break;
						}
					default:
						{
							s.append(c);
							break;
						}
				}
			}
			return s.toString();
		}
	}
	
	/**
	 * Holds values as NSData and exchanges them with the directory as byte arrays or UTF-8
	 * strings.
	 */
	private class _DataType extends _JNDIType implements JNDIType {
		
		public _DataType(String oid, String name) {
			super(oid, name);
		}
		
		public String javaValueClassName() {
			return "com.brimemex.foundation.NSData";
		}
		
		public String objCValueClassName() {
			return "NSData";
		}

		public String filterExpression(Object value) {
			if (isNull(value)) {
				// Here a null value gives an empty string, unlike the timestamp types, which give
				// "*".
				return "";
			} else {
				// The raw bytes are decoded as UTF-8 so they can be placed in filter text.
				return _NSStringUtilities.stringForBytes((byte[])revert(value),"UTF-8");
			}
		}

		/**
		 * A String is encoded as UTF-8 bytes, and any other non-null value is cast to byte[],
		 * which throws ClassCastException for other classes.
		 */
		protected Object convert(Object value, String format) {
			if (value == null) {
				return NSKeyValueCoding.NullValue;
			} else if (value instanceof String) {
				return new NSData(_NSStringUtilities.bytesForString((String)value,"UTF-8"));
			} else {
				return new NSData((byte[])value);
			}
		}
		
		protected Object revert(Object value) {
			if (isNull(value)) {
				throw new JNDIAdaptorException("Value cannot be null");
			}
			if (value instanceof NSData) {
				// Returns the byte array backing the NSData without copying it.
				return ((NSData)value).bytesNoCopy(new NSMutableRange());
			} else {
				throw new JNDIAdaptorException("Unsupported class "+value.getClass().getName());
			}
		}
		
	}
	
	/**
	 * Base for numeric syntaxes; the first character of the format picks the Java class that a
	 * directory string is parsed into.
	 */
	private class _NumberType extends _JNDIType implements JNDIType {
		
		public _NumberType(String oid, String name) {
			super(oid, name);
		}
		
		public _NumberType(String oid, String name, String format) {
			super(oid, name, format);
		}

		public String javaValueClassName() {
			return "java.lang.Number";
		}
		
		public String objCValueClassName() {
			return "NSNumber";
		}
		
		protected Object convert(Object value, String format) {
			if (value == null) {
				return NSKeyValueCoding.NullValue;
			} else if (value instanceof String) {
				String s = (String)value;
				// A null or empty format defaults to 'i', so the value is parsed as an Integer.
				if (format == null || format.length() == 0) {
					format = String.valueOf('i');
				}
				// Example: format "d" and "3.5" give Double 3.5. A string that does not parse
				// throws NumberFormatException from the chosen constructor, and an unknown letter
				// reaches the exception below.
				switch (format.charAt(0)) {
					case 'B':
						return new BigDecimal(s);
					case 'c':
						return new Boolean(s);
					case 'd':
						return new Double(s);
					case 'f':
						return new Float(s);
					case 'i':
						return new Integer(s);
					case 'l':
						return new Long(s);
					case 's':
						return new Short(s);
				}				
				throw new JNDIAdaptorException("Unknown value type "+format);
			} else {
				throw new JNDIAdaptorException("Unsupported class "+value.getClass().getName());
			}
		}
		
		protected Object revert(Object value) {
			if (isNull(value)) {
				throw new JNDIAdaptorException("Value cannot be null");
			}
			// Numbers and Booleans are written back to the directory as their toString text.
			if (value instanceof Number || value instanceof Boolean || value instanceof BigDecimal) {
				return value.toString();
			} else {
				throw new JNDIAdaptorException("Unsupported class "+value.getClass().getName());
			}
		}
		
	}
	
	/**
	 * Fixes the format to 'c' and ignores the format argument.
	 */
	private class _BooleanType extends _NumberType {
		
		public _BooleanType(String oid, String name) {
			super(oid, name, String.valueOf('c'));
		}
		
		protected Object convert(Object value, String format) {
			if (value == null) {
				return NSKeyValueCoding.NullValue;
			} else if (value instanceof String) {
				// new Boolean(String) is true only for "true" in any case, so "TRUE" gives true
				// and "yes" or "1" give false.
				return new Boolean((String)value);
			} else {
				throw new JNDIAdaptorException("Unsupported class "+value.getClass().getName());
			}
		}

		/**
		 * Narrower than the inherited revert: only Boolean values are accepted.
		 */
		protected Object revert(Object value) {
			if (isNull(value)) {
				throw new JNDIAdaptorException("Value cannot be null");
			}
			if (value instanceof Boolean) {
				return value.toString();
			} else {
				throw new JNDIAdaptorException("Unsupported class "+value.getClass().getName());
			}
		}
		
	}

	/**
	 * Fixes the format to 's' and parses strings as Short, ignoring the format argument; writing
	 * back uses the inherited revert.
	 */
	private class _ShortType extends _NumberType {
		
		public _ShortType(String oid, String name) {
			super(oid, name, String.valueOf('s'));
		}
		
		protected Object convert(Object value, String format) {
			if (value == null) {
				return NSKeyValueCoding.NullValue;
			} else if (value instanceof String) {
				return new Short((String)value);
			} else {
				throw new JNDIAdaptorException("Unsupported class "+value.getClass().getName());
			}
		}
		
	}
	
	/**
	 * Fixes the format to 'i'; values outside the int range fail to parse with
	 * NumberFormatException.
	 */
	private class _IntegerType extends _NumberType {
		
		public _IntegerType(String oid, String name) {
			super(oid, name, String.valueOf('i'));
		}
		
		protected Object convert(Object value, String format) {
			if (value == null) {
				return NSKeyValueCoding.NullValue;
			} else if (value instanceof String) {
				return new Integer((String)value);
			} else {
				throw new JNDIAdaptorException("Unsupported class "+value.getClass().getName());
			}
		}
		
	}
	
	/**
	 * Fixes the format to 'l' and parses strings as Long.
	 */
	private class _LongType extends _NumberType {
		
		public _LongType(String oid, String name) {
			super(oid, name, String.valueOf('l'));
		}
		
		protected Object convert(Object value, String format) {
			if (value == null) {
				return NSKeyValueCoding.NullValue;
			} else if (value instanceof String) {
				return new Long((String)value);
			} else {
				throw new JNDIAdaptorException("Unsupported class "+value.getClass().getName());
			}
		}
		
	}

	/**
	 * Fixes the format to 'f' and parses strings as Float.
	 */
	private class _FloatType extends _NumberType {
		
		public _FloatType(String oid, String name) {
			super(oid, name, String.valueOf('f'));
		}
		
		protected Object convert(Object value, String format) {
			if (value == null) {
				return NSKeyValueCoding.NullValue;
			} else if (value instanceof String) {
				return new Float((String)value);
			} else {
				throw new JNDIAdaptorException("Unsupported class "+value.getClass().getName());
			}
		}
		
	}

	/**
	 * Fixes the format to 'd' and parses strings as Double.
	 */
	private class _DoubleType extends _NumberType {
		
		public _DoubleType(String oid, String name) {
			super(oid, name, String.valueOf('d'));
		}
		
		protected Object convert(Object value, String format) {
			if (value == null) {
				return NSKeyValueCoding.NullValue;
			} else if (value instanceof String) {
				return new Double((String)value);
			} else {
				throw new JNDIAdaptorException("Unsupported class "+value.getClass().getName());
			}
		}
		
	}

	/**
	 * Fixes the format to 'B' and reports BigDecimal as its Java value class instead of Number.
	 */
	private class _BigDecimalType extends _NumberType {
		
		public _BigDecimalType(String oid, String name) {
			super(oid, name, String.valueOf('B'));
		}

		public String javaValueClassName() {
			return "java.math.BigDecimal";
		}
		
		protected Object convert(Object value, String format) {
			if (value == null) {
				return NSKeyValueCoding.NullValue;
			} else if (value instanceof String) {
				return new BigDecimal((String)value);
			} else {
				throw new JNDIAdaptorException("Unsupported class "+value.getClass().getName());
			}
		}
		
		/**
		 * Unlike the inherited revert, only BigDecimal values are accepted.
		 */
		protected Object revert(Object value) {
			if (isNull(value)) {
				throw new JNDIAdaptorException("Value cannot be null");
			} else if (value instanceof BigDecimal) {
				return value.toString();
			} else {
				throw new JNDIAdaptorException("Unsupported class "+value.getClass().getName());
			}
		}
		
	}

	/**
	 * Passes String values through unchanged in both directions; any other class is rejected.
	 */
	private class _StringType extends _JNDIType implements JNDIType {
		
		public _StringType(String oid, String name) {
			super(oid, name, String.valueOf('S'));
		}

		public String javaValueClassName() {
			return "java.lang.String";
		}
		
		public String objCValueClassName() {
			return "NSString";
		}
		
		protected Object convert(Object value, String format) {
			if (value == null) {
				return NSKeyValueCoding.NullValue;
			} else if (value instanceof String) {
				return value;
			} else {
				throw new JNDIAdaptorException("Unsupported class "+value.getClass().getName());
			}
		}
		
		protected Object revert(Object value) {
			if (isNull(value)) {
				throw new JNDIAdaptorException("Value cannot be null");
			} else if (value instanceof String) {
				return value;
			} else {
				throw new JNDIAdaptorException("Unsupported class "+value.getClass().getName());
			}
		}
		
	}
	
	/**
	 * Parses directory time strings made of a date-time part followed by 'Z' or a signed offset,
	 * and writes timestamps back as 14 digits plus 'Z'.
	 */
	private abstract class _TimestampType extends _JNDIType implements JNDIType {
		
		/**
		 * Reads and writes exactly 14 digits: four-digit year, then month, day, hour, minute and
		 * second.
		 */
		private final NSTimestampFormatter _formatter = new NSTimestampFormatter("%Y%m%d%H%M%S");
		
		public _TimestampType(String oid, String name) {
			super(oid, name, String.valueOf('T'));
		}
		
		public String javaValueClassName() {
			return "com.brimemex.foundation.NSTimestamp";
		}
		
		public String objCValueClassName() {
			return "NSCalendarDate";
		}

		public String filterExpression(Object value) {
			if (isNull(value)) {
				// A null value gives "*", which turns the comparison into a presence test.
				return "*";
			}
			
			return (String)revert(value);
		}
		
		/**
		 * The zone parsed from the suffix is set on the shared formatter before parsing, so the
		 * formatter's state must not change between those two steps. Parse failures are logged
		 * when critical debug logging is allowed and are then rethrown as JNDIAdaptorException.
		 */
		protected synchronized Object convert(Object value, String format) {
			if (value == null) {
				return NSKeyValueCoding.NullValue;
			} else if (value instanceof String) {
				String s = (String)value;
				NSTimeZone tz = timeZone(s);
				String ds = dateTime(s);
				
				try {
					_formatter.setDefaultParseTimeZone(tz);
					return _formatter.parseObject(ds);
				} catch (Exception e) {
					if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 65536L)) {
						NSLog.err.appendln("Cannot parse "+value);
						NSLog.err.appendln(e);
					}
					throw new JNDIAdaptorException("Cannot parse "+value+": "+e);
				}
			} else {
				throw new JNDIAdaptorException("Unsupported class "+value.getClass().getName());
			}
		}
		
		/**
		 * Position where the zone suffix starts, after 14 date-time digits; the UTC time type
		 * moves it for two-digit years.
		 */
		protected int offsetIndex(String s) {
			return 14;
		}
		
		protected String dateTime(String s) {
			return s.substring(0, offsetIndex(s));
		}
		
		/**
		 * A suffix other than 'Z' is read as a sign followed by two hour digits and the remaining
		 * minute digits. Example: "+0130" gives 3600+1800=5400 seconds, and "-0500" gives -18000.
		 */
		protected NSTimeZone timeZone(String s) {
			if (s.endsWith("Z")) {
				return _GMT;
			} else {
				String offs = s.substring(offsetIndex(s));
				boolean isMinus = offs.startsWith("-");
				String offHours = offs.substring(1, 3);
				String offMin = offs.substring(3);
				int offi = (Integer.parseInt(offHours)*60*60)+(Integer.parseInt(offMin)*60);
				if (isMinus) {
					offi = -offi;
				}
				
				return NSTimeZone.timeZoneForSecondsFromGMT(offi);
			}
		}
		
		protected synchronized Object revert(Object value) {
			if (isNull(value)) {
				throw new JNDIAdaptorException("Value cannot be null");
			} else if (value instanceof NSTimestamp) {
				// Values are always written in GMT with a trailing 'Z', whatever time zone the
				// timestamp was read with. The formatter instance is shared, so its zone is set
				// again before each use, and convert and revert are synchronized.
				_formatter.setDefaultFormatTimeZone(_GMT);
				return _formatter.format(value)+"Z";
			} else {
				throw new JNDIAdaptorException("Unsupported class "+value.getClass().getName());
			}
		}
		
	}

	/**
	 * Accepts both four-digit and two-digit years; a two-digit year is expanded before parsing, so
	 * the shared formatter always sees 14 digits.
	 */
	private class _UTCTimeType extends _TimestampType {
		
		public _UTCTimeType(String oid, String name) {
			super(oid, name);
		}
		
		protected int offsetIndex(String s) {
			int i =  super.offsetIndex(s);
			// Without a century the date-time part is 12 characters long, so the suffix starts two
			// characters earlier.
			return _hasCentury(s) ? i : i -2;
		}

		private boolean _hasCentury(String s) {
			// With a four-digit year, index 12 is still a seconds digit; with a two-digit year it
			// is already the 'Z' or sign of the suffix.
			return Character.isDigit(s.charAt(12)); 
		}
		
		protected String dateTime(String s) {
			String ds = super.dateTime(s);
			return _hasCentury(s) ? ds : _century(ds)+ds;
		}
		
		private String _century(String s) {
			// A two-digit year above 50 gets "19" and 50 or below gets "20"; for example "51"
			// becomes "1951" and "50" becomes "2050".
			return Integer.parseInt(s.substring(0, 2)) > 50
				? "19"
				: "20";
		}
		
	}

	/**
	 * Uses the base layout unchanged: 14 digits followed by 'Z' or a signed offset.
	 */
	private class _GeneralizedTimeType extends _TimestampType {
		
		public _GeneralizedTimeType(String oid, String name) {
			super(oid, name);
		}
		
	}
	
}
