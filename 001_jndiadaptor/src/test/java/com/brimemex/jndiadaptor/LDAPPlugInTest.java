/*
 * Checks each job of the LDAP plug-in against its answers: the list of syntax types, the search
 * base and filter built from a fetch specification, the relative distinguished name for a new row,
 * distinguished-name escaping, value conversion and attribute synonyms. setUp builds a new plug-in
 * and a Person entity mapped to inetOrgPerson before each test, with uid as the primary key and a
 * write format. The helpers wrap a qualifier in a fetch specification, strip the objectClass
 * wrapper from a filter so a test compares only its clause, and look types up through the
 * plug-in's type map. assertThrows matches a JNDIAdaptorException by the start of its message.
 */
package com.brimemex.jndiadaptor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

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
import com.brimemex.foundation.NSKeyValueCoding;
import com.brimemex.foundation.NSMutableDictionary;
import com.brimemex.foundation.NSMutableRange;
import com.brimemex.foundation.NSSelector;
import com.brimemex.foundation.NSTimestamp;

import java.time.Instant;

import org.junit.Before;
import org.junit.Test;

/**
 * The jobs of the plug-in, run against the LDAPPlugIn of the part being built.
 */
public class LDAPPlugInTest {

	/**
	 * Prefix of the syntax identifiers; the tests append a number to it, and the plug-in's types
	 * are expected to run from 1 to 58 in list order.
	 */
	private static final String OID = "1.3.6.1.4.1.1466.115.121.1.";

	/**
	 * These fields are rebuilt before every test, so a test that changes uid's write format or
	 * adds an attribute to person does not affect the next test.
	 */
	private LDAPPlugIn plugIn;
	private EOEntity person;
	private EOAttribute uid;

	@Before
	public void setUp() {
		plugIn = new LDAPPlugIn();
		person = new EOEntity("Person", "inetOrgPerson");
		uid = new EOAttribute("uid", "uid");
		// The RDN job falls back to this format when it is given a null or empty one.
		uid.setWriteFormat("uid=<uid>");
		person.addAttribute(uid);
		person.addAttribute(new EOAttribute("lastName", "sn"));
		person.addAttribute(new EOAttribute("firstName", "givenName"));
		person.addAttribute(new EOAttribute("cn", "cn"));
		// One attribute names its syntax by name and the other by identifier; the type map accepts
		// either form, and suffix 27 is expected to be INTEGER.
		person.addAttribute(attribute("modified", "modifyTimestamp", "Generalized Time"));
		person.addAttribute(attribute("age", "age", OID + "27"));
		// The search base comes from this key, and a uid comparison is expected to be left out of
		// the filter.
		person.setPrimaryKeyAttributes(new NSArray(new Object[] {uid}));
	}

	private static EOAttribute attribute(String name, String columnName, String externalType) {
		EOAttribute attribute = new EOAttribute(name, columnName);
		attribute.setExternalType(externalType);
		return attribute;
	}

	private static EOQualifier kv(String key, NSSelector selector, Object value) {
		return new EOKeyValueQualifier(key, selector, value);
	}

	private static NSArray operands(EOQualifier... qualifiers) {
		return new NSArray(qualifiers);
	}

	private String filter(EOQualifier q) {
		return plugIn.filter(new EOFetchSpecification(q), person);
	}

	/**
	 * Returns only what sits between the objectClass prefix and the closing parenthesis:
	 * "(&(objectClass=inetOrgPerson)(sn=5))" gives "(sn=5)". The assertion carries the whole
	 * filter as its message, so a failure shows it.
	 */
	private String clause(EOQualifier q) {
		String f = filter(q);
		String prefix = "(&(objectClass=inetOrgPerson)";
		assertTrue(f, f.startsWith(prefix) && f.endsWith(")"));
		return f.substring(prefix.length(), f.length() - 1);
	}

	/**
	 * The throwaway attribute sets only an external type, so the lookup depends on that name or
	 * identifier alone; a null type gives the default.
	 */
	private JNDIType type(String externalType) {
		return plugIn._typeMap().typeForAttribute(attribute("a", "a", externalType));
	}

	private static long millis(String instant) {
		return Instant.parse(instant).toEpochMilli();
	}

