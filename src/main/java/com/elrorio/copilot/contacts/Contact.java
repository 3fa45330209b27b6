package com.elrorio.copilot.contacts;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Contacts;

import com.elrorio.copilot.log.ALKLog;
import com.elrorio.copilot.util.IntegerStringPair;

import java.util.Arrays;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;

public class Contact {
	private static String LOG = "ALK Contact";
	
	public int id; //Contacts ID in Android API
	public String name;
	public int type; //a flag; this is stored internally differently from Android API's representation
	public static final int POSTAL = 1;
	public static final int PHONE = 2;
	
	public Contact(int _id, String _name, int _type)
	{
		id = _id;
		name = _name;
		type = _type;
	}
	
	public String toString()
	{
		return id + " " + type + " " + name + " type: " + type;
	}
	
	public int hashCode()
	{
		return id;
	}
	
	public boolean equals(Object o)
	{
		if ((o != null) && (o instanceof Contact))
		{
			return id == ((Contact)o).id;
		} else {
			return false;
		}
	}
	
	/**
	 * Android address types map to distinct bits (work 1, home 2, other or custom 4, anything else
	 * 0), so getAddressTypes can OR them together. They are separate from the POSTAL and PHONE
	 * flags.
	 */
	public static int mapContactTypeToALKType(int type)
	{
		//Translate from Contacts API to ALK API
    	int ret;
    	switch(type)
    	{
    	case Contacts.ContactMethods.TYPE_HOME:
    		ret = 2;
    		break;
    	case Contacts.ContactMethods.TYPE_WORK:
    		ret = 1;
    		break;
    	case Contacts.ContactMethods.TYPE_OTHER:
    	case Contacts.ContactMethods.TYPE_CUSTOM:
    		ret = 4;
    		break;
    	default:
    		ret = 0;
    		break;
    	}
    	return ret;
	}

	/**
	 * Get a list of all contacts with phones or postal addresses
	 * @param activity Your ALK activity
	 * @return Contact objects corresponding to your contacts
	 */
    public static Contact[] getAllContacts(Activity activity)
    {
    	//TODO instead of returning objects, return wrapper - (names, idarray)
    	//TODO perform this operation without querying for all details
    	Hashtable<Integer,Contact> ht = new Hashtable<Integer,Contact>();
        Uri contactMethods = Contacts.ContactMethods.CONTENT_URI;
        //See if any of these person IDs have a mailing address
        Cursor c = activity.getContentResolver().query(contactMethods, new String[]{"person", "name" }, "kind = " + Integer.toString(Contacts.KIND_POSTAL) + " AND data IS NOT NULL", null, "person");
        if (c != null)
        {
            int limit = c.getCount();
            // The loop stops at the cursor's end or at the count taken before reading, whichever
            // comes first.
            for (int i = 0; c.moveToNext() && i < limit; i++)
            {
                int id = c.getInt(0);
                String fullname = c.getString(1);
                // A missing name gets a placeholder, so the sort below never compares a null name.
                if (fullname == null)
                {
                	ALKLog.w(LOG, "contact with no name at " + id);
                	fullname = "(Unknown name for #" + id + ")";
                }
                ht.put(id, new Contact(id, fullname, POSTAL));
            }
            c.close();
        }
        Uri phones = Contacts.Phones.CONTENT_URI;
        c = activity.getContentResolver().query(phones, new String[]{ Contacts.Phones.PERSON_ID, Contacts.Phones.NAME }, Contacts.PhonesColumns.TYPE + " = " + Integer.toString(Contacts.PhonesColumns.TYPE_MOBILE) + 
        					" AND " + Contacts.PhonesColumns.NUMBER + " IS NOT NULL", null, Contacts.Phones.PERSON_ID);
        if (c != null)
        {
            int limit = c.getCount();
            for (int i = 0; c.moveToNext() && i < limit; i++)
            {
                int id = c.getInt(0);
                String fullname = c.getString(1);
                if (fullname == null)
                {
                	ALKLog.w(LOG, "contact with no name at " + id);
                	fullname = "(Unknown name for #" + id + ")";
                }
                //Add this to the list of phone holders
            	Contact ct = ht.get(id);
            	if (ct != null)
            	{
            		// A contact already found by the postal query becomes POSTAL | PHONE, e.g. 1 |
            		// 2 = 3, however many mobile numbers it has.
            		ct.type |= PHONE;
            	} else {
            		ht.put(id, new Contact(id, fullname, PHONE));
            	}
            }
            c.close();
        }
        //Translate hashtable into array of contacts
    	Contact[] ret = new Contact[ht.size()];
    	// Hashtable enumeration order is unspecified, so the array is sorted afterwards.
    	Enumeration<Contact> contacts = ht.elements();
    	int i = 0;
    	while (contacts.hasMoreElements())
    	{
    		ret[i] = contacts.nextElement();
    		i++;
    	}
    	//Sort contacts by name
    	Comparator<Contact> comp = new Comparator<Contact>(){
			public int compare(Contact c1, Contact c2) {
				// String.compareTo is case-sensitive, so "Zed" sorts before "adam".
				return c1.name.compareTo(c2.name);
			}
    	};
    	Arrays.sort(ret, comp);
    	return ret;
    }
    
    
    /**
     * Get a bitfield representing the types of addresses that a contact has
     * @param activity Your ALK activity
     * @param id The Contacts.People.ID of your contact
     * @return A bitfield combining the ALK types of all the contact's postal addresses.
     */
    public static int getAddressTypes(Activity activity, int id)
    {
    	ALKLog.d(LOG,"getAddressTypes passed " + id);
    	int ret = 0;
        Uri contactMethods = Contacts.ContactMethods.CONTENT_URI;
        Cursor c = activity.getContentResolver().query(contactMethods, 
        		new String[]{ Contacts.ContactMethodsColumns.TYPE }, 
				Contacts.ContactMethodsColumns.KIND + " = " + Integer.toString(Contacts.KIND_POSTAL) + 
				" AND " +  Contacts.ContactMethods.PERSON_ID + " = ? ",
				new String[] { Integer.toString(id) },
				Contacts.ContactMethods.DEFAULT_SORT_ORDER);
        if (c != null)
        {
        	while (c.moveToNext())
        	{
        		// OR-ing the mapped bits gives, for example, home plus work = 2 | 1 = 3. Unknown
        		// address types add nothing, and no addresses or a null cursor give 0.
        		ret |= mapContactTypeToALKType(c.getInt(0));
        	}
        	c.close();
        } else {
        	ALKLog.d(LOG,"getAddressTypes cursor was null");
        }
        ALKLog.d(LOG,"getAddressTypes returned " + ret);
    	return ret;
    }
    
