/*
 * Keeps one string, with a boolean flag stored ahead of it, in record 1 of a named MIDP record
 * store. It also reads the "BytecodeEditor Setting" store into a Settings2. readValue and
 * writeValue open the store on demand, and only writeValue closes it again after saving. Record
 * store and I/O exceptions are caught without rethrowing, and readValue then returns an empty
 * string.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreFullException;
import javax.microedition.rms.RecordStoreNotOpenException;

/**
 * SettingsStore allows the retrieval and storage of persistent data.
 */
public class SettingsStore
{
	private RecordStore store;
	/**
	 * Written before the string. readValue replaces it with the stored value, so a later
	 * writeValue keeps that value.
	 */
	private boolean flag;
	private String storeName;
	/**
	 * Set to true only by readValue, when the store has no records.
	 */
	public boolean empty;
	
	public SettingsStore(String name)
	{
		store = null;
		flag = true;
		empty = false;
		storeName = name;
	}
	
	private void openStore()
	{
		try
		{
			// true creates the store if it is missing. On failure store stays null, which every
			// caller checks.
			store = RecordStore.openRecordStore(storeName, true);
		}
		catch (RecordStoreException e)
		{
			store = null;
		}
	}
	
	public final String readValue()
	{
		if (store == null)
		{
			openStore();
		}

		if (store != null)
		{
			try
			{
				// The first record added to a store gets ID 1, the only ID used here.
				if (store.getNumRecords() != 0)
				{
					DataInputStream dis = null;
					dis = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
					// Must read in the order writeValue writes: the boolean, then the UTF string.
					flag = dis.readBoolean();
					String value = dis.readUTF();
					dis.close();
					return value;
				}
				else
				{
					empty = true;
				}
			}
			catch (RecordStoreNotOpenException e)
			{
			}
			catch (InvalidRecordIDException e)
			{
			}
			catch (RecordStoreException e)
			{
			}
			catch (IOException e)
			{
			}
		}
		// Also reached when the store is empty or could not be opened, and after any caught
		// exception.
		return "";
	}
	
	public final void writeValue(String value)
	{
		if (store == null)
		{
			openStore();
		}
		
		if (store != null)
		{
			byte[] record = null;
			
			try
			{
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				DataOutputStream dos = new DataOutputStream(baos);
				dos.writeBoolean(flag);
				dos.writeUTF(value);
				dos.flush();
				record = baos.toByteArray();
				dos.close();
			}
			catch (IOException e)
			{
			}
			try
			{
				// An existing record 1 is overwritten; otherwise the record is added as the first
				// one.
				if (store.getNumRecords() != 0)
				{
					try
					{
						store.setRecord(1, record, 0, record.length);
					}
					catch (RecordStoreFullException e)
					{
					}
					catch (RecordStoreException e)
					{
					}
				}
				else
				{
					try
					{
						store.addRecord(record, 0, record.length);
					}
					catch (RecordStoreException e)
					{
					}
				}
			}
			
			catch (RecordStoreNotOpenException e)
			{
			}
			try
			{
				// Closing after each write makes the next call reopen the store.
				store.closeRecordStore();
				store = null;
			}
			catch (RecordStoreException e)
			{
			}
		}
	}

	public SettingsStore()
	{
	}

	public static Settings2 loadSettings()
	{
		// MIDP returns null when the suite owns no record stores, and defaults are used then.
		String[] available = RecordStore.listRecordStores();
		
		if (available == null)
		{
			return new Settings2();
		}

		RecordStore store = null;
		
		try
		{
			Settings2 retVal;
			// false does not create the store. A missing store throws a RecordStoreException, and
			// defaults are returned.
			store = RecordStore.openRecordStore("BytecodeEditor Setting", false);
			retVal = new Settings2(store.getRecord(1));
			store.closeRecordStore();
			return retVal;
		}
		catch (RecordStoreException e)
		{
			if (store != null) try { store.closeRecordStore(); } catch (RecordStoreException e2) {}
			return new Settings2();
		}
	}
}