	/**
	 * The AssertionError thrown by fail is not a JNDIAdaptorException, so it passes through the
	 * catch and fails the test, as does any other exception type. Only the start of the message is
	 * compared, so trailing detail does not matter.
	 */
	private static void assertThrows(String message, Runnable call) {
		try {
			call.run();
			fail("expected: " + message);
		} catch (JNDIAdaptorException e) {
			assertTrue(e.getMessage(), e.getMessage().startsWith(message));
		}
	}

	// Job 1: syntax types

	@Test
	public void listsTheLdapSyntaxesInOrder() {
		NSArray types = plugIn.jndiTypes();
		assertEquals(58, types.count());
		for (int i = 0; i < types.count(); i++) {
			assertEquals(OID + (i + 1), ((JNDIType)types.objectAtIndex(i)).objectIdentifier());
		}
		JNDIType first = (JNDIType)types.objectAtIndex(0);
		assertEquals("ACI Item", first.name());
		assertEquals("java.lang.String", first.javaValueClassName());
		assertEquals("NSString", first.objCValueClassName());
		// Index 23 holds suffix 24.
		JNDIType time = (JNDIType)types.objectAtIndex(23);
		assertEquals("Generalized Time", time.name());
		assertEquals("com.brimemex.foundation.NSTimestamp", time.javaValueClassName());
		assertEquals("NSCalendarDate", time.objCValueClassName());
		assertEquals("Substring Assertion", ((JNDIType)types.objectAtIndex(57)).name());
		// assertSame checks that the default is the same object as entry 14 (suffix 15), not just
		// an equal one.
		assertSame(types.objectAtIndex(14), plugIn.defaultType());
		assertEquals("Directory String", plugIn.defaultType().name());
	}

	// Job 2: search base

	@Test
	public void baseIsThePrimaryKeyValue() {
		// The uid value inside the AND becomes the base; without a uid comparison, or with no
		// qualifier, the base is the empty string.
		EOFetchSpecification fetchSpec = new EOFetchSpecification(new EOAndQualifier(operands(
			kv("lastName", EOQualifier.QualifierOperatorEqual, "Doe"),
			kv("uid", EOQualifier.QualifierOperatorEqual, "jdoe"))));
		assertEquals("jdoe", plugIn.base(fetchSpec, person));
		assertEquals("", plugIn.base(new EOFetchSpecification(kv("lastName", EOQualifier.QualifierOperatorEqual, "Doe")), person));
		assertEquals("", plugIn.base(new EOFetchSpecification(null), person));
	}

	@Test
	public void baseAndFilterRejectANullFetchSpecificationOrEntity() {
		final EOFetchSpecification fetchSpec = new EOFetchSpecification(null);
		assertThrows("Fetch specification cannot be null", () -> plugIn.base(null, person));
		assertThrows("Entity cannot be null", () -> plugIn.base(fetchSpec, null));
		assertThrows("Fetch specification cannot be null", () -> plugIn.filter(null, person));
		assertThrows("Entity cannot be null", () -> plugIn.filter(fetchSpec, null));
	}

	// Job 3: search filter

	@Test
	public void filterJoinsTheObjectClassAndLeavesOutThePrimaryKey() {
		// The uid comparison goes to the base and is dropped, while its AND wrapper stays with the
		// remaining operand. A lone uid qualifier leaves only the objectClass test.
		assertEquals("(&(objectClass=inetOrgPerson)(&(sn=Doe)))", filter(new EOAndQualifier(operands(
			kv("uid", EOQualifier.QualifierOperatorEqual, "jdoe"),
			kv("lastName", EOQualifier.QualifierOperatorEqual, "Doe")))));
		assertEquals("(&(objectClass=inetOrgPerson))", filter(null));
		assertEquals("(&(objectClass=inetOrgPerson))", filter(kv("uid", EOQualifier.QualifierOperatorEqual, "jdoe")));
	}