    /**
     * Get a contact's postal addresses
     * @param activity Your ALK activity
     * @param id ID of the contact
     * @return Null if the query failed; otherwise a list of addresses
     */
    static public IntegerStringPair[] getAddresses(Activity activity, int id)
    {
    	ALKLog.d(LOG, "getAddresses called with " + id);
    	// The result stays null only when the cursor is null. A person with no postal addresses
    	// gets an empty array.
    	IntegerStringPair[] ret = null;
        Uri contactMethods = Contacts.ContactMethods.CONTENT_URI;
        Cursor c = activity.getContentResolver().query(contactMethods, 
        		new String[]{ Contacts.ContactMethods.DATA, Contacts.ContactMethods.TYPE }, 
				Contacts.ContactMethods.KIND + " = " + Integer.toString(Contacts.KIND_POSTAL) + 
				" AND " +  Contacts.ContactMethods.PERSON_ID + " = ? ",
				new String[] { Integer.toString(id) },
				Contacts.ContactMethods.DEFAULT_SORT_ORDER);
        if (c != null)
        {
        	int count = c.getCount();
            // The array is sized from the row count, and rows fill it in cursor order.
            ret = new IntegerStringPair[count];
            int i = 0;
        	while (c.moveToNext())
        	{
        		ret[i] = new IntegerStringPair();
        		ret[i].s = c.getString(0);
        		ret[i].i = mapContactTypeToALKType(c.getInt(1));
        		i++;
        	}
        	c.close();
        } else {
        	ALKLog.d(LOG,"getAddresses cursor was null");
        }
        ALKLog.d(LOG,"getAddresses returning " + ((ret == null) ? "null" : (ret.length + " elements")));
        if (ret != null)
        {
        	for (IntegerStringPair p : ret)
        	{
        		ALKLog.v(LOG,"GetAddresses " + p.i + ", " + p.s);
        	}
        }
    	return ret;
    }
    
    static public String getMobileNumber(Activity activity, int id)
    {
    	String ret = null;
    	Uri phones = Contacts.Phones.CONTENT_URI;
        Cursor c = activity.getContentResolver().query(phones, 
        		new String[]{ Contacts.PhonesColumns.NUMBER }, 
				Contacts.PhonesColumns.TYPE + " = " + Integer.toString(Contacts.PhonesColumns.TYPE_MOBILE) + 
				" AND " +  Contacts.Phones.PERSON_ID + " = ?",
				new String[] { Integer.toString(id) },
				Contacts.Phones.PERSON_ID);
        if (c != null)
        {
        	// Only the first matching mobile row is returned. The result is null if there is none
        	// or the query fails.
        	if (c.moveToFirst()) {
        		ret = c.getString(0);
        	}
        	c.close();
        } 
        return ret;
    }

}
