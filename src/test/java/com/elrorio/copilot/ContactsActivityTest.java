/*
 * Checks the contact lookups of ContactsActivity and NativeApp against an in-memory SQLite
 * database that the app reaches as the "contacts" content provider. Before each test the provider
 * is registered, the engine library is put on the SD card and the activity is started. The static
 * unavailable flag makes every query return null, to check what each lookup gives when the store
 * returns no cursor.
 */
package com.elrorio.copilot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ContactsActivityTest extends EngineTestSupport {

	/** The device's contacts store (the old Contacts API's phones and contact_methods) */
	public static class ContactsProvider extends QueryOnlyProvider {
		/**
		 * Static because Robolectric creates the provider instance, and it outlives a test, so
		 * startWithContacts sets it back to false each time.
		 */
		static boolean unavailable = false;
		private SQLiteDatabase db;

		public boolean onCreate() {
			db = SQLiteDatabase.create(null);
			db.execSQL("CREATE TABLE phones (person INTEGER, name TEXT, type INTEGER, number TEXT)");
			db.execSQL("CREATE TABLE contact_methods (person INTEGER, name TEXT, kind INTEGER, type INTEGER, data TEXT)");
			db.execSQL("INSERT INTO contact_methods VALUES (1, 'John Smith', 2, 1, '1 Main St'), (1, 'John Smith', 2, 2, '2 Office Rd'),"
					+ " (3, 'anna bell', 2, 1, '3 Elm St'), (4, NULL, 2, 3, '4 Dock St'), (3, 'anna bell', 1, 1, 'anna@example.com')");
			// Person 2 has two type-2 numbers and person 3 only a type-1 number; contactRules
			// expects one phone for person 2 and no mobile number for person 3.
			db.execSQL("INSERT INTO phones VALUES (1, 'John Smith', 2, '555-0101'), (2, 'Marjorie Blake', 2, '555-0102'),"
					+ " (3, 'anna bell', 1, '555-0103'), (2, 'Marjorie Blake', 2, '555-0104')");
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
			// The URI's first path segment is used as the table name, so a URI whose path starts
			// with phones reads that table.
			return unavailable ? null : db.query(uri.getPathSegments().get(0), projection, selection, args, null, null, sort);
		}
	}

	private ContactsActivity activity;

	@Before
	public void startWithContacts() throws Exception {
		ContactsProvider.unavailable = false;
		Robolectric.setupContentProvider(ContactsProvider.class, "contacts");
		copyEngineToSdCard("libcopilot.so");
		activity = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		idle();
	}

	@Test
	public void screenShowsWhatTheEngineGetsFromTheContacts() {
		String text = ((TextView) activity.findViewById(R.id.textfield)).getText().toString();

		// The int array the engine got back prints as [I@ followed by a hash, so only the start of
		// the text is fixed.
		assertTrue(text, text.startsWith("Performing tests\nAppeared to return successfully, returned [I@"));
		// Both 'J' and 'jo' find John Smith (1) and Marjorie Blake (2), whose only j is lowercase,
		// so the search ignores case. Person 1's addresses of stored types 1 and 2 come back as 2
		// and 1, which add up to 3, and person 2 has none, giving 0.
		assertTrue(text, text.endsWith("\nSearching for J returned [1, 2]"
				+ "\nSearching for pids returned [John Smith, Marjorie Blake]"
				+ "\nSearching for jo returned [1, 2]"
				+ "\nSearching for pids returned [John Smith, Marjorie Blake]"
				+ "\naddress types for pid 1: 3"
				+ "\naddress types for pid 2: 0"
				+ "\nAddresses for pid 1: [2: 1 Main St, 1: 2 Office Rd]"));
		assertEquals(Arrays.asList("testGetContactIds ", "testGetContactIds J", "testGetContactNames 1 2", "testGetContactIds jo",
				"testGetContactNames 1 2", "testGetContactAddressTypes 1", "testGetContactAddressTypes 2",
				"testGetContactAddresses 1"), engine());

		// no contacts: no search finds one, and there is no first one to ask for addresses
		ContactsProvider.unavailable = true;
		ContactsActivity none = Robolectric.buildActivity(ContactsActivity.class).setup().get();
		idle();
		text = ((TextView) none.findViewById(R.id.textfield)).getText().toString();
		assertTrue(text, text.endsWith("\nSearching for jo returned []\nSearching for pids returned []"));
	}

	@Test
	public void contactRules() {
		// In getAllContacts the type is 1 for a postal address, 2 for a mobile number and 3 for
		// both; anna bell's only number has type 1, so she counts as postal only. '(' sorts before
		// capitals, and capitals before 'a'.
		NativeApp na = NativeApp.getNativeApp();

		// postal and phone gives 3, two mobile numbers are one phone, a missing name gets a
		// placeholder, and the sort is case-sensitive
		assertEquals("[4 1 (Unknown name for #4) type: 1, 1 3 John Smith type: 3, 2 2 Marjorie Blake type: 2, "
				+ "3 1 anna bell type: 1]", Arrays.toString(na.getAllContacts()));
		// home only: the e-mail address is not postal
		assertEquals(2, na.getAddressTypes(3));
		// Person 4's one address has stored type 3 and comes back as 4, as home (1) came back as 2
		// for person 3.
		assertEquals(4, na.getAddressTypes(4));
		assertEquals("555-0101", na.getMobileNumber(1));
		assertNull(na.getMobileNumber(3));

		// the contacts store does not answer
		ContactsProvider.unavailable = true;
		// Each lookup gives an empty result rather than failing: 0, null, null and an empty array.
		assertEquals(0, na.getAddressTypes(1));
		assertNull(na.getAddresses(1));
		assertNull(na.getMobileNumber(1));
		assertEquals(0, na.getAllContacts().length);
	}
}