	@Test
	public void filterOperatorsAndNegation() {
		// The filter is written with the column name sn, not the key lastName. LDAP filters have
		// no < or > operators, so less-than is expected as a negated >= and greater-than as a
		// negated <=.
		assertEquals("(sn=5)", clause(kv("lastName", EOQualifier.QualifierOperatorEqual, "5")));
		assertEquals("(!(sn=5))", clause(kv("lastName", EOQualifier.QualifierOperatorNotEqual, "5")));
		assertEquals("(!(sn>=5))", clause(kv("lastName", EOQualifier.QualifierOperatorLessThan, "5")));
		assertEquals("(!(sn<=5))", clause(kv("lastName", EOQualifier.QualifierOperatorGreaterThan, "5")));
		assertEquals("(sn<=5)", clause(kv("lastName", EOQualifier.QualifierOperatorLessThanOrEqualTo, "5")));
		assertEquals("(sn>=5)", clause(kv("lastName", EOQualifier.QualifierOperatorGreaterThanOrEqualTo, "5")));
		assertEquals("(age>=7)", clause(kv("age", EOQualifier.QualifierOperatorGreaterThanOrEqualTo, new Integer(7))));
	}

	@Test
	public void filterTestsPresenceForANullValue() {
		// A null value with = becomes a negated presence test, and NullValue with != becomes a
		// plain presence test.
		assertEquals("(!(sn=*))", clause(kv("lastName", EOQualifier.QualifierOperatorEqual, null)));
		assertEquals("(sn=*)", clause(kv("lastName", EOQualifier.QualifierOperatorNotEqual, NSKeyValueCoding.NullValue)));
	}

	@Test
	public void filterEscapesSpecialCharactersAndKeepsWildcardsOnlyForLikeAndContains() {
		// With =, each of ( ) * \ is escaped as \28 \29 \2a \5c. With like, the * stays a
		// wildcard, and contains and case-insensitive like keep their stars as well.
		assertEquals("(sn=a\\28b\\29\\2a\\5c)", clause(kv("lastName", EOQualifier.QualifierOperatorEqual, "a(b)*\\")));
		assertEquals("(sn=a\\28b\\29*\\5c)", clause(kv("lastName", EOQualifier.QualifierOperatorLike, "a(b)*\\")));
		assertEquals("(sn=*o*)", clause(kv("lastName", EOQualifier.QualifierOperatorCaseInsensitiveLike, "*o*")));
		assertEquals("(sn=*o*)", clause(kv("lastName", EOQualifier.QualifierOperatorContains, "*o*")));
	}

	@Test
	public void filterWritesATypedValueThroughItsSyntax() {
		// 03:04:05 UTC on 2 January 2024 is written through the Generalized Time syntax as
		// 20240102030405Z, inside the negated <= used for greater-than.
		NSTimestamp time = new NSTimestamp(millis("2024-01-02T03:04:05Z"));
		assertEquals("(!(modifyTimestamp<=20240102030405Z))", clause(kv("modified", EOQualifier.QualifierOperatorGreaterThan, time)));
	}

	@Test
	public void filterNestsAndOrAndNotAroundTheirOwnOperands() {
		assertEquals("(&(sn=Doe)(!(givenName=John)))", clause(new EOAndQualifier(operands(
			kv("lastName", EOQualifier.QualifierOperatorEqual, "Doe"),
			new EONotQualifier(kv("firstName", EOQualifier.QualifierOperatorEqual, "John"))))));
		assertEquals("(&(|(sn=a)(sn=b))(|(cn=c)(cn=d)))", clause(new EOAndQualifier(operands(
			new EOOrQualifier(operands(kv("lastName", EOQualifier.QualifierOperatorEqual, "a"), kv("lastName", EOQualifier.QualifierOperatorEqual, "b"))),
			new EOOrQualifier(operands(kv("cn", EOQualifier.QualifierOperatorEqual, "c"), kv("cn", EOQualifier.QualifierOperatorEqual, "d")))))));
		// In the second AND, the uid=x operand is dropped and leaves (&(cn=d)). In the last case,
		// the NOT around uid=x disappears entirely.
		assertEquals("(|(&(sn=a)(cn=b))(&(cn=d)))", clause(new EOOrQualifier(operands(
			new EOAndQualifier(operands(kv("lastName", EOQualifier.QualifierOperatorEqual, "a"), kv("cn", EOQualifier.QualifierOperatorEqual, "b"))),
			new EOAndQualifier(operands(kv("uid", EOQualifier.QualifierOperatorEqual, "x"), kv("cn", EOQualifier.QualifierOperatorEqual, "d")))))));
		assertEquals("(|(sn=a))", clause(new EOOrQualifier(operands(
			new EONotQualifier(kv("uid", EOQualifier.QualifierOperatorEqual, "x")),
			kv("lastName", EOQualifier.QualifierOperatorEqual, "a")))));
	}

