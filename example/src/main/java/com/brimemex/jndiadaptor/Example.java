/*
 * Plays the host adaptor: it builds a Person model like the one in the tests, then prints the base
 * and filter the plug-in gives for three qualifiers. It also prints an RDN for a new row, a
 * Generalized Time value parsed and written back, the type count with the default type, and one
 * synonym.
 */
package com.brimemex.jndiadaptor;

import com.brimemex.eoaccess.EOAttribute;
import com.brimemex.eoaccess.EOEntity;
import com.brimemex.eocontrol.EOAndQualifier;
import com.brimemex.eocontrol.EOFetchSpecification;
import com.brimemex.eocontrol.EOKeyValueQualifier;
import com.brimemex.eocontrol.EONotQualifier;
import com.brimemex.eocontrol.EOOrQualifier;
import com.brimemex.eocontrol.EOQualifier;
import com.brimemex.foundation.NSArray;
import com.brimemex.foundation.NSMutableDictionary;

/**
 * Does the host adaptor's part: loads the LDAPPlugIn found on the class path, gives it a small
 * model and fetch specifications, and prints what it answers.
 */
public class Example {

	public static void main(String[] args) {
		LDAPPlugIn plugIn = new LDAPPlugIn();
		// Prints where LDAPPlugIn was loaded from, which shows which build of the plug-in is on
		// the class path.
		System.out.println("plug-in: " + LDAPPlugIn.class.getProtectionDomain().getCodeSource().getLocation());

		EOEntity person = new EOEntity("Person", "inetOrgPerson");
		EOAttribute uid = new EOAttribute("uid", "uid");
		uid.setWriteFormat("uid=<uid>");
		EOAttribute modified = new EOAttribute("modified", "modifyTimestamp");
		modified.setExternalType("Generalized Time");
		person.addAttribute(uid);
		person.addAttribute(new EOAttribute("lastName", "sn"));
		person.addAttribute(new EOAttribute("firstName", "givenName"));
		person.addAttribute(modified);
		person.setPrimaryKeyAttributes(new NSArray(new Object[] {uid}));

		// The parsed timestamp is reused in the OR qualifier and again in the round-trip line
		// below.
		Object time = plugIn._typeMap().typeForAttribute(modified).javaValue("20240102030405+0130");
		// The first qualifier is a lone uid test, which goes to the base. The second mixes like
		// with a NOT whose value has parentheses to escape. The third pairs a time comparison with
		// a null-value presence test.
		EOQualifier[] qualifiers = {
			new EOKeyValueQualifier("uid", EOQualifier.QualifierOperatorEqual, "jdoe"),
			new EOAndQualifier(new NSArray(new Object[] {
				new EOKeyValueQualifier("lastName", EOQualifier.QualifierOperatorLike, "Do*"),
				new EONotQualifier(new EOKeyValueQualifier("firstName", EOQualifier.QualifierOperatorEqual, "John (Jr)"))})),
			new EOOrQualifier(new NSArray(new Object[] {
				new EOKeyValueQualifier("modified", EOQualifier.QualifierOperatorGreaterThan, time),
				new EOKeyValueQualifier("lastName", EOQualifier.QualifierOperatorEqual, null)}))
		};
		for (int i = 0; i < qualifiers.length; i++) {
			EOFetchSpecification fetchSpec = new EOFetchSpecification(qualifiers[i]);
			System.out.println("base: \"" + plugIn.base(fetchSpec, person) + "\"  filter: " + plugIn.filter(fetchSpec, person));
		}

		NSMutableDictionary row = new NSMutableDictionary();
		row.takeValueForKey("doe, j", "uid");
		// A null format makes the plug-in use uid's write format uid=<uid>.
		System.out.println("RDN for a new row: " + plugIn.relativeDistinguishedNameForNewRow(row, uid, null));
		System.out.println("Generalized Time 20240102030405+0130 -> " + time.getClass().getSimpleName() + " -> "
			+ plugIn._typeMap().typeForAttribute(modified).jndiValue(time));
		System.out.println("types: " + plugIn.jndiTypes().count() + ", default: " + plugIn.defaultType().name());
		System.out.println("synonym of commonName: " + plugIn.synonyms().objectForKey("commonName"));
	}
}
