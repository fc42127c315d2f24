/*
 * Adapts a JNDI plug-in to LDAP directories. It supplies the LDAP attribute syntaxes, which
 * convert directory strings and bytes to numbers, Booleans, strings, binary data and timestamps
 * and back, plus a table of attribute-name aliases. It also turns a fetch specification's
 * qualifier into a search base and a filter string, using two visitors. One keeps the value
 * compared with the entity's primary key as the base. The other builds a prefix-notation filter
 * and wraps the clauses of each And, Or and Not once its operands are done. Names for new rows
 * come from a format whose <key> placeholders are filled with escaped row values, and that parser
 * and the escaper keep their working state in instance fields, so both are synchronized.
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

public class LDAPPlugIn extends JNDIPlugIn {

    /**
     * Zero-offset zone used when a time string ends in "Z", and the zone every timestamp is
     * written back in.
     */
    static final NSTimeZone _GMT = NSTimeZone.timeZoneForSecondsFromGMT(0);

    /**
     * Prefix to which each syntax's number is appended to form its object identifier; "Directory
     * String", for example, is registered as _ID + "15".
     */
    private static final String _ID = "1.3.6.1.4.1.1466.115.121.1.";

    /**
     * Gets the LDAP syntax type descriptions.
     *
     * @return array of initialized type descriptions
     */
    public synchronized NSArray jndiTypes() {
        // Built on the first call only. The synchronized method keeps two first callers from
        // building separate lists, and later calls return the same array.
        if (_jndiTypes == null) {
            _jndiTypes = _createJndiTypes();
        }
        return _jndiTypes;
    }

    private NSArray _createJndiTypes() {
        // Order matters: defaultType reads the entry at index 14, the fifteenth added, "Directory
        // String", so inserting or removing an entry above it changes the default. Most syntaxes
        // map to _StringType and the binary ones to _DataType; only Boolean, Generalized Time,
        // INTEGER and UTC Time get typed conversion.
        NSMutableArray ts = new NSMutableArray();
        ts.addObject(new _StringType(_ID + "1", "ACI Item"));
        ts.addObject(new _StringType(_ID + "2", "Access Point"));
        ts.addObject(new _StringType(_ID + "3", "Attribute Type Description"));
        ts.addObject(new _DataType(_ID + "4", "Audio"));
        ts.addObject(new _DataType(_ID + "5", "Binary"));
        ts.addObject(new _StringType(_ID + "6", "Bit String"));
        ts.addObject(new _BooleanType(_ID + "7", "Boolean"));
        ts.addObject(new _DataType(_ID + "8", "Certificate"));
        ts.addObject(new _DataType(_ID + "9", "Certificate List"));
        ts.addObject(new _DataType(_ID + "10", "Certificate Pair"));
        ts.addObject(new _StringType(_ID + "11", "Country String"));
        ts.addObject(new _StringType(_ID + "12", "DN"));
        ts.addObject(new _StringType(_ID + "13", "Data Quality Type"));
        ts.addObject(new _StringType(_ID + "14", "Delivery Method"));
        ts.addObject(new _StringType(_ID + "15", "Directory String"));
        ts.addObject(new _StringType(_ID + "16", "DIT Content Rule Description"));
        ts.addObject(new _StringType(_ID + "17", "DIT Structure Rule Description"));
        ts.addObject(new _StringType(_ID + "18", "DL Submit Permission"));
        ts.addObject(new _StringType(_ID + "19", "DSA Quality Type"));
        ts.addObject(new _StringType(_ID + "20", "DSE Type"));
        ts.addObject(new _StringType(_ID + "21", "Enhanced Guide"));
        ts.addObject(new _StringType(_ID + "22", "Facsimile Telephone Number"));
        ts.addObject(new _DataType(_ID + "23", "Fax"));
        ts.addObject(new _GeneralizedTimeType(_ID + "24", "Generalized Time"));
        ts.addObject(new _StringType(_ID + "25", "Guide"));
        ts.addObject(new _StringType(_ID + "26", "IA5 String"));
        ts.addObject(new _IntegerType(_ID + "27", "INTEGER"));
        ts.addObject(new _DataType(_ID + "28", "JPEG"));
        ts.addObject(new _StringType(_ID + "29", "Master And Shadow Access Points"));
        ts.addObject(new _StringType(_ID + "30", "Matching Rule Description"));
        ts.addObject(new _StringType(_ID + "31", "Matching Rule Use Description"));
        ts.addObject(new _StringType(_ID + "32", "Mail Preference"));
        ts.addObject(new _StringType(_ID + "33", "MHS OR Address"));
        ts.addObject(new _StringType(_ID + "34", "Name And Optional UID"));
        ts.addObject(new _StringType(_ID + "35", "Name Form Description"));
        ts.addObject(new _StringType(_ID + "36", "Numeric String"));
        ts.addObject(new _StringType(_ID + "37", "Object Class Description"));
        ts.addObject(new _StringType(_ID + "38", "OID"));
        ts.addObject(new _StringType(_ID + "39", "Other Mailbox"));
        ts.addObject(new _DataType(_ID + "40", "Octet String"));
        ts.addObject(new _StringType(_ID + "41", "Postal Address"));
        ts.addObject(new _StringType(_ID + "42", "Protocol Information"));
        ts.addObject(new _StringType(_ID + "43", "Presentation Address"));
        ts.addObject(new _StringType(_ID + "44", "Printable String"));
        ts.addObject(new _StringType(_ID + "45", "Subtree Specification"));
        ts.addObject(new _StringType(_ID + "46", "Supplier Information"));
        ts.addObject(new _StringType(_ID + "47", "Supplier Or Consumer"));
        ts.addObject(new _StringType(_ID + "48", "Supplier And Consumer"));
        ts.addObject(new _DataType(_ID + "49", "Supported Algorithm"));
        ts.addObject(new _StringType(_ID + "50", "Telephone Number"));
        ts.addObject(new _StringType(_ID + "51", "Teletex Terminal Identifier"));
        ts.addObject(new _StringType(_ID + "52", "Telex Number"));
        ts.addObject(new _UTCTimeType(_ID + "53", "UTC Time"));
        ts.addObject(new _StringType(_ID + "54", "LDAP Type Description"));
        ts.addObject(new _StringType(_ID + "55", "Modify Rights"));
        ts.addObject(new _StringType(_ID + "56", "LDAP Schema Definition"));
        ts.addObject(new _StringType(_ID + "57", "LDAP Schema Description"));
        ts.addObject(new _StringType(_ID + "58", "Substring Assertion"));
        return ts;
    }

    // Maps attribute name aliases to their canonical LDAP names.
    NSDictionary _createSynonyms() {
        // Starts from a mutable copy of the superclass table, so pairs added here join or replace
        // inherited ones with the same key. In each call the second argument is the key and the
        // first its value: "commonName" maps to "cn", "fax" to "facsimileTelephoneNumber", "gn" to
        // "givenName".
        NSMutableDictionary md = super._createSynonyms().mutableClone();
        md.takeValueForKey("cn", "commonName");
        md.takeValueForKey("sn", "surname");
        md.takeValueForKey("c", "countryName");
        md.takeValueForKey("l", "localityName");
        md.takeValueForKey("st", "stateOrProvinceName");
        md.takeValueForKey("street", "streetAddress");
        md.takeValueForKey("o", "organizationName");
        md.takeValueForKey("ou", "organizationalUnitName");
        md.takeValueForKey("facsimileTelephoneNumber", "fax");
        md.takeValueForKey("givenName", "gn");
        md.takeValueForKey("uid", "userid");
        md.takeValueForKey("mail", "rfc822Mailbox");

        md.takeValueForKey("dc", "domainComponent");
        md.takeValueForKey("OpenLDAProotDSE", "LDAProotDSE");
        md.takeValueForKey("krbName", "kerberosName");
        md.takeValueForKey("drink", "favouriteDrink");
        md.takeValueForKey("homePhone", "homeTelephoneNumber");
        md.takeValueForKey("mobile", "mobileTelephoneNumber");
        md.takeValueForKey("pager", "pagerTelephoneNumber");
        md.takeValueForKey("co", "friendlyCountryName");
        md.takeValueForKey("pilotPerson", "newPilotPerson");
        md.takeValueForKey("fipsPlaceNumericCode", "fips55");
        md.takeValueForKey("addmdName", "ad");
        return md;
    }

    /**
     * Filled lazily by jndiTypes and never reset.
     */
    private NSArray _jndiTypes;

    /**
     * Cached entry of _jndiTypes, set on the first defaultType call.
     */
    private JNDIType _defaultType;

    /**
     * @return default syntax
     */
    public synchronized JNDIType defaultType() {
        // Going through jndiTypes builds the list first if needed; the lookup is by position, not
        // by object identifier or name.
        if (_defaultType == null) {
            // Directory String
            _defaultType = (JNDIType) jndiTypes().objectAtIndex(14);
        }
        return _defaultType;
    }

    /**
     * Arguments are validated, and each call gets a fresh _BaseVisitorImpl, so no visitor state
     * carries over between fetches; the string returned is whatever _base produces with that
     * visitor.
     */
    public String base(EOFetchSpecification fetchSpecification, EOEntity entity) {
        if (fetchSpecification == null) {
            throw new JNDIAdaptorException("Fetch specification cannot be null");
        }
        if (entity == null) {
            throw new JNDIAdaptorException("Entity cannot be null");
        }
        return _base(fetchSpecification, entity, new _BaseVisitorImpl(entity));
    }

    /**
     * Same checks as base; a fresh _FilterVisitorImpl per call means its buffer and start stack
     * begin empty every time.
     */
    public String filter(EOFetchSpecification fetchSpecification, EOEntity entity) {
        if (fetchSpecification == null) {
            throw new JNDIAdaptorException("Fetch specification cannot be null");
        }
        if (entity == null) {
            throw new JNDIAdaptorException("Entity cannot be null");
        }
        return _filter(fetchSpecification, entity, new _FilterVisitorImpl(entity));
    }

    /**
     * Shared base of both visitors. It holds the entity whose attributes and primary key the
     * clauses refer to and rejects key-comparison and unknown qualifiers outright. For the other
     * four kinds it only checks for null, so subclasses call the super method first and then do
     * their own work.
     */
    private abstract class _VisitorImpl {
        private final EOEntity _entity;

        public _VisitorImpl(EOEntity entity) {
            super();
            if (entity == null) {
                throw new JNDIAdaptorException("Entity cannot be null");
            }
            _entity = entity;
        }

        public EOEntity entity() {
            return _entity;
        }

        public void visitUnknownQualifier(EOQualifier qualifier) {
            throw new JNDIAdaptorException("Cannot visit");
        }

        public void visitKeyComparisonQualifier(EOKeyComparisonQualifier qualifier) {
            throw new JNDIAdaptorException("Cannot visit");
        }

        public void visitKeyValueQualifier(EOKeyValueQualifier qualifier) {
            if (qualifier == null) {
                throw new JNDIAdaptorException("Qualifier cannot be null");
            }
        }

        public void visitNotQualifier(EONotQualifier qualifier) {
            if (qualifier == null) {
                throw new JNDIAdaptorException("Qualifier cannot be null");
            }
        }

        public void visitAndQualifier(EOAndQualifier qualifier) {
            if (qualifier == null) {
                throw new JNDIAdaptorException("Qualifier cannot be null");
            }
        }

        public void visitOrQualifier(EOOrQualifier qualifier) {
            if (qualifier == null) {
                throw new JNDIAdaptorException("Qualifier cannot be null");
            }
        }
    }

    /**
     * Records the search base: the value of a key-value qualifier whose key is the name of the
     * entity's primary key attribute. If several such qualifiers are visited the last one wins;
     * with none, the base stays the empty string.
     */
    private class _BaseVisitorImpl extends _VisitorImpl implements _BaseVisitor {
        private volatile String _base = "";

        public _BaseVisitorImpl(EOEntity entity) {
            super(entity);
        }

        public String base() {
            return _base;
        }

        public void visitKeyValueQualifier(EOKeyValueQualifier qualifier) {
            super.visitKeyValueQualifier(qualifier);
            // Only a qualifier on the primary key attribute determines the base.
            if (qualifier.key().equals(_primaryKeyAttribute(entity()).name())) {
                // The selector is not looked at, so any operator on the key sets the base; a null
                // value gives "" rather than "null".
                _base = _string(qualifier.value());
            }
        }

        private String _string(Object value) {
            return (value == null ? "" : value.toString());
        }
    }

    /**
     * Parser state for _formatDistinguishedName: _chars is the format, _parsePos the index of the
     * next unread character, _maxPos the last valid index, _ch the current character (0 past the
     * end) and _sb the output.
     */
    private StringBuffer _sb = new StringBuffer();
    private char _ch;
    private int _maxPos;
    private int _parsePos;
    private char[] _chars;

    /**
     * Copies the current character to the output and then reads the next. At the end _ch becomes
     * 0, which every loop in the parser treats as the end marker.
     */
    private void _nextChar() {
        _sb.append(_ch);
        _ch = (_parsePos > _maxPos ? 0 : _chars[_parsePos++]);
    }

    /**
     * Same advance without copying, used for <key> text that is replaced rather than copied.
     */
    private void _skipChar() {
        _ch = (_parsePos > _maxPos ? 0 : _chars[_parsePos++]);
    }

    /**
     * Lookup table indexed by character code, shared by all instances and built on the first call
     * of convertSpecialCharactersForDistinguishedName.
     */
    private static boolean[] _specialChar = null;
    /**
     * Output buffer reused by that method, created on first use with the input length as its
     * capacity.
     */
    private StringBuffer _sbuffer = null;

    /**
     * Returns name itself when it holds no special character. Otherwise the result is built in the
     * shared _sbuffer, so the method is synchronized. Backslash becomes
     * "\5C", a double quote becomes "\22", and the other specials get a leading backslash. For
     * example, "a,b" becomes "a\,b". A null name throws NullPointerException.
     */
    public synchronized String convertSpecialCharactersForDistinguishedName(String name) {
        // The lazy table setup holds the class lock, so no thread sees the array before all
        // entries are set.
        synchronized (LDAPPlugIn.class) {
            if (_specialChar == null) {
                // Nine characters are marked as special; every other entry stays false.
                _specialChar = new boolean[128];
                for (int i = 0; i < _specialChar.length; i++)
                    _specialChar[i] = false;
                _specialChar[','] = true;
                _specialChar[';'] = true;
                _specialChar['+'] = true;
                _specialChar['='] = true;
                _specialChar['#'] = true;
                _specialChar['\"'] = true;
                _specialChar['\\'] = true;
                _specialChar['<'] = true;
                _specialChar['>'] = true;
            }
        }

        int len = name.length();
        char ch = 0;

        int specialPos;
        // Finds the first special character; ch keeps it for the loop below.
        for (specialPos = 0; specialPos < len; specialPos++) {
            ch = name.charAt(specialPos);
            // Characters of code 128 or higher would index past the table, so they are checked
            // first and are never escaped.
            if (ch < _specialChar.length && _specialChar[ch])
                break;
        }
        // Nothing to escape: the same String object comes back and the buffer is not touched.
        if (specialPos >= len)
            return name;

        int pos = 0;

        // Reused across calls; setLength(0) drops the previous result, which was already returned
        // as a separate String.
        if (_sbuffer == null)
            _sbuffer = new StringBuffer(len);
        else
            _sbuffer.setLength(0);

        // Each pass copies the plain run before the special character at specialPos, writes its
        // escaped form, then scans from the following character for the next one. For "a=b;c" this
        // yields "a\=b\;c".
        while (specialPos < len) {
            if (specialPos > pos)
                _sbuffer.append(name.substring(pos, specialPos));
            // pos is the first character not yet copied; after the loop it marks the tail after
            // the last special character.
            pos = specialPos + 1;
            if (ch == '\\') {
                _sbuffer.append("\\5C");
            } else if (ch == '\"') {
                _sbuffer.append("\\22");
            } else {
                _sbuffer.append('\\').append(ch);
            }

            for (specialPos = pos; specialPos < len; specialPos++) {
                ch = name.charAt(specialPos);
                if (ch < _specialChar.length && _specialChar[ch])
                    break;
            }
        }

        // Copies the tail after the last special character, if there is one.
        if (pos < len)
            _sbuffer.append(name.substring(pos));

        return _sbuffer.toString();
    }

    /**
     * Copies format to the result, replacing each <key> with the escaped string form of row's
     * value for key. Backslash pairs and double-quoted sections are copied as they are, so a '<'
     * inside quotes or after a backslash is literal. Example: format "cn=<name>" with name "a,b"
     * in row gives "cn=a\,b".
     */
    private synchronized String _formatDistinguishedName(String format, boolean mustReplace, EOAttribute rdnAtt, NSDictionary row) {
        if (format == null || format.length() == 0)
            throw new JNDIAdaptorException("The format for the distinguished name is null or empty! Entity: "
                    + rdnAtt.entity().name());

        // The parser state (_chars, _parsePos, _maxPos, _ch, _sb) is held in instance fields
        // shared by every call, so the method is synchronized.
        _chars = format.toCharArray();
        _parsePos = 0;
        _maxPos = _chars.length - 1;
        // Loads the first character into _ch without copying it; the empty format was rejected
        // above, so _maxPos is at least 0.
        _skipChar();

        boolean replaced = false;
        // The shared buffer is cleared per call, and its contents are turned into a String before
        // the lock is released.
        _sb.setLength(0);

        // Ends when _ch is 0, which the readers set once the format is used up.
        while (_ch != 0) {
            switch (_ch) {
            case '\\':
                // Copy the backslash together with the escaped character.
                _nextChar();
                _nextChar();
                break;
            // Copies the opening quote and everything up to the closing one, keeping backslash
            // pairs so an escaped quote does not end the section.
            case '\"':
                _nextChar();
                while (_ch != '\"' && _ch != 0) {
                    if (_ch == '\\') {
                        _nextChar();
                    }
                    _nextChar();
                }
                // Reaching the end before a closing quote means the format has no end to the
                // quoted section.
                if (_ch == 0)
                    throw new JNDIAdaptorException(
                            "Quoted String in distinguished name without end-quote! Entity: " + rdnAtt.entity().name());
                // Copies the closing quote.
                _nextChar();
                break;
            case '<':
                // _parsePos already points past the '<', so startPos is the index of the key's
                // first character.
                int startPos = _parsePos;
                _skipChar();

                // Skips over the key; a backslash skips the next character too, so an escaped '>'
                // stays part of the key.
                while (_ch != '>' && _ch != 0) {
                    if (_ch == '\\') {
                        _skipChar();
                    }
                    _skipChar();
                }
                if (_ch == 0)
                    throw new JNDIAdaptorException("<key> in distinguished name format without '>' ! Entity: "
                            + rdnAtt.entity().name());

                // Here _ch is '>' and _parsePos is one past it, so the substring is the text
                // between the brackets, backslashes included. For a format "<name>", startPos is 1
                // and _parsePos is 6, giving "name".
                String key = format.substring(startPos, _parsePos - 1);
                Object keyValue = row.objectForKey(key);
                // A key with no value in row is an error rather than an empty substitution.
                if (keyValue == null)
                    throw new JNDIAdaptorException("<key> in distinguished name format not present in the object: Key: "
                            + key + ", Entity: " + rdnAtt.entity().name());

                // The value is escaped for name syntax, so a comma in it becomes "\,"; this call
                // takes the same object lock again, which Java allows for the thread already
                // holding it.
                _sb.append(convertSpecialCharactersForDistinguishedName(keyValue.toString()));

                replaced = true;
                // Moves past the '>' without copying it.
                _skipChar();
                break;
            default:
                _nextChar();
                break;
            }
        }

        // Only the writeFormat path sets mustReplace, so a stored current value may be a literal
        // name with no placeholder.
        if (mustReplace && !replaced)
            throw new JNDIAdaptorException("distinguished name format without variable! Entity: "
                    + rdnAtt.entity().name());

        return _sb.toString();
    }

    public String relativeDistinguishedNameForNewRow(
            NSDictionary row,
            EOAttribute relativeDistinguishedNameAttribute,
            String currentRelativeDistinguishedNameAttributeValue) {
        // A non-empty current value is itself used as the format, with placeholders optional.
        // Otherwise the attribute's writeFormat is used and must hold at least one <key>; either
        // way placeholders are filled from row.
        if (currentRelativeDistinguishedNameAttributeValue != null
                && !currentRelativeDistinguishedNameAttributeValue.equals(""))
            return _formatDistinguishedName(currentRelativeDistinguishedNameAttributeValue, false,
                    relativeDistinguishedNameAttribute, row);
        else
            return _formatDistinguishedName(relativeDistinguishedNameAttribute.writeFormat(), true,
                    relativeDistinguishedNameAttribute, row);
    }

    /**
     * Turns one key-value qualifier into a single filter clause on the attribute's column name.
     * Not-equal, less-than and greater-than are written as the opposite test inside "(!...)". A
     * null value turns the test into the presence check "=*", which flips the negation once more.
     */
    class _KeyValueQualifierFormatter {
        public String parse(EOKeyValueQualifier qualifier, EOEntity entity) {
            StringBuffer sb = new StringBuffer();
            NSSelector selector = qualifier.selector();
            Object value = qualifier.value();
            // Cases, with col the column and v the escaped filter text: equal gives (col=v),
            // not-equal (!(col=v)), less-than (!(col>=v)), greater-than (!(col<=v)), equal to null
            // (!(col=*)), and not-equal to null (col=*).
            boolean requiresNegation = requiresNegation(selector, value);
            EOAttribute attribute = attribute(entity, qualifier.key());
            if (requiresNegation) {
                sb.append("(!");
            }
            sb.append("(").append(attribute.columnName()).append(operatorString(selector));
            sb.append(valueString(attribute, selector, value));
            sb.append(")");
            if (requiresNegation) {
                sb.append(")");
            }
            return sb.toString();
        }

        /**
         * Looks up the qualifier key as an attribute name; a key naming no attribute of the entity
         * throws instead of producing a clause.
         */
        protected EOAttribute attribute(EOEntity entity, String attributeName) {
            EOAttribute eoat = entity.attributeNamed(attributeName);
            if (eoat == null)
                throw new JNDIAdaptorException("Cannot get attribute " + attributeName + " in entity " + entity.name());
            return eoat;
        }

        /**
         * True when exactly one of the two holds: an inverted operator or a null value.
         */
        protected boolean requiresNegation(NSSelector selector, Object value) {
            return isInverted(selector) ^ isNull(value);
        }

        protected boolean isInverted(NSSelector selector) {
            return selector.equals(EOQualifier.QualifierOperatorNotEqual)
                    || selector.equals(EOQualifier.QualifierOperatorLessThan)
                    || selector.equals(EOQualifier.QualifierOperatorGreaterThan);
        }

        /**
         * Both Java null and the key-value coding null marker count as null.
         */
        protected boolean isNull(Object value) {
            return value == null || value == NSKeyValueCoding.NullValue;
        }

        /**
         * Returns the operator written inside the clause. The three inverted operators get the
         * opposite test, which relies on the negation added by parse, and the matching operators
         * become "=" because their pattern goes into the value. Any other selector gets whatever
         * EOQualifier.stringForOperatorSelector returns.
         */
        protected String operatorString(NSSelector selector) {
            if (selector.equals(EOQualifier.QualifierOperatorEqual))
                return "=";
            if (selector.equals(EOQualifier.QualifierOperatorNotEqual))
                return "="; // Inverted
            if (assertsPresence(selector))
                return "=";
            if (selector.equals(EOQualifier.QualifierOperatorLessThan))
                return ">="; // Inverted
            if (selector.equals(EOQualifier.QualifierOperatorGreaterThan))
                return "<="; // Inverted
            return EOQualifier.stringForOperatorSelector(selector);
        }

        protected boolean assertsPresence(NSSelector selector) {
            // For these operators '*' in the value is kept as a wildcard; for all others it is
            // escaped.
            return selector.equals(EOQualifier.QualifierOperatorContains) || selector.equals(EOQualifier.QualifierOperatorLike)
                    || selector.equals(EOQualifier.QualifierOperatorCaseInsensitiveLike);
        }

        protected String valueString(EOAttribute attribute, NSSelector selector, Object value) {
            // A null value becomes "*", giving a presence test; otherwise the attribute's type
            // from _typeMap supplies the filter text, which is then escaped.
            if (isNull(value))
                return "*";
            String filterExpression = _typeMap().typeForAttribute(attribute).filterExpression(value);
            if (assertsPresence(selector))
                return convertSpecialCharactersForFilter(filterExpression, true);
            return convertSpecialCharactersForFilter(filterExpression);
        }

        protected String convertSpecialCharactersForFilter(String valueString) {
            return convertSpecialCharactersForFilter(valueString, false);
        }

        /**
         * Escapes characters that have meaning in filter values as a backslash plus two hex
         * digits: '(' to \28, ')' to \29, '\' to \5c and, unless keepWildcards is set, '*' to \2a.
         * For "a(b)*" without wildcards the result is "a\28b\29\2a".
         */
        private String convertSpecialCharactersForFilter(String valueString, boolean keepWildcards) {
            char[] chars = valueString.toCharArray();
            int count = chars.length;
            StringBuffer sb = new StringBuffer(count);
            for (int i = 0; i < count; i++) {
                char ch = chars[i];
                switch (ch) {
                case '*':
                    if (keepWildcards)
                        sb.append(ch);
                    else
                        sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\\':
                    sb.append("\\5c");
                    break;
                default:
                    sb.append(ch);
                }
            }
            return sb.toString();
        }
    }

    /**
     * Builds the filter body in _filter as qualifiers are visited, operands before the qualifier
     * that holds them. filter() then puts the body inside an And together with an objectClass test
     * on the entity's external name.
     */
    private class _FilterVisitorImpl extends _VisitorImpl implements _FilterVisitor {
        private final StringBuffer _filter = new StringBuffer();
        // Where each visited qualifier's clause begins in _filter, the last visited on top.
        private final Stack _starts = new Stack();

        public _FilterVisitorImpl(EOEntity entity) {
            super(entity);
        }

        /**
         * The result has the form "(&(objectClass=X)" + body + ")"; with an empty body it holds
         * only the objectClass test.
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

        public void visitKeyValueQualifier(EOKeyValueQualifier qualifier) {
            super.visitKeyValueQualifier(qualifier);
            // A start is pushed even for the primary key qualifier, whose clause is left out
            // because it feeds the base, so the parent's _wrap still pops one entry per operand.
            _starts.push(new Integer(_filter.length()));
            if (!qualifier.key().equals(_primaryKeyAttribute(entity()).name())) {
                String result = new _KeyValueQualifierFormatter().parse(qualifier, entity());
                synchronized (_filter) {
                    _filter.append(result);
                }
            }
        }

        public void visitNotQualifier(EONotQualifier qualifier) {
            super.visitNotQualifier(qualifier);
            // Not has exactly one operand, so one start is popped.
            _wrap("(!", 1);
        }

        public void visitAndQualifier(EOAndQualifier qualifier) {
            super.visitAndQualifier(qualifier);
            // One start is popped per operand. For an And of (a=1) and (b=2) the body is
            // "(a=1)(b=2)" with starts 0 and 5; both are popped, leaving start 0, and the result
            // is "(&(a=1)(b=2))".
            _wrap("(&", qualifier.qualifiers().count());
        }

        public void visitOrQualifier(EOOrQualifier qualifier) {
            super.visitOrQualifier(qualifier);
            _wrap("(|", qualifier.qualifiers().count());
        }

        /**
         * The prefix and closing parenthesis wrap only the clauses of this qualifier's operands,
         * which the visitor sees just before their parent, from where the first of them began.
         * When the operands wrote nothing, nothing is wrapped.
         */
        private void _wrap(String prefix, int operands) {
            synchronized (_filter) {
                // Begins at the current length, so a qualifier with zero operands wraps nothing
                // and records an empty clause at the end.
                int start = _filter.length();
                // Starts were pushed in visit order, so the last pop gives the first operand's
                // start.
                for (int i = 0; i < operands; i++)
                    start = ((Integer) _starts.pop()).intValue();
                // If every operand was the primary key qualifier, nothing was written and no empty
                // "(&)" or "(!)" appears.
                if (_filter.length() > start) {
                    _filter.insert(start, prefix);
                    _filter.append(")");
                }
                // The wrapped clause's start replaces its operands' entries, so an enclosing And,
                // Or or Not counts it as one operand.
                _starts.push(new Integer(start));
            }
        }
    }

    /**
     * Converts directory strings to numeric or Boolean objects, choosing the class by the first
     * letter of the value type, and writes values back with toString. The subclasses fix that
     * letter and parse with one class whatever valueType is passed.
     */
    private class _NumberType extends _JNDIType implements JNDIType {
        public _NumberType(String objectIdentifier, String name) {
            super(objectIdentifier, name);
        }

        public _NumberType(String objectIdentifier, String name, String valueType) {
            super(objectIdentifier, name, valueType);
        }

        public String javaValueClassName() {
            return "java.lang.Number";
        }

        public String objCValueClassName() {
            return "NSNumber";
        }

        protected Object convert(Object external, String valueType) {
            if (external == null) {
                return NSKeyValueCoding.NullValue;
            } else if (external instanceof String) {
                String s = (String) external;
                // A null or empty value type falls back to 'i', so "42" becomes an Integer.
                // Strings the chosen class cannot parse throw NumberFormatException, except for
                // Boolean, which yields false for anything but "true" in any letter case.
                String aValueType = (valueType == null || valueType.length() == 0 ? "i" : valueType);
                switch (aValueType.charAt(0)) {
                case 's':
                    return new Short(s);
                case 'i':
                    return new Integer(s);
                case 'l':
                    return new Long(s);
                case 'f':
                    return new Float(s);
                case 'd':
                    return new Double(s);
                case 'c':
                    return new Boolean(s);
                case 'B':
                    return new BigDecimal(s);
                default:
                    // Any letter other than s, i, l, f, d, c or B is rejected.
                    throw new JNDIAdaptorException("Unknown value type " + aValueType);
                }
            } else {
                throw new JNDIAdaptorException("Unsupported class " + external.getClass().getName());
            }
        }

        protected Object revert(Object internal) {
            // Values going back to the directory must be numbers or Booleans; null is rejected
            // rather than written as empty.
            if (isNull(internal)) {
                throw new JNDIAdaptorException("Value cannot be null");
            }
            if (internal instanceof Number || internal instanceof Boolean || internal instanceof BigDecimal) {
                return internal.toString();
            } else {
                throw new JNDIAdaptorException("Unsupported class " + internal.getClass().getName());
            }
        }
    }

    /**
     * Parses every string as a Short, ignoring valueType; writing is inherited.
     */
    private class _ShortType extends _NumberType {
        public _ShortType(String objectIdentifier, String name) {
            super(objectIdentifier, name, String.valueOf('s'));
        }

        protected Object convert(Object external, String valueType) {
            if (external == null) {
                return NSKeyValueCoding.NullValue;
            } else if (external instanceof String) {
                return new Short((String) external);
            } else {
                throw new JNDIAdaptorException("Unsupported class " + external.getClass().getName());
            }
        }
    }

    /**
     * Parses every string as a Float, ignoring valueType.
     */
    private class _FloatType extends _NumberType {
        public _FloatType(String objectIdentifier, String name) {
            super(objectIdentifier, name, String.valueOf('f'));
        }

        protected Object convert(Object external, String valueType) {
            if (external == null) {
                return NSKeyValueCoding.NullValue;
            } else if (external instanceof String) {
                return new Float((String) external);
            } else {
                throw new JNDIAdaptorException("Unsupported class " + external.getClass().getName());
            }
        }
    }

    /**
     * Parses every string as a Double, ignoring valueType.
     */
    private class _DoubleType extends _NumberType {
        public _DoubleType(String objectIdentifier, String name) {
            super(objectIdentifier, name, String.valueOf('d'));
        }

        protected Object convert(Object external, String valueType) {
            if (external == null) {
                return NSKeyValueCoding.NullValue;
            } else if (external instanceof String) {
                return new Double((String) external);
            } else {
                throw new JNDIAdaptorException("Unsupported class " + external.getClass().getName());
            }
        }
    }

    /**
     * Used for the INTEGER syntax; parses every string as an Integer, so values beyond the int
     * range throw NumberFormatException.
     */
    private class _IntegerType extends _NumberType {
        public _IntegerType(String objectIdentifier, String name) {
            super(objectIdentifier, name, String.valueOf('i'));
        }

        protected Object convert(Object external, String valueType) {
            if (external == null) {
                return NSKeyValueCoding.NullValue;
            } else if (external instanceof String) {
                return new Integer((String) external);
            } else {
                throw new JNDIAdaptorException("Unsupported class " + external.getClass().getName());
            }
        }
    }

    /**
     * Parses every string as a Long, ignoring valueType.
     */
    private class _LongType extends _NumberType {
        public _LongType(String objectIdentifier, String name) {
            super(objectIdentifier, name, String.valueOf('l'));
        }

        protected Object convert(Object external, String valueType) {
            if (external == null) {
                return NSKeyValueCoding.NullValue;
            } else if (external instanceof String) {
                return new Long((String) external);
            } else {
                throw new JNDIAdaptorException("Unsupported class " + external.getClass().getName());
            }
        }
    }

    /**
     * Reports java.math.BigDecimal as its Java class and, unlike its parent, writes back only
     * BigDecimal values.
     */
    private class _BigDecimalType extends _NumberType {
        public _BigDecimalType(String objectIdentifier, String name) {
            super(objectIdentifier, name, String.valueOf('B'));
        }

        public String javaValueClassName() {
            return "java.math.BigDecimal";
        }

        protected Object convert(Object external, String valueType) {
            if (external == null) {
                return NSKeyValueCoding.NullValue;
            } else if (external instanceof String) {
                return new BigDecimal((String) external);
            } else {
                throw new JNDIAdaptorException("Unsupported class " + external.getClass().getName());
            }
        }

        protected Object revert(Object internal) {
            if (isNull(internal)) {
                throw new JNDIAdaptorException("Value cannot be null");
            }
            if (internal instanceof BigDecimal) {
                return internal.toString();
            } else {
                throw new JNDIAdaptorException("Unsupported class " + internal.getClass().getName());
            }
        }
    }

    /**
     * Used for the Boolean syntax. Reading uses Boolean's constructor, so only "true" in any
     * letter case gives true; writing accepts only Boolean values and produces "true" or "false".
     */
    private class _BooleanType extends _NumberType {
        public _BooleanType(String objectIdentifier, String name) {
            super(objectIdentifier, name, String.valueOf('c'));
        }

        protected Object convert(Object external, String valueType) {
            if (external == null) {
                return NSKeyValueCoding.NullValue;
            } else if (external instanceof String) {
                return new Boolean((String) external);
            } else {
                throw new JNDIAdaptorException("Unsupported class " + external.getClass().getName());
            }
        }

        protected Object revert(Object internal) {
            if (isNull(internal)) {
                throw new JNDIAdaptorException("Value cannot be null");
            }
            if (internal instanceof Boolean) {
                return internal.toString();
            } else {
                throw new JNDIAdaptorException("Unsupported class " + internal.getClass().getName());
            }
        }
    }

    /**
     * Passes strings through unchanged in both directions; values of any other class are rejected,
     * and null is read as the null marker but refused when writing.
     */
    private class _StringType extends _JNDIType implements JNDIType {
        public _StringType(String objectIdentifier, String name) {
            super(objectIdentifier, name, String.valueOf('S'));
        }

        public String javaValueClassName() {
            return "java.lang.String";
        }

        public String objCValueClassName() {
            return "NSString";
        }

        protected Object convert(Object external, String valueType) {
            if (external == null) {
                return NSKeyValueCoding.NullValue;
            } else if (external instanceof String) {
                return external;
            } else {
                throw new JNDIAdaptorException("Unsupported class " + external.getClass().getName());
            }
        }

        protected Object revert(Object internal) {
            if (isNull(internal)) {
                throw new JNDIAdaptorException("Value cannot be null");
            }
            if (internal instanceof String) {
                return internal;
            } else {
                throw new JNDIAdaptorException("Unsupported class " + internal.getClass().getName());
            }
        }
    }

    /**
     * Holds binary syntaxes as NSData. Strings from the directory are encoded as UTF-8 bytes,
     * other non-null values are cast to byte[], and writing returns the bytes held by the NSData.
     */
    private class _DataType extends _JNDIType implements JNDIType {
        public _DataType(String objectIdentifier, String name) {
            super(objectIdentifier, name);
        }

        public String javaValueClassName() {
            return "com.brimemex.foundation.NSData";
        }

        public String objCValueClassName() {
            return "NSData";
        }

        public String filterExpression(Object internal) {
            // Null gives the empty string here, though valueString handles null itself before
            // calling this. Otherwise the bytes are decoded as UTF-8 text.
            if (isNull(internal))
                return "";
            return _NSStringUtilities.stringForBytes((byte[]) revert(internal), "UTF-8");
        }

        protected Object convert(Object external, String valueType) {
            if (external == null) {
                return NSKeyValueCoding.NullValue;
            } else if (external instanceof String) {
                return new NSData(_NSStringUtilities.bytesForString((String) external, "UTF-8"));
            } else {
                // Any value other than a String must be a byte[]; another class fails the cast
                // with ClassCastException.
                return new NSData((byte[]) external);
            }
        }

        protected Object revert(Object internal) {
            if (isNull(internal)) {
                throw new JNDIAdaptorException("Value cannot be null");
            }
            if (internal instanceof NSData) {
                return ((NSData) internal).bytesNoCopy(new NSMutableRange());
            } else {
                throw new JNDIAdaptorException("Unsupported class " + internal.getClass().getName());
            }
        }
    }

    /**
     * Reads directory time strings: the first 14 characters, year through seconds as
     * "%Y%m%d%H%M%S" produces them, are parsed in the zone given by the suffix, either "Z" or a
     * sign followed by four digits of hours and minutes. Writing always produces the GMT form with
     * a trailing "Z".
     */
    private abstract class _TimestampType extends _JNDIType implements JNDIType {
        /**
         * Each type instance owns one formatter, and convert/revert change its time zones before
         * use. This mutable state is why both are synchronized.
         */
        private final NSTimestampFormatter _formatter = new NSTimestampFormatter("%Y%m%d%H%M%S");

        public _TimestampType(String objectIdentifier, String name) {
            super(objectIdentifier, name, String.valueOf('T'));
        }

        public String javaValueClassName() {
            return "com.brimemex.foundation.NSTimestamp";
        }

        public String objCValueClassName() {
            return "NSCalendarDate";
        }

        public String filterExpression(Object internal) {
            // Null gives "*", so a null timestamp filters as a presence test; otherwise the value
            // is rendered as on write.
            if (isNull(internal))
                return "*";
            return (String) revert(internal);
        }

        protected synchronized Object convert(Object external, String valueType) {
            if (external == null) {
                return NSKeyValueCoding.NullValue;
            } else if (external instanceof String) {
                String s = (String) external;
                // Zone and date-time are split at offsetIndex, which _UTCTimeType lowers for the
                // shorter form.
                NSTimeZone tz = timeZone(s);
                String dateTime = dateTime(s);

                try {
                    // The parse zone is set on the shared formatter right before parsing; this is
                    // why the method is synchronized on the type instance.
                    _formatter.setDefaultParseTimeZone(tz);
                    return _formatter.parseObject(dateTime);
                } catch (Exception e) {
                    // Logging happens only when critical debug logging is on for the given group;
                    // the exception is thrown either way.
                    if (NSLog.debugLoggingAllowedForLevelAndGroups(NSLog.DebugLevelCritical, 65536L)) {
                        NSLog.err.appendln("Cannot parse " + external);
                        NSLog.err.appendln(e);
                    }
                    throw new JNDIAdaptorException("Cannot parse " + external + ": " + e);
                }
            } else {
                throw new JNDIAdaptorException("Unsupported class " + external.getClass().getName());
            }
        }

        protected int offsetIndex(String s) {
            // Length of the date-time part: four year digits and two each for month, day, hour,
            // minute and second.
            return 14;
        }

        protected String dateTime(String s) {
            return s.substring(0, offsetIndex(s));
        }

        protected NSTimeZone timeZone(String s) {
            // A string not ending in "Z" must hold an offset after the date-time: "+0530" gives
            // 5*3600 + 30*60 = 19800 seconds, and "-0800" gives -28800. A missing or short suffix
            // throws from substring or parseInt.
            if (s.endsWith("Z")) {
                return _GMT;
            } else {
                String offsetString = s.substring(offsetIndex(s));
                boolean isNegative = offsetString.startsWith("-");
                String h = offsetString.substring(1, 3);
                String m = offsetString.substring(3);
                int offset = (Integer.parseInt(h) * 60 * 60 + Integer.parseInt(m) * 60);
                if (isNegative) {
                    offset = -offset;
                }
                return NSTimeZone.timeZoneForSecondsFromGMT(offset);
            }
        }

        protected synchronized Object revert(Object internal) {
            if (isNull(internal)) {
                throw new JNDIAdaptorException("Value cannot be null");
            }
            if (internal instanceof NSTimestamp) {
                // Transform back to GeneralizedTime...
                _formatter.setDefaultFormatTimeZone(_GMT);
                // The zone the value was read in is not kept, so both time syntaxes write 14
                // digits plus "Z".
                return _formatter.format(internal) + "Z";
            } else {
                throw new JNDIAdaptorException("Unsupported class " + internal.getClass().getName());
            }
        }
    }

    /**
     * Also accepts a two-digit year. When the character at index 12 is not a digit, the date-time
     * part is 12 characters long and a century is prepended before parsing.
     */
    private class _UTCTimeType extends _TimestampType {
        public _UTCTimeType(String objectIdentifier, String name) {
            super(objectIdentifier, name);
        }

        protected int offsetIndex(String s) {
            int offsetIndex = super.offsetIndex(s);
            // A 12-digit date-time followed by "Z" has 'Z' at index 12, so the offset index drops
            // to 12; with 14 digits index 12 is a digit and 14 stays.
            return (_hasCentury(s) ? offsetIndex : offsetIndex - 2);
        }

        private boolean _hasCentury(String s) {
            return Character.isDigit(s.charAt(12));
        }

        protected String dateTime(String s) {
            String dateTime = super.dateTime(s);
            // Prepending the century gives the 14-digit form the shared formatter expects.
            return (_hasCentury(s) ? dateTime : _century(dateTime) + dateTime);
        }

        private String _century(String ymdHMS) {
            // A two-digit year above 50 gets "19" and 50 or below gets "20": 75 is prefixed with
            // 19, while 50 and 07 are prefixed with 20.
            return (Integer.parseInt(ymdHMS.substring(0, 2)) > 50 ? "19" : "20");
        }
    }

    /**
     * Uses the inherited 14-digit parsing and GMT output unchanged.
     */
    private class _GeneralizedTimeType extends _TimestampType {
        public _GeneralizedTimeType(String objectIdentifier, String name) {
            super(objectIdentifier, name);
        }
    }

}