	@Test
	public void filterRejectsAnUnknownKeyAndAKeyComparison() {
		// A key comparison is expected to fail with a "Cannot visit" message.
		assertThrows("Cannot get attribute nickName in entity Person", () -> filter(kv("nickName", EOQualifier.QualifierOperatorEqual, "x")));
		assertThrows("Cannot visit", () -> filter(new EOKeyComparisonQualifier("lastName", EOQualifier.QualifierOperatorEqual, "cn")));
	}

	// Job 4: RDN for a new row

	@Test
	public void rdnComesFromTheWriteFormatOrTheCurrentValue() {
		// The row is keyed by attribute name, not column name.
		NSMutableDictionary row = new NSMutableDictionary();
		row.takeValueForKey("doe, j", "uid");
		row.takeValueForKey("Doe", "lastName");
		// A null or empty format uses uid's write format uid=<uid>, and the comma in the value is
		// escaped.
		assertEquals("uid=doe\\, j", plugIn.relativeDistinguishedNameForNewRow(row, uid, null));
		assertEquals("uid=doe\\, j", plugIn.relativeDistinguishedNameForNewRow(row, uid, ""));
		// Each <lastName> is replaced by the row value, while the escaped \< and \> of the format
		// stay as written.
		assertEquals("cn=\\<Doe\\>,sn=Doe", plugIn.relativeDistinguishedNameForNewRow(row, uid, "cn=\\<<lastName>\\>,sn=<lastName>"));
		// Text inside double quotes is copied as is, so <x> is not treated as a key.
		assertEquals("cn=\"<x>, y\"", plugIn.relativeDistinguishedNameForNewRow(row, uid, "cn=\"<x>, y\""));
	}

	@Test
	public void rdnErrors() {
		final NSMutableDictionary row = new NSMutableDictionary();
		row.takeValueForKey("jdoe", "uid");
		EOAttribute mail = new EOAttribute("mail", "mail");
		// Adding mail to person gives it an entity, which appears in the first error message,
		// "Entity: Person".
		person.addAttribute(mail);
		assertThrows("The format for the distinguished name is null or empty! Entity: Person", () -> plugIn.relativeDistinguishedNameForNewRow(row, mail, null));
		assertThrows("<key> in distinguished name format without '>'", () -> plugIn.relativeDistinguishedNameForNewRow(row, uid, "uid=<uid"));
		assertThrows("<key> in distinguished name format not present in the object: Key: mail", () -> plugIn.relativeDistinguishedNameForNewRow(row, uid, "mail=<mail>"));
		assertThrows("Quoted String in distinguished name without end-quote!", () -> plugIn.relativeDistinguishedNameForNewRow(row, uid, "cn=\"x"));
		// Changing uid here is safe because setUp builds a new uid for each test.
		uid.setWriteFormat("uid=jdoe");
		assertThrows("distinguished name format without variable!", () -> plugIn.relativeDistinguishedNameForNewRow(row, uid, null));
	}

	// Job 5: DN escaping

	@Test
	public void escapesDistinguishedNameCharacters() {
		String plain = "John Doe";
		// A string with no special characters is expected back as the same instance.
		assertSame(plain, plugIn.convertSpecialCharactersForDistinguishedName(plain));
		// Each of , ; + = # < > gets a backslash, while the backslash and the double quote become
		// \5C and \22, in uppercase hex unlike the filter's escapes.
		assertEquals("a\\,b\\;c\\+d\\=e\\#f\\<g\\>h\\5Ci\\22j", plugIn.convertSpecialCharactersForDistinguishedName("a,b;c+d=e#f<g>h\\i\"j"));
	}

	// Job 6: value conversion

	@Test
	public void convertsTimesBothWays() {
		JNDIType generalized = type("Generalized Time");
		Object time = generalized.javaValue("20240102030405Z");
		assertEquals(millis("2024-01-02T03:04:05Z"), ((NSTimestamp)time).getTime());
		assertEquals("20240102030405Z", generalized.jndiValue(time));
		// 03:04:05 at +01:30 is 01:34:05 UTC. It is written back in the Z form, so the offset is
		// not kept.
		Object offset = generalized.javaValue("20240102030405+0130");
		assertEquals(millis("2024-01-02T01:34:05Z"), ((NSTimestamp)offset).getTime());
		assertEquals("20240102013405Z", generalized.jndiValue(offset));
		// A negative offset adds time: 03:04:05 at -01:30 is 04:34:05 UTC.
		assertEquals(millis("2024-01-02T04:34:05Z"), ((NSTimestamp)generalized.javaValue("20240102030405-0130")).getTime());
	}

	@Test
	public void utcTimeTakesTheCenturyFromTwoDigitYears() {
		JNDIType utc = type(OID + "53");
		assertEquals("UTC Time", utc.name());
		// Two-digit year 51 is read as 1951 and 50 as 2050, and 23:59:59 at +0100 is 22:59:59 UTC.
		// A four-digit year is taken as written.
		assertEquals(millis("1951-12-31T23:59:59Z"), ((NSTimestamp)utc.javaValue("511231235959Z")).getTime());
		assertEquals(millis("2050-12-31T22:59:59Z"), ((NSTimestamp)utc.javaValue("501231235959+0100")).getTime());
		assertEquals(millis("1999-12-31T23:59:59Z"), ((NSTimestamp)utc.javaValue("19991231235959Z")).getTime());
	}

	@Test
	public void conversionErrors() {
		final JNDIType generalized = type("Generalized Time");
		// Month 13 is rejected with a parse error.
		assertThrows("Cannot parse 20241302030405Z", () -> generalized.javaValue("20241302030405Z"));
		assertThrows("Unsupported class java.lang.Integer", () -> generalized.javaValue(new Integer(1)));
		assertThrows("Unsupported class java.lang.String", () -> generalized.jndiValue("20240102030405Z"));
		assertThrows("Unsupported class java.lang.Integer", () -> type("Directory String").javaValue(new Integer(1)));
		assertThrows("Unsupported class java.lang.String", () -> type("INTEGER").jndiValue("1"));
	}

	@Test
	public void convertsEachValueClass() {
		assertEquals(new Integer(42), type("INTEGER").javaValue("42"));
		assertEquals("42", type("INTEGER").jndiValue(new Integer(42)));
		assertEquals(Boolean.TRUE, type("Boolean").javaValue("TRUE"));
		assertEquals("Doe", type("Directory String").javaValue("Doe"));
		assertSame(NSKeyValueCoding.NullValue, type("Directory String").javaValue(null));
		// JPEG values are expected to become NSData holding the UTF-8 bytes of the string, and
		// filterExpression decodes them back to the same text.
		NSData data = (NSData)type("JPEG").javaValue("é");
		assertEquals("é", new String(data.bytesNoCopy(new NSMutableRange()), java.nio.charset.StandardCharsets.UTF_8));
		assertEquals("é", type("JPEG").filterExpression(data));
	}

	@Test
	public void typeMapFindsTypesByNameOrOidElseTheDefault() {
		// The lookup works both ways, by identifier or by name. An unknown name or a null external
		// type gives the default type itself.
		assertEquals("INTEGER", type(OID + "27").name());
		assertEquals(OID + "27", type("INTEGER").objectIdentifier());
		assertSame(plugIn.defaultType(), type("no such syntax"));
		assertSame(plugIn.defaultType(), type(null));
	}

	// Job 7: attribute synonyms

	@Test
	public void synonymsMapAliasesToLdapNames() {
		// Aliases map to the directory's attribute names.
		assertEquals("cn", plugIn.synonyms().objectForKey("commonName"));
		assertEquals("sn", plugIn.synonyms().objectForKey("surname"));
		assertEquals("facsimileTelephoneNumber", plugIn.synonyms().objectForKey("fax"));
		assertEquals("addmdName", plugIn.synonyms().objectForKey("ad"));
	}
}
